// Stand-in for the tuner library's marimba.castanet.client.CastanetWorkspace: the transmitters and
// channels kept in a folder (dir/host_port/NAME/), their files in a cache.
package marimba.castanet.client;

import java.io.File;
import java.util.Hashtable;

import marimba.castanet.util.MD5;
import marimba.castanet.util.ThreadPool;

public class CastanetWorkspace {
    CastanetEnvironment env;
    CastanetCache cache;
    File dir;
    MD5 md5;
    ThreadPool networkPool;
    ThreadPool localPool;
    Hashtable transmitters = new Hashtable();

    public CastanetWorkspace(CastanetEnvironment env, CastanetCache cache, File dir, MD5 md5,
			     ThreadPool networkPool, ThreadPool localPool) throws CastanetException {
	if (!dir.isDirectory() && !dir.mkdirs()) {
	    throw new CastanetException(600, 800, dir);
	}
	this.env = env;
	this.cache = cache;
	this.dir = dir;
	this.md5 = md5;
	this.networkPool = networkPool;
	this.localPool = localPool;
	// the cache saves what it holds when the program ends
	Runtime.getRuntime().addShutdownHook(new Thread() {
	    public void run() {
		cache.close();
	    }
	});
    }

    // restore the channels kept before: folders host_port/NAME holding an index.txt
    public synchronized void start() {
	String[] txs = dir.list();
	for (int i = 0; txs != null && i < txs.length; i++) {
	    int j = txs[i].lastIndexOf('_');
	    String[] chs = new File(dir, txs[i]).list();
	    for (int k = 0; j > 0 && chs != null && k < chs.length; k++) {
		if (new File(new File(new File(dir, txs[i]), chs[k]), "index.txt").isFile()) {
		    String name = txs[i].substring(0, j) + ":" + txs[i].substring(j + 1);
		    CastanetTransmitter tx = getTransmitter(name);
		    if (tx == null) {
			tx = new CastanetTransmitter(this, name);
			transmitters.put(name, tx);
		    }
		    CastanetChannel ch = new CastanetChannel(tx, chs[k]);
		    ch.load();
		    tx.channels.put(chs[k], ch);
		}
	    }
	}
    }

    public void addLocalTask(Runnable task, String name, int priority) {
	localPool.add(task, null, name, priority);
    }

    public CastanetTransmitter getTransmitter(String name) {
	return (CastanetTransmitter)transmitters.get(name);
    }

    // null when the host is unknown
    public synchronized CastanetTransmitter getTransmitterCreate(String name) {
	CastanetTransmitter tx = getTransmitter(name);
	if (tx == null) {
	    int i = name.lastIndexOf(':');
	    if (env.DNSLookup(i < 0 ? name : name.substring(0, i)) == null) {
		return null;
	    }
	    tx = new CastanetTransmitter(this, name);
	    transmitters.put(name, tx);
	}
	return tx;
    }

    public CastanetEnvironment getEnvironment() {
	return env;
    }

    public File getDirectory() {
	return dir;
    }
}
