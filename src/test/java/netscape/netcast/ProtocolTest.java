/*
 * Drives the tuner's three URL schemes against the shared test setup and its probe channel.
 * castanettuner: serves channel files and reports commands as exceptions. tuner: answers commands
 * with small HTML pages. castanet: is read as a printed stream through Browser.open. The setup
 * starts the browser and transmitter once through Tuner, subscribes probe and waits for status
 * 403, the status the tests return to after each stop. The tests share Tuner's static events and
 * channel files, so the command test clears the events first and writes back the file it changes.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProtocolTest {
    @BeforeClass
    public static void start() throws Exception {
	Tuner.start();
	// The TunerCommand is made only for its effect of queuing the subscribe, and the wait then
	// holds every test back until probe is subscribed.
	new TunerCommand(TunerCommand.SUBSCRIBE, Tuner.tx, "probe");
	Tuner.waitFor("probe", 403);
    }

    static URLConnection connect(String url) throws IOException {
	// Every occurrence of TX in the string is replaced, not only the host part, and tx has the
	// form localhost:PORT.
	URLConnection c = new URL(url.replace("TX", Tuner.tx)).openConnection();
	// Connecting here, not only opening, makes the handler resolve transmitter, channel and
	// command, so refused sees the failure at this call.
	c.connect();
	return c;
    }

    static String read(URLConnection c) throws IOException {
	InputStream in = c.getInputStream();
	// The bytes are decoded with the platform charset, which is enough for the ASCII bodies these
	// tests compare.
	String text = new String(in.readAllBytes());
	in.close();
	return text;
    }

    static String read(String url) throws IOException {
	return read(connect(url));
    }

    static String refused(String url) {
	try {
	    connect(url);
	} catch (IOException e) {
	    // A failure becomes one string such as "FileNotFoundException: Channel not found:
	    // 'nosuch'". An NSStatusException is caught here as well, so it must be an IOException.
	    return e.getClass().getSimpleName() + ": " + e.getMessage();
	}
	// fail throws an AssertionError, so the return after it is only there for the compiler.
	fail(url + " was served");
	return null;
    }

    @Test
    public void castanettunerServesFiles() throws Exception {
	URLConnection c = connect("castanettuner://TX/probe/notes.txt");
	assertEquals("text/x-probe", c.getHeaderField("content-type"));
	assertEquals("probe notes\n", read(c));
	// The channel name without a slash gives the same page as probe/index.html in the tuner: test.
	assertEquals("<h1>probe</h1>\n", read("castanettuner://TX/probe"));
	assertEquals("<h1>sub</h1>\n", read("castanettuner://TX/probe/sub/"));
	// A backslash counts as a path separator, so sub\index.html is the same file as sub/.
	assertEquals("<h1>sub</h1>\n", read("castanettuner://TX/probe/sub\\index.html"));

	// the log command appends its text to the channel's log and serves its URL
	assertEquals("probe notes\n", read("castanettuner://TX/probe?log=seen,notes.txt"));
	// The channel folder is named after the transmitter with ':' turned into '_', so
	// localhost:5000 gives localhost_5000/probe/log. The log is only written because Tuner.start
	// sets netcast.logging to true.
	File log = new File(Tuner.workspace, Tuner.tx.replace(':', '_') + "/probe/log");
	// endsWith rather than equals, because the log file keeps growing over earlier runs and
	// commands.
	assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith("seen"));

	assertEquals("FileNotFoundException: Transmitter not found: 'nohost:1'", refused("castanettuner://nohost:1/probe/"));
	assertEquals("FileNotFoundException: Channel not found: 'nosuch'", refused("castanettuner://TX/nosuch/"));
	// The refused path is reported with the backslash already turned into '/'.
	assertEquals("FileNotFoundException: File not found: 'sub/none.txt'", refused("castanettuner://TX/probe/sub\\none.txt"));
	assertEquals("FileNotFoundException: No such command: 'bogus'", refused("castanettuner://TX/probe?bogus"));
	// The part after the comma is the URL the log command would serve, and it is the part that is
	// rejected here.
	assertEquals("FileNotFoundException: Malformed URL: bad:url", refused("castanettuner://TX/probe?log=x,bad:url"));
    }

    @Test
    public void castanettunerCommands() throws Exception {
	// Cleared so waitForEvent below can only match events from this test's own start.
	Tuner.events.clear();
	// On castanettuner: a command that succeeds still comes back as an NSStatusException carrying
	// its status text, which is why refused is used for it.
	assertEquals("NSStatusException: Subscribing to Castanet Channel: probe", refused("castanettuner://TX/probe?subscribe"));
	assertEquals("NSStatusException: Starting Castanet channel: probe", refused("castanettuner://TX/probe?start"));
	Tuner.waitFor("probe", 406);
	// This event is the probe application's own record of its start, written into Tuner.events.
	Tuner.waitForEvent("start hello probe Helper Zipped");
	assertEquals("NSStatusException: Stopping Castanet channel: probe", refused("castanettuner://TX/probe?stop"));
	Tuner.waitFor("probe", 403);
	// with arguments, also for a channel the workspace does not know yet
	new TunerCommand(TunerCommand.REMOVE, Tuner.tx, "probe");
	// Status 0 in waitFor means the channel is gone from the transmitter, so the start below has
	// to work from an unknown channel.
	Tuner.waitFor("probe", 0);
	assertEquals("NSStatusException: Starting Castanet channel: probe", refused("castanettuner://TX/probe?start,a,b"));
	// The arguments after "start," reach the application as the list [a, b].
	Tuner.waitForEvent("3285290 [a, b]");
	// Only the stop matters here, so its status text is not compared.
	refused("castanettuner://TX/probe?stop");
	Tuner.waitFor("probe", 403);

	// Tuner.write changes the transmitter's copy, so only an update brings the new page to the
	// tuner.
	Tuner.write("probe/sub/index.html", "<h1>changed</h1>\n");
	assertEquals("NSStatusException: Updating Castanet channel: probe", refused("castanettuner://TX/probe?update"));
	// The update runs in the background, so the page is polled for up to 100 × 50 ms = 5 s before
	// the assertion below.
	for (int i = 0; i < 100 && !read("castanettuner://TX/probe/sub/").contains("changed"); i++) {
	    Thread.sleep(50);
	}
	assertEquals("<h1>changed</h1>\n", read("castanettuner://TX/probe/sub/"));
	// The original page is written back and fetched again, so later tests see "<h1>sub</h1>".
	Tuner.write("probe/sub/index.html", "<h1>sub</h1>\n");
	refused("castanettuner://TX/probe?update");
    }

    @Test
    public void tunerServesFilesAndCommandPages() throws Exception {
	URLConnection c = connect("tuner://TX/probe/index.html");
	assertEquals("text/html", c.getHeaderField("content-type"));
	assertEquals("<h1>probe</h1>\n", read(c));
	// Unlike castanettuner:, tuner: answers a command with an HTML page naming the channel instead
	// of throwing.
	assertEquals("<title>probe</title><h1>subscribing: probe</h1>", read("tuner://TX/probe?subscribe"));
	assertEquals("<title>probe</title><h1>starting: probe</h1>", read("tuner://TX/probe?start"));
	Tuner.waitFor("probe", 406);
	assertEquals("<title>probe</title><h1>updating channel: probe</h1>", read("tuner://TX/probe?update"));
	assertEquals("<title>probe</title><h1>stopping channel: probe</h1>", read("tuner://TX/probe?stop"));
	Tuner.waitFor("probe", 403);
	// The channel name "<i>x" is HTML-escaped in both title and heading. The stop is answered even
	// though no such channel exists.
	assertEquals("<title>&lt;i&gt;x</title><h1>stopping channel: &lt;i&gt;x</h1>", read("tuner://TX/<i>x?stop"));

	// The same bad command has a different message here than on castanettuner: ("No such
	// command").
	assertEquals("FileNotFoundException: Invalid Command: 'bogus'", refused("tuner://TX/probe?bogus"));
	assertEquals("FileNotFoundException: Transmitter not found: 'nohost:1'", refused("tuner://nohost:1/probe/x"));
	assertEquals("FileNotFoundException: Channel not found: 'nosuch'", refused("tuner://TX/nosuch/x"));
	assertEquals("FileNotFoundException: File not found: 'none.txt'", refused("tuner://TX/probe/none.txt"));
    }

    @Test
    public void castanetStreams() throws Exception {
	// The expected text is the connection's window: a header line, the body and "eof". The length
	// 15 is "<h1>probe</h1>" (14 characters) plus the newline.
	assertEquals("content-type: text/html\ncontent-length: 15\n<h1>probe</h1>\neof\n", Tuner.open("castanet://TX/probe/index.html"));
	// The root of a transmitter lists its channels as castanet: links.
	assertTrue(Tuner.open("castanet://TX/").contains("<a href=\"castanet://" + Tuner.tx + "/probe/\">probe</a>"));
	assertTrue(Tuner.open("castanet://TX/channels/probe/notes.txt").endsWith("probe notes\neof\n"));
	// A command gives only a status line and no "eof".
	assertEquals("status: Subscribing to Castanet Channel: probe\n", Tuner.open("castanet://TX/probe?subscribe"));
	assertEquals("error: File not found\n", Tuner.open("castanet://TX/probe/none.txt"));
    }
}
