/*
 * Class source for persistent state that tries a parent PersistentStateClassLoader first, then a
 * java.net.URLClassLoader over a single URL, then Class.forName. The parent is the constructor's
 * loader when one is given; otherwise it is the creating thread's group, if that group implements
 * the interface.
 */
package marimba.persist;

import java.net.URL;

public class URLClassLoader implements PersistentStateClassLoader {

    public URLClassLoader(URLClassLoader loader, URL url) 
    {
        this(loader);
        // Builds the URL loader after this(loader) has set the parent.
        classes = new java.net.URLClassLoader(new URL[] {url});
    }

    public URLClassLoader(URLClassLoader loader)
    {
        // A null argument keeps the thread group picked up by the initializer below.
        if (loader != null) {
            this.loader = loader;
        }
    }

    PersistentStateClassLoader loader;
    java.net.URLClassLoader classes;

    {
        // Instance initializers run before any constructor body, wherever they appear in the
        // class, so this default is set first and an explicit parent then replaces it.
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        if (group instanceof PersistentStateClassLoader) {
            loader = (PersistentStateClassLoader)group;
        }
    }

    public Class loadClass(String name) throws ClassNotFoundException
    {
        return loadPersistentClass(name);
    }

    // The parent loader, or else the thread group's, comes first; then the URL.
    public Class loadPersistentClass(String name) throws ClassNotFoundException
    {
        if (loader != null) {
            try {
                return loader.loadPersistentClass(name);
            } catch (ClassNotFoundException e) {
                // Without a URL loader there is nothing else to try, so the parent's failure is
                // passed on.
                if (classes == null) {
                    throw e;
                }
            }
        }
        // With no parent and no URL, Class.forName resolves the name through this class's own
        // loader.
        return (classes != null) ? classes.loadClass(name) : Class.forName(name);
    }

    public Class loadScriptClass(String name, byte[] data)
    {
        // Only a parent can define classes from bytes; without one this returns null, and
        // PersistentState then loads the class by name.
        return (loader != null) ? loader.loadScriptClass(name, data) : null;
    }
}
