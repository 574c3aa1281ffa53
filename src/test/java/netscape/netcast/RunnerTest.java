/*
 * Runs the probe channel's application and the startup failures of other test channels. It checks
 * what reaches the application as start arguments and events, how updates while running are
 * installed, restart, stop, killing and refused starts. The start helper clears Tuner.events,
 * queues a start through TunerCommand and waits for status 406, which these tests treat as
 * running. The probe application records into Tuner.events and sets Tuner.spinner when started
 * with "spin", so every check here reads those shared statics. fails starts a channel directly on
 * the workspace and watches it with a Tuner observer, which gathers the details of the exceptions
 * it reports.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.util.Vector;

import marimba.castanet.client.CastanetChannel;

import org.junit.BeforeClass;
import org.junit.Test;

public class RunnerTest {
    @BeforeClass
    public static void start() throws Exception {
	Tuner.start();
    }

    static CastanetChannel start(String name, String... argv) throws Exception {
	// Cleared before the command so the assertions see only this start's events, in order.
	Tuner.events.clear();
	new TunerCommand(TunerCommand.START, Tuner.tx, name, argv);
	return Tuner.waitFor(name, 406);
    }

    @Test
    public void runsChannelApplication() throws Exception {
	CastanetChannel ch = start("probe", "spin");
	// the class path: codebase, a folder and a zip
	assertEquals("[3285290 [spin], start hello probe Helper Zipped]", Tuner.events.toString());
	// With the argument "spin" the probe application leaves a thread in Tuner.spinner. The end of
	// the test checks that stopping the channel ends it.
	assertTrue(Tuner.spinner.isAlive());

	ch.notify(3285288, "a");
	ch.notify(3285291, "b");
	ch.notify(3285292, "c");
	ch.notify(3285290, "not forwarded");
	// Only the last notification is waited for. The two before it are then expected to be recorded
	// already, so delivery is assumed to keep the order of the calls.
	Tuner.waitForEvent("3285292 c");
	assertTrue(Tuner.events.contains("3285288 a"));
	assertTrue(Tuner.events.contains("3285291 b"));
	// 3285290 sent from outside is not passed on, though the same id does appear for the start
	// arguments.
	assertFalse(Tuner.events.toString().contains("not forwarded"));

	// an update while running is handed on, installed, and its parameters read afresh
	Tuner.write("probe/parameters.txt", "greeting=updated");
	// The first text has no newline and the restore below has one. The event shows the greeting
	// value read afresh both times.
	ch.update();
	Tuner.waitForEvent("3285289 updated");
	Tuner.write("probe/parameters.txt", "greeting=hello probe\n");
	ch.update();
	Tuner.waitForEvent("3285289 hello probe");

	// a restart starts it again without the start event
	Tuner.events.clear();
	ch.restart();
	Tuner.waitForEvent("start hello probe Helper Zipped");
	// The restart records the application's "stop" and then its start, with no start-arguments
	// event between them.
	assertEquals("[stop, start hello probe Helper Zipped]", Tuner.events.toString());

	ch.stop();
	Tuner.waitFor("probe", 403);
	// the thread group is stopped afterwards
	Tuner.spinner.join(5000);
	assertFalse(Tuner.spinner.isAlive());
    }

    @Test
    public void killStopsWithoutApplicationStop() throws Exception {
	CastanetChannel ch = start("probe", "spin");
	// Collects uncaught throwables of any thread while the channel is killed.
	final Vector uncaught = new Vector();
	Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	    public void uncaughtException(Thread t, Throwable e) {
		// ThreadDeath is left out because it is what a thread stopped with Thread.stop throws.
		// Only other errors count as a failure of the cleanup.
		if (!(e instanceof ThreadDeath)) {
		    uncaught.addElement(e);
		}
	    }
	});
	// Notifying 408 must bring the channel back to 403 without the application ever recording
	// "stop".
	ch.notify(408, null);
	Tuner.waitFor("probe", 403);
	Tuner.spinner.join(5000);
	// The handler is reset before the assertions, so a failing assertion does not leave it in
	// place for later tests.
	Thread.setDefaultUncaughtExceptionHandler(null);
	assertFalse(Tuner.spinner.isAlive());
	assertFalse(Tuner.events.contains("stop"));
	// the application thread's own cleanup ends without an error
	assertEquals("[]", uncaught.toString());
    }

    @Test
    public void refusedStartEventEndsBeforeStart() throws Exception {
	Tuner.events.clear();
	// With "refuse" the start arguments are recorded but no start follows, and the channel returns
	// to 403.
	new TunerCommand(TunerCommand.START, Tuner.tx, "probe", new String[] {"refuse"});
	Tuner.waitForEvent("3285290 [refuse]");
	Tuner.waitFor("probe", 403);
	assertEquals("[3285290 [refuse]]", Tuner.events.toString());
    }

    static void fails(String name, String properties, int detail, String... argv) throws Exception {
	if (properties != null) {
	    // A non-null text replaces the channel's properties.txt in the transmitter's copy before
	    // the start downloads it.
	    Tuner.write(name + "/properties.txt", properties);
	}
	// Made directly on the workspace rather than through TunerCommand, so the observer can be
	// added before anything is reported.
	CastanetChannel ch = NSCastanetWorkspace.ws.getTransmitterCreate(Tuner.tx).getChannelCreate(name);
	Tuner observer = new Tuner();
	ch.addObserver(observer);
	ch.start(argv);
	// Polled up to 100 × 50 ms = 5 s for the first reported exception. The assertion then demands
	// exactly one detail.
	for (int i = 0; i < 100 && observer.details.isEmpty(); i++) {
	    Thread.sleep(50);
	}
	assertEquals("[" + detail + "]", observer.details.toString());
	Tuner.waitFor(name, 403);
	ch.removeObserver(observer);
    }

    @Test
    public void startErrorsAreReported() throws Exception {
	// Each case has its own channel folder and property text, and expects one detail number from
	// Tuner.notify. The last one uses probe's own files with the argument "throw".
	fails("nomain", "codebase=.", 862);
	fails("missing", "main=Missing", 864);
	fails("notapp", "main=java.lang.Object", 867);
	fails("hidden", "main=java.lang.Math", 866);
	fails("abstract", "main=java.lang.Number", 865);
	fails("probe", null, 870, "throw");
    }
}
