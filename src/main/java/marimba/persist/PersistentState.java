/*
 * Turns a graph of PropertyObject instances into PersistentObject records, and rebuilds objects
 * from those records. freeze and thaw set the current record and then call back into the object.
 * The object reports or reads its properties through the typed set and get methods below, which
 * act only on current. Nested objects recurse, each level saving and restoring current, and the
 * hash table memoizes objects and records so shared or cyclic references map to one result.
 * Failures set the public error flag and are printed rather than thrown, and thaw picks a class
 * source from the loader field, stored class bytes or the security manager.
 */
package marimba.persist;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

import netscape.security.AppletSecurity;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

//
// PersistentState provides persistent storage utilities.
//

public class PersistentState extends PropertyList implements PersistentConstants {

    /**
     * Class source for thaw. It is taken from the creating thread's group when that group
     * implements PersistentStateClassLoader, or set later through setClassLoader.
     */
    PersistentStateClassLoader loader;
    /**
     * Shared memo table: freeze keys it by PropertyObject, thaw by PersistentObject, and getColor
     * and getFont by their encoded strings, so all three kinds of entry live in one table.
     */
    Hashtable hash = new Hashtable();
    /**
     * Record that the setters write into and the getters read from; it is null outside a freeze or
     * thaw, so a setter or getter called then throws NullPointerException.
     */
    PersistentObject current;
    int index;

    /**
     * Set by either reportException overload and never cleared here, so it records whether any
     * failure has happened since construction.
     */
    public boolean error;

    public PersistentState() {
	ThreadGroup group = Thread.currentThread().getThreadGroup();

	// Lets thaw load classes through the group of the thread that built this state, without an
	// explicit setClassLoader call.
	if (group instanceof PersistentStateClassLoader) {
	    loader = (PersistentStateClassLoader)group;
	}
    }

    public void setClassLoader(PersistentStateClassLoader loader) {
	this.loader = loader;
    }

    public PersistentStateClassLoader getPersistentStateClassLoader() {
	return loader;
    }

    public void setClassLoader(URLClassLoader loader) {
	this.loader = loader;
    }

    /**
     * Returns the loader itself when it is a URLClassLoader, or asks a ClassLoaderThreadGroup for
     * its own; any other loader, a null loader, or any Throwable on the way gives null.
     */
    public URLClassLoader getClassLoader() {
	try {
	    if (loader instanceof URLClassLoader) {
		return (URLClassLoader)loader;
	    } else if (loader instanceof ClassLoaderThreadGroup) {
		return ((ClassLoaderThreadGroup)loader).getURLClassLoader();
	    }
	} catch (Throwable t) {
	}
	return null;
    }

    /**
     * Marks the failure and prints only the exception's class name and the given context, with no
     * stack trace.
     */
    void reportException(Throwable e, String msg) {
	error = true;
	System.out.println(e.getClass().getName() + " " + msg);
    }

    void reportException(Throwable e) {
	error = true;
	e.printStackTrace();
    }

    /**
     * Synchronized because current and hash are shared state; nested objects go through
     * freezeObject directly while this lock is already held.
     */
    public synchronized PersistentObject freeze(PropertyObject target) {
	return freezeObject(target);
    }

    PersistentObject freezeObject(PropertyObject target) {
	// A target seen before returns its existing record, so an object reached twice is stored once.
	PersistentObject state = (PersistentObject)hash.get(target);

	if (state == null) {
	    PersistentObject old = current;

	    state = new PersistentObject(target);
	    // Registered before getProperties runs, so if the target's properties lead back to itself,
	    // the recursive call finds this record instead of looping.
	    hash.put(target, state);
	    current = state;
	    try {
		// The target calls the set methods below, which all write into current, that is, into
		// state.
		target.getProperties(this);
	    } catch (ThreadDeath e) {
		// ThreadDeath is passed on so a stopped thread still stops; any other failure leaves a
		// partly filled record that is still cached and returned.
		throw e;
	    } catch (Throwable e) {
		reportException(e, "while getting properties.");
	    }
	    // Restores the enclosing record so the caller's remaining setters write to their own
	    // object.
	    current = old;
	}
	return state;
    }

    public void setBoolean(String nm, boolean val, boolean def) {
	if (val != def) {
	    // Stored as the text "true" or "false" with the same tag setString uses; a value equal to
	    // its default is left out, so getBoolean falls back to the default on thaw.
	    current.add(nm, 2, val ? "true" : "false");
	}
    }

    public void setInteger(String nm, int val, int def) {
	if (val != def) {
	    // Widened to Long so getInteger and getLong can both read it back; for example
	    // setInteger("w", 5, 0) stores 5L and getLong("w", 0) returns 5.
	    current.add(nm, 1, new Long(val));
	}
    }

    public void setLong(String nm, long val, long def) {
	if (val != def) {
	    current.add(nm, 1, new Long(val));
	}
    }

    public void setString(String nm, String val, String def) {
	// A null value is never stored, so on thaw getString returns the caller's default rather than
	// null.
	if ((val != null) && (!val.equals(def))) {
	    current.add(nm, 2, val);
	}
    }

