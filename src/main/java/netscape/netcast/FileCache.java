/*
 * Disk-backed CastanetCache that stores each entry as a file named by its checksum string, inside
 * a subdirectory named by two hex digits. create opens a FileCacheOutputStream for writing, while
 * getPending and get return FileCacheFile objects that readers may block on. Threads blocked for a
 * whole file sit in the waiters list and threads blocked for more bytes sit in the readers list;
 * both are singly linked through FileCacheFile.next and guarded by this cache's monitor.
 * notifyData, notifyComplete and notifyError walk those lists by checksum to wake the matching
 * files.
 */
package netscape.netcast;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import marimba.castanet.client.CastanetCache;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;
import marimba.io.RAFOutputStream;

public class FileCache implements CastanetCache {
    /**
     * Indexed by a 4-bit value from 0 to 15 to give one hex digit of a subdirectory name.
     */
    static final char HEX_CHARS[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
    };

    FileCacheFile waiters;
    FileCacheFile readers;
    File dir;

    public FileCache(File dir) {
        this.dir = dir;
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * For example, if getChecksum1() ends in hex 3 and getChecksum2() ends in hex A, the path is
     * "3A", then a separator, then cs.toString(), resolved under dir.
     */
    FileCacheFile getPlainFile(Checksum cs, long total) {
        String str = cs.toString();

        // The extra capacity of 3 holds the two hex digits and the separator.
        StringBuffer buf = new StringBuffer(str.length() + 3);
        buf.append(HEX_CHARS[(int)(cs.getChecksum1() & 0xF)]);
        buf.append(HEX_CHARS[(int)(cs.getChecksum2() & 0xF)]);
        buf.append(File.separatorChar);
        buf.append(str);

        return new FileCacheFile(this, dir, buf.toString(), total);
    }

    /**
     * Opens the stream first, and only on IOException creates the missing subdirectory and retries
     * once. It returns null if the directory cannot be made or the retry fails, so callers must
     * handle null.
     */
    public synchronized RAFOutputStream create(Checksum cs, long total) {
        FileCacheFile file = getPlainFile(cs, total);

        try {
            return new FileCacheOutputStream(file);
        } catch (IOException e) {
            // This local dir shadows the field and names the entry's subdirectory, not the cache
            // root.
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return null;
                }
            }

            try {
                return new FileCacheOutputStream(file);
            } catch (IOException e2) {
                return null;
            }
        }
    }

    /**
     * Keeps the expected total and does not check that the file exists, so readers of this file
     * wait until that many bytes are present.
     */
    public synchronized CastanetFile getPending(Checksum cs, long total) {
        return getPlainFile(cs, total);
    }

    public synchronized CastanetFile get(Checksum cs) {
        // A total of -2 marks the entry as complete, so its length and input stream read the file
        // directly without waiting.
        FileCacheFile file = getPlainFile(cs, -2);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    public synchronized boolean delete(Checksum cs) {
        FileCacheFile file = getPlainFile(cs, -2);
        return file.delete();
    }

    public Enumeration enumerate() {
        return new FileCacheEnumeration(this, dir);
    }

    /**
     * Lists only the 16 subdirectories whose two digits match, then scales by 256 / 16. For
     * example, 3 files in each sampled directory gives 48, which is reported as 48 * 256 / 16 =
     * 768.
     */
    public int estimateFileCount() {
        String[] dirs = {
            "00", "11", "22", "33", "44", "55", "66", "77",
            "88", "99", "AA", "BB", "CC", "DD", "EE", "FF"
        };
        int size = 0;

        for (int i = 0; i < dirs.length; i++) {
            String[] list = new File(dir, dirs[i]).list();
            // list returns null for a directory that does not exist, which counts as zero files.
            if (list != null) {
                size += list.length;
            }
        }

        // extrapolate the sampled directories to all 256
        size = (size * 0x100) / dirs.length;

        return size;
    }

    /**
     * Sets total to -1 on every matching waiter and reader and wakes it. The final notifyAll also
     * wakes any thread waiting on the cache object's own monitor.
     */
    public synchronized void notifyError(Checksum cs) {
        for (FileCacheFile f = waiters; f != null; f = f.next) {
            if (cs.equals(f.getChecksum())) {
                f.notifyError();
            }
        }

        for (FileCacheFile f = readers; f != null; f = f.next) {
            if (cs.equals(f.getChecksum())) {
                f.notifyError();
            }
        }

        notifyAll();
    }

    synchronized void notifyData(Checksum cs) {
        for (FileCacheFile f = readers; f != null; f = f.next) {
            if (cs.equals(f.getChecksum())) {
                f.notifyData();
            }
        }
    }

    /**
     * Readers are woken first so they can consume the final bytes and see that the length has
     * reached total; waiters blocked in waitFor are woken after.
     */
    synchronized void notifyComplete(Checksum cs) {
        notifyData(cs);

        for (FileCacheFile f = waiters; f != null; f = f.next) {
            if (cs.equals(f.getChecksum())) {
                f.notifyComplete();
            }
        }
    }

    /**
     * Pushes onto the head of the list by overwriting f.next, so a file can be linked into only
     * one list at a time.
     */
    synchronized void addWaiter(FileCacheFile f) {
        f.next = waiters;
        waiters = f;
    }

    /**
     * Matches by object identity, not by checksum, so only the exact object that was added is
     * unlinked.
     */
    synchronized void removeWaiter(FileCacheFile f) {
        if (waiters == f) {
            waiters = f.next;
        } else {
            for (FileCacheFile p = waiters; p.next != null; p = p.next) {
                if (p.next == f) {
                    p.next = f.next;
                    break;
                }
            }
        }
    }

    synchronized void addReader(FileCacheFile f) {
        f.next = readers;
        readers = f;
    }

    synchronized void removeReader(FileCacheFile f) {
        if (readers == f) {
            readers = f.next;
        } else {
            for (FileCacheFile p = readers; p.next != null; p = p.next) {
                if (p.next == f) {
                    p.next = f.next;
                    break;
                }
            }
        }
    }

    /**
     * Does nothing, because entries are written straight to their own files.
     */
    public void sync() {
    }

    /**
     * Fails every registered reader and waiter so that none stays blocked after close.
     */
    public synchronized void close() {
        for (FileCacheFile f = readers; f != null; f = f.next) {
            f.notifyError();
        }

        for (FileCacheFile f = waiters; f != null; f = f.next) {
            f.notifyError();
        }
    }
}
