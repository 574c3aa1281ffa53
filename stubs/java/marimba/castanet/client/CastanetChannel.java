// Stand-in for the tuner library's marimba.castanet.client.CastanetChannel: a channel of a
// transmitter, downloaded into the cache, its index and status kept in dir/host_port/NAME/.
package marimba.castanet.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import marimba.castanet.util.Checksum;
import marimba.castanet.util.MD5;
import marimba.channel.Updates;
import marimba.io.RAFOutputStream;

public class CastanetChannel extends CastanetObject {
    // what the network pool is asked to do
    static final int SUBSCRIBE = 0;
    static final int UPDATE = 1;
    static final int START = 2;
    static final int RESTART = 3;

    CastanetTransmitter tx;
    CastanetWorkspace ws;
    String name;
    File dir;
    int status = 401;
    boolean removed;
    URL base;
    Properties props;

    // the installed version: path -> Checksum
    Hashtable index;
    long publishTime;
    long updateTime;

    // a version downloaded while the application runs
    String pendingText;
    Hashtable pendingIndex;
    long pendingTime;
    Updates pendingUpdates;

    CastanetChannel(CastanetTransmitter tx, String name) {
	this.tx = tx;
	this.ws = tx.getWorkspace();
	this.name = name;
	this.dir = new File(tx.getDirectory(), name);
    }

    public String getName() {
	return name;
    }

    public CastanetTransmitter getTransmitter() {
	return tx;
    }

    public CastanetWorkspace getWorkspace() {
	return ws;
    }

    public CastanetEnvironment getEnvironment() {
	return ws.getEnvironment();
    }

    public synchronized int getChannelStatus() {
	return status;
    }

    public long getPublishTime() {
	return publishTime;
    }

    public long getUpdateTime() {
	return updateTime;
    }

    public Updates getPendingUpdates() {
	return pendingUpdates;
    }

    public void notifyException(int code, int detail, Object value) {
	notify(106, new CastanetException(code, detail, value));
    }

    // status.txt holds "STATUS UPDATETIME"; a running channel is kept as subscribed
    synchronized void setStatus(int s) {
	status = s;
	if (index != null && !removed && s <= 403) {
	    try {
		dir.mkdirs();
		write(new File(dir, "status.txt"), (s + " " + updateTime + "\n").getBytes(), false);
	    } catch (IOException e) {
		notifyException(603, 805, e);
	    }
	}
	notifyAll();
    }

    // read index.txt and status.txt (at workspace start)
    void load() {
	try {
	    Hashtable idx = new Hashtable();
	    publishTime = parse(readFile("index.txt"), idx, null);
	    index = idx;
	    status = 403;
	    updateTime = new File(dir, "index.txt").lastModified();
	    String[] st = readFile("status.txt").trim().split(" ");
	    status = Math.min(Integer.parseInt(st[0]), 403);
	    updateTime = Long.parseLong(st[1]);
	} catch (Exception e) {
	}
    }

    // Plain streams, not java.nio: the buffers NIO keeps for a thread are freed as it ends, and a
    // channel's thread group may be stopped just then.
    static void write(File f, byte[] data, boolean append) throws IOException {
	OutputStream out = new FileOutputStream(f, append);
	try {
	    out.write(data);
	} finally {
	    out.close();
	}
    }

    static byte[] read(File f) throws IOException {
	InputStream in = new FileInputStream(f);
	try {
	    return in.readAllBytes();
	} finally {
	    in.close();
	}
    }

    String readFile(String file) throws IOException {
	return new String(read(new File(dir, file)), StandardCharsets.UTF_8);
    }

    // index text: first line the publish time, then "MD5HEX SIZE PATH" lines
    static long parse(String text, Hashtable idx, Hashtable sizes) {
	String[] lines = text.split("\r?\n");
	for (int n = 1; n < lines.length; n++) {
	    String line = lines[n];
	    int i = line.indexOf(' ');
	    int j = line.indexOf(' ', i + 1);
	    if (i < 0 || j < 0) {
		continue;
	    }
	    String path = line.substring(j + 1);
	    idx.put(path, new Checksum(line.substring(0, i)));
	    if (sizes != null) {
		sizes.put(path, Long.valueOf(line.substring(i + 1, j)));
	    }
	}
	return Long.parseLong(lines[0].trim());
    }

