/*
 * Serves a fixed string as an in-memory URL response, reported as text/html with its byte length.
 * getInputStream connects on first use, and header values exist only after that.
 */
package netscape.netcast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import marimba.io.FastInputStream;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

final class NSTunerStringConnection extends URLConnection {
    boolean connected = false;
    FastInputStream in;
    byte[] buf;
    
    NSTunerStringConnection(URL url, String str) {
        super(url);
        // Encoded with the platform default charset, so content-length counts bytes, not
        // characters.
        buf = str.getBytes();
    }
    public String getHeaderField(String name) { 
        if (connected) {
            if ("content-type".equalsIgnoreCase(name)) {
                return "text/html";
            }
            if ("content-length".equalsIgnoreCase(name)) {
                return String.valueOf(buf.length);
            }
        }
        return null; 
    }
    /**
     * Enables the file-read privilege when a privilege manager and that target both exist, then
     * wraps the stored bytes. Calling it again builds a new stream over the same bytes.
     */
    public void connect() throws IOException {
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        if (privMgr != null) {
            Target target = Target.findTarget("UniversalFileRead");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }
        in = new FastInputStream(buf);
        connected = true;
    }
    
    public synchronized InputStream getInputStream() throws IOException { 
        if (!connected) {
            connect();
        }
        return in; 
    }
}
