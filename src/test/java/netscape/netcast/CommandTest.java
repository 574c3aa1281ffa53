/*
 * Drives the probe channel through the workspace's command paths: mime files passed to Tuner.open,
 * TunerCommand objects, the applet's destroy and init, and Channel's property calls. Each step
 * waits until the channel reaches a numbered state. 403 follows subscribe and stop, 406 follows
 * start, 402 follows unsubscribe, and 0 follows removal. Tests that edit channel files put them
 * back, because the tuner and the probe channel are shared.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.io.File;

import marimba.castanet.client.CastanetWorkspace;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommandTest {
    @BeforeClass
    public static void start() throws Exception {
	// Runs once for the class; every test reuses the same tuner and probe channel.
	Tuner.start();
    }

    static void mime(String command) throws Exception {
	// The lines are the content type, the command, the transmitter and the channel name; the test
	// requires an empty reply.
	File f = Tuner.write("mime.txt", "application/x-channel\n" + command + "\n" + Tuner.tx + "\nprobe\n");
	assertEquals("", Tuner.open("mime " + f));
    }

    @Test
    public void mimeCommands() throws Exception {
	Tuner.events.clear();
	mime("subscribe");
	Tuner.waitFor("probe", 403);
	// Words after the command, separated by commas, become the start arguments: "start,a,b" is
	// recorded as "3285290 [a, b]".
	mime("start,a,b");
	Tuner.waitForEvent("3285290 [a, b]");
	Tuner.waitFor("probe", 406);
	// Changing a channel file gives the update something to deliver, and it arrives as an Updates
	// event naming notes.txt.
	Tuner.write("probe/notes.txt", "new notes\n");
	mime("update");
	Tuner.waitForEvent("3285287 [notes.txt]");
	// Puts the original text back, so later updates and other tests see the channel as it was.
	Tuner.write("probe/notes.txt", "probe notes\n");
	mime("stop");
	Tuner.waitFor("probe", 403);
	mime("start");
	Tuner.waitForEvent("3285290 []");
	mime("stop");
	Tuner.waitFor("probe", 403);
    }

    static void command(int cmd, String... argv) {
	// Constructing the command is enough to issue it; the object isn't kept.
	new TunerCommand(NSCastanetWorkspace.ws, cmd, Tuner.tx, "probe", argv);
    }

    @Test
    public void tunerCommandsChangeChannelState() throws Exception {
	Tuner.events.clear();
	command(TunerCommand.SUBSCRIBE);
	Tuner.waitFor("probe", 403);
	command(TunerCommand.START, "x");
	// The argument "x" has none of Probe's trigger words, so start only records its greeting and
	// the two helper class names.
	Tuner.waitForEvent("start hello probe Helper Zipped");
	Tuner.waitFor("probe", 406);
	Tuner.events.clear();
	command(TunerCommand.RESTART);
	Tuner.waitForEvent("start hello probe Helper Zipped");
	// RESTART stops and then starts, so the events since clearing are exactly these two.
	assertEquals("[stop, start hello probe Helper Zipped]", Tuner.events.toString());
	Tuner.waitFor("probe", 406);
	command(TunerCommand.STOP);
	Tuner.waitFor("probe", 403);
	command(TunerCommand.UNSUBSCRIBE);
	Tuner.waitFor("probe", 402);
	// From the unsubscribed state, CONFIRM_START brings the channel straight to running.
	command(TunerCommand.CONFIRM_START);
	Tuner.waitFor("probe", 406);
	command(TunerCommand.STOP);
	Tuner.waitFor("probe", 403);

	Tuner.write("probe/more.txt", "more");
	command(TunerCommand.UPDATE);
	// Polls up to 100 times, 50 ms apart (about 5 s), for the update to bring more.txt.
	for (int i = 0; i < 100 && !Tuner.get("probe").fileExists("more.txt"); i++) {
	    Thread.sleep(50);
	}
	assertTrue(Tuner.get("probe").fileExists("more.txt"));
	// Removes the source file so later updates don't deliver it again.
	new File(Tuner.channels, "probe/more.txt").delete();

	// The workspace names a transmitter's folder with ':' replaced by '_', so "host:5282" becomes
	// "host_5282/probe".
	File dir = new File(Tuner.workspace, Tuner.tx.replace(':', '_') + "/probe");
	assertTrue(dir.exists());
	command(TunerCommand.REMOVE);
	Tuner.waitFor("probe", 0);
	assertFalse(dir.exists());
    }

    @Test
    public void shutdownCleanupForgetsWorkspace() throws Exception {
	CastanetWorkspace ws = NSCastanetWorkspace.ws;
	// destroy clears both statics. The saved workspace is put back before init, and init registers
	// this applet again.
	Tuner.nc.destroy();
	assertNull(NSCastanetWorkspace.ws);
	assertNull(NSCastanetWorkspace.nc);
	NSCastanetWorkspace.ws = ws;
	Tuner.nc.init();
	assertSame(Tuner.nc, NSCastanetWorkspace.nc);
    }

    @Test
    public void channelPropertiesGoThroughApplet() throws Exception {
	Channel.setChannelDescription("the probe");
	Channel.setChannelScheduleUpdate(false);
	assertEquals("the probe", Tuner.nc.getChannelDescription());
	assertFalse(Channel.getChannelScheduleUpdate());

	// While no applet is registered, Channel's setters drop their values and its getters return
	// null and true. Restoring the applet shows that the earlier value was kept.
	NSCastanetWorkspace.nc = null;
	Channel.setChannelDescription("lost");
	assertNull(Channel.getChannelDescription());
	assertTrue(Channel.getChannelScheduleUpdate());
	NSCastanetWorkspace.nc = Tuner.nc;
	assertEquals("the probe", Channel.getChannelDescription());

	// add starts the channel it names and makes it the current one, which remove removes
	Tuner.events.clear();
	// The query "?start,y" stays in the recorded URL but is cut off when the channel is looked up;
	// the start arguments come from the array.
	Channel.add("castanet://" + Tuner.tx + "/probe?start,y", new String[] {"y"});
	assertEquals("castanet://" + Tuner.tx + "/probe?start,y", Channel.getChannelURL());
	Tuner.waitForEvent("3285290 [y]");
	Tuner.waitFor("probe", 406);
	Channel.remove();
	Tuner.waitFor("probe", 0);
    }
}