    //
    // network work, queued on the network pool with the channel as unit
    //

    public void subscribe() {
	queue(SUBSCRIBE, null);
    }

    public void update() {
	queue(UPDATE, null);
    }

    public void start(String[] argv) {
	queue(START, argv);
    }

    // stops the application when running, waits until stopped, then starts it again
    public void restart() {
	queue(RESTART, null);
    }

    void queue(final int what, final String[] argv) {
	CastanetEnvironment env = getEnvironment();
	final boolean net = env.networkEnabled() || env.enableNetwork();
	if (!net && what < START) {
	    return;
	}
	ws.networkPool.add(new Runnable() {
	    public void run() {
		work(what, argv, net);
	    }
	}, this, "Castanet " + name, Thread.NORM_PRIORITY);
    }

    void work(int what, String[] argv, boolean net) {
	if (removed) {
	    return;
	}
	if (net && (what <= UPDATE || getChannelStatus() < 403)) {
	    download(what != UPDATE);
	}
	if (what < START || index == null) {
	    return;
	}
	if (what == RESTART) {
	    stop();
	    try {
		synchronized (this) {
		    while (status >= 404) {
			wait();
		    }
		}
	    } catch (InterruptedException e) {
		return;
	    }
	} else if (getChannelStatus() >= 404) {
	    return;
	}
	int id = (what == START) ? 404 : 405;
	setStatus(id);
	try {
	    new netscape.netcast.ApplicationThread(this, id, (what == START) ? argv : null);
	} catch (Throwable t) {
	    setStatus(403);
	    notifyException(605, 847, t);
	}
    }

    // fetch the index and the files the cache lacks, then install (or keep pending)
    void download(boolean subscribe) {
	String url = "http://" + tx.getAddress() + "/channels/" + encode(name);
	Hashtable idx = new Hashtable();
	Hashtable sizes = new Hashtable();
	String text;
	long time;
	try {
	    text = new String(read(url + "?index"), StandardCharsets.UTF_8);
	    time = parse(text, idx, sizes);
	} catch (Exception e) {
	    notifyException(601, 801, e);
	    return;
	}
	boolean ok = true;
	for (Enumeration e = idx.keys(); e.hasMoreElements(); ) {
	    String path = (String)e.nextElement();
	    Checksum cs = (Checksum)idx.get(path);
	    ok &= fetch(url + "/" + encode(path), cs, ((Long)sizes.get(path)).longValue());
	}
	if (!ok) {
	    return;
	}
	Updates u = null;
	synchronized (this) {
	    if (removed) {
		return;
	    }
	    if (index == null || time != publishTime || !idx.equals(index)) {
		if (status >= 404 && index != null && !idx.equals(index)) {
		    pendingText = text;
		    pendingIndex = idx;
		    pendingTime = time;
		    u = pendingUpdates = new Updates(changes(index, idx));
		} else {
		    install(text, idx, time);
		}
	    }
	    if (subscribe && status < 403) {
		setStatus(403);
	    }
	}
	if (u != null) {
	    notify(3285287, u);
	}
    }

    // the paths added, changed or dropped
    static String[] changes(Hashtable from, Hashtable to) {
	Vector v = new Vector();
	for (Enumeration e = to.keys(); e.hasMoreElements(); ) {
	    Object path = e.nextElement();
	    if (!to.get(path).equals(from.get(path))) {
		v.addElement(path);
	    }
	}
	for (Enumeration e = from.keys(); e.hasMoreElements(); ) {
	    Object path = e.nextElement();
	    if (!to.containsKey(path)) {
		v.addElement(path);
	    }
	}
	String[] paths = new String[v.size()];
	v.copyInto(paths);
	return paths;
    }

