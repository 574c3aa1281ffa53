// Stand-in for the tuner library's marimba.castanet.client.CastanetEnvironment: what the browser
// offers the tuner library.
package marimba.castanet.client;

import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.net.URL;

public interface CastanetEnvironment {
    public boolean networkEnabled();
    public boolean enableNetwork();
    public String getHTTPProxy(String url);
    public boolean trustHTTPProxy(String proxy);
    public String getHTTPCookie(String url, String domain);
    public boolean cookiesEnabled();
    public boolean loggingEnabled();
    public boolean profileEnabled();
    public String getHTTPUserAgent();
    public String DNSLookup(String host);
    public boolean rmdir(File dir);
    public AudioClip getAudioClip(URL url);
    public Image getImage(URL url);
    public boolean showDocument(String url, String target);
    public void showStatus(String status);
    public void flush(URL url);
}
