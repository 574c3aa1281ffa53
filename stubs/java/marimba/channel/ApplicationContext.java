// Stand-in for the tuner library's marimba.channel.ApplicationContext: what a channel application
// may ask of the browser.
package marimba.channel;

import java.applet.AudioClip;
import java.awt.Image;
import java.net.URL;

public interface ApplicationContext {
    public URL getBase();
    public URL getCodeBase();
    public URL getDataBase();
    public boolean channelFileExists(String path);
    public String[] listChannelDirectory(String directory);
    public String getDataDirectory();
    public Updates getPendingUpdates();
    public String getChannelDirectory();
    public String getServerName();
    public String getChannelName();
    public String getParameter(String nm);
    public void installData(String dir);
    public boolean appendLog(byte[] data);
    public boolean appendLog(String data);
    public byte[] getProfile();
    public boolean setProfile(byte[] data);
    public long publishTime();
    public long updateTime();
    public void restart();
    public void stop();
    public void update();
    public void startChannel(String serverName, String channelName);
    public void startChannel(String serverName, String channelName, String[] argv);
    public void subscribeChannel(String serverName, String channelName);
    public void unsubscribeChannel(String channelName);
    public void removeChannel(String channelName);
    public String[] listChannels();
    public String getChannelStatus(String channelName);
    public boolean networkEnabled();
    public boolean enableNetwork();
    public AudioClip getAudioClip(URL url);
    public Image getImage(URL url);
    public void showDocument(URL url);
    public void showDocument(URL url, String frame);
    public void showDocument(String url);
    public void showDocument(String url, String frame);
    public void showStatus(String msg);
}
