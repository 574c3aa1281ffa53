/*
 * Sets up the files and processes once and gives the tests polling helpers over the channels'
 * statuses and the recorded events. start copies the built and test channel trees into a temporary
 * folder, compiling .java files and zipping folders named *.zip as it goes. It then points the
 * workspace at a second temporary folder through system properties, and starts a Transmitter on a
 * free port and the browser applet. waitFor and waitForEvent poll every 50 ms for up to 200 tries,
 * about 10 s, and fail with the events seen. An instance serves as a channel observer that keeps
 * the details of reported exceptions.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import browser.Browser;
import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetException;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.client.CastanetTransmitter;
import marimba.channel.ApplicationContext;
import transmitter.Transmitter;

/**
 * The browser started once for all tests, with a transmitter serving the sample channel and the
 * test channels of src/test/channels (their .java files compiled, their *.zip folders zipped).
 * The test channels' applications record what happens to them here.
 */
public class Tuner implements CastanetObserver {
    static File channels;
    static File workspace;
    static String tx;
    static NSNetcast nc;

    /**
     * A Vector, so the channel applications' threads can add while tests read or clear it.
     */
    public static Vector events = new Vector();
    public static ApplicationContext context;
    public static Thread spinner;

    public static void record(String event) {
	events.addElement(event);
    }

    static synchronized void start() throws Exception {
	// The nc check makes start run once per JVM, whichever test class calls it first. Being
	// synchronized keeps two callers from both starting.
	if (nc == null) {
	    channels = Files.createTempDirectory("channels").toFile();
	    workspace = Files.createTempDirectory("workspace").toFile();
	    copy(new File("target/channels"), channels);
	    // Files.copy without options refuses an existing target, so the two trees must not hold
	    // the same file path.
	    copy(new File("src/test/channels"), channels);
	    // Set before Browser.start, because the browser answers the workspace folder and the
	    // logging preference from these properties.
	    System.setProperty("netcast.workspace", workspace.getPath());
	    System.setProperty("netcast.logging", "true");
	    // Port 0 lets the transmitter take a free port, which then gives tx as localhost:PORT.
	    tx = "localhost:" + new Transmitter(0, channels).getPort();
	    nc = Browser.start();
	}
    }

    static void copy(File from, File to) throws Exception {
	if (from.isDirectory()) {
	    String[] files = from.list();
	    for (int i = 0; i < files.length; i++) {
		copy(new File(from, files[i]), new File(to, files[i]));
	    }
	    // The folder's children are copied and compiled first, so the zip also holds the class
	    // files compiled next to the sources. Only files directly in the folder can be entries,
	    // since a subfolder cannot be read as bytes.
	    if (to.getName().endsWith(".zip")) {
		// The folder moves aside to NAME.zip.d so a zip file can take its name.
		File dir = new File(to.getPath() + ".d");
		to.renameTo(dir);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to));
		files = dir.list();
		for (int i = 0; i < files.length; i++) {
		    out.putNextEntry(new ZipEntry(files[i]));
		    out.write(Files.readAllBytes(new File(dir, files[i]).toPath()));
		}
		out.close();
	    }
	} else {
	    to.getParentFile().mkdirs();
	    Files.copy(from.toPath(), to.toPath());
	    if (to.getName().endsWith(".java")) {
		// -d is the source's own folder, so a class without a package lands beside its .java file.
		compile(to, to.getParentFile());
	    }
	}
    }

    static File write(String path, String text) throws Exception {
	// Paths are relative to the channel tree the transmitter serves, so a change is seen at the
	// next download.
	File f = new File(channels, path);
	f.getParentFile().mkdirs();
	Files.write(f.toPath(), text.getBytes());
	return f;
    }

    static void compile(File source, File dir) {
	// Relative paths assume the project root as working directory. Any compile error makes the run
	// return non-zero and fails the test.
	assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
	    "-cp", "target/classes" + File.pathSeparator + "target/test-classes", "-d", dir.getPath(), source.getPath()));
    }

    static CastanetChannel get(String name) {
	CastanetTransmitter t = NSCastanetWorkspace.ws.getTransmitter(tx);
	// null when the workspace does not know the transmitter yet.
	return (t == null) ? null : t.getChannel(name);
    }

    // Waits until the channel is at the status (0: gone).
    static CastanetChannel waitFor(String name, int status) throws Exception {
	for (int i = 0; i < 200; i++) {
	    CastanetChannel ch = get(name);
	    // Status 0 asks for the channel to be absent.
	    if ((ch == null) ? status == 0 : ch.getChannelStatus() == status) {
		return ch;
	    }
	    Thread.sleep(50);
	}
	fail(name + " never reached " + status + ", events " + events);
	return null;
    }

    // Waits until an event was recorded.
    static void waitForEvent(String event) throws Exception {
	for (int i = 0; i < 200 && !events.contains(event); i++) {
	    Thread.sleep(50);
	}
	assertTrue(event + " not in " + events, events.contains(event));
    }

    static String open(String url) {
	return Browser.open(url.replace("TX", tx));
    }

    // the details of the exceptions a channel reports (106)
    Vector details = new Vector();

    public void notify(CastanetObject obj, int id, Object value) {
	if (id == 106) {
	    // For example, a message "x/862:y" gives "862", the second piece when it is split at every
	    // '/' or ':'.
	    details.addElement(((CastanetException)value).getMessage().split("[/:]")[1]);
	}
    }
}
