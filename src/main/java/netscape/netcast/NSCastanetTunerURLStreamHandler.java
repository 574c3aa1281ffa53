/*
 * Serves castanettuner URLs from the local Castanet workspace. The host and port name the
 * transmitter, the first path segment names the channel, the rest is a file path, and any text
 * after the last '?' is a command. Start, subscribe, stop and update commands construct a
 * TunerCommand and then throw NSStatusException with a localized message. A log= command appends
 * to the channel log and opens a different URL. Without a command, the path is resolved to a
 * CastanetFile and returned as an NSTunerURLConnection, typed from the channel's mime.type
 * properties.
 */
package netscape.netcast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;

import netscape.applet.CastanetChannelInfo;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

public class NSCastanetTunerURLStreamHandler extends URLStreamHandler {

    /**
     * Building the workspace here also registers the castanettuner and tuner protocol handlers
     * before the first openConnection.
     */
    public NSCastanetTunerURLStreamHandler() {
	// make sure the CastanetWorkspace exists
	NSCastanetWorkspace.getCastanetWorkspace();
    }

    /**
     * Builds a tiny HTML page for msg. The title is the channel's own name when both transmitter
     * and channel resolve, otherwise the raw chname from the URL.
     */
    NSTunerStringConnection status(URL url, String txname, String chname, String msg) {
	CastanetWorkspace ws = NSCastanetWorkspace.getCastanetWorkspace();
        CastanetTransmitter transmitter = ws.getTransmitter(txname);
	if (transmitter != null) {
            CastanetChannel channel = transmitter.getChannel(chname);
	    if (channel != null) {
		chname = channel.getName();
	    }
	}
	return new NSTunerStringConnection(url, "<title>"+chname+"</title><h1>"+msg+"</h1>");
    }

