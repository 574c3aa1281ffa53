/*
 * Turns a CR/LF-separated message into a tuner command. The first line is ignored, and the next
 * three tokens are command, transmitter and channel. StringTokenizer collapses empty lines, and
 * fewer than four tokens throws NoSuchElementException. A plain "start" maps to CONFIRM_START,
 * "start," plus comma-separated arguments maps to START, and unrecognized commands construct
 * nothing. Each TunerCommand is built and not kept, so its constructor carries any effect.
 */
package netscape.netcast;

import java.util.StringTokenizer;
import java.util.Vector;

final class NSMimeConnection {

    NSMimeConnection(String data) {
	StringTokenizer str = new StringTokenizer(data,"\r\n");
	str.nextToken(); // skip the first line
	String command = str.nextToken();
	String transmitter = str.nextToken();
	String channel = str.nextToken();
	if (command.equals("start")) {
	    new TunerCommand(TunerCommand.CONFIRM_START, transmitter, channel);
	}
	else if (command.startsWith("start,")) {
	    String argstr = command.substring(6);
	    Vector v = new Vector();
	    StringTokenizer t = new StringTokenizer(argstr, ",");
	    while (t.hasMoreTokens()) {
		v.addElement(t.nextToken());
	    }
	    String[] argv = new String[v.size()];
	    v.copyInto(argv);
	    new TunerCommand(TunerCommand.START, transmitter, channel, argv);
	}
	else if (command.equals("subscribe")) {
	    new TunerCommand(TunerCommand.SUBSCRIBE, transmitter, channel);
	}
	else if (command.equals("stop")) {
	    new TunerCommand(TunerCommand.STOP, transmitter, channel);
	}
	else if (command.equals("update")) {
	    new TunerCommand(TunerCommand.UPDATE, transmitter, channel);
	}
    }
};
