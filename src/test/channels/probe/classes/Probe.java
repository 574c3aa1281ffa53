/*
 * Calls arrive in this order: setContext, which also puts the context into Tuner.context for the
 * tests; the start event 3285290, which stores the arguments as list text; then start. That stored
 * text decides what start does and whether handleEvent accepts events. getProperties and
 * setProperties carry the same text through a freeze and thaw, so a thawed Probe keeps its
 * arguments.
 */
import java.awt.Event;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import marimba.channel.Application;
import marimba.channel.ApplicationContext;
import marimba.channel.Updates;
import marimba.persist.PersistentObject;
import marimba.persist.PersistentState;
import marimba.persist.PropertyList;
import marimba.persist.PropertyObject;
import marimba.persist.URLClassLoader;
import netscape.netcast.Tuner;

// The test channel's application: it records what it is handed in Tuner.events. Its arguments
// choose what it does: refuse (the start event), throw (in start), spin (a thread of its own),
// persist (thaws its classes through its thread group).
public class Probe implements Application, PropertyObject {
    ApplicationContext context;
    String args = "";

    public void setContext(ApplicationContext context) {
	this.context = context;
	Tuner.context = context;
    }

    public boolean handleEvent(Event evt) {
	if (evt.id == 3285290) {
	    // For the arguments a and b the text is "[a, b]", which the tests expect as "3285290 [a,
	    // b]".
	    args = Arrays.asList((String[])evt.arg).toString();
	}
	// Event 3285289 records the greeting parameter and the start event records the stored
	// arguments. Any other event records its arg, and an Updates arg is recorded as its path list,
	// such as "3285287 [notes.txt]".
	Object value = (evt.id == 3285289) ? context.getParameter("greeting") : (evt.id == 3285290) ? args : evt.arg;
	Tuner.record(evt.id + " " + ((value instanceof Updates) ? Arrays.asList(((Updates)value).getPaths()) : value));
	// The arguments are stored before this test, so with "refuse" the start event itself is
	// refused. The check matches a substring.
	return !args.contains("refuse");
    }

    public void start() {
	// Throws before recording anything, so no "start ..." line appears.
	if (args.contains("throw")) {
	    throw new IllegalStateException("start fails");
	}
	try {
	    // Resolving Helper and Zipped by name shows whether the channel's loader reaches them; a
	    // failure is recorded as the exception text in the catch below.
	    Tuner.record("start " + context.getParameter("greeting") + " " + Class.forName("Helper").getName() + " " + Class.forName("Zipped").getName());
	    if (args.contains("spin")) {
		// Loops forever and swallows interrupts, so only an outside stop ends it; Tuner.spinner
		// keeps the handle for the tests.
		Tuner.spinner = new Thread() {
		    public void run() {
			for (;;) {
			    try {
				sleep(100);
			    } catch (InterruptedException e) {
			    }
			}
		    }
		};
		Tuner.spinner.start();
	    }
	    if (args.contains("persist")) {
		PersistentState ps = new PersistentState();
		PersistentObject state = ps.freeze(this);
		// Records whether a thaw with a fresh PersistentState yields a Probe again.
		Tuner.record("thawed " + (new PersistentState().thaw(state).getClass() == Probe.class));
		InputStream in = new URL(context.getBase(), "scripts/Scripted.class").openStream();
		// The frozen state now also carries the bytes of Scripted.class, read from the channel's
		// scripts folder, so a thaw has to define that class from them.
		state.add("clazz", 4, in.readAllBytes());
		in.close();
		Class c = new PersistentState().thaw(state).getClass();
		// a second thaw gives the class the first one defined
		Tuner.record("script " + c.getName() + " " + (c.getClassLoader() == Probe.class.getClassLoader())
		    + " " + (new PersistentState().thaw(state).getClass() == c));
		// A loader with a null parent must still return the same Probe class; PersistTest waits
		// for this record as "loader true".
		Tuner.record("loader " + (new URLClassLoader(null).loadClass("Probe") == Probe.class));
	    }
	} catch (Exception e) {
	    Tuner.record(e.toString());
	}
    }

    public void stop() {
	Tuner.record("stop");
    }

    public void getProperties(PropertyList list) {
	// The empty default pairs with the one in setProperties, so a thawed Probe with no arguments
	// has "".
	list.setString("args", args, "");
    }

    public void setProperties(PropertyList list) {
	args = list.getString("args", "");
    }
}
