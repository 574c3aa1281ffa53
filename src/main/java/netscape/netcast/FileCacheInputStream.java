package netscape.netcast;

import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.io.RAFInputStream;

/**
 * Input stream over a cache file that may still be growing. Each read first asks the FileCacheFile
 * how many bytes lie past the current position, blocking until some exist.
 */
final class FileCacheInputStream extends RAFInputStream
{
    FileCacheFile file;

    FileCacheInputStream(FileCacheFile file) throws IOException {
        super(new RandomAccessFile(file, "rw"));
        this.file = file;
    }

    public int read() throws IOException {
        int avail = file.waitForData(this);
        if (avail > 0) {
            return super.read();
        }
        return -1;
    }

    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte b[], int off, int len) throws IOException {
        int avail = file.waitForData(this);
        if (avail > 0) {
            // Caps the read at the bytes already known to be written, so it never reads past what
            // the writer has produced.
            int n = super.read(b, off, Math.min(avail, len));
            return (n <= 0 && len > 0) ? -1 : n;
        }
        return -1;
    }
}
