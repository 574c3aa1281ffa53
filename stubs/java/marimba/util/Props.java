// Stand-in for the tuner library's marimba.util.Props: named Properties with defaults.
package marimba.util;

import java.util.Properties;

public class Props extends Properties {
    public Props(Props defaults, String name) {
	super(defaults);
    }
}
