/*
 * Alarm scheduler that keeps a linked list of entries sorted by absolute due time in milliseconds.
 * A single worker thread is forked on demand and fires due entries. add first drops any entry with
 * the same client and arg, compared by identity. It inserts after entries with an equal time, so
 * ties fire in arrival order, then starts or wakes the worker. An entry is rescheduled when its
 * acmeAlarm returns a positive time, unless it was removed during that call. The worker exits
 * after a second with an empty list.
 */
package netscape.netcast;

public class NSTimer implements Runnable {

    public static NSTimer master = new NSTimer();

    TimerEntry first;
    TimerEntry current;
    Thread thread;

    public void add(TimerClient client) {
	add(client, System.currentTimeMillis(), null);
    }

    public void add(TimerClient client, long tm, Object arg) {
	System.out.println("ADD: "+client);
	TimerEntry entry = new TimerEntry();
	entry.tm = tm;
	entry.client = client;
	entry.arg = arg;
	add(entry);
    }

    synchronized void add(TimerEntry entry) {
	TimerEntry prev, c;
	for (prev = null, c = first; c != null; prev = c, c = c.next) {
	    if (c.client == entry.client && c.arg == entry.arg) {
		if (prev != null) {
		    prev.next = c.next;
		}
		else {
		    first = c.next;
		}
		break;
	    }
	}
	// Insertion after equal times: with entries due at 10 and 20, a new entry at 20 goes after the
	// existing 20.
	if ((c = first) == null || first.tm > entry.tm) {
	    entry.next = first;
	    first = entry;
	}
	else {
	    for (; c.next != null && entry.tm >= c.next.tm; c = c.next);
	    entry.next = c.next;
	    c.next = entry;
	}
	if (thread == null) {
	    thread = ThreadUtil.forkSystem("NSTimer", this);
	}
	else {
	    notify();
	}
    }

    public void remove(TimerClient client) {
	remove(client, null);
    }

    public synchronized void remove(TimerClient client, Object arg) {
	System.out.println("REMOVE: "+client);
	// This match checks only the client, so removing any of a client's entries during its callback
	// stops the running one from being rescheduled.
	if (current != null && client == current.client) {
	    current = null;
	}
	if (first == null) {
	    return;
	}
	if (first.client == client && first.arg == arg) {
	    first = first.next;
	    notify();
	    return;
	}
	TimerEntry c = first;
	while (c.next != null) {
	    if (c.next.client == client && c.next.arg == arg) {
		c.next = c.next.next;
		notify();
		return;
	    }
	    c = c.next;
	}
    }

    public void run() {
	try {
	    for (;;) {
		synchronized (this) {
		    // The thread waits once for up to a second. If the list is still empty, it clears
		    // thread and exits, and the next add forks a new one.
		    while (first == null) {
			wait(1000);
			if (first == null) {
			    System.out.println("Stop the clock!");
			    thread = null;
			    return;
			}
		    }
		    long tm = first.tm - System.currentTimeMillis();
		    if (tm > 0) {
			System.out.println("Waiting: "+tm);
			wait(tm);
		    }
		    else {
			Thread.sleep(20);
		    }
		}
		// Time is sampled once, so this pass fires only entries due by that moment. Entries
		// rescheduled for later wait for the next outer loop.
		long tm = System.currentTimeMillis();
		for (;;) {
		    TimerEntry entry;
		    synchronized (this) {
			if (first == null || first.tm > tm) {
			    break;
			}
			System.out.println("click: "+first.client);
			current = first;
			first = first.next;
			entry = current;
			entry.next = null;
			System.out.println("past click");
		    }
		    Thread.yield();
		    try {
			System.out.println("before alarm");
			// The alarm runs outside the lock, so the client may call add or remove without
			// deadlocking. Its return value is the next absolute due time.
			long next = entry.client.acmeAlarm(entry.tm, entry.arg);
			System.out.println("past alarm");
			synchronized (this) {
			    // A non-positive return, or current having been cleared by remove during the call,
			    // ends this entry.
			    if (current != null && next > 0) {
				entry.tm = next;
				add(entry);
			    }
			}
		    }
		    catch (ThreadDeath e2) {
			throw e2;
		    }
		    catch (Throwable e2) {
			e2.printStackTrace();
		    }
		    current = null;
		}
	    }
	}
	catch (InterruptedException e) {}
    }
}
