// Stand-in for the tuner library's marimba.persist.PersistentConstants (the code uses none of its
// constants).
package marimba.persist;

public interface PersistentConstants {
}
