/*
 * Tests the disk caches that keep downloaded files by checksum. A file is written through the
 * stream from create and finished by close. Readers may open it while it is still pending and
 * follow the writer until it completes or fails. FileCache spreads files over folders.
 * MappedFileCache keeps an ordered map that NSTimer writes out after a delay, and a new cache
 * reads the map back.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import marimba.castanet.util.Checksum;

import org.junit.Test;

public class FileCacheTest {
    static File newDir() throws Exception {
	// A fresh folder for each cache, so no test sees another's files.
	return Files.createTempDirectory("cache").toFile();
    }

    static void store(FileCache cache, Checksum cs, byte[] data) throws Exception {
	// create takes the expected length; close marks the file complete for waiting readers.
	OutputStream out = cache.create(cs, data.length);
	out.write(data);
	out.close();
    }

    static byte[] read(InputStream in) throws Exception {
	byte[] data = in.readAllBytes();
	in.close();
	return data;
    }

    @Test
    public void storesByChecksumUnderTwoDigitFolder() throws Exception {
	File dir = newDir();
	FileCache cache = new FileCache(dir);
	// The folders expected in this test take the last hex digit of each half: (0x1A, 0x23) goes to
	// A3, (0, 0x10) to 00, and (5, 5) to 55.
	Checksum cs = new Checksum(0x1AL, 0x23L);
	store(cache, cs, "hello".getBytes());
	FileCacheFile file = (FileCacheFile)cache.get(cs);
	assertEquals(new File(new File(dir, "A3"), cs.toString()), file);
	assertEquals(5, file.length());
	assertEquals("hello", new String(read(file.getInputStream())));
	// Storing under the same checksum again replaces the content, since the output stream
	// truncates the file.
	store(cache, cs, "hi".getBytes());
	assertEquals("hi", new String(read(cache.get(cs).getInputStream())));
	assertNull(cache.get(new Checksum(1, 2)));

	store(cache, new Checksum(0, 0x10), "x".getBytes());
	store(cache, new Checksum(5, 5), "y".getBytes());
	Vector names = new Vector();
	for (Enumeration e = cache.enumerate(); e.hasMoreElements();) {
	    names.addElement(((FileCacheFile)e.nextElement()).getChecksum());
	}
	assertEquals(3, names.size());
	assertTrue(names.contains(cs));
	// only 00 and 55 of the three folders are sampled: 2 * 256 / 16
	assertEquals(32, cache.estimateFileCount());

	assertTrue(cache.delete(cs));
	assertNull(cache.get(cs));
	// A second delete of the same checksum reports false.
	assertFalse(cache.delete(cs));
    }

    // A reader of a pending file gets every byte as it is written, then the end.
    static void readWhileWriting(FileCache cache) throws Exception {
	Checksum cs = new Checksum(0x7700000000000001L, 2);
	byte[] data = new byte[5000];
	for (int i = 0; i < data.length; i++) {
	    data[i] = (byte)i;
	}
	OutputStream out = cache.create(cs, data.length);
	// The reader opens the file while it is still pending, before any byte is written.
	final InputStream in = cache.getPending(cs, data.length).getInputStream();
	final byte[][] got = new byte[1][];
	Thread reader = new Thread() {
	    public void run() {
		try {
		    got[0] = read(in);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	};
	reader.start();
	// Five chunks of 1000 bytes, 50 ms apart, so the reader keeps reaching the end of what has
	// been written and has to wait.
	for (int off = 0; off < data.length; off += 1000) {
	    Thread.sleep(50);
	    out.write(data, off, 1000);
	}
	out.close();
	// A reader still stuck after 5 s leaves got[0] null, and the comparison then fails instead of
	// hanging.
	reader.join(5000);
	assertArrayEquals(data, got[0]);
    }

    @Test
    public void readerFollowsWriter() throws Exception {
	readWhileWriting(new FileCache(newDir()));
	readWhileWriting(new MappedFileCache(newDir()));
    }

    @Test
    public void errorEndsPendingReader() throws Exception {
	FileCache cache = new FileCache(newDir());
	Checksum cs = new Checksum(3, 4);
	OutputStream out = cache.create(cs, 100);
	// Only 10 of the 100 announced bytes arrive, so the reader and the waiter block.
	out.write(new byte[10]);
	final InputStream in = cache.getPending(cs, 100).getInputStream();
	final FileCacheFile pending = (FileCacheFile)cache.getPending(cs, 100);
	final int[] got = new int[2];
	Thread reader = new Thread() {
	    public void run() {
		try {
		    got[0] = read(in).length;
		} catch (Exception e) {
		    got[0] = -2;
		}
	    }
	};
	Thread waiter = new Thread() {
	    public void run() {
		got[1] = pending.waitFor() ? 1 : -1;
	    }
	};
	reader.start();
	waiter.start();
	Thread.sleep(200);
	assertTrue(reader.isAlive());
	assertTrue(waiter.isAlive());
	// The error wakes both threads: the reader ends normally with the 10 bytes, and waitFor
	// returns false.
	cache.notifyError(cs);
	reader.join(2000);
	waiter.join(2000);
	assertFalse(reader.isAlive());
	assertFalse(waiter.isAlive());
	assertEquals(10, got[0]);
	assertEquals(-1, got[1]);
    }

    @Test
    public void mappedCacheKeepsSortedMapAndSavesIt() throws Exception {
	File dir = newDir();
	MappedFileCache cache = new MappedFileCache(dir);
	// The checksums test unsigned ordering of both halves. They enumerate as (1,1), (5,7),
	// (5,0xFF…FF), (0x80…,1), (0xFF…,0), so high-bit values sort last.
	Checksum[] sums = {
	    new Checksum(0x8000000000000000L, 1), new Checksum(5, 0xFFFFFFFFFFFFFFFFL),
	    new Checksum(5, 7), new Checksum(0xFF00000000000000L, 0), new Checksum(1, 1),
	};
	for (int i = 0; i < sums.length; i++) {
	    store(cache, sums[i], ("file" + i).getBytes());
	}
	for (int i = 0; i < sums.length; i++) {
	    assertEquals("file" + i, new String(read(cache.get(sums[i]).getInputStream())));
	}
	Vector order = new Vector();
	for (Enumeration e = cache.enumerate(); e.hasMoreElements();) {
	    order.addElement(((FileCacheFile)e.nextElement()).getChecksum());
	}
	Checksum[] sorted = {sums[4], sums[2], sums[1], sums[0], sums[3]};
	assertArrayEquals(sorted, order.toArray());
	assertEquals(5, cache.estimateFileCount());

	assertTrue(cache.delete(sums[2]));
	assertNull(cache.get(sums[2]));
	assertEquals(4, cache.estimateFileCount());

	// the map is written by NSTimer after the delay, and a new cache reads it back
	File map = new File(dir, "cache.map");
	assertFalse(map.exists());
	// Waits past the write delay so that NSTimer has written the map.
	Thread.sleep(MappedFileCache.WRITE_DELAY + 1000);
	// The four entries left after the delete, plus 4 further bytes.
	assertEquals(4 * MappedFileCache.ENTRY_SIZE + 4, map.length());
	MappedFileCache again = new MappedFileCache(dir);
	assertEquals(4, again.estimateFileCount());
	assertEquals("file3", new String(read(again.get(sums[3]).getInputStream())));
	// The file counter survives the reload: 6 after five stores, even though one entry was
	// deleted.
	assertEquals(6, again.nextFile);
    }
}
