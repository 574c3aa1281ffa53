// The sample channel's application: it prints its start arguments, the events it is handed,
// its greeting (a channel parameter) when started, and when it is stopped.
import java.awt.Event;

import marimba.channel.Application;
import marimba.channel.ApplicationContext;

public class Hello implements Application {
    ApplicationContext context;

    public void setContext(ApplicationContext context) {
	this.context = context;
    }

    public void start() {
	System.out.println(context.getParameter("greeting"));
    }

    public void stop() {
	System.out.println("Hello stopped");
    }

    public boolean handleEvent(Event evt) {
	if (evt.id == 3285290) {
	    // the start event: its arg is the channel's arguments
	    String argv[] = (String[])evt.arg;
	    StringBuffer buf = new StringBuffer("Hello arguments:");
	    // argv may be null, so the loop tests it before reading its length; a null array prints
	    // the label alone.
	    for (int i = 0 ; argv != null && i < argv.length ; i++) {
		buf.append(" ").append(argv[i]);
	    }
	    System.out.println(buf);
	    return true;
	}
	// Every other event id is only printed, and true reports each one as handled.
	System.out.println("Hello event: " + evt.id);
	return true;
    }
}
