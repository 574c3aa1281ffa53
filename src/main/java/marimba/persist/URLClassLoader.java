package marimba.persist;

import java.net.URL;

public class URLClassLoader implements PersistentStateClassLoader {

    public URLClassLoader(URLClassLoader loader, URL url) 
    {
        this(loader);
    }

    public URLClassLoader(URLClassLoader loader)
    {
    }

    PersistentStateClassLoader loader;

    {
        loader = (PersistentStateClassLoader)Thread.currentThread().getThreadGroup();
    }

    public Class loadClass(String name) throws ClassNotFoundException
    {
        return loadPersistentClass(name);
    }

    public Class loadPersistentClass(String name) throws ClassNotFoundException
    {
        return loader.loadPersistentClass(name);
    }

    public Class loadScriptClass(String name, byte[] data)
    {
        return loader.loadScriptClass(name, data);
    }
}
