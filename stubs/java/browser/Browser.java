// Stand-in for the browser (the host that loads the NSNetcast applet): it loads the natives
// (libnetcast, which call back the static methods below), answers them from its preferences
// (system properties), shows castanet: streams in "windows" (printed and kept as text), starts
// the NSNetcast applet with itself as stub and context, and opens the URLs read from System.in.
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import netscape.netcast.NSNetcast;

public class Browser implements AppletStub, AppletContext {

    static {
	System.loadLibrary("netcast");
    }

    // the windows: connection -> StringBuffer
    static Hashtable windows = new Hashtable();

    // preferences (NSCastanetEnvironment's natives)

    static boolean pref(String name, boolean def) {
	return Boolean.valueOf(System.getProperty(name, String.valueOf(def))).booleanValue();
    }

    static boolean networkEnabled() { return pref("network.online", true); }
    static String getHTTPProxyHost() { return System.getProperty("network.proxy.http"); }
    static int getHTTPProxyPort() { return Integer.getInteger("network.proxy.http_port", 0).intValue(); }
    static boolean trustHTTPProxy() { return pref("network.proxy.trust", false); }
    static boolean cookiesEnabled() { return pref("network.cookie.enabled", false); }
    static boolean loggingEnabled() { return pref("netcast.logging", false); }
    static boolean profileEnabled() { return pref("netcast.profile", true); }

    static String getWorkspaceDir() {
	return System.getProperty("netcast.workspace", System.getProperty("user.home") + File.separator + "netcast");
    }

    // streams (NSTunerConnection's natives): printed and kept in the connection's window

    static void show(Object conn, String text) {
	System.out.print(text);
	System.out.flush();
	StringBuffer w = (StringBuffer)windows.get(conn);
	if (w != null) {
	    w.append(text);
	}
    }

    static void initConnection(Object conn) { windows.put(conn, new StringBuffer()); }
    static void processMimeHeader(Object conn, String name, String value) { show(conn, name + " " + value + "\n"); }
    static void processRedirect(Object conn, String url) { show(conn, "redirect: " + url + "\n"); }
    static void processStatus(Object conn, String msg) { show(conn, "status: " + msg + "\n"); }
    static void processError(Object conn, String msg) { show(conn, "error: " + msg + "\n"); }
    static void processEOF(Object conn) { show(conn, "eof\n"); }

    static void processInput(Object conn, byte buf[], int len) throws Exception {
	show(conn, new String(buf, 0, len));
	// the connection's thread waits for this
	Method m = conn.getClass().getDeclaredMethod("doneInput", new Class[0]);
	m.setAccessible(true);
	m.invoke(conn, new Object[0]);
    }

    // the text of a connection's window
    public static String window(Object conn) {
	StringBuffer w = (StringBuffer)windows.get(conn);
	return w == null ? null : w.toString();
    }

    // make the applet with a browser as its stub and context, and init it
    public static NSNetcast start() {
	NSNetcast nc = new NSNetcast();
	nc.setStub(new Browser());
	nc.init();
	return nc;
    }

    // open one line of input; answer what it showed (null for a blank line)
    public static String open(String line) {
	line = line.trim();
	if (line.length() == 0) {
	    return null;
	}
	try {
	    if (line.startsWith("castanet:")) {
		Thread conn = (Thread)make("netscape.netcast.NSTunerConnection", new Class[] {int.class, String.class}, new Object[] {Integer.valueOf(1), line});
		conn.join();
		return window(conn);
	    }
	    if (line.startsWith("mime ")) {
		String text = read(new FileInputStream(line.substring(5).trim()));
		make("netscape.netcast.NSMimeConnection", new Class[] {String.class}, new Object[] {text});
		return "";
	    }
	    String text = read(new URL(line).openStream());
	    System.out.print(text);
	    return text;
	} catch (Throwable t) {
	    if (t instanceof InvocationTargetException) {
		t = ((InvocationTargetException)t).getTargetException();
	    }
	    System.out.println("error: " + t);
	    return "error: " + t + "\n";
	}
    }

    static Object make(String name, Class types[], Object args[]) throws Exception {
	Constructor c = Class.forName(name).getDeclaredConstructor(types);
	c.setAccessible(true);
	return c.newInstance(args);
    }

    static String read(InputStream in) throws IOException {
	try {
	    return new String(in.readAllBytes());
	} finally {
	    in.close();
	}
    }

    public static void main(String args[]) throws Exception {
	NSNetcast nc = start();
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	for (String line = in.readLine() ; line != null ; line = in.readLine()) {
	    open(line);
	}
	nc.destroy();
	System.exit(0);
    }

    // AppletStub

    public boolean isActive() {
	return true;
    }

    public URL getDocumentBase() {
	try {
	    return new File(System.getProperty("user.dir")).toURI().toURL();
	} catch (MalformedURLException e) {
	    return null;
	}
    }

    public URL getCodeBase() {
	return getDocumentBase();
    }

    public String getParameter(String name) {
	// Every parameter name gives null here, whereas an applet stub in a browser answers with the
	// value of the matching param of the applet's tag.
	return null;
    }

    public AppletContext getAppletContext() {
	return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
	return new sun.applet.AppletAudioClip(url);
    }

    public Image getImage(URL url) {
	return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
	// No applet is found by name, and getApplets below is always empty, although start runs an
	// NSNetcast applet. An AppletContext normally finds the applets of its document.
	return null;
    }

    public Enumeration getApplets() {
	return new Vector().elements();
    }

    public void showDocument(URL url) {
	System.out.println("showDocument: " + url);
    }

    public void showDocument(URL url, String target) {
	System.out.println("showDocument: " + url + " " + target);
    }

    public void showStatus(String msg) {
	System.out.println("status: " + msg);
    }

    /**
     * The stream is dropped, so getStream always gives null and getStreamKeys gives null rather
     * than an iterator of keys. An AppletContext keeps each stream under its key for later
     * getStream calls.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
	return null;
    }

    public Iterator getStreamKeys() {
	return null;
    }
}
