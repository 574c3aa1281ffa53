// Stand-in for the browser's netscape.security.PrivilegeManager: privileges enabled per thread, and
// the principal of a class: the channel's for classes a CastanetChannelInfo defined, the browser's
// for all others.
package netscape.security;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import netscape.applet.CastanetChannelInfo;

/**
 * Privileges stay enabled on the thread until removed, not only for the calling frame as in the
 * browser, any known target is granted with no check, and revert just removes like disable;
 * principals come from the loader of the first caller outside this class and AppletSecurity.
 */
public class PrivilegeManager {
    static final PrivilegeManager manager = new PrivilegeManager();
    static final Principal system = new Principal("browser");
    static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    ThreadLocal enabled = new ThreadLocal();

    public static PrivilegeManager getPrivilegeManager() {
	return manager;
    }

    Vector enabled() {
	Vector v = (Vector)enabled.get();
	if (v == null) {
	    enabled.set(v = new Vector());
	}
	return v;
    }

    public void enablePrivilege(Target target) {
	if (!enabled().contains(target)) {
	    enabled().addElement(target);
	}
    }

    public static void enablePrivilege(String name) {
	Target target = Target.findTarget(name);
	if (target == null) {
	    throw new ForbiddenTargetException("no such target: " + name);
	}
	manager.enablePrivilege(target);
    }

    public void disablePrivilege(Target target) {
	enabled().removeElement(target);
    }

    public void revertPrivilege(Target target) {
	enabled().removeElement(target);
    }

    public void checkPrivilegeEnabled(Target target) {
	if (!enabled().contains(target)) {
	    throw new ForbiddenTargetException("not enabled: " + target);
	}
    }

    static Principal getPrincipal(Class c) {
	ClassLoader loader = c.getClassLoader();
	if (loader instanceof CastanetChannelInfo) {
	    return ((CastanetChannelInfo)loader).principal;
	}
	return system;
    }

    // the classes of the calling frames, the caller of this class first
    static List callers() {
	List classes = (List)walker.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass).collect(Collectors.toList()));
	while (classes.get(0) == PrivilegeManager.class || classes.get(0) == AppletSecurity.class) {
	    classes.remove(0);
	}
	return classes;
    }

    public static Principal[] getMyPrincipals() {
	return new Principal[] {getPrincipal((Class)callers().get(0))};
    }

    public boolean checkMatchPrincipal(Principal principal, int depth) {
	List classes = callers();
	return depth < classes.size() && getPrincipal((Class)classes.get(depth)).equals(principal);
    }
}
