package netscape.netcast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import marimba.castanet.util.Checksum;
import marimba.castanet.util.MD5;

/**
 * The MD5 the workspace checks downloaded files with.
 */
final class NSMD5 extends MD5 {
    MessageDigest md;

    NSMD5() {
	try {
	    md = MessageDigest.getInstance("MD5");
	} catch (NoSuchAlgorithmException e) {
	    // Without MD5 no checksum can be made at all, so the checked exception is rethrown
	    // unchecked.
	    throw new RuntimeException(e.toString());
	}
    }

    public void update(byte[] buf, int off, int len) {
	md.update(buf, off, len);
    }

    // The digest also starts the next checksum afresh.
    public Checksum getChecksum() {
	byte[] d = md.digest();
	long cs1 = 0;
	long cs2 = 0;
	// Digest bytes 0-7 fill cs1 and bytes 8-15 fill cs2, most significant first; & 0xFF stops sign
	// extension, so a byte 0x80 adds 0x80, not -128.
	for (int i = 0; i < 8; i++) {
	    cs1 = (cs1 << 8) | (d[i] & 0xFF);
	    cs2 = (cs2 << 8) | (d[i + 8] & 0xFF);
	}
	return new Checksum(cs1, cs2);
    }
}
