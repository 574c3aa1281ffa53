/*
 * Thread group that also serves as the class source for persistent state: PersistentState and
 * URLClassLoader adopt it when their creating thread belongs to it. Loading by name and defining
 * classes from bytes both go through the loader field, which must be set before either is called.
 * close clears that field and stops the group's threads. When script bytes arrive without a class
 * name, the name is read from the class file's constant pool.
 */
package netscape.netcast;

import marimba.persist.PersistentStateClassLoader;

import netscape.applet.CastanetChannelInfo;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

//
// ApplicationThreadGroup implements the PersistentStateClassLoader
// interface and loads channel specific classes.
//

final
class ApplicationThreadGroup extends ThreadGroup implements PersistentStateClassLoader {

    /**
     * Must be non-null when loadPersistentClass or loadScriptClass runs, or they throw
     * NullPointerException; close sets it to null.
     */
    CastanetChannelInfo loader;

    ApplicationThreadGroup(String name) {
	super(name);
    }

    public Class loadPersistentClass(String name)
    throws ClassNotFoundException {
	return loader.loadClass(name);
    }

    public Class loadScriptClass(String name, byte[] data) {
	if (name == null) {
	    // A missing name is taken from the bytes, and may still be null if they cannot be parsed.
	    name = getClassNameFromScript(data);
	}

	PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();

	if(privMgr != null) 
	    {
		Target target = Target.findTarget("MarimbaInternalTarget");

		if(target != null) 
		    {
			privMgr.enablePrivilege(target);
		    }
	    }
	return loader.classFromBytes(data, name);
    }

    public void close() {
	// After this, load requests throw NullPointerException; stop then stops every thread in the
	// group.
	loader = null;
	stop();
    }

    // Reads the name of the class from the constant pool of the class file bytes.
    private String getClassNameFromScript(byte[] clazz) {
	String result = null;
	// Bytes 8 and 9 hold the big-endian constant pool count, after the class file's magic number
	// and version.
	int cpoolCount = ((clazz[8] & 0xFF) << 8) + (clazz[9] & 0xFF);

	try {
	    int lookup[] = new int[cpoolCount];
	    // Pool entries start at offset 10; lookup maps a pool index to its entry's offset and is
	    // filled only for Utf8 and Class entries.
	    int n = 10;

	    for (int i = 1 ; i < cpoolCount ; i++) {
		switch (clazz[n]) {
		    // CONSTANT_UTF8
		case 1:
		    lookup[i] = n;
		    // A Utf8 entry is its tag, a two-byte length and that many bytes, so it spans the
		    // length plus 3.
		    n += ((clazz[n + 1] & 0xFF) << 8) + (clazz[n+2] & 0xFF) + 3;
		    break;

		    // CONSTANT_INTEGER, CONSTANT_FLOAT, CONSTANT_FIELD,
		    // CONSTANT_METHOD, CONSTANT_INTERFACE_METHOD and
		    // CONSTANT_NAMEANDTYPE
		case 3:
		case 4:
		case 9:
		case 10:
		case 11:
		case 12:
		    n += 5;
		    break;

		    // CONSTANT_LONG AND CONSTANT_DOUBLE
		case 5:
		case 6:
		    n += 9;
		    // Long and double entries take two pool slots, so the index skips one.
		    i++;
		    break;

		    // CONSTANT_CLASS
		case 7:
		    // No break: a Class entry falls through to share the three-byte size of a String
		    // entry.
		    lookup[i] = n;

		    // CONSTANT_STRING
		case 8:
		    n += 3;
		    break;
		}
	    }
	    // Skips the two-byte access flags after the pool to reach the this_class index.
	    n += 2;
	    int classIndex = lookup[((clazz[n] & 0xFF) << 8) + (clazz[n + 1] & 0xFF)];

	    // The this_class entry must be a Class entry whose name index points at a Utf8 entry
	    // holding the internal name.
	    if (clazz[classIndex] == 7) {
		classIndex = lookup[((clazz[classIndex + 1] & 0xFF) << 8)
		+ (clazz[classIndex + 2] & 0xFF)];
		if (clazz[classIndex] == 1) {
		    // Uses the deprecated hibyte constructor, so each byte becomes one char; the name
		    // bytes start 3 past the Utf8 tag.
		    result = new String(clazz, 0, classIndex + 3,
		    ((clazz[classIndex + 1] & 0xFF) << 8) +
		    (clazz[classIndex + 2] & 0xFF));
		}
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	}
	// Internal names use slashes, so java/lang/Object becomes java.lang.Object; an out-of-range
	// read above leaves the result null.
	return (result != null) ? result.replace('/', '.') : null;
    }
}
