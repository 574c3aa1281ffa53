/*
 * Empty PropertyObject whose class file bytes Probe places into frozen state for thawing.
 */
import marimba.persist.PropertyList;
import marimba.persist.PropertyObject;

public class Scripted implements PropertyObject {
    public void getProperties(PropertyList list) {
    }

    public void setProperties(PropertyList list) {
    }
}
