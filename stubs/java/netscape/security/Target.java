// Stand-in for the browser's netscape.security.Target: the privileges the browser knows by name.
package netscape.security;

import java.util.Hashtable;

/**
 * Only five target names are known; findTarget gives null otherwise.
 */
public class Target {
    static Hashtable targets = new Hashtable();
    static {
	String[] names = {
	    "MarimbaInternalTarget", "MarimbaAppContextTarget", "UniversalFileRead",
	    "UniversalThreadAccess", "UniversalThreadGroupAccess"
	};
	for (int i = 0; i < names.length; i++) {
	    targets.put(names[i], new Target(names[i]));
	}
    }

    String name;

    Target(String name) {
	this.name = name;
    }

    public static Target findTarget(String name) {
	return (Target)targets.get(name);
    }

    public String toString() {
	return name;
    }
}