    public void setOption(String nm, Options opts, int val, int def) {
	if (val != def) {
	    // The int is stored by its name from opts; an int with no name is dropped, so getOption
	    // later returns the default.
	    String option = opts.get(val);

	    if (option != null) {
		current.add(nm, 2, option);
	    }
	}
    }

    public void setColor(String nm, Color val, Color def) {
	if ((val != null) && (!val.equals(def))) {
	    // Encoded as red/green/blue, e.g. pure red becomes "255/0/0"; alpha is not kept.
	    current.add(nm, 2, val.getRed() + "/"
	    + val.getGreen() + "/"
	    + val.getBlue());
	}
    }

    public void setFont(String nm, Font val, Font def) {
	if ((val != null) && (!val.equals(def))) {
	    // Encoded as name/style/size, e.g. a 12 point bold Serif font becomes "Serif/1/12", since
	    // Font.BOLD is 1.
	    current.add(nm, 2, val.getName() + "/"
	    + val.getStyle() + "/"
	    + val.getSize());
	}
    }

    public void setURL(String nm, String val, String def) {
	if ((val != null) && (!val.equals(def))) {
	    current.add(nm, 2, val);
	}
    }

    public void setObject(String nm, Object val, Object def) {
	// The default is ignored; only PropertyObject values are stored, as their frozen record, and
	// anything else is dropped.
	if (val instanceof PropertyObject) {
	    current.add(nm, 3, freezeObject((PropertyObject)val));
	}
    }

    public void setByteArray(String nm, byte[] val, byte[] def) {
	// Compared by reference, so an array equal in content to the default but a different instance
	// is still stored.
	if ((val != null) && (val != def)) {
	    current.add(nm, 4, val);
	}
    }

    public void setObjectArray(String nm, int len, Object[] val) {
	if (val != null) {
	    // Only the first len elements are frozen, so len must not exceed val.length; entries that
	    // are not PropertyObject stay null and thaw back as null.
	    PersistentObject[] objs = new PersistentObject[len];

	    for (int i = 0 ; i < len ; i++) {
		if (val[i] instanceof PropertyObject) {
		    objs[i] = freezeObject((PropertyObject)val[i]);
		}
	    }
	    current.add(nm, 5, objs);
	}
    }

    /**
     * Synchronized like freeze, since both use current and hash.
     */
    public synchronized PropertyObject thaw(PersistentObject source) {
	return thawObject(source);
    }

    PropertyObject thawObject(PersistentObject state) {
	if (hash == null) {
	    hash = new Hashtable();
	}

	// A record thawed before returns the same object, so shared references come back shared.
	PropertyObject obj = (PropertyObject)hash.get(state);

	if (obj == null) {
	    PersistentObject old = current;

	    // Switched before the lookups below, because getString and getByteArray read from current.
	    current = state;

	    String className = getString("class", "unknown");
	    byte[] clazz = getByteArray("clazz", null);

	    try {
		Class c = null;

		// Class bytes stored under "clazz" are defined through the loader's script path, named by
		// the "sclass" entry as stored, possibly null; with no loader the bytes are ignored.
		if ((clazz != null) && (loader != null)) {
		    c = loader.loadScriptClass(
			getString("sclass", null), clazz);
		}
		// A null from the script path, as URLClassLoader gives without a parent, falls through to
		// loading by name.
		if (c == null) {
		    if (loader != null) {
			c = loader.loadPersistentClass(className);
		    } else if (getClass().getClassLoader() != null) {
			// When this class has a defining loader, Class.forName resolves the name through it.
			c = Class.forName(className);
		    } else {
			// No loader available: ask the security manager
			// for the class loader of the current caller.
			PrivilegeManager privMgr =
			PrivilegeManager.getPrivilegeManager();
			Target target = Target.findTarget(
			    "MarimbaAppContextTarget");
			SecurityManager security = System.getSecurityManager();

			ClassLoader classLoader = null;
			// The privilege is enabled only around the getCurrentClassLoader call and reverted in
			// finally, so it is dropped even when the cast fails.
			try {
			    if ((privMgr != null) && (target != null)) {
				privMgr.enablePrivilege(target);
			    }
			    if (security != null) {
				classLoader = ((AppletSecurity)security).
				    getCurrentClassLoader();
			    }
			} catch (ClassCastException e) {
			    // The security manager is not an AppletSecurity.
			} finally {
			    if ((privMgr != null) && (target != null)) {
				privMgr.revertPrivilege(target);
			    }
			}
			// No security manager, or a null loader from it, falls back to Class.forName.
			if (classLoader != null) {
			    c = classLoader.loadClass(className);
			} else {
			    c = Class.forName(className);
			}
		    }
		}
		// Requires a public no-argument constructor; each failure kind below prints its own hint
		// and leaves obj null.
		obj = (PropertyObject)c.newInstance();
		// Cached before setProperties so that a cycle back to this record resolves to the new
		// instance; a failed load is not cached and is tried again on the next request.
		hash.put(state, obj);
	    } catch (NoClassDefFoundError e) {
		reportException(e, "while loading "
		+ ((clazz != null) ? "scripted " : "")
		+ className + ", make sure the class is accessible or in" +
		" the CLASSPATH.");
	    } catch (NoSuchMethodError e) {
		reportException(e, "while loading "
		+ ((clazz != null) ? "scripted " : "")
		+ className + ", make sure there is a public default" +
		" constructor.");
	    } catch (ClassNotFoundException e) {
		reportException(e, "while loading "
		+ ((clazz != null) ? "scripted " : "")
		+ className + ", make sure the class is accessible or in" +
		" the CLASSPATH.");
	    } catch (IllegalAccessException e) {
		reportException(e, "while loading "
		+ ((clazz != null) ? "scripted " : "")
		+ className + ", make sure the class is public.");
	    } catch (InstantiationException e) {
		reportException(e, "while loading "
		+ ((clazz != null) ? "scripted " : "")
		+ className + ", make sure the class is public and has" +
		" a public default constructor.");
	    }
	    try {
		if (obj != null) {
		    // The new object reads its properties back through the get methods, which read
		    // current.
		    obj.setProperties(this);
		}
	    } catch (ThreadDeath e) {
		throw e;
	    } catch (Throwable e) {
		reportException(e);
	    }
	    current = old;
	}
	// Null when the class could not be loaded or instantiated, in which case error is set.
	return obj;
    }

