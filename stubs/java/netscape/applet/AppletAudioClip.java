// Stand-in for the browser's netscape.applet.AppletAudioClip.
package netscape.applet;

import java.net.URL;

public class AppletAudioClip extends sun.applet.AppletAudioClip {
    public AppletAudioClip(URL url) {
	super(url);
    }
}
