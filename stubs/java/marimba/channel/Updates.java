// Stand-in for the tuner library's marimba.channel.Updates: the paths a pending update changes.
package marimba.channel;

public class Updates {
    String[] paths;

    public Updates(String[] paths) {
	this.paths = paths;
    }

    public String[] getPaths() {
	return paths;
    }
}