    public boolean getBoolean(String nm, boolean def) {
	Object obj = current.get(nm);

	if (obj != null) {
	    // Any stored text other than "true" gives false.
	    return obj.equals("true");
	}
	return def;
    }

    public int getInteger(String nm, int def) {
	// The cast throws ClassCastException if the entry came from a non-numeric setter; values
	// outside int range are truncated by intValue.
	Long val = (Long)current.get(nm);

	if (val != null) {
	    return val.intValue();
	}
	return def;
    }

    public long getLong(String nm, long def) {
	Long val = (Long)current.get(nm);

	if (val != null) {
	    return val.longValue();
	}
	return def;
    }

    public String getString(String nm, String def) {
	String val = (String)current.get(nm);

	if (val != null) {
	    return val;
	}
	return def;
    }

    public int getOption(String nm, Options opts, int def) {
	String val = (String)current.get(nm);

	if (val != null) {
	    // The stored name is mapped back to its int by opts, the reverse of setOption.
	    return opts.get(val);
	}
	return def;
    }

    public Color getColor(String nm, Color def) {
	String val = (String)current.get(nm);

	if (val != null) {
	    // Parsed colors are cached in hash under their encoded text, so "255/0/0" is parsed once
	    // and later reads return the same Color.
	    Color col = (Color)hash.get(val);

	    if (col == null) {
		// The first and last slash split the three numbers; for "255/0/0", i is 3 and j is 5.
		int i = val.indexOf('/');
		int j = val.lastIndexOf('/');

		try {
		    col = new Color(
			Integer.parseInt(val.substring(0, i)),
			Integer.parseInt(val.substring(i + 1, j)),
			Integer.parseInt(val.substring(j + 1)));
		} catch (NumberFormatException e) {
		    // On a bad number col stays null, so null is returned rather than the default, and
		    // error is set.
		    reportException(e);
		}
		if (col != null) {
		    hash.put(val, col);
		}
	    }
	    return col;
	}
	return def;
    }

    public Font getFont(String nm, Font def) {
	String val = (String)current.get(nm);

	if (val != null) {
	    Font fnt = (Font)hash.get(val);

	    if (fnt == null) {
		// For "Serif/1/12", i is 5 and j is 7, giving the name "Serif", style 1 and size 12.
		int i = val.indexOf('/');
		int j = val.lastIndexOf('/');

		try {
		    fnt = new Font(val.substring(0, i),
		    Integer.parseInt(val.substring(i + 1, j)),
		    Integer.parseInt(val.substring(j + 1)));
		} catch (NumberFormatException e) {
		    reportException(e);
		}
		if (fnt != null) {
		    hash.put(val, fnt);
		}
	    }
	    return fnt;
	}
	return def;
    }

    public String getURL(String nm, String def) {
	String val = (String)current.get(nm);

	if (val != null) {
	    return val;
	}
	return def;
    }

    public Object getObject(String nm, Object def) {
	PersistentObject val = (PersistentObject)current.get(nm);

	if (val != null) {
	    // Recurses with the same memo table, so an object referenced twice thaws to one instance.
	    return thawObject(val);
	}
	return def;
    }

    public byte[] getByteArray(String nm, byte[] def) {
	byte[] val = (byte[])current.get(nm);

	if (val != null) {
	    return val;
	}
	return def;
    }

    public Object[] getObjectArray(String nm, Object[] def) {
	PersistentObject[] val = (PersistentObject[])current.get(nm);

	if (val != null) {
	    Object[] objs = new Object[val.length];

	    for (int i = 0 ; i < val.length ; i++) {
		if (val[i] != null) {
		    // Null slots, which come from non-PropertyObject entries at freeze, stay null.
		    objs[i] = thawObject(val[i]);
		}
	    }
	    return objs;
	}
	return def;
    }
}
