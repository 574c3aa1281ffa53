package netscape.netcast;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import browser.Browser;
import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetTransmitter;
import transmitter.Transmitter;

/**
 * The browser started once for all tests, with a transmitter serving the sample channel and the
 * channels the tests make.
 */
class Tuner {
    static File channels;
    static File workspace;
    static String tx;
    static NSNetcast nc;

    static synchronized void start() throws Exception {
	if (nc == null) {
	    channels = Files.createTempDirectory("channels").toFile();
	    workspace = Files.createTempDirectory("workspace").toFile();
	    File hello = new File("target/channels/hello");
	    String[] files = hello.list();
	    for (int i = 0; i < files.length; i++) {
		write("hello/" + files[i], Files.readAllBytes(new File(hello, files[i]).toPath()));
	    }
	    System.setProperty("netcast.workspace", workspace.getPath());
	    System.setProperty("netcast.logging", "true");
	    tx = "localhost:" + new Transmitter(0, channels).getPort();
	    nc = Browser.start();
	}
    }

    static File write(String path, byte[] data) throws Exception {
	File f = new File(channels, path);
	f.getParentFile().mkdirs();
	Files.write(f.toPath(), data);
	return f;
    }

    // Writes files (path, text pairs) of a channel; .java files are compiled beside them.
    static void channel(String name, String... files) throws Exception {
	for (int i = 0; i < files.length; i += 2) {
	    File f = write(name + "/" + files[i], files[i + 1].getBytes());
	    if (f.getName().endsWith(".java")) {
		compile(f, f.getParentFile());
	    }
	}
    }

    static void compile(File source, File dir) {
	assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
	    "-nowarn", "-cp", "target/classes", "-d", dir.getPath(), source.getPath()));
    }

    static CastanetChannel get(String name) {
	CastanetTransmitter t = NSCastanetWorkspace.ws.getTransmitter(tx);
	return (t == null) ? null : t.getChannel(name);
    }

    // Waits until the channel is at the status (0: gone).
    static CastanetChannel waitFor(String name, int status) throws Exception {
	for (int i = 0; i < 200; i++) {
	    CastanetChannel ch = get(name);
	    if ((ch == null) ? status == 0 : ch.getChannelStatus() == status) {
		return ch;
	    }
	    Thread.sleep(50);
	}
	fail(name + " never reached " + status);
	return null;
    }

    static String open(String url) {
	return Browser.open(url.replace("TX", tx));
    }
}
