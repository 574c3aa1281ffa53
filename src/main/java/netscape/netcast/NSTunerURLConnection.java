/*
 * Serves one channel file as a URL response. connect opens the file's stream and records its
 * available byte count, which getHeaderField then reports as content-length. The content type
 * comes from the given MIME string or, when that is null, is guessed from the path.
 */
package netscape.netcast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import marimba.castanet.client.CastanetFile;
import marimba.io.FastInputStream;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

final class NSTunerURLConnection extends URLConnection {
    boolean connected = false;
    FastInputStream in;
    CastanetFile file;
    String path;
    long length;
    String mime;
    
    NSTunerURLConnection(URL url, CastanetFile file, String path, String mime) {
        super(url);
        this.file = file;
        this.path = path;
        this.mime = mime;
    }
    
    public String getHeaderField(String name) { 
        if (connected) {
            if ("content-type".equalsIgnoreCase(name)) {
                if (mime != null) {
                    return mime;
                }
                // The stream handler always passes a null MIME type, so for example a path ending
                // in ".gif" yields "image/gif".
                return URLConnection.guessContentTypeFromName(path);
            }
            if ("content-length".equalsIgnoreCase(name)) {
                return String.valueOf(length);
            }
        }
        return null; 
    }
    public void connect() throws IOException {
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        if (privMgr != null) {
            Target target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }
        in = new FastInputStream(file.getInputStream());
        // The length is whatever the stream reports as available at connect time, and it stays
        // fixed after that.
        length = in.available();
        connected = true;
    }
    public synchronized InputStream getInputStream() throws IOException { 
        if (!connected) {
            connect();
        }
        return in; 
    }
}
