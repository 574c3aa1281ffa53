/*
 * Tears down an application thread group on a workspace task. The constructor registers the task
 * under "Destroy-" plus the group name. run then closes the group, waits 250 ms and tries destroy,
 * for up to three attempts.
 */
package netscape.netcast;

import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetWorkspace;

class ThreadGroupStopper implements Runnable, CastanetConstants {
    ApplicationThreadGroup group;
    ThreadGroupStopper(CastanetWorkspace ws, ApplicationThreadGroup group) {
        this.group = group;
        ws.addLocalTask(this, "Destroy-" + group.getName(), 8);
    }
    public void run() {
        try {
            for (int loop = 0; loop < 3; loop++) {
                group.close();
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) { }
                try {
                    group.destroy();
                    break;
                } catch (IllegalThreadStateException e) {
                }
            }
        } finally {
            // Dropping the reference lets the group be collected by the gc request that follows.
            group = null;
            Runtime.getRuntime().gc();
        }
    }
    
}
