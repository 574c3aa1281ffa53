package netscape.netcast;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetEnvironment;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;

import netscape.applet.AppletAudioClip;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

import sun.awt.image.URLImageSource;

/**
 * The runtime environment for Castanet.
 */
public 
class NSCastanetEnvironment implements CastanetEnvironment, CastanetConstants,
						AppletContext {
    static final Toolkit tk = Toolkit.getDefaultToolkit();

    /**
     * Table of loaded images.
     */
    Hashtable imgHash = new Hashtable();

    /**
     * Table of loaded audio clips.
     */
    Hashtable audioHash = new Hashtable();

    public
    NSCastanetEnvironment() {
    }

    /**
     * Does this platform have any network capabilities?
     */
    public boolean networkEnabled() {

	// The answer comes from native code.
	return _networkEnabled();
    }

    private native boolean _networkEnabled();

    /**
     * Enable/attempt to enable network access.
     */
    public boolean enableNetwork() {
	// Always reports success, without doing anything.
	return true;
    }
    
    /**
     * Gets the maximum number of unnotified updates that will be performed
     * by the automatic updater manager.
     */
    public int getUpdateTimes() {
	// Fixed at 5 for every caller.
	return 5;
    }
    
    /**
     * Gets the frequency, in minutes, at which channel updates will be
     * performed by the automatic updater manager.
     */
    public int getUpdateFrequency() {
	// Fixed at one minute.
	return 1;
    }

    /**
     * Get the proxy host and port for the given url. This should
     * return null if there is no proxy host and port.
     */
    public
    String getHTTPProxy(String url) {
	String host;
	int    port;

	NSNetcast nc = NSCastanetWorkspace.nc;
	// Without the shared NSNetcast instance no proxy is reported.
	if (nc != null) {

	    // The proxy host and port come from the browser settings
	    nc.getAppletContext();
	    host = getHTTPProxyHost();
	    port = getHTTPProxyPort();

	    // A null or empty host means no proxy. Otherwise the result is "host:port", for example
	    // "proxy:8080".
	    if (host == null || host.length() == 0) {
		return null;
	    } else {
		return host + ":" + port;
	    }

	}

	return null;
    }

    /**
     * Get the host for the proxy connection, or null
     */
    private native String getHTTPProxyHost();

    /**
     * Get the port for the proxy connection
     */
    private native int getHTTPProxyPort();

    /**
     * Tell whether to trust this HTTP proxy.
     * @param proxy A proxy string: hostname:port. 
     * @return true if the proxy should be trusted.
     */
    public
    boolean trustHTTPProxy(String proxy) {
	System.out.println("trustHTTPProxy() called with:" + proxy);
	// The proxy argument is only printed. The answer comes from native code.
	return _trustHTTPProxy();
    }

    /**
     * Tell whether to trust this HTTP proxy (native method).
     */
    private native boolean _trustHTTPProxy();

    /**
     * Get the password for the HTTP proxy.
     * @param newPass true if we need to request a new password.
     */
    public
    String getHTTPPassword(boolean newPass) {
	// Always null, so no proxy password is ever supplied.
	return null;
    }

    /**
     * Get an HTTP cookie for the given URL.
     * @return Cookie string, i.e. "key=value"
     */
    public
    String getHTTPCookie(String url, String domain) {
	System.out.println("getHTTPCookie() called with:" + url + ", " + domain);
	// Always null after logging the request; no cookie is ever sent.
	return null;
    }

    /**
     * Whether HTTP cookies are enabled.
     */
    public boolean cookiesEnabled() {
	return _cookiesEnabled();
    }

    /**
     * Whether HTTP cookies are enabled (native method).
     */
    private native boolean _cookiesEnabled();

    /**
     * Whether HTTP logging is enabled.
     */
    public boolean loggingEnabled(){
	return _loggingEnabled();
    }

    /**
     * Whether HTTP logging is enabled (native method).
     */
    private native boolean _loggingEnabled();

    /**
     * Whether profiling is enabled.
     */
    public boolean profileEnabled(){
	return _profileEnabled();
    }

    /**
     * Whether profiling is enabled (native method).
     */
    private native boolean _profileEnabled();

    /**
     * Get the workspace directory.
     */
    native String getWorkspaceDir();

    /**
     * Gets the variable that specifies what the user agent header for the 
     * HTTP protocol should be.
     * @return string containing user agent 
     */
    public String getHTTPUserAgent() {
	return "Netcaster 1.0";
    }
    
    /**
     * Resolves a host name to its IP address, or null if it is unknown.
     */
    public String DNSLookup(String host) {
	try {
	    // Returns the textual IP address. An unknown host gives null instead of an exception.
	    return InetAddress.getByName(host).getHostAddress();
	}
	catch (UnknownHostException e) {
	}

	return null;
    }

    // Delete directories
    public boolean rmdir(File dir) {
	// File.delete removes only an empty directory and returns false otherwise.
	return dir.delete();
    }

    /**
     * Gets the cached audio clip.
     */
    public synchronized 
    AudioClip getAudioClip(URL url) {
	// Each URL gets one clip, created on first use and reused after that.
	AudioClip ac = (AudioClip)audioHash.get(url);

	if (ac == null) {
	    ac = new AppletAudioClip(url);
	    audioHash.put(url, ac);
	}

	return ac;
    }

    /**
     * Gets the cached image.
     */
    public synchronized
    Image getImage(URL url) {
	Image img = (Image)imgHash.get(url);

	if (img == null) {
	    // Each URL gets one image, created on first use and reused until flush removes it.
	    img = tk.createImage(new URLImageSource(url));
	    imgHash.put(url, img);
	}

	return img;
    }

    public boolean showDocument(String url, String target)
    {
	NSNetcast nc = NSCastanetWorkspace.nc;
	// Returns false when there is no NSNetcast instance or it declines the request.
	if (nc != null && nc.showDocument(url, target))
	    return true;
	return false;
    }

    /**
     * Status messages are ignored.
     */
    public void showStatus(String status)
    {
    }

    /**
     * Flushes the cached images and audio clips under the given URL.
     */ 
    public synchronized 
    void flush(URL url) {
	// Find all urls that have this url as their leading substring
	// and remove them from the caches.
	String base = url.toExternalForm();
	
	/* 
	 * Take care of image hashtable.
	 */
	Vector keys = new Vector();
	// Matching keys are collected first and removed afterwards, so the table is not changed while
	// its keys are enumerated. Matching is a plain string prefix test on the external form.
	for (Enumeration e = imgHash.keys() ; e.hasMoreElements() ; ) {
	    url = (URL)e.nextElement();
	    if (url.toExternalForm().startsWith(base)) {
		keys.addElement(url);
	    }
	}

	for (Enumeration e = keys.elements() ; e.hasMoreElements() ; ) {
	    url = (URL)e.nextElement();
	    Image img = (Image)imgHash.remove(url);
	    // Releases the image's resources as well as dropping it from the cache.
	    img.flush();
	}
	    
	/*
	 * Take care of audio hashtable.
	 */
	keys = new Vector();
	for (Enumeration e = audioHash.keys() ; e.hasMoreElements() ; ) {
	    url = (URL)e.nextElement();
	    if (url.toExternalForm().startsWith(base)) {
		keys.addElement(url);
	    }
	}

	for (Enumeration e = keys.elements() ; e.hasMoreElements() ; ) {
	    url = (URL)e.nextElement();
	    audioHash.remove(url);
	}
    }

    public Applet getApplet(String name) {
	return null;
    }

    public Enumeration getApplets() {
	return null;
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
	return null;
    }

    public Iterator getStreamKeys() {
	return null;
    }

    public void showDocument(URL url) {
	showDocument(url.toExternalForm(), null);
    }

    public void showDocument(URL url, String target) {
	showDocument(url.toExternalForm(), target);
    }

    public static
    marimba.channel.ApplicationContext getApplicationContext(Applet applet) {
	System.out.println("getApplicationContext: " + applet);

	// Returns null unless a workspace exists and the document base uses the castanet protocol.
	if (NSCastanetWorkspace.ws != null) {
	    PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
	    if (privMgr != null) {
		// The internal privilege is needed before the workspace is used.
		Target target = Target.findTarget("MarimbaInternalTarget");
		if (target != null) {
		    privMgr.enablePrivilege(target);
		}
	    }

	    CastanetWorkspace ws = NSCastanetWorkspace.getCastanetWorkspace();
	    URL url = applet.getDocumentBase();

	    if ("castanet".equals(url.getProtocol())) {
		String host = url.getHost();
		// A URL without a port uses 80, so the transmitter key is always "host:port".
		int port = url.getPort() < 0 ? 80 : url.getPort();
		String channel = url.getFile();

		// The channel is the first path segment. The file part "/chan/index.html" gives "chan".
		if (channel.startsWith("/"))
		    channel = channel.substring(1);
		int i = channel.indexOf('/');
		if (i >= 0)
		    channel = channel.substring(0, i);

		CastanetTransmitter transmitter = ws.getTransmitter(host + ":" + port);
		if (transmitter != null) {
		    CastanetChannel cast = transmitter.getChannel(channel);
		    if (cast != null) {
			return new ApplicationContext(cast);
		    }
		}
	    }
	}

	return null;
    }
}
