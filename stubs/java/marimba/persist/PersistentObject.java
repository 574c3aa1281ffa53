// Stand-in for the tuner library's marimba.persist.PersistentObject: the frozen properties of an
// object, by name, each with its type.
package marimba.persist;

import java.util.Hashtable;

public class PersistentObject {
    Hashtable values = new Hashtable();
    Hashtable types = new Hashtable();

    public PersistentObject(PropertyObject target) {
	add("class", 2, target.getClass().getName());
    }

    public void add(String name, int type, Object value) {
	values.put(name, value);
	types.put(name, new Integer(type));
    }

    public Object get(String name) {
	return values.get(name);
    }
}
