/*
 * Holds process-wide static state: the single CastanetWorkspace, the NSNetcast host, and a queue
 * of TunerCommands. getCastanetWorkspace builds the workspace lazily on first use and returns the
 * cached instance afterwards. Commands given to add before init sets the host are chained into a
 * pending list. executeScheduledEvents hands that list to the workspace's local tasks, and later
 * commands go there directly. doShutdownCleanup clears every static, so the next
 * getCastanetWorkspace call builds a fresh workspace.
 */
package netscape.netcast;

import java.io.File;

import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetException;
import marimba.castanet.client.CastanetWorkspace;
import marimba.castanet.util.MD5;
import marimba.desktop.Desktop;

import netscape.net.URLStreamHandlerFactory;
import netscape.security.Principal;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

import sun.applet.AppletAudioClip;

public final class NSCastanetWorkspace implements CastanetConstants {

    static CastanetWorkspace ws;
    static NSNetcast nc;
    static String launchTransmitter;
    static String launchChannel;
    static TunerCommand pending;

    /**
     * Synchronized so concurrent first callers build only one workspace. If CastanetException
     * occurs it returns null and leaves ws null, so a later call tries again.
     */
    static synchronized CastanetWorkspace getCastanetWorkspace() {
	if (ws == null) {

            PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
            if (privMgr != null) {
                Target target = Target.findTarget("MarimbaInternalTarget");
                if (target != null) {
                    privMgr.enablePrivilege(target);
                }
            }

	    // load the AppletAudioClip class early
            try {
                new AppletAudioClip(null);
            } catch (Throwable t) {
            }

	    // Registering both schemes here means any code path that reaches the workspace also makes
	    // castanettuner and tuner URLs resolvable.
	    URLStreamHandlerFactory.registerProtocolHandler("castanettuner", "netscape.netcast.NSCastanetTunerURLStreamHandler");
	    URLStreamHandlerFactory.registerProtocolHandler("tuner", "netscape.netcast.NSTunerURLStreamHandler");

	    // auto-create the castanet workspace
            try {
		NSCastanetEnvironment env = new NSCastanetEnvironment();
		File dir = new File(env.getWorkspaceDir());
		File cachedir = new File(dir, "files");
		FileCache cache = new MappedFileCache(cachedir);
		MD5 md5 = new NSMD5();
		// Network work is capped at 4 pool threads and local work, including tuner commands, at 2.
		NSThreadPool networkPool = new NSThreadPool("Castanet Network", 4);
		NSThreadPool localPool = new NSThreadPool("Castanet Local", 2);
		ws = new CastanetWorkspace(env, cache, dir, md5, networkPool, localPool);
                ws.start();
	    }
	    catch (CastanetException e) {
		e.printStackTrace();
		return null;
	    }
	}
	return ws;
    }

    public static synchronized void init(NSNetcast nc) {
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        if (privMgr != null) {
            Principal[] principals = PrivilegeManager.getMyPrincipals();
            // The caller's first principal must match, so getMyPrincipals is expected to return at
            // least one entry. On a mismatch, nc stays null and commands keep queuing.
            if (!privMgr.checkMatchPrincipal(principals[0], 1)) {
                System.out.println("WARNING: getCastanetWorkspace not called by correct principal");
                return;
            }
        }

	new Desktop(nc);
	// Once nc is set, add stops queuing and dispatches straight to the workspace.
	NSCastanetWorkspace.nc = nc;
	nc.setCastanetWorkspace(getCastanetWorkspace());
    }

    // run the commands that were queued before the workspace was available
    public static synchronized void executeScheduledEvents() {
	// Walks the queue in arrival order, attaching the host to each command and scheduling it at
	// priority 5. This relies on ws already existing.
	for (TunerCommand cmd = pending; cmd != null; cmd = cmd.next) {
	    cmd.nc = NSCastanetWorkspace.nc;
	    ws.addLocalTask(cmd, "Tuner Command", 5);
	}
	pending = null;
    }

    /**
     * New commands go to the tail so queued commands later run in the order they were added.
     */
    static synchronized void add(TunerCommand cmd) {
	if (NSCastanetWorkspace.nc == null) {
	    if (pending == null) {
		pending = cmd;
	    }
	    else {
		TunerCommand c = pending;
		while (c.next != null) {
		    c = c.next;
		}
		c.next = cmd;
	    }
	}
	else {
	    cmd.nc = NSCastanetWorkspace.nc;
	    ws.addLocalTask(cmd, "Tuner Command", 5);
	}
    }

    /**
     * Returns false when no host has been registered yet, and otherwise whatever the host's
     * showDocument returns.
     */
    static boolean showDocument(String url, String frame) {
	boolean show = false;
	NSNetcast nc = NSCastanetWorkspace.nc;
	if (nc != null) {
	    show = nc.showDocument(url, frame);
	}
	return show;
    }

    static void showStatus(String msg) {
        if (nc != null) {
	    nc.showStatus(msg);
	}
    }

    public static void doShutdownCleanup() 
    {
	ws = null;
	nc = null;
	launchTransmitter = null;
	launchChannel = null;
	pending = null;
    }
};
