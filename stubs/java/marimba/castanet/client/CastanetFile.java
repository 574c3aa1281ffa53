// Stand-in for the tuner library's marimba.castanet.client.CastanetFile: a file of the cache.
package marimba.castanet.client;

import java.io.InputStream;

public interface CastanetFile {
    public InputStream getInputStream();
}
