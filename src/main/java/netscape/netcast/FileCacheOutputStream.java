package netscape.netcast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.io.RAFOutputStream;

/**
 * Writes a file of the cache. Each write wakes the readers of the file, and close marks it
 * complete.
 */
final class FileCacheOutputStream extends RAFOutputStream {
    FileCacheFile file;

    FileCacheOutputStream(FileCacheFile file) throws IOException {
        // Throws when the file's directory is missing; the caches then create it and retry.
        super(open(file));
        this.file = file;
    }

    // A reused file name keeps none of the old file's bytes.
    private static RandomAccessFile open(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(0);
        return raf;
    }

    /**
     * Readers of a pending file wait for notifyData, so each write must wake them or they would
     * not see the new bytes until the file is closed.
     */
    public void write(int b) throws IOException {
        super.write(b);
        file.cache.notifyData(file.getChecksum());
    }

    public void write(byte b[], int off, int len) throws IOException {
        super.write(b, off, len);
        file.cache.notifyData(file.getChecksum());
    }

    /**
     * notifyComplete comes after super.close, so readers woken at completion find every byte
     * written.
     */
    public void close() throws IOException {
        super.close();
        file.cache.notifyComplete(file.getChecksum());
    }
}
