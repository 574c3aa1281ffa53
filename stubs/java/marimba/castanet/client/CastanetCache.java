// Stand-in for the tuner library's marimba.castanet.client.CastanetCache: the file cache the
// workspace stores channel files in, by checksum.
package marimba.castanet.client;

import marimba.castanet.util.Checksum;
import marimba.io.RAFOutputStream;

public interface CastanetCache {
    public RAFOutputStream create(Checksum cs, long total);
    public CastanetFile get(Checksum cs);
    public boolean delete(Checksum cs);
    public void notifyError(Checksum cs);
    public void close();
}
