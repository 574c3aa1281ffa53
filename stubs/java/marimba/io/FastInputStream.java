// Stand-in for the tuner library's marimba.io.FastInputStream: reads a byte array (with seek and
// big-endian numbers) or passes reads on to another stream.
package marimba.io;

import java.io.IOException;
import java.io.InputStream;

public class FastInputStream extends InputStream {
    InputStream in;
    byte[] buf;
    int pos;

    public FastInputStream(byte[] buf) {
	this.buf = buf;
    }

    public FastInputStream(InputStream in) {
	this.in = in;
    }

    public int read() throws IOException {
	if (in != null) {
	    return in.read();
	}
	return (pos < buf.length) ? (buf[pos++] & 0xFF) : -1;
    }

    public int read(byte b[], int off, int len) throws IOException {
	if (in != null) {
	    return in.read(b, off, len);
	}
	if (pos >= buf.length) {
	    return (len == 0) ? 0 : -1;
	}
	len = Math.min(len, buf.length - pos);
	System.arraycopy(buf, pos, b, off, len);
	pos += len;
	return len;
    }

    public int available() throws IOException {
	return (in != null) ? in.available() : buf.length - pos;
    }

    public void seek(int pos) throws IOException {
	if (in != null || pos < 0 || pos > buf.length) {
	    throw new IOException("seek: " + pos);
	}
	this.pos = pos;
    }

    public int readInt() throws IOException {
	int val = 0;
	for (int i = 0; i < 4; i++) {
	    int b = read();
	    if (b < 0) {
		throw new IOException("end of data");
	    }
	    val = (val << 8) | b;
	}
	return val;
    }

    public long readLong() throws IOException {
	return ((long)readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public void close() throws IOException {
	if (in != null) {
	    in.close();
	}
    }
}
