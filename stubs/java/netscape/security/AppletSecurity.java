// Stand-in for the browser's netscape.security.AppletSecurity: the security manager, which tells
// the class loader of the nearest caller that a channel's loader defined.
package netscape.security;

import java.util.List;

import netscape.applet.CastanetChannelInfo;

public class AppletSecurity extends SecurityManager {
    public ClassLoader getCurrentClassLoader() {
	List classes = PrivilegeManager.callers();
	for (int i = 0; i < classes.size(); i++) {
	    ClassLoader loader = ((Class)classes.get(i)).getClassLoader();
	    if (loader instanceof CastanetChannelInfo) {
		return loader;
	    }
	}
	return null;
    }
}
