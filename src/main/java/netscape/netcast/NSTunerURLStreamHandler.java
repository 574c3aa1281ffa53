/*
 * Resolves tuner URLs of the form host[:port]/channel/path[?command]. A command queues a
 * TunerCommand and returns a small HTML status page, while a plain path is resolved to a channel
 * file in the shared workspace and served through NSTunerURLConnection. The transmitter name is
 * host:port and the channel name is the first path segment, while a leading "../" in the rest
 * switches to a sibling channel. Unknown commands and missing transmitters, channels or files
 * raise FileNotFoundException.
 */
package netscape.netcast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;

import netscape.applet.CastanetChannelInfo;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

public class NSTunerURLStreamHandler extends URLStreamHandler {
    public NSTunerURLStreamHandler() {
        // Obtains the shared workspace once on construction; the result is not kept.
        NSCastanetWorkspace.getCastanetWorkspace();
    }
    /**
     * Uses the channel's own name as the page title when the transmitter and channel are both
     * known, otherwise the raw name from the URL.
     */
    NSTunerStringConnection status(URL url, String txname, String chname, String msg) {
        CastanetWorkspace ws = NSCastanetWorkspace.getCastanetWorkspace();
        CastanetTransmitter tx = ws.getTransmitter(txname);
        if (tx != null) {
            CastanetChannel ch = tx.getChannel(chname);
            if (ch != null) {
                chname = ch.getName();
            }
        }
        return new NSTunerStringConnection(url, "<title>" + html(chname) + "</title><h1>" + html(msg) + "</h1>");
    }
    static String html(String text) {
        // The ampersand is replaced first so the entities added for < and > are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    protected URLConnection openConnection(URL url) throws IOException {
        CastanetWorkspace ws = NSCastanetWorkspace.getCastanetWorkspace();
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        if (privMgr != null) {
            Target target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }
        CastanetChannelInfo.setWorkspacePath(ws.getDirectory().getAbsolutePath());

        int port = url.getPort();
        // A URL without a port maps to 80, so "h" and "h:80" name the same transmitter.
        if (port < 0) {
            port = 80;
        }
        String txname = url.getHost() + ":" + port;
        String path = url.getFile();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String cmd = null;
        // Only the text after the last '?' is the command, e.g. "news/a.html?start" gives command
        // "start" and path "news/a.html".
        int i = path.lastIndexOf('?');
        if (i >= 0) {
            cmd = path.substring(i + 1);
            path = path.substring(0, i);
        }
        i = path.indexOf('/');
        // With no slash, the whole path is the channel name and the file path becomes empty.
        if (i < 0) {
            i = path.length();
        }
        String chname = path.substring(0, i);
        path = path.substring(i);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Commands do not check that the transmitter or channel exists. Constructing a
        // TunerCommand queues it with the workspace, and the reply is only the status page.
        if (cmd != null) {
            if (cmd.equals("subscribe")) {
                new TunerCommand(TunerCommand.SUBSCRIBE, txname, chname);
                return status(url, txname, chname, "subscribing: " + chname);
            }
            if (cmd.equals("start")) {
                new TunerCommand(TunerCommand.START, txname, chname);
                return status(url, txname, chname, "starting: " + chname);
            }
            if (cmd.equals("stop")) {
                new TunerCommand(TunerCommand.STOP, txname, chname);
                return status(url, txname, chname, "stopping channel: " + chname);
            }
            if (cmd.equals("update")) {
                new TunerCommand(TunerCommand.UPDATE, txname, chname);
                return status(url, txname, chname, "updating channel: " + chname);
            }

            throw new FileNotFoundException("Invalid Command: '" + cmd + "'");
        }
        CastanetTransmitter tx = ws.getTransmitter(txname);
        if (tx == null) {
            throw new FileNotFoundException("Transmitter not found: '" + txname + "'");
        }
        CastanetChannel ch = tx.getChannel(chname);
        if (ch == null) {
            throw new FileNotFoundException("Channel not found: '" + chname + "'");
        }
        // a leading "../" refers to another channel on the same transmitter
        if (path.startsWith("../")) {
            // Example: "../sports/a.html" selects channel "sports" on the same transmitter with
            // path "a.html", and a bare "../sports" gives an empty path.
            path = path.substring(3);
            i = path.indexOf('/');
            chname = (i < 0 ? path : path.substring(0, i));
            path = (i < 0 ? "" : path.substring(i + 1));
            ch = tx.getChannel(chname);
            if (ch == null) {
                throw new FileNotFoundException("Channel not found: '" + chname + "'");
            }
        }
        CastanetFile file = ch.getFile(path);
        if (file == null) {
            // Retries with backslashes turned into forward slashes, e.g. img\a.gif becomes
            // img/a.gif. The error then reports the converted path.
            path = path.replace('\\', '/');
            file = ch.getFile(path);
            if (file == null) {
                throw new FileNotFoundException("File not found: '" + path + "'");
            }
        }
        return new NSTunerURLConnection(url, file, path, null);
    }
}
