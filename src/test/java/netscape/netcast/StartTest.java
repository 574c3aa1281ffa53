/*
 * Checks how the workspace comes up in the test browser: the applet, workspace and workspace
 * folder it makes, and the castanettuner: protocol it registers. It also checks that a command
 * made while no applet is set waits as pending until the applet's init. The last test shows that a
 * class loaded by a channel's class loader, calling the workspace init with a new applet, leaves
 * the applet in place.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import netscape.applet.CastanetChannelInfo;

import org.junit.Test;

public class StartTest {
    @Test
    public void browserStartsWorkspaceAndRunsQueuedCommands() throws Exception {
	Tuner.start();
	assertSame(NSCastanetWorkspace.nc, Tuner.nc);
	assertSame(NSCastanetWorkspace.ws, Tuner.nc.ws);
	assertTrue(new File(Tuner.workspace, "files").isDirectory());
	// new URL throws MalformedURLException for a protocol with no handler, so this shows
	// castanettuner: is registered.
	assertEquals("castanettuner", new URL("castanettuner://" + Tuner.tx + "/hello/").getProtocol());

	// a command made while no applet is there waits for the applet's init
	NSCastanetWorkspace.nc = null;
	new TunerCommand(TunerCommand.SUBSCRIBE, Tuner.tx, "hello");
	assertNotNull(NSCastanetWorkspace.pending);
	// The pending subscribe has not run yet, so the transmitter has no hello channel.
	assertNull(Tuner.get("hello"));
	// Calling init again on the existing applet sets it as the workspace's applet and runs the
	// pending command.
	Tuner.nc.init();
	assertNull(NSCastanetWorkspace.pending);
	assertTrue(Tuner.waitFor("hello", 403).fileExists("Hello.class"));
    }

    @Test
    public void channelClassMayNotInitWorkspace() throws Exception {
	Tuner.start();
	// The source is written into the transmitter's channel tree, and compiled against the project
	// classes so it can call the workspace.
	File dir = Tuner.write("intruder/Intruder.java", "public class Intruder implements Runnable { public void run() {"
	    + " netscape.netcast.NSCastanetWorkspace.init(new netscape.netcast.NSNetcast()); } }").getParentFile();
	Tuner.compile(new File(dir, "Intruder.java"), dir);
	URL[] urls = {dir.toURI().toURL()};
	// The class is loaded through a CastanetChannelInfo, the loader type channel code gets, over
	// the folder holding the compiled class.
	URLClassLoader loader = new CastanetChannelInfo(1, null, null, null, urls, new String[1], null, urls[0]);
	((Runnable)loader.loadClass("Intruder").newInstance()).run();
	// The new NSNetcast passed to init by the channel class has not replaced the browser's applet.
	assertSame(Tuner.nc, NSCastanetWorkspace.nc);
    }
}
