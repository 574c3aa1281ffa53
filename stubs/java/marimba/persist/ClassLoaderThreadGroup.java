// Stand-in for the tuner library's marimba.persist.ClassLoaderThreadGroup: a thread group that
// loads its threads' classes.
package marimba.persist;

public abstract class ClassLoaderThreadGroup extends ThreadGroup implements PersistentStateClassLoader {
    public ClassLoaderThreadGroup(String name) {
	super(name);
    }

    public abstract URLClassLoader getURLClassLoader();
}
