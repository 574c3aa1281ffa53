// Stand-in for a Castanet transmitter: an HTTP server that serves each folder of DIR as a channel.
// GET /channels?listing (a link per channel), /channels/NAME?index (the newest file time, then
// "MD5HEX SIZE PATH" per file) and /channels/NAME/PATH (the file); 404 otherwise.
package transmitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves everything from one HttpServer context started in the constructor; port 0 picks a free
 * port, which getPort reports. Directory listings are sorted, every file is read whole into
 * memory, the index time is the newest lastModified under the channel (0 when it holds no files),
 * unknown file types go out as octet-stream, and each exchange is closed in finally.
 */
public class Transmitter implements HttpHandler {
    File dir;
    HttpServer server;

    public Transmitter(int port, File dir) throws IOException {
	this.dir = dir;
	server = HttpServer.create(new InetSocketAddress(port), 0);
	server.createContext("/channels", this);
	server.start();
    }

    public int getPort() {
	return server.getAddress().getPort();
    }

    public void handle(HttpExchange ex) throws IOException {
	try {
	    String path = ex.getRequestURI().getPath();
	    String query = ex.getRequestURI().getQuery();
	    if (path.equals("/channels") && "listing".equals(query)) {
		String host = ex.getRequestHeaders().getFirst("Host");
		StringBuffer buf = new StringBuffer();
		String names[] = list(dir);
		for (int i = 0 ; i < names.length ; i++) {
		    if (new File(dir, names[i]).isDirectory()) {
			buf.append("<a href=\"castanet://" + host + "/" + names[i] + "/\">" + names[i] + "</a>\n");
		    }
		}
		reply(ex, "text/html", buf.toString().getBytes("UTF-8"));
		return;
	    }
	    if (path.startsWith("/channels/")) {
		path = path.substring(10);
		int i = path.indexOf('/');
		File ch = new File(dir, i < 0 ? path : path.substring(0, i));
		if (ch.isDirectory() && i < 0 && "index".equals(query)) {
		    StringBuffer buf = new StringBuffer();
		    long time = index(ch, "", buf);
		    reply(ex, "text/plain", (time + "\n" + buf).getBytes("UTF-8"));
		    return;
		}
		if (i >= 0) {
		    File f = new File(ch, path.substring(i+1));
		    if (f.isFile()) {
			String type = URLConnection.guessContentTypeFromName(f.getName());
			reply(ex, type == null ? "application/octet-stream" : type, read(f));
			return;
		    }
		}
	    }
	    ex.sendResponseHeaders(404, -1);
	}
	finally {
	    ex.close();
	}
    }

    // append "MD5HEX SIZE PATH" for each file under f; answer the newest file time
    long index(File f, String prefix, StringBuffer buf) throws IOException {
	long time = 0;
	String names[] = list(f);
	for (int i = 0 ; i < names.length ; i++) {
	    File g = new File(f, names[i]);
	    if (g.isDirectory()) {
		time = Math.max(time, index(g, prefix + names[i] + "/", buf));
	    } else {
		byte data[] = read(g);
		try {
		    byte md5[] = MessageDigest.getInstance("MD5").digest(data);
		    buf.append(String.format("%032x", new BigInteger(1, md5)));
		} catch (java.security.NoSuchAlgorithmException e) {
		    throw new IOException(e.toString());
		}
		buf.append(" " + data.length + " " + prefix + names[i] + "\n");
		time = Math.max(time, g.lastModified());
	    }
	}
	return time;
    }

    static String[] list(File f) {
	String names[] = f.list();
	if (names == null) {
	    return new String[0];
	}
	Arrays.sort(names);
	return names;
    }

    static byte[] read(File f) throws IOException {
	InputStream in = new FileInputStream(f);
	try {
	    return in.readAllBytes();
	} finally {
	    in.close();
	}
    }

    static void reply(HttpExchange ex, String type, byte data[]) throws IOException {
	ex.getResponseHeaders().set("Content-Type", type);
	ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
	OutputStream out = ex.getResponseBody();
	out.write(data);
	out.close();
    }

    public static void main(String args[]) throws IOException {
	File dir = new File(args[1]);
	Transmitter t = new Transmitter(Integer.parseInt(args[0]), dir);
	System.out.println("Transmitter on port " + t.getPort() + " serving " + dir);
    }
}
