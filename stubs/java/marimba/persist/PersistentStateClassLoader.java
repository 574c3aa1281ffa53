// Stand-in for the tuner library's marimba.persist.PersistentStateClassLoader.
package marimba.persist;

public interface PersistentStateClassLoader {
    public Class loadPersistentClass(String name) throws ClassNotFoundException;
    public Class loadScriptClass(String name, byte[] data);
}
