// Stand-in for the tuner library's marimba.castanet.util.ThreadPool: at most max daemon workers run
// the queued tasks; tasks of the same unit run one at a time, in order.
package marimba.castanet.util;

import java.util.Vector;

public class ThreadPool implements Runnable {
    String name;
    int max;
    int threads;
    int idle;
    Vector tasks = new Vector();
    Vector busy = new Vector();
    ThreadGroup group = Thread.currentThread().getThreadGroup();

    public ThreadPool(String name, int max) {
	this.name = name;
	this.max = max;
    }

    public synchronized void add(Runnable client, Object unit, String name, int pri) {
	tasks.addElement(new Object[] {client, unit, name, new Integer(pri)});
	if (idle < tasks.size() && threads < max) {
	    Thread t = new Thread(group, this, this.name + "-" + threads++);
	    t.setDaemon(true);
	    t.start();
	}
	notifyAll();
    }

    synchronized Object[] next() throws InterruptedException {
	for (;;) {
	    for (int i = 0; i < tasks.size(); i++) {
		Object[] task = (Object[])tasks.elementAt(i);
		if (task[1] == null || !busy.contains(task[1])) {
		    tasks.removeElementAt(i);
		    if (task[1] != null) {
			busy.addElement(task[1]);
		    }
		    return task;
		}
	    }
	    idle++;
	    try {
		wait();
	    } finally {
		idle--;
	    }
	}
    }

    synchronized void done(Object unit) {
	if (unit != null) {
	    busy.removeElement(unit);
	    notifyAll();
	}
    }

    public void run() {
	Thread t = Thread.currentThread();
	String tname = t.getName();
	try {
	    for (;;) {
		Object[] task = next();
		t.setName((String)task[2]);
		t.setPriority(((Integer)task[3]).intValue());
		try {
		    runClient((Runnable)task[0]);
		} catch (ThreadDeath e) {
		    throw e;
		} catch (Throwable e) {
		    e.printStackTrace();
		} finally {
		    t.setName(tname);
		    t.setPriority(Thread.NORM_PRIORITY);
		    done(task[1]);
		}
	    }
	} catch (InterruptedException e) {
	}
    }

    protected void runClient(Runnable client) {
	client.run();
    }
}
