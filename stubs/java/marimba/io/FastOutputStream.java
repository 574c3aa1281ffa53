// Stand-in for the tuner library's marimba.io.FastOutputStream: writes into a byte array, with
// seek and big-endian numbers.
package marimba.io;

import java.io.IOException;
import java.io.OutputStream;

public class FastOutputStream extends OutputStream {
    byte[] buf;
    int pos;

    public FastOutputStream(byte[] buf) {
	this.buf = buf;
    }

    public void write(int b) throws IOException {
	if (pos >= buf.length) {
	    throw new IOException("buffer full");
	}
	buf[pos++] = (byte)b;
    }

    public void seek(int pos) throws IOException {
	if (pos < 0 || pos > buf.length) {
	    throw new IOException("seek: " + pos);
	}
	this.pos = pos;
    }

    public void writeInt(int val) throws IOException {
	for (int i = 24; i >= 0; i -= 8) {
	    write(val >> i);
	}
    }

    public void writeLong(long val) throws IOException {
	writeInt((int)(val >> 32));
	writeInt((int)val);
    }
}
