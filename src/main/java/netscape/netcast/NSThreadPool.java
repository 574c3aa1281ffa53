/*
 * Castanet thread pool that enables privileges around its work. When a PrivilegeManager exists,
 * run and add enable thread and thread-group access first. runClient enables MarimbaInternalTarget
 * and then runs the client on the current thread. NSCastanetWorkspace creates a network pool of 4
 * threads and a local pool of 2.
 */
package netscape.netcast;

import marimba.castanet.util.ThreadPool;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

final class NSThreadPool extends ThreadPool {

    NSThreadPool(String name, int max) {
        super(name, max);
    }

    public void run() {
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        if (privMgr != null) {
	    PrivilegeManager.enablePrivilege("UniversalThreadAccess");
	    PrivilegeManager.enablePrivilege("UniversalThreadGroupAccess");
        }
        super.run();
    }

    public synchronized void add(Runnable client, Object unit, String name, int pri) {
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        if (privMgr != null) {
	    PrivilegeManager.enablePrivilege("UniversalThreadAccess");
	    PrivilegeManager.enablePrivilege("UniversalThreadGroupAccess");
        }
	super.add(client, unit, name, pri);
    }

    protected void runClient(Runnable client) {
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        if (privMgr != null) {
            Target target = Target.findTarget("MarimbaInternalTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }
	client.run();
    }
};
