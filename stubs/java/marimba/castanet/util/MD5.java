// Stand-in for the tuner library's marimba.castanet.util.MD5: the digest the workspace checks
// downloaded files with.
package marimba.castanet.util;

public abstract class MD5 {
    public abstract void update(byte[] buf, int off, int len);

    // the checksum of the bytes given since the last call
    public abstract Checksum getChecksum();
}