    protected URLConnection openConnection(URL url) throws java.io.IOException {
	CastanetWorkspace ws = NSCastanetWorkspace.getCastanetWorkspace();

        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        if (privMgr != null) {
            Target target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }

	// Publishes the absolute workspace directory to CastanetChannelInfo before any channel is
	// looked up or opened.
	CastanetChannelInfo.setWorkspacePath(ws.getDirectory().getAbsolutePath());

	// A missing port is stored as 80, so the transmitter key always carries a port. For example,
	// host "tx" with no port gives "tx:80".
	int port = url.getPort();
	if (port < 0) {
	    port = 80;
	}
	String txname = url.getHost() + ":" + port;

	String path = url.getFile();

	// trim leading "/"
	if (path.startsWith("/")) {
	    path = path.substring(1);
	}

	// extract channel name
	int i;
	String cmd = null;
	// The command is split off at the last '?', then the channel is taken up to the first '/'. For
	// example, "news/a/b.html?start,x" gives cmd "start,x", chname "news" and path "/a/b.html".
	if ((i = path.lastIndexOf('?')) >= 0) {
	    cmd = path.substring(i+1);
	    path = path.substring(0, i);
	}
	if ((i = path.indexOf('/')) < 0) {
	    i = path.length();
	}
	String chname = path.substring(0, i);
	path = path.substring(i);
	// An empty file part or a trailing slash maps to index.html, so "news" and "news/docs/" become
	// "index.html" and "/docs/index.html".
	if (path.length() == 0) {
	    path = "index.html";
	}
	else if (path.endsWith("/")) {
	    path += "index.html";
	}

	// trim leading "/"
	if (path.startsWith("/")) {
	    path = path.substring(1);
	}

	// handle 'start' & 'subscribe' special
	if (cmd != null) {
	    if (cmd.equals("subscribe")) {
		new TunerCommand(TunerCommand.SUBSCRIBE, txname, chname);
		// NSStatusException is an IOException, so openConnection reports the action to its caller
		// as a status message instead of returning a connection.
		throw new NSStatusException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Subscribing to Castanet Channel: ")+chname);
	    }
	    if (cmd.equals("start")) {
		new TunerCommand(TunerCommand.START, txname, chname);
		throw new NSStatusException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Starting Castanet channel: ")+chname);
	    }
	    // Arguments follow "start," separated by commas. StringTokenizer drops empty fields, so
	    // "start,a,,b" yields argv {"a","b"}.
	    if (cmd.startsWith("start,")) {
		String argstr = cmd.substring(6);
		Vector v = new Vector();
		StringTokenizer t = new StringTokenizer(argstr, ",");
		while (t.hasMoreTokens()) {
		    v.addElement(t.nextToken());
		}
		String[] argv = new String[v.size()];
		v.copyInto(argv);
		new TunerCommand(TunerCommand.START, txname, chname, argv);
		throw new NSStatusException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Starting Castanet channel: ")+chname);
	    }
	}

	// get transmitter/channel objects
	CastanetTransmitter transmitter = ws.getTransmitter(txname);
	if (transmitter == null) {
            throw new FileNotFoundException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Transmitter not found: '")+txname+"'");
	}
	CastanetChannel channel = transmitter.getChannel(chname);
	if (channel == null) {
            throw new FileNotFoundException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Channel not found: '")+chname+"'");
	}

	// trim leading "/"
	while (path.startsWith("/")) {
	    path = path.substring(1);
	}

	// handle other castanet commands
	if (cmd != null) {
	    if (cmd.equals("stop")) {
		new TunerCommand(TunerCommand.STOP, txname, chname);
		throw new NSStatusException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Stopping Castanet channel: ")+chname);
	    }
	    else if (cmd.equals("update")) {
		new TunerCommand(TunerCommand.UPDATE, txname, chname);
		throw new NSStatusException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Updating Castanet channel: ")+chname);
	    }
	    else if (cmd.startsWith("log=")) {
		cmd = cmd.substring(4);
		i = cmd.indexOf(',');
		String logstr = i < 0 ? cmd : cmd.substring(0, i);
		String urlstr = i < 0 ? cmd : cmd.substring(i+1);
		try {
		    if (urlstr.startsWith("castanet:")) {
			url = new URL(url.getProtocol() + ":" + urlstr.substring(9));
		    }
		    else if (urlstr.indexOf(':') < 0) {
			// relative URL
			if (txname.endsWith(":80")) {
			    txname = url.getHost();
			}
			i = path.lastIndexOf('/');
			if (i >= 0) {
			    urlstr = path.substring(0, i) + "/" + urlstr;
			}
			url = new URL(url.getProtocol() + "://" + txname + "/" + chname + "/" + urlstr);
		    }
		    else {
			url = new URL(urlstr);
		    }
		    // The log entry is appended as UTF-8 bytes before the target is opened. A
		    // castanettuner target re-enters this handler.
		    byte bytes[] = logstr.getBytes(StandardCharsets.UTF_8);
		    channel.appendLog(bytes);
		    return url.openConnection();
		}
		catch (MalformedURLException e) {
                    throw new FileNotFoundException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Malformed URL: ")+urlstr);
		}
	    }
	    else {
                throw new FileNotFoundException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("No such command: '")+cmd+"'");
	    }
	}

	// get castanetfile object
	channel.notify(703, path);
	// A leading "../" switches to another channel on the same transmitter. "../other/x.html" gives
	// channel "other" and path "x.html".
	if (path.startsWith("../")) {
	    path = path.substring(3);
	    i = path.indexOf('/');
	    chname = i < 0 ? path : path.substring(0, i);
	    path = path.substring(i+1);
	    if ((channel = transmitter.getChannel(chname)) == null) {
                throw new FileNotFoundException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("Channel not found: '")+chname+"'");
	    }
	}
	// Lookup is first tried with the path as given, then with backslashes turned into forward
	// slashes, and only a second miss is FileNotFoundException.
	CastanetFile file = channel.getFile(path);
	if (file == null) {
	    // retry with forward slashes
	    path = path.replace('\\', '/');
	    if ((file = channel.getFile(path)) == null) {
                throw new FileNotFoundException(ResourceBundle.getBundle("netscape.netcast.NetcasterCastanetResources").getString("File not found: '")+path+"'");
	    }
	}
	String mime = null;
	// The extension counts only when the last dot follows the last slash. "img/logo.gif" reads
	// property mime.type.gif, while "v1.2/readme" leaves mime null.
	int slash = path.lastIndexOf('/');
	int dot = path.lastIndexOf('.');
	if (dot > slash) {
	    String extention = path.substring(dot+1);
	    mime = channel.getChannelProperty("mime.type."+extention);
	}
	return new NSTunerURLConnection(url, file, path, mime);
    }
};
