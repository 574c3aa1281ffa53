/*
 * Links the browser to the workspace: init passes this applet to NSCastanetWorkspace and then runs
 * its scheduled events, and destroy runs its shutdown cleanup. The workspace arrives through
 * setCastanetWorkspace, and until it does, getChannel finds nothing. add records a castanet URL as
 * the current channel and starts that channel, creating its transmitter and channel if they are
 * missing. remove later looks up the same channel without creating anything and removes it. The
 * remaining accessors only store and return the current channel's properties.
 */
package netscape.netcast;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.client.CastanetWorkspace;

/**
 * The applet the browser starts to manage channels. It holds the workspace and the properties of
 * the current channel.
 */
public class NSNetcast extends Applet {
    /**
     * Null until setCastanetWorkspace is called; getChannel returns null while it is unset.
     */
    CastanetWorkspace ws;

    String channelURL;
    String channelDescription;
    int channelEstCacheSize;
    int channelMaxCacheSize;
    int channelCrawlDepth;
    String channelDisplayMode;
    int channelWidthHint;
    int channelHeightHint;
    int channelTopHint;
    int channelLeftHint;
    int channelUpdateInterval;
    int channelUpdateAbsolute;
    /**
     * Starts as true, while every other property starts at 0 or null.
     */
    boolean channelScheduleUpdate = true;
    String channelPreviewGIF;

    public void init() {
	NSCastanetWorkspace.init(this);
	NSCastanetWorkspace.executeScheduledEvents();
    }

    public void destroy() {
	NSCastanetWorkspace.doShutdownCleanup();
    }

    public void setCastanetWorkspace(CastanetWorkspace ws) {
	this.ws = ws;
    }

    /**
     * Returns false only when the URL can't be parsed; the target is passed to the applet context
     * unchanged.
     */
    public boolean showDocument(String url, String target) {
	try {
	    getAppletContext().showDocument(new URL(url), target);
	    return true;
	} catch (MalformedURLException e) {
	    return false;
	}
    }

    // The tuner channel named by castanet://HOST:PORT/NAME, with an optional "?..." after it.
    CastanetChannel getChannel(String url, boolean create) {
	// Returns null when there is no workspace, no URL, or a URL with another scheme.
	if (ws == null || url == null || !url.startsWith("castanet://")) {
	    return null;
	}
	String path = url.substring(11);
	int i = path.indexOf('?');
	if (i >= 0) {
	    path = path.substring(0, i);
	}
	// With no slash the URL names a transmitter but no channel.
	if ((i = path.indexOf('/')) < 0) {
	    return null;
	}
	String chname = path.substring(i + 1);
	// Drops one trailing slash, so ".../probe/" and ".../probe" name the same channel.
	if (chname.endsWith("/")) {
	    chname = chname.substring(0, chname.length() - 1);
	}
	// With create false, the lookup only finds existing transmitters and channels, so remove never
	// makes a channel just to remove it.
	CastanetTransmitter tx = create ? ws.getTransmitterCreate(path.substring(0, i)) : ws.getTransmitter(path.substring(0, i));
	if (tx == null) {
	    return null;
	}
	return create ? tx.getChannelCreate(chname) : tx.getChannel(chname);
    }

    public void add(String url, String[] code) {
	// Recorded before the lookup, so the URL becomes current even when it names no channel and
	// nothing starts.
	channelURL = url;
	CastanetChannel channel = getChannel(url, true);
	if (channel != null) {
	    channel.start(code);
	}
    }

    public void remove() {
	// Uses the URL last given to add or setChannelURL; a null URL finds nothing, and nothing is
	// removed.
	CastanetChannel channel = getChannel(channelURL, false);
	if (channel != null) {
	    channel.remove();
	}
    }

    public void setChannelURL(String url) { channelURL = url; }
    public String getChannelURL() { return channelURL; }
    public void setChannelDescription(String descr) { channelDescription = descr; }
    public String getChannelDescription() { return channelDescription; }
    public void setChannelEstCacheSize(int sz) { channelEstCacheSize = sz; }
    public int getChannelEstCacheSize() { return channelEstCacheSize; }
    public void setChannelMaxCacheSize(int sz) { channelMaxCacheSize = sz; }
    public int getChannelMaxCacheSize() { return channelMaxCacheSize; }
    public void setChannelCrawlDepth(int depth) { channelCrawlDepth = depth; }
    public int getChannelCrawlDepth() { return channelCrawlDepth; }
    public void setChannelDisplayMode(String mode) { channelDisplayMode = mode; }
    public String getChannelDisplayMode() { return channelDisplayMode; }
    public void setChannelWidthHint(int width) { channelWidthHint = width; }
    public int getChannelWidthHint() { return channelWidthHint; }
    public void setChannelHeightHint(int height) { channelHeightHint = height; }
    public int getChannelHeightHint() { return channelHeightHint; }
    public void setChannelTopHint(int top) { channelTopHint = top; }
    public int getChannelTopHint() { return channelTopHint; }
    public void setChannelLeftHint(int left) { channelLeftHint = left; }
    public int getChannelLeftHint() { return channelLeftHint; }
    public void setChannelUpdateInterval(int minutes) { channelUpdateInterval = minutes; }
    public int getChannelUpdateInterval() { return channelUpdateInterval; }
    public void setChannelUpdateAbsolute(int minutes) { channelUpdateAbsolute = minutes; }
    public int getChannelUpdateAbsolute() { return channelUpdateAbsolute; }
    public void setChannelScheduleUpdate(boolean active) { channelScheduleUpdate = active; }
    public boolean getChannelScheduleUpdate() { return channelScheduleUpdate; }
    public void setChannelPreviewGIF(String gif) { channelPreviewGIF = gif; }
    public String getChannelPreviewGIF() { return channelPreviewGIF; }
}
