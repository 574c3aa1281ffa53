/*
 * Starts named threads either in the caller's thread group or in a group found once at class load
 * near the top of the hierarchy.
 */
package netscape.netcast;

public class ThreadUtil {
    public static ThreadGroup systemGroup = getSystemThreadGroup();
    
    private static ThreadGroup getSystemThreadGroup() {
        ThreadGroup ret = Thread.currentThread().getThreadGroup();
        while (true) {
            // Stops at a group whose parent is the root. For example, "main" under root "system"
            // returns "main", and a thread in the root itself returns the root.
            if ((ret.getParent() == null) || (ret.getParent().getParent() == null)) {
                return ret;
            }
            ret = ret.getParent();
        }
    }
    
    public static Thread forkSystem(String name, Runnable obj) {
        System.out.println("forksystem");
        Thread t = new Thread(systemGroup, obj, name);
        t.start();
        return t;
    }
    public static Thread fork(String name, Runnable obj) {
        Thread t = new Thread(obj, name);
        t.start();
        return t;
    }

}
