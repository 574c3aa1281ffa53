/*
 * Background thread that fetches one tuner URL on behalf of native code, which gets results
 * through the native process callbacks. The constructor rewrites the URL, calls initConnection and
 * starts the thread. run opens the connection, reports any redirect, the headers, the error or the
 * status, and then streams the body in 1024-byte chunks. After each chunk the thread waits until
 * native code calls doneInput to ask for more or cancelInput to stop. A ce of zero marks the
 * transfer as cancelled.
 */
package netscape.netcast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

final class NSTunerConnection extends Thread {

    int ce;
    String url;
    InputStream in = null;
    byte buf[];
    int len;
    
    NSTunerConnection(int ce, String url) {
	// strip the scheme prefix
	String path = url.substring(9);
	this.url = "castanettuner:" + path;
	this.ce = ce;

	// transmitter listings and channels/ paths are fetched over http
	if (path.startsWith("//")) {
	    String file = path.substring(2);
	    int i = file.indexOf('/');
	    if (i >= 0) {
		file = file.substring(i+1);
	    }
	    if (file.length() == 0 ||
		file.equals("index.html") ||
		file.endsWith("?listing"))
	    {
		this.url = "http:" + path.substring(0, i+2) + "/channels?listing";
	    }
	    else if (file.startsWith("channels/")) {
		this.url = "http:" + path;
	    }
	}
	initConnection();
	start();
    }

    public void run() {

	// enableMarimbaInternalTarget
	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
	if (privMgr != null) {
	    Target priv = Target.findTarget("MarimbaInternalTarget");
	    if (priv != null) {
		privMgr.enablePrivilege(priv);
	    }
	}

	// create the castanet workspace
	NSCastanetWorkspace.getCastanetWorkspace();

	// open the connection
	try {
	    URLConnection connection = (new URL(this.url)).openConnection();

	    if (connection == null) {
		processError(null);
		return;
	    }

	    String url = connection.getURL().toExternalForm();
	    // A differing final URL, for example from a log= command, is reported as a redirect, with
	    // castanettuner: turned back into castanet:.
	    if (!url.equals(this.url)) {
		if (url.startsWith("castanettuner:")) {
		    url = "castanet" + ":" + url.substring(14);
		}
		processRedirect(url);
	    }
	    in = connection.getInputStream();
	    if (in == null) {
		processError(null);
		return;
	    }
	    processMimeHeader("content-type:", connection.getHeaderField("content-type"));
	    processMimeHeader("content-length:", connection.getHeaderField("content-length"));
	}
	catch (NSStatusException e) {
	    // Start, stop, subscribe and update requests end here, and their message goes to native
	    // code as status, not as an error.
	    processStatus(e.getMessage());
	    return;
	}
	catch (MalformedURLException e) {
	    processError(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Invalid URL"));
	    return;
	}
	catch (FileNotFoundException e) {
	    processError(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("File not found"));
	    return;
	}
	catch (IOException e) {
	    processError(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Could not connect to server"));
	    return;
	}
	catch (Throwable t) {
	    processError(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Exception: ")+t);
	    return;
	}

	// loop
	buf = new byte[1024];
	try {
	    try {
		// cancelled is checked again after read, because cancel can close the stream while read is
		// blocked.
		while (!cancelled()) {
		    int n = in.read(buf, 0, buf.length);
		    if (cancelled()) {
			return;
		    }
		    if (n < 0) {
			processEOF();
			return;
		    }
		    if (n > 0) {
			synchronized (this) {
			    len = n;
			    processInput();
			    // The thread holds the chunk until native code consumes it. doneInput sets len to
			    // 0, close sets it to -1, and cancel sets ce to 0, and any of these ends the wait.
			    while (len > 0 && !cancelled()) {
				wait();
			    }
			}
		    }
		}
	    }
	    finally {
		// The stream is closed on EOF, cancellation and read errors alike.
		close();
	    }
	}
	catch (InterruptedException e) {
	    processError(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Interrupted"));
	    return;
	}
	catch (IOException e) {
	    processError(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("I/O Error"));
	    return;
	}
    }

    boolean cancelled() {
	if (ce == 0) {
	    return true;
	}
	return false;
    }

    public void stopThread() {
	stop();
    }

    synchronized void cancel() {
	ce = 0;
	close();
    }

    synchronized void close() {
	// The field is cleared before closing, so a second close or cancel finds nothing to close.
	// Setting len to -1 releases a reader waiting on a chunk.
	InputStream in = this.in;
	this.in = null;
	len = -1;
	if (in != null) {
	    try {
		in.close();
	    }
	    catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }

    synchronized native void initConnection();
    synchronized native void processMimeHeader(String name, String buffer);
    synchronized native void processInput();
    synchronized native void processRedirect(String url);
    synchronized native void processError(String msg);
    synchronized native void processStatus(String msg);
    synchronized native void processEOF();

    /**
     * Called from native code once buf has been consumed. It releases the reader for the next
     * chunk unless the transfer was cancelled.
     */
    synchronized void doneInput() {
	if (!cancelled()) {
	    len = 0;
	    notify();
	}
    }

    /**
     * Cancels and wakes the waiting reader, which then sees ce == 0 and leaves its loop.
     */
    synchronized void cancelInput() {
	if (!cancelled()) {
	    cancel();
	    notify();
	}
    }
};
