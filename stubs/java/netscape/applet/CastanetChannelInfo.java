// Stand-in for the browser's netscape.applet.CastanetChannelInfo: the class loader of a channel,
// over the channel's URLs (castanettuner: ones go through the project's URL handler) and zip files.
package netscape.applet;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import netscape.security.Principal;

public class CastanetChannelInfo extends URLClassLoader {
    static String workspacePath;

    public final Principal principal;

    public CastanetChannelInfo(int pathlen, String readPath, String writePath, String workspacePath,
			       URL[] urls, String[] zips, ThreadGroup group, URL base) {
	super(path(pathlen, urls, zips), CastanetChannelInfo.class.getClassLoader());
	principal = new Principal(String.valueOf(base));
    }

    static URL[] path(int pathlen, URL[] urls, String[] zips) {
	Vector v = new Vector();
	for (int i = 0; i < pathlen; i++) {
	    try {
		if (urls[i] != null) {
		    v.addElement(urls[i]);
		} else if (zips[i] != null) {
		    v.addElement(new File(zips[i]).toURI().toURL());
		}
	    } catch (MalformedURLException e) {
	    }
	}
	URL[] path = new URL[v.size()];
	v.copyInto(path);
	return path;
    }

    // a class this loader already defined is given again
    public Class classFromBytes(byte[] data, String name) {
	Class c = (name == null) ? null : findLoadedClass(name);
	return (c != null) ? c : defineClass(name, data, 0, data.length);
    }

    public void close() {
	try {
	    super.close();
	} catch (IOException e) {
	}
    }

    public static void setWorkspacePath(String path) {
	workspacePath = path;
    }
}
