// Stand-in for the browser's sun.applet.AppletAudioClip (gone from the JDK). There is no sound
// device here: the clip keeps its URL and play, loop and stop do nothing.
package sun.applet;

import java.applet.AudioClip;
import java.net.URL;

public class AppletAudioClip implements AudioClip {
    URL url;

    public AppletAudioClip(URL url) {
	this.url = url;
    }

    public void play() {
    }

    public void loop() {
    }

    public void stop() {
    }
}
