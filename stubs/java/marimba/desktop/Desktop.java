// Stand-in for the browser's marimba.desktop.Desktop: keeps the applet that manages channels.
package marimba.desktop;

import java.applet.Applet;

public class Desktop {
    Applet applet;

    public Desktop(Applet applet) {
	this.applet = applet;
    }
}