    // one file into the cache, checked with the workspace's MD5
    boolean fetch(String url, Checksum cs, long size) {
	CastanetCache cache = ws.cache;
	MD5 md5 = ws.md5;
	RAFOutputStream out = null;
	try {
	    synchronized (md5) {
		if (cache.get(cs) != null) {
		    return true;
		}
		md5.getChecksum();
		if ((out = cache.create(cs, size)) == null) {
		    throw new IOException("cannot create " + cs);
		}
		InputStream in = open(url);
		try {
		    byte[] buf = new byte[8192];
		    for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
			md5.update(buf, 0, n);
		    }
		} finally {
		    in.close();
		}
		out.close();
		out = null;
		if (!cs.equals(md5.getChecksum())) {
		    throw new IOException("checksum mismatch: " + url);
		}
	    }
	    return true;
	} catch (IOException e) {
	    try {
		if (out != null) {
		    out.close();
		}
	    } catch (IOException e2) {
	    }
	    cache.notifyError(cs);
	    cache.delete(cs);
	    notifyException(601, 802, e);
	    return false;
	}
    }

    static String encode(String path) {
	String[] segs = path.split("/", -1);
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < segs.length; i++) {
	    buf.append(i > 0 ? "/" : "").append(URLEncoder.encode(segs[i], StandardCharsets.UTF_8).replace("+", "%20"));
	}
	return buf.toString();
    }

    byte[] read(String url) throws IOException {
	InputStream in = open(url);
	try {
	    return in.readAllBytes();
	} finally {
	    in.close();
	}
    }

    // a GET with the browser's user agent, cookie and trusted proxy
    InputStream open(String url) throws IOException {
	CastanetEnvironment env = getEnvironment();
	Proxy proxy = Proxy.NO_PROXY;
	String p = env.getHTTPProxy(url);
	if (p != null && env.trustHTTPProxy(p)) {
	    int i = p.lastIndexOf(':');
	    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(p.substring(0, i), Integer.parseInt(p.substring(i + 1))));
	}
	HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection(proxy);
	c.setRequestProperty("User-Agent", env.getHTTPUserAgent());
	if (env.cookiesEnabled()) {
	    String cookie = env.getHTTPCookie(url, tx.host);
	    if (cookie != null) {
		c.setRequestProperty("Cookie", cookie);
	    }
	}
	if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
	    throw new IOException(url + ": " + c.getResponseCode() + " " + c.getResponseMessage());
	}
	return c.getInputStream();
    }

    // make a version the installed one; the caller holds the lock
    void install(String text, Hashtable idx, long time) {
	index = idx;
	publishTime = time;
	updateTime = System.currentTimeMillis();
	props = null;
	try {
	    dir.mkdirs();
	    write(new File(dir, "index.txt"), text.getBytes(StandardCharsets.UTF_8), false);
	} catch (IOException e) {
	    notifyException(603, 805, e);
	}
	setStatus(status);
    }

    synchronized boolean installPending() {
	if (pendingIndex == null) {
	    return false;
	}
	install(pendingText, pendingIndex, pendingTime);
	pendingText = null;
	pendingIndex = null;
	pendingUpdates = null;
	return true;
    }

    public void notifiedUpdate() {
	if (installPending()) {
	    notify(3285289, null);
	}
    }

    //
    // application state
    //

    public synchronized void started() {
	if (status == 404 || status == 405) {
	    setStatus(406);
	}
    }

    public synchronized void stopped() {
	if (status >= 404) {
	    installPending();
	    setStatus(403);
	}
    }

    public void stop() {
	synchronized (this) {
	    if (status < 404 || status >= 407) {
		return;
	    }
	    setStatus(407);
	}
	notify(407, null);
    }

    public void unsubscribe() {
	stop();
	setStatus(402);
    }

    // stops it, drops the files no other channel lists, its folder, and the channel itself
    public void remove() {
	stop();
	Hashtable mine = new Hashtable();
	synchronized (this) {
	    removed = true;
	    if (index != null) {
		mine.putAll(index);
	    }
	    if (pendingIndex != null) {
		mine.putAll(pendingIndex);
	    }
	    index = null;
	    pendingIndex = null;
	    pendingUpdates = null;
	}
	Hashtable others = new Hashtable();
	for (Enumeration e = ws.transmitters.elements(); e.hasMoreElements(); ) {
	    for (Enumeration f = ((CastanetTransmitter)e.nextElement()).channels.elements(); f.hasMoreElements(); ) {
		CastanetChannel ch = (CastanetChannel)f.nextElement();
		synchronized (ch) {
		    for (int i = 0; i < 2; i++) {
			Hashtable idx = (i == 0) ? ch.index : ch.pendingIndex;
			for (Enumeration g = (idx == null) ? null : idx.elements(); g != null && g.hasMoreElements(); ) {
			    others.put(g.nextElement(), this);
			}
		    }
		}
	    }
	}
	for (Enumeration e = mine.elements(); e.hasMoreElements(); ) {
	    Checksum cs = (Checksum)e.nextElement();
	    if (!others.containsKey(cs)) {
		ws.cache.delete(cs);
	    }
	}
	delete(dir);
	tx.channels.remove(name);
    }

    void delete(File f) {
	String[] list = f.list();
	if (list == null) {
	    f.delete();
	    return;
	}
	for (int i = 0; i < list.length; i++) {
	    delete(new File(f, list[i]));
	}
	getEnvironment().rmdir(f);
    }

    //
    // the installed files
    //

    public CastanetFile getFile(String path) {
	Hashtable idx = index;
	Checksum cs = (idx == null) ? null : (Checksum)idx.get(path);
	return (cs == null) ? null : ws.cache.get(cs);
    }

    public boolean fileExists(String path) {
	return getFile(path) != null;
    }

    // the names directly under a folder of the channel
    public String[] listDirectory(String d) {
	while (d.startsWith("/")) {
	    d = d.substring(1);
	}
	if (d.length() > 0 && !d.endsWith("/")) {
	    d += "/";
	}
	Vector v = new Vector();
	Hashtable idx = index;
	for (Enumeration e = (idx == null) ? new Hashtable().keys() : idx.keys(); e.hasMoreElements(); ) {
	    String path = (String)e.nextElement();
	    if (path.startsWith(d)) {
		String n = path.substring(d.length());
		n = (n.indexOf('/') < 0) ? n : n.substring(0, n.indexOf('/'));
		if (!v.contains(n)) {
		    v.addElement(n);
		}
	    }
	}
	String[] list = new String[v.size()];
	v.copyInto(list);
	return list;
    }

    public synchronized String getChannelProperty(String name) {
	if (props == null) {
	    props = new Properties();
	    CastanetFile file = getFile("properties.txt");
	    if (file != null) {
		InputStream in = file.getInputStream();
		try {
		    props.load(in);
		    in.close();
		} catch (Exception e) {
		}
	    }
	}
	return props.getProperty(name);
    }

    // made lazily: a castanettuner: URL makes the handler, which asks for the workspace
    public synchronized URL getBase() {
	if (base == null) {
	    try {
		base = new URL("castanettuner://" + tx.getAddress() + "/" + name + "/");
	    } catch (MalformedURLException e) {
	    }
	}
	return base;
    }

    public File getDataDirectory() {
	return new File(dir, "data");
    }

    public File getDataDirectoryCreate() {
	File d = getDataDirectory();
	d.mkdirs();
	return d;
    }

    public URL getDataBase() {
	try {
	    String s = getDataDirectory().getAbsoluteFile().toURI().toString();
	    return new URL(s.endsWith("/") ? s : s + "/");
	} catch (MalformedURLException e) {
	    return null;
	}
    }

    // copy the channel's files under d/ into the data directory
    public void install(String d) {
	while (d.startsWith("/")) {
	    d = d.substring(1);
	}
	if (d.length() > 0 && !d.endsWith("/")) {
	    d += "/";
	}
	Hashtable idx = index;
	for (Enumeration e = (idx == null) ? new Hashtable().keys() : idx.keys(); e.hasMoreElements(); ) {
	    String path = (String)e.nextElement();
	    if (path.startsWith(d)) {
		File to = new File(getDataDirectoryCreate(), path.substring(d.length()).replace('/', File.separatorChar));
		try {
		    CastanetFile file = getFile(path);
		    to.getParentFile().mkdirs();
		    InputStream in = file.getInputStream();
		    try {
			write(to, in.readAllBytes(), false);
		    } finally {
			in.close();
		    }
		} catch (Exception ex) {
		    notifyException(603, 806, path);
		}
	    }
	}
    }

    public boolean appendLog(byte[] data) {
	if (!getEnvironment().loggingEnabled()) {
	    return false;
	}
	try {
	    dir.mkdirs();
	    write(new File(dir, "log"), data, true);
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    public byte[] getProfile() {
	try {
	    return getEnvironment().profileEnabled() ? read(new File(dir, "profile")) : null;
	} catch (IOException e) {
	    return null;
	}
    }

    public boolean setProfile(byte[] data) {
	if (!getEnvironment().profileEnabled()) {
	    return false;
	}
	try {
	    dir.mkdirs();
	    write(new File(dir, "profile"), data, false);
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }
}
