// Stand-in for the tuner library's marimba.castanet.client.CastanetFile: a file of the cache.
package marimba.castanet.client;

import java.io.InputStream;

import marimba.castanet.util.Checksum;

public interface CastanetFile {
    public InputStream getInputStream();
    public Checksum getChecksum();
    public boolean waitFor();
    public long length();
}
