// Stand-in for the tuner library's marimba.persist.PersistentObject: the frozen properties of an
// object, by name.
package marimba.persist;

import java.util.Hashtable;

public class PersistentObject {
    Hashtable values = new Hashtable();

    public PersistentObject(PropertyObject target) {
	add("class", 2, target.getClass().getName());
    }

    public void add(String name, int type, Object value) {
	values.put(name, value);
    }

    public Object get(String name) {
	return values.get(name);
    }
}
