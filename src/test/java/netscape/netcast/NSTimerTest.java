/*
 * Tests NSTimer's time-ordered calls, where a client's return value sets its next call; removal
 * before a client is due; and a timer that keeps running after the thread group that first used it
 * is stopped. Also checks that NSThreadPool tasks run with the MarimbaInternalTarget privilege
 * enabled.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.util.Vector;

import marimba.castanet.util.ThreadPool;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

import org.junit.Test;

public class NSTimerTest {
    static class Client implements TimerClient {
	Vector calls;
	String name;
	int again;

	Client(Vector calls, String name, int again) {
	    this.calls = calls;
	    this.name = name;
	    this.again = again;
	}

	public long acmeAlarm(long tm, Object arg) {
	    calls.addElement(name);
	    // With again set to 1, the client returns tm + 100 once and then 0. A client due at +200
	    // is therefore called at +200 and +300, then no more.
	    return (again-- > 0) ? tm + 100 : 0;
	}
    }

    @Test
    public void callsClientsInTimeOrder() throws Exception {
	Vector calls = new Vector();
	long now = System.currentTimeMillis();
	NSTimer timer = new NSTimer();
	timer.add(new Client(calls, "late", 0), now + 400, null);
	timer.add(new Client(calls, "early", 1), now + 200, null);
	Client removed = new Client(calls, "removed", 0);
	timer.add(removed, now + 300, null);
	// Removed before it is due, so it is never called.
	timer.remove(removed);
	// early runs at +200 and +300 and late at +400, which gives the order asserted below.
	Thread.sleep(1000);
	// early is called again at the time it returned, before late
	assertEquals("[early, early, late]", calls.toString());
    }

    @Test
    public void timerStartedInAGroupOutlivesIt() throws Exception {
	final Vector calls = new Vector();
	final NSTimer timer = new NSTimer();
	ThreadGroup group = new ThreadGroup("app");
	Thread t = new Thread(group, new Runnable() {
	    public void run() {
		// Only this thread, inside the group, adds the client. The tick at +300 still happens
		// after the group is stopped, so the timer's own thread does not die with the group.
		timer.add(new Client(calls, "tick", 0), System.currentTimeMillis() + 300, null);
	    }
	});
	t.start();
	t.join();
	group.stop();
	Thread.sleep(600);
	assertEquals("[tick]", calls.toString());
    }

    @Test
    public void poolTasksRunWithInternalTarget() throws Exception {
	ThreadPool pool = new NSThreadPool("test", 2);
	final Vector result = new Vector();
	pool.add(new Runnable() {
	    public void run() {
		try {
		    // The check throws ForbiddenTargetException when the privilege isn't enabled, so the
		    // result records which case held.
		    PrivilegeManager.getPrivilegeManager().checkPrivilegeEnabled(Target.findTarget("MarimbaInternalTarget"));
		    result.addElement("enabled");
		} catch (ForbiddenTargetException e) {
		    result.addElement("forbidden");
		}
	    }
	}, null, "check", 5);
	Thread.sleep(500);
	assertEquals("[enabled]", result.toString());
    }
}
