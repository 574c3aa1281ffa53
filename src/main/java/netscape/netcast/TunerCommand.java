/*
 * Represents one queued tuner action on a transmitter and channel. Every constructor ends in the
 * five-argument one, which hands the instance to NSCastanetWorkspace.add, and run later performs
 * the action. START and CONFIRM_START both register a castanet start URL with Channel. The other
 * codes look up the channel and call restart, stop, subscribe, unsubscribe, update or remove on
 * it, doing nothing when it is missing.
 */
package netscape.netcast;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;

class TunerCommand implements Runnable {
    /**
     * Command codes for run; a value outside 0 to 7 makes run do nothing.
     */
    static final int START = 0;
    static final int RESTART = 1;
    static final int STOP = 2;
    static final int SUBSCRIBE = 3;
    static final int UNSUBSCRIBE = 4;
    static final int UPDATE = 5;
    static final int REMOVE = 6;
    static final int CONFIRM_START = 7;
    NSNetcast nc;
    CastanetWorkspace ws;
    int cmd;
    String transmitterName;
    String channelName;
    TunerCommand next;
    /**
     * Extra arguments for START and CONFIRM_START. The short constructors supply an empty array,
     * and run needs it to be non-null for those two codes.
     */
    String[] argv;
    TunerCommand(int cmd, String transmitterName, String channelName, String[] argv) {
        this(NSCastanetWorkspace.getCastanetWorkspace(), cmd, transmitterName, channelName, argv);
    }
    TunerCommand(int cmd, String transmitterName, String channelName) {
        this(NSCastanetWorkspace.getCastanetWorkspace(), cmd, transmitterName, channelName, new String[0]);
    }
    TunerCommand(CastanetWorkspace ws, int cmd, String transmitterName, String channelName, String[] argv) {
        this.ws = ws;
        this.cmd = cmd;
        this.transmitterName = transmitterName;
        this.channelName = channelName;
        this.argv = argv;
        NSCastanetWorkspace.add(this);
    }
    /**
     * With create set and networking enabled, missing transmitter and channel records are created.
     * Otherwise only existing ones are looked up, and null is returned when either is absent.
     */
    CastanetChannel getChannel(boolean create) {
        if (create && ws.getEnvironment().networkEnabled()) {
            CastanetTransmitter tx = ws.getTransmitterCreate(transmitterName);
            if (tx != null) {
                return tx.getChannelCreate(channelName);
            }
            return null;
        }
        CastanetTransmitter tx = ws.getTransmitter(transmitterName);
        if (tx != null) {
            return tx.getChannel(channelName);
        }
        return null;
    }
    TunerCommand(CastanetWorkspace ws, int cmd, String transmitterName, String channelName) {
        this(ws, cmd, transmitterName, channelName, new String[0]);
    }
    public void run() {
        CastanetChannel ch;
        switch (cmd) {
        case START:
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < argv.length; i++) {
                buf.append(',');
                buf.append(argv[i]);
            }
            Channel.add("castanet://" + transmitterName + "/" + channelName + "?start" + buf, argv);
            break;
        case RESTART:
            // Restart and subscribe may create the channel, while stop, unsubscribe, update and
            // remove act only on one that already exists.
            ch = getChannel(true);
            if (ch != null) {
                ch.restart();
            }
            break;
        case STOP:
            ch = getChannel(false);
            if (ch != null) {
                ch.stop();
            }
            break;
        case SUBSCRIBE:
            ch = getChannel(true);
            if (ch != null) {
                ch.subscribe();
            }
            break;
        case UNSUBSCRIBE:
            ch = getChannel(false);
            if (ch != null) {
                ch.unsubscribe();
            }
            break;
        case UPDATE:
            ch = getChannel(false);
            if (ch != null) {
                ch.update();
            }
            break;
        case REMOVE:
            ch = getChannel(false);
            if (ch != null) {
                ch.remove();
            }
            break;
        case CONFIRM_START:
            buf = new StringBuffer();
            for (int i = 0; i < argv.length; i++) {
                buf.append(',');
                buf.append(argv[i]);
            }
            Channel.add("castanet://" + transmitterName + "/" + channelName + "?start" + buf, argv);
            break;
        }            
    }
}
