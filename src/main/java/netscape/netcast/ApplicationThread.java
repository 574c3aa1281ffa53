/*
 * Runs one channel's application on its own thread inside a dedicated thread group, and feeds it
 * events through a private queue. The constructor accepts only event ids 404 and 405. For those it
 * queues the start event, registers itself as an observer of the channel, builds the class path
 * for a CastanetChannelInfo loader and starts the thread; for any other id it reports an exception
 * to the channel. Observer callbacks append later events to the queue, which run drains one at a
 * time: it first loads and starts the main class, then dispatches each event to it. The thread
 * ends on event 407, on any startup failure, or through kill, and both run's cleanup and kill
 * close the loader and hand the thread group to a ThreadGroupStopper.
 */
package netscape.netcast;

import java.awt.Event;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetEnvironment;
import marimba.castanet.client.CastanetException;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.client.CastanetWorkspace;
import marimba.channel.Application;

import netscape.applet.CastanetChannelInfo;
import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

/**
 * Thread responsible for running a Channel.
 */
public final class ApplicationThread
    implements CastanetObserver,CastanetConstants,Runnable
{
    CastanetEnvironment env;
    CastanetChannel channel;
    Application application;
    /**
     * Same object as info once the constructor has built it; kill and run's cleanup close it and
     * set it to null, while info keeps its reference.
     */
    CastanetChannelInfo loader;
    /**
     * Owns the application thread and is capped at priority 8; it is handed to a
     * ThreadGroupStopper when the thread ends or kill runs.
     */
    ApplicationThreadGroup group;
    ApplicationContext context;
    CastanetChannelInfo info;
    Thread thread;
    /**
     * Head of a singly linked event queue chained through java.awt.Event's evt field, guarded by
     * this object's monitor in sendEvent and getNextEvent.
     */
    Event queue;

    /**
     * Constructs an ApplicationThread.
     */
    public ApplicationThread( CastanetChannel channel, int id, Object value )
    {
        this.env = channel.getEnvironment();
        this.channel = channel;
        context = new ApplicationContext(channel);
        switch (id) {
            case 404:
            case 405:
                // The start event is queued before the thread exists, so the first getNextEvent in
                // run returns it at once without waiting.
                sendEvent(channel,id,value);
                // From here on, channel notifications reach notify, which either queues them or
                // kills the thread.
                channel.addObserver(this);
                String readPath = channel.getTransmitter().getDirectory().getPath();
                String writePath = channel.getDataDirectory().getPath();
                String workspacePath = channel.getWorkspace().getDirectory().getAbsolutePath();
                URL[] urls = null;
                String[] zips = null;
                group = new ApplicationThreadGroup(channel.getName() + "-Group");
                group.setMaxPriority(8);
                Vector v = new Vector();
                String codebase = channel.getChannelProperty("codebase");
                // Only a codebase containing no colon is used, so a value carrying a URL scheme is
                // dropped; an accepted codebase becomes the first path entry.
                if ((codebase != null) && (codebase.indexOf(':') < 0)) {
                    v.addElement(codebase);
                }
                String classpath = channel.getChannelProperty("classpath");
                if (classpath != null) {
                    // Entries are colon separated, e.g. "classes:lib/util.zip" yields "classes"
                    // and "lib/util.zip".
                    StringTokenizer t = new StringTokenizer(classpath, ":");
                    while (t.hasMoreElements()) {
                        String cp = t.nextToken();
                        if (cp.indexOf(':') < 0) {
                            v.addElement(cp);
                        }
                    }
                }
                // urls and zips are parallel arrays of pathlen slots; each slot gets at most one
                // of a URL or a zip path, and stays null in both when its entry fails.
                int pathlen = v.size();
                if (pathlen > 0) {
                    urls = new URL[pathlen];
                    zips = new String[pathlen];
                    for (int i = 0; i < pathlen; i++) {
                        String path = (((String)(v.elementAt(i))).trim());
                        // "." maps to the channel base itself.
                        if (path.equals(".")) {
                            urls[i] = channel.getBase();
                        }
                        else if (path.endsWith(".zip")) {
                            CastanetFile file = channel.getFile(path);
                            if (file == null) {
                                channel.notifyException(602,860,file);
                            }
                            else if (file instanceof File) {
                                zips[i] = ((File)file).getAbsolutePath();                                
                            }
                            else {
                                channel.notifyException(607,861,file);
                            }
                        }
                        else {
                            try {
                                // A trailing slash marks the URL as a directory, e.g. "classes"
                                // becomes "classes/" resolved against the channel base.
                                if (!path.endsWith("/")) {
                                    path += "/";
                                }
                                urls[i] = new URL(channel.getBase(), path);
                            }
                            catch (MalformedURLException e) {
                                channel.notifyException(602,860,path);
                            }
                        }
                    }
                }
                /* Enable securitiy privileges.*/
                PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
                Target target = null;
                // The privilege is enabled only when a privilege manager exists and the named
                // target is found; otherwise setup carries on without it.
                if (privMgr != null) {
                    target = Target.findTarget("MarimbaInternalTarget");
                    if (target != null) {
                        privMgr.enablePrivilege(target);
                    }
                }
                // The loader gets the transmitter directory for reading, the channel data
                // directory for writing, the workspace path, and the class path built above.
                info = new CastanetChannelInfo(
                /*pathlen*/ pathlen,
                /*readPath*/ readPath,
                /*writePath*/ writePath,
                /*workspacePath*/ workspacePath,
                /*urls*/ urls,
                /*zips*/ zips,
                /*group*/ group,
                /*base*/ channel.getBase());
                // The group and this object share one loader instance.
                group.loader = info;
                loader = info;
                // Threads the application creates default to this thread's group, so they land in
                // the same group that the stopper later handles.
                thread = new Thread(group, this, channel.getName() + "-Thread");
                thread.start();
                break;
            default:
                // An unsupported id starts no thread and never registers an observer; the id is
                // reported to the channel wrapped in an exception.
                channel.notify(106, new CastanetException(605,846,new Integer(id)));
                break;
        }
    }
    long tm = System.currentTimeMillis();

    /**
     * Appends at the tail by walking evt links from the head, so events are delivered in arrival
     * order. notify is needed only when the queue was empty, because getNextEvent waits only then.
     */
    synchronized void sendEvent( Object target, int id, Object value )
    {
        Event evt = new Event(target,id,value);
        if (queue == null) {
            queue = evt;
            notify();
        }
        else {
            Event q = queue;
            while (q.evt != null) {
                q = q.evt;
            }
            q.evt = evt;
        }
    }

    /**
     * Blocks until an event is present, then unlinks the head. Its evt link is cleared so the
     * returned event does not carry the rest of the queue. It never returns null.
     */
    synchronized Event getNextEvent()
        throws InterruptedException
    {
        while (queue == null) {
            wait();
        }
        Event evt = queue;
        queue = evt.evt;
        evt.evt = null;
        return evt;
    }

    /**
     * Shuts the channel down from the calling thread: it stops the application thread, closes the
     * loader, reports the stop to the channel, then clears state. Errors in the first phase are
     * swallowed so the clearing still happens.
     */
    void kill()
    {
        try {
            /* Enable securitiy privileges.*/
            PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
            Target target = null;
            if (privMgr != null) {
                target = Target.findTarget("MarimbaInternalTarget");
                if (target != null) {
                    privMgr.enablePrivilege(target);
                }
            }
            // Fields are copied to locals before use because the application thread may clear them
            // in run's cleanup at the same time.
            Thread t = thread;
            if ((t != null)) {
                try { t.stop(); } catch (IllegalThreadStateException e) {}
            }
            CastanetChannelInfo i = loader;
            if ((i != null)) {
                i.close();
            }
            CastanetChannel ch = this.channel;
            if ((ch != null)) {
                ch.stopped();
            }
        }
        catch (Throwable t) {
            /* just catch it */
        }
        application = null;
        loader = null;
        thread = null;
        queue = null;
        context = null;
        CastanetChannel ch = null;
        ApplicationThreadGroup grp = null;
        // Clearing channel and group here means that if run's cleanup reads them afterwards, it
        // skips the stopped call and does not start a second stopper.
        if (((ch = channel) != null) && ((grp = group) != null)) {
            new ThreadGroupStopper(ch.getWorkspace(), grp);
            channel = null;
            group = null;
        }

    }

    /**
     * Called by the channel. The listed ids are queued for the application thread in order, 408
     * kills at once on the caller's thread, and all others are ignored.
     */
    public void notify( CastanetObject obj, int id, Object value )
    {
        switch (id) {
            case 407:
            case 3285287:
            case 3285288:
            case 3285289:
            case 3285291:
            case 3285292:
                sendEvent(obj,id,value);
                break;
            case 408:
                kill();
                break;
            default:
                break;
        }
    }

    public void callChannelStarted(CastanetChannel channel)
    {
        /* Enable securitiy privileges for App.*/
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        Target target = null;
        if (privMgr != null) {
            target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }
        channel.started();
    }

    /**
     * A failed checkPrivilegeEnabled is ignored, so stopped is reported whether or not the
     * privilege holds.
     */
    private void callChannelStopped(CastanetChannel ch)
    {
        /* Enable securitiy privileges.*/
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        Target target = null;
        if (privMgr != null) {
            target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
                try {
                    privMgr.checkPrivilegeEnabled(target);
                }
                catch (ForbiddenTargetException x) {
                    // silence is golden
                }
            }
        }
        ch.stopped();
    }

    private void callNotifiedUpdate(CastanetChannel channel)
    {
        /* Enable securitiy privileges.*/
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        Target target = null;
        if (privMgr != null) {
            target = Target.findTarget("MarimbaInternalTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }
        channel.notifiedUpdate();
    }
    
    /**
     * When the channel has no main property, reports the failure and returns null. Otherwise the
     * trimmed class name is loaded through the channel's own loader, which the constructor must
     * have set.
     */
    Class loadChannelMainClass(CastanetChannel channel)
        throws ClassNotFoundException
    {
        /* Enable securitiy privileges.*/
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        Target target = null;
        if (privMgr != null) {
            target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }
        String main = channel.getChannelProperty("main");
        if (main == null) {
            channel.notifyException(602,862,null);
            return null;
        }
        main = main.trim();
        return loader.loadClass(main);
    }
    
    /**
     * Event loop of the application thread. Because getNextEvent never yields null, the loop
     * leaves only through a return, an exception or the thread being stopped, and each of these
     * runs the finally cleanup.
     */
    public void run()
    {
        try {
            Event evt;
            for (evt = getNextEvent(); evt != null; evt = getNextEvent()) {
                switch (evt.id) {
                    case 404:
                    case 405:
                        // Any failure while starting the application ends this thread.
                        try {
                            // The main class is loaded and instantiated on the start event. Each
                            // kind of failure is reported with its own code and ends the thread.
                            Class c = loadChannelMainClass(channel);
                            if (c == null) {
                                return;
                            }
                            application = (Application)c.newInstance();
                        }
                        catch (NoSuchMethodError e) {
                            e.printStackTrace();
                            channel.notifyException(602,863,e);
                            return;
                        }
                        catch (NoClassDefFoundError e) {
                            e.printStackTrace();
                            channel.notifyException(602,864,e);
                            return;
                        }
                        catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            channel.notifyException(602,864,e);
                            return;
                        }
                        catch (InstantiationException e) {
                            e.printStackTrace();
                            channel.notifyException(602,865,e);
                            return;
                        }
                        catch (IllegalAccessException e) {
                            e.printStackTrace();
                            channel.notifyException(602,866,e);
                            return;
                        }
                        catch (ClassCastException e) {
                            e.printStackTrace();
                            channel.notifyException(602,867,e);
                            return;
                        }
                        catch (ThreadDeath e) {
                            // ThreadDeath is rethrown so that stopping the thread from kill is not
                            // reported as a startup failure.
                            throw e;
                        }
                        catch (Throwable t) {
                            t.printStackTrace();
                            channel.notifyException(602,845,t);
                            return;
                        }
                        try {
                            application.setContext(context);
                        }
                        catch (ThreadDeath t) {
                            throw t;
                        }
                        catch (Throwable t) {
                            t.printStackTrace();
                            channel.notifyException(602,868,t);
                            return;
                        }
                        // For 404 the new instance first receives the event under id 3285290 and
                        // the thread ends if handleEvent returns false. With no break, 404 then
                        // falls into the 405 branch and the application is started.
                        switch (evt.id) {
                            case 404:
                                try {
                                    evt.target = application;
                                    evt.id = 3285290;
                                    if (!application.handleEvent(evt)) {
                                        return;
                                    }
                                }
                                catch (ThreadDeath t) {
                                    throw t;
                                }
                                catch (Throwable t) {
                                    t.printStackTrace();
                                    channel.notifyException(602,869,t);
                                    return;
                                }
                            case 405:
                                try {
                                    application.start();
                                }
                                catch (ThreadDeath t) {
                                    throw t;
                                }
                                catch (Throwable t) {
                                    t.printStackTrace();
                                    channel.notifyException(602,870,t);
                                    return;
                                }
                                callChannelStarted(channel);
                                break;
                        }
                        break;
                    case 407:
                        // Stops the application if one was created, then ends the loop; a failing
                        // stop is reported but still ends the thread.
                        if (application != null) {
                            try {
                                application.stop();
                            }
                            catch (ThreadDeath t) {
                                throw t;
                            }
                            catch (Throwable t) {
                                t.printStackTrace();
                                channel.notifyException(602,872,t);
                            }
                        }
                        return;
                    case 3285287:
                        if (application != null) {
                            try {
                                evt.target = application;
                                application.handleEvent(evt);
                                // Besides delivering the event, this id also tells the channel
                                // that it was notified of an update, unless handleEvent throws.
                                callNotifiedUpdate(channel);
                            }
                            catch (ThreadDeath t) {
                                throw t;
                            }
                            catch (Throwable t) {
                                t.printStackTrace();
                                channel.notifyException(602,871,t);
                            }
                        }
                        break;
                    case 3285288:
                    case 3285291:
                    case 3285292:
                        if (application != null) {
                            try {
                                evt.target = application;
                                application.handleEvent(evt);
                            }
                            catch (ThreadDeath t) {
                                throw t;
                            }
                            catch (Throwable t) {
                                t.printStackTrace();
                                channel.notifyException(602,871,t);
                            }
                        }
                        break;
                    case 3285289:
                        // The context parameter is cleared before this event is dispatched, even
                        // when no application exists.
                        context.param = null;
                        if (application != null) {
                            try {
                                evt.target = application;
                                application.handleEvent(evt);
                            }
                            catch (ThreadDeath t) {
                                throw t;
                            }
                            catch (Throwable t) {
                                t.printStackTrace();
                                channel.notifyException(602,871,t);
                            }
                        }                    
                        break;
                }
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            // Cleanup runs however the loop ends: it flushes cached data for the channel base,
            // reports the stop and detaches from the channel.
            CastanetChannel channelref = channel;
            if (channelref != null) {
                env.flush(channelref.getBase());
                callChannelStopped(channelref);
                channelref.removeObserver(this);
            }
            CastanetChannelInfo loaderref = loader;
            if (loaderref != null) {
                loaderref.close();
            }
            ApplicationThreadGroup groupref = group;
            // The workspace is captured before channel is cleared, because the stopper below needs
            // it.
            CastanetWorkspace workspaceref = (channelref != null) ? channelref.getWorkspace() : null;
            application = null;
            loader = null;
            channel = null;
            thread = null;
            group = null;
            queue = null;
            context = null;
            // A channel already cleared by kill() has had its group handed to a stopper there.
            if ((groupref != null) && (workspaceref != null)) {
                new ThreadGroupStopper(workspaceref, groupref);
            }
        }
    }
}
