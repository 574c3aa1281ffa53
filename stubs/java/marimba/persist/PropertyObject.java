// Stand-in for the tuner library's marimba.persist.PropertyObject: an object that gives and takes
// its properties.
package marimba.persist;

public interface PropertyObject {
    public void getProperties(PropertyList list);
    public void setProperties(PropertyList list);
}
