// Stand-in for the tuner library's marimba.castanet.client.CastanetObject: an object that tells
// its observers of what happens to it.
package marimba.castanet.client;

import java.util.Vector;

public class CastanetObject {
    Vector observers = new Vector();

    public void addObserver(CastanetObserver obs) {
	observers.addElement(obs);
    }

    public void removeObserver(CastanetObserver obs) {
	observers.removeElement(obs);
    }

    public void notify(int id, Object value) {
	Object[] list = observers.toArray();
	for (int i = 0; i < list.length; i++) {
	    ((CastanetObserver)list[i]).notify(this, id, value);
	}
    }
}
