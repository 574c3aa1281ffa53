/*
 * Checks what an ApplicationContext reports for the running probe channel and what it does to its
 * own and other channels. Also checks the environment's browser-side services: finding a context
 * from an applet's document base, caching images and clips per URL, showing documents, reading
 * proxy settings and resolving hosts.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

import marimba.channel.ApplicationContext;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContextTest {
    @BeforeClass
    public static void start() throws Exception {
	Tuner.start();
    }

    @Test
    public void runningApplicationUsesItsContext() throws Exception {
	// Starting probe makes its setContext store the context in Tuner.context, which the rest of
	// the test uses.
	RunnerTest.start("probe");
	ApplicationContext context = Tuner.context;
	// The base uses the castanettuner scheme, and the code base adds "classes/" to it.
	String base = "castanettuner://" + Tuner.tx + "/probe/";
	assertEquals(base, context.getBase().toString());
	assertEquals(base + "classes/", context.getCodeBase().toString());
	assertEquals(Tuner.tx, context.getServerName());
	assertEquals("probe", context.getChannelName());
	assertEquals("hello probe", context.getParameter("greeting"));
	assertEquals("large", context.getParameter("size"));
	assertTrue(context.channelFileExists("sub/index.html"));
	assertEquals("[index.html]", java.util.Arrays.asList(context.listChannelDirectory("sub")).toString());

	File data = new File(context.getDataDirectory());
	assertTrue(data.isDirectory());
	assertEquals(data.toURI().toURL(), context.getDataBase());
	context.installData("sub");
	assertEquals("<h1>sub</h1>\n", new String(Files.readAllBytes(new File(data, "index.html").toPath())));
	assertTrue(context.appendLog("logged"));
	assertTrue(new String(Files.readAllBytes(new File(data.getParentFile(), "log").toPath())).endsWith("logged"));
	assertTrue(context.setProfile("profile".getBytes()));
	assertEquals("profile", new String(context.getProfile()));
	assertTrue(context.publishTime() > 0);
	assertTrue(context.updateTime() >= context.publishTime());
	// For this context, asking for the channel directory must throw.
	try {
	    context.getChannelDirectory();
	    fail();
	} catch (RuntimeException e) {
	}

	// other channels of the transmitter
	assertTrue(java.util.Arrays.asList(context.listChannels()).contains("probe"));
	assertEquals("running", context.getChannelStatus("probe"));
	assertNull(context.getChannelStatus("nosuch"));
	// Removes hello first, so the subscribe below starts from no channel at all.
	context.removeChannel("hello");
	Tuner.waitFor("hello", 0);
	context.subscribeChannel(Tuner.tx, "hello");
	Tuner.waitFor("hello", 403);
	assertEquals("subscribed", context.getChannelStatus("hello"));
	context.unsubscribeChannel("hello");
	Tuner.waitFor("hello", 402);
	assertEquals("unsubscribed", context.getChannelStatus("hello"));
	context.startChannel(Tuner.tx, "hello", new String[] {"from", "probe"});
	Tuner.waitFor("hello", 406);
	Tuner.get("hello").stop();
	Tuner.waitFor("hello", 403);
	context.removeChannel("hello");
	Tuner.waitFor("hello", 0);

	Tuner.events.clear();
	context.restart();
	Tuner.waitForEvent("start hello probe Helper Zipped");
	// Same edit-then-update pattern as in CommandTest. The later update, after the text is
	// restored, is waited for as event 3285289, which Probe records with its greeting.
	Tuner.write("probe/notes.txt", "updated notes\n");
	context.update();
	Tuner.waitForEvent("3285287 [notes.txt]");
	Tuner.write("probe/notes.txt", "probe notes\n");
	context.update();
	Tuner.waitForEvent("3285289 hello probe");
	context.stop();
	Tuner.waitFor("probe", 403);
    }

    /**
     * The stub reports the given URL as both document base and code base, and has no applet
     * context.
     */
    static Applet applet(final URL base) {
	Applet applet = new Applet();
	applet.setStub(new AppletStub() {
	    public boolean isActive() { return true; }
	    public URL getDocumentBase() { return base; }
	    public URL getCodeBase() { return base; }
	    public String getParameter(String name) { return null; }
	    public AppletContext getAppletContext() { return null; }
	    public void appletResize(int width, int height) { }
	});
	return applet;
    }

    // castanet: URLs are the browser's own; a handler that opens nothing stands for it
    static URL castanet(String url) throws Exception {
	// The "TX" placeholder becomes the shared transmitter's address.
	return new URL(null, url.replace("TX", Tuner.tx), new URLStreamHandler() {
	    protected URLConnection openConnection(URL u) {
		return null;
	    }
	});
    }

    @Test
    public void environmentServesBrowserState() throws Exception {
	new TunerCommand(TunerCommand.SUBSCRIBE, Tuner.tx, "probe");
	Tuner.waitFor("probe", 403);
	// The context is found from the document base's transmitter and channel. An unknown channel or
	// an http URL gives null.
	ApplicationContext context = NSCastanetEnvironment.getApplicationContext(applet(castanet("castanet://TX/probe/index.html")));
	assertEquals("probe", context.getChannelName());
	assertNull(NSCastanetEnvironment.getApplicationContext(applet(castanet("castanet://TX/nosuch/index.html"))));
	assertNull(NSCastanetEnvironment.getApplicationContext(applet(new URL("http://" + Tuner.tx + "/probe/"))));

	// one image and clip per URL, until a base they lie under is flushed
	NSCastanetEnvironment env = (NSCastanetEnvironment)NSCastanetWorkspace.ws.getEnvironment();
	URL a = new URL("http://" + Tuner.tx + "/a/image.gif");
	URL b = new URL("http://" + Tuner.tx + "/b/image.gif");
	Object imageA = env.getImage(a);
	Object imageB = env.getImage(b);
	Object clipA = env.getAudioClip(a);
	assertSame(imageA, env.getImage(a));
	assertSame(clipA, env.getAudioClip(a));
	// Flushing a base drops only the images and clips whose URLs lie under it, so a/ is reloaded
	// and b/ is kept.
	env.flush(new URL("http://" + Tuner.tx + "/a/"));
	assertNotSame(imageA, env.getImage(a));
	assertNotSame(clipA, env.getAudioClip(a));
	assertSame(imageB, env.getImage(b));

	// True for a URL that parses; "nowhere" has no scheme and gives false.
	assertTrue(env.showDocument("http://" + Tuner.tx + "/", "frame"));
	assertFalse(env.showDocument("nowhere", null));

	assertNull(env.getHTTPProxy("http://" + Tuner.tx + "/"));
	// The proxy is read from these two properties and joined as host:port. The finally block
	// clears them, so other tests see no proxy.
	System.setProperty("network.proxy.http", "proxy.test");
	System.setProperty("network.proxy.http_port", "3128");
	try {
	    assertEquals("proxy.test:3128", env.getHTTPProxy("http://" + Tuner.tx + "/"));
	} finally {
	    System.clearProperty("network.proxy.http");
	    System.clearProperty("network.proxy.http_port");
	}

	assertNotNull(env.DNSLookup("localhost"));
	// The .invalid top-level domain never resolves, so the lookup must give null.
	assertNull(env.DNSLookup("no.such.host.invalid"));
    }
}
