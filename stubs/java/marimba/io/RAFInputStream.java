// Stand-in for the tuner library's marimba.io.RAFInputStream: an InputStream over a RandomAccessFile.
package marimba.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RAFInputStream extends InputStream {
    RandomAccessFile raf;

    public RAFInputStream(RandomAccessFile raf) {
	this.raf = raf;
    }

    public int read() throws IOException {
	return raf.read();
    }

    public int read(byte b[], int off, int len) throws IOException {
	return raf.read(b, off, len);
    }

    public int available() throws IOException {
	return (int)(raf.length() - raf.getFilePointer());
    }

    public long getFilePointer() throws IOException {
	return raf.getFilePointer();
    }

    public long length() throws IOException {
	return raf.length();
    }

    public void close() throws IOException {
	raf.close();
    }
}
