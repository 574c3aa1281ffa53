/*
 * Static front end that passes channel operations and channel property reads and writes on to the
 * NSNetcast object held in NSCastanetWorkspace.nc. Each method reads that shared static field
 * again on every call and does nothing when it is null, so any method may be called before the
 * workspace sets it. In that null case setters are dropped and getters return fixed fallbacks:
 * null for strings, 0 for ints, and true for the schedule-update flag. Channel keeps no state of
 * its own.
 */
package netscape.netcast;

final class Channel
{
    /*----------------------------------------------------------------------------*
     * Channel Management                                                         *
     *----------------------------------------------------------------------------*/
    Channel() {

    }

    /**
     * The code argument is ignored.
     */
    Channel(String code) {
    }

    /**
     * Passes the URL and the code array through unchanged; when no NSNetcast is installed the call
     * has no effect.
     */
    public static void add(String url, String[] code) {
        // Copying the field to a local means the null test and the call use the same reference,
        // even if the static field is changed in between.
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.add(url, code);
        }
    }

    /**
     * This overload supplies an empty code array rather than null, so nc.add always gets a
     * non-null array from it.
     */
    public static void add(String url) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            String[] code = new String[0];
            nc.add(url, code);
        }
    }

    /**
     * Takes no argument, so which channel is removed is decided entirely by the NSNetcast object.
     */
    public static void remove() {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.remove();
        }
    }

    public static void setChannelURL(String url) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelURL(url);
        }
    }

    /**
     * Returns null when no NSNetcast is installed; callers cannot tell that apart from nc itself
     * returning null.
     */
    public static String getChannelURL() {
        String url = null;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            url = nc.getChannelURL();
        }
        return (url);
    }

    public static void setChannelDescription(String descr) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelDescription(descr);
        }
    }

    public static String getChannelDescription() {
        String descr = null;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            descr = nc.getChannelDescription();
        }
        return (descr);
    }

    public static void setChannelEstCacheSize(int sz) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelEstCacheSize(sz);
        }
    }

    /**
     * Falls back to 0 when nc is null, as do all the other int getters here, so a 0 result does
     * not prove a setting exists.
     */
    public static int getChannelEstCacheSize() {
        int sz = 0;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            sz = nc.getChannelEstCacheSize();
        }
        return (sz);
    }

    public static void setChannelMaxCacheSize(int sz) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelMaxCacheSize(sz);
        }
    }

    public static int getChannelMaxCacheSize() {
        int sz = 0;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            sz = nc.getChannelMaxCacheSize();
        }
        return (sz);
    }

    public static void setChannelCrawlDepth(int depth) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelCrawlDepth(depth);
        }
    }

    public static int getChannelCrawlDepth() {
        int depth = 0;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            depth = nc.getChannelCrawlDepth();
        }
        return (depth);
    }

    public static void setChannelDisplayMode(String mode) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelDisplayMode(mode);
        }
    }

    public static String getChannelDisplayMode() {
        String mode = null;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            mode = nc.getChannelDisplayMode();
        }
        return (mode);
    }

    public static void setChannelWidthHint(int width) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelWidthHint(width);
        }
    }

    public static int getChannelWidthHint() {
        int width = 0;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            width = nc.getChannelWidthHint();
        }
        return (width);
    }

    public static void setChannelHeightHint(int height) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelHeightHint(height);
        }
    }

    public static int getChannelHeightHint() {
        int height = 0;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            height = nc.getChannelHeightHint();
        }
        return (height);
    }

    public static void setChannelTopHint(int top) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelTopHint(top);
        }
    }

    public static int getChannelTopHint() {
        int top = 0;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            top = nc.getChannelTopHint();
        }
        return (top);
    }

    public static void setChannelLeftHint(int left) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelLeftHint(left);
        }
    }

    public static int getChannelLeftHint() {
        int left = 0;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            left = nc.getChannelLeftHint();
        }
        return (left);
    }

    /**
     * The value is passed through with no conversion or range check; its meaning is left to the
     * NSNetcast object.
     */
    public static void setChannelUpdateInterval(int minutes) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelUpdateInterval(minutes);
        }
    }

    public static int getChannelUpdateInterval() {
        int minutes = 0;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            minutes = nc.getChannelUpdateInterval();
        }
        return (minutes);
    }

    /**
     * Like the interval setter, this forwards the raw int unchanged.
     */
    public static void setChannelUpdateAbsolute(int minutes) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelUpdateAbsolute(minutes);
        }
    }

    public static int getChannelUpdateAbsolute() {
        int minutes = 0;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            minutes = nc.getChannelUpdateAbsolute();
        }
        return (minutes);
    }

    public static void setChannelScheduleUpdate(boolean active) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelScheduleUpdate(active);
        }
    }

    /**
     * Unlike the other getters, the fallback here is true, so with no workspace the channel
     * reports scheduled updating as active.
     */
    public static boolean getChannelScheduleUpdate() {
        boolean active = true;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            active = nc.getChannelScheduleUpdate();
        }
        return (active);
    }

    /**
     * The string is forwarded as given, with no check that it names an existing image.
     */
    public static void setChannelPreviewGIF(String gif) {
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            nc.setChannelPreviewGIF(gif);
        }
    }

    /**
     * Returns null when no NSNetcast is installed.
     */
    public static String getChannelPreviewGIF() {
        String gif = null;
        NSNetcast nc = NSCastanetWorkspace.nc;
        if (nc != null) {
            gif = nc.getChannelPreviewGIF();
        }
        return (gif);
    }
}
