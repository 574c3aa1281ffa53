// Stand-in for the browser's netscape.net.URLStreamHandlerFactory: protocol handlers registered by
// class name, each made when a URL of its protocol is first made.
package netscape.net;

import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Hashtable;

public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {
    static Hashtable handlers = new Hashtable();
    static URLStreamHandlerFactory factory;

    public static synchronized void registerProtocolHandler(String protocol, String className) {
	if (factory == null) {
	    factory = new URLStreamHandlerFactory();
	    URL.setURLStreamHandlerFactory(factory);
	}
	handlers.put(protocol, className);
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
	String name = (String)handlers.get(protocol);
	if (name == null) {
	    return null;
	}
	try {
	    return (URLStreamHandler)Class.forName(name).newInstance();
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }
}
