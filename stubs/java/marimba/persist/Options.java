// Stand-in for the tuner library's marimba.persist.Options: option names and their values.
package marimba.persist;

public class Options {
    String[] names;
    int[] values;

    public Options(String[] names, int[] values) {
	this.names = names;
	this.values = values;
    }

    public String get(int value) {
	for (int i = 0; i < values.length; i++) {
	    if (values[i] == value) {
		return names[i];
	    }
	}
	return null;
    }

    public int get(String name) {
	for (int i = 0; i < names.length; i++) {
	    if (names[i].equals(name)) {
		return values[i];
	    }
	}
	return -1;
    }
}
