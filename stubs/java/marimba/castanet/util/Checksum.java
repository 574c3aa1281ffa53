// Stand-in for the tuner library's marimba.castanet.util.Checksum: a 128-bit checksum kept as two
// longs, written and read as two big-endian longs, shown as 32 hex digits.
package marimba.castanet.util;

import java.io.IOException;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

public class Checksum {
    long cs1;
    long cs2;

    public Checksum(long cs1, long cs2) {
	this.cs1 = cs1;
	this.cs2 = cs2;
    }

    public Checksum(String str) {
	this(Long.parseUnsignedLong(str.substring(0, 16), 16), Long.parseUnsignedLong(str.substring(16, 32), 16));
    }

    public Checksum(FastInputStream in) throws IOException {
	this(in.readLong(), in.readLong());
    }

    public long getChecksum1() {
	return cs1;
    }

    public long getChecksum2() {
	return cs2;
    }

    public void writeChecksum(FastOutputStream out) throws IOException {
	out.writeLong(cs1);
	out.writeLong(cs2);
    }

    public boolean equals(Object obj) {
	return (obj instanceof Checksum) && ((Checksum)obj).cs1 == cs1 && ((Checksum)obj).cs2 == cs2;
    }

    public int hashCode() {
	return (int)(cs1 ^ cs2);
    }

    public String toString() {
	return String.format("%016X%016X", cs1, cs2);
    }
}
