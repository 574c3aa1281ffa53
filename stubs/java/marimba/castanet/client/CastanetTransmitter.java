// Stand-in for the tuner library's marimba.castanet.client.CastanetTransmitter: an HTTP server
// (host:port) and the channels of the workspace that come from it.
package marimba.castanet.client;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CastanetTransmitter {
    CastanetWorkspace ws;
    String address;
    String host;
    File dir;
    Hashtable channels = new Hashtable();

    CastanetTransmitter(CastanetWorkspace ws, String address) {
	this.ws = ws;
	this.address = address;
	int i = address.lastIndexOf(':');
	this.host = (i < 0) ? address : address.substring(0, i);
	this.dir = new File(ws.getDirectory(), address.replace(':', '_'));
    }

    public String getAddress() {
	return address;
    }

    public File getDirectory() {
	return dir;
    }

    public CastanetWorkspace getWorkspace() {
	return ws;
    }

    public CastanetChannel getChannel(String name) {
	return (CastanetChannel)channels.get(name);
    }

    // a new channel is listed (401) until subscribed
    public synchronized CastanetChannel getChannelCreate(String name) {
	CastanetChannel ch = getChannel(name);
	if (ch == null) {
	    ch = new CastanetChannel(this, name);
	    channels.put(name, ch);
	}
	return ch;
    }

    // the channels at that status or above
    public CastanetChannel[] getChannels(int status) {
	Vector v = new Vector();
	for (Enumeration e = channels.elements(); e.hasMoreElements(); ) {
	    CastanetChannel ch = (CastanetChannel)e.nextElement();
	    if (ch.getChannelStatus() >= status) {
		v.addElement(ch);
	    }
	}
	CastanetChannel[] list = new CastanetChannel[v.size()];
	v.copyInto(list);
	return list;
    }
}
