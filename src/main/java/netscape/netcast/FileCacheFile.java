package netscape.netcast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;
import marimba.io.RAFInputStream;

/**
 * One cache entry on disk, which also serves as the meeting point between the thread writing it
 * and the threads reading it. total acts as a mode: -2 means complete, a value of 0 or more is the
 * expected size of an entry still arriving, and -1 means failed or unknown. waitFor and
 * waitForData register with the owning cache, then wait on this object's monitor.
 */
class FileCacheFile extends File implements CastanetFile {
    FileCache cache;
    long total;

    Checksum cs;

    FileCacheFile next;

    FileCacheFile(FileCache cache, File dir, String str, long total) {
        super(dir, str);
        this.cache = cache;
        this.total = total;
    }

    public RAFInputStream getInputStream() {
        try {
            if (total == -2) {
                return new RAFInputStream(new RandomAccessFile(this, "r"));
            }
            try {
                return new FileCacheInputStream(this);
            } catch (IOException e) {
                // A pending entry's stream opens the file "rw", which fails while its subdirectory
                // is missing; the retry happens only if mkdirs actually creates it.
                File dir = new File(getParent());
                if (!dir.exists() && dir.mkdirs()) {
                    return new FileCacheInputStream(this);
                }
                return null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    public Checksum getChecksum() {
        if (cs != null) {
            return cs;
        }
        // The checksum is parsed from the file name on first use and then cached.
        return cs = new Checksum(getName());
    }

    public boolean waitFor() {
        if (complete()) {
            return true;
        }

        try {
            // Registers before locking, so notifyComplete can find this file. The loop
            // re-checks because notify may also come from an error, which ends it.
            cache.addWaiter(this);
            synchronized (this) {
                while (!complete() && total != -1) {
                    wait();
                }
            }
            // Returns true only when the loop ended on completion rather than on an error.
            return (total >= 0);
        } catch (InterruptedException e) {
        } finally {
            cache.removeWaiter(this);
        }
        return false;
    }

    int waitForData(FileCacheInputStream in) throws IOException {
        try {
            cache.addReader(this);
            synchronized (this) {
                while (true) {
                    // For example, with total 1000, a file pointer of 400 and a length of 600,
                    // this returns 200. At pointer 600 and length 600 it waits. At pointer 1000
                    // and length 1000 it returns -1 to signal end of file.
                    if (total < 0) {
                        return -1;
                    }
                    long fp = in.getFilePointer();
                    if (fp < 0) {
                        return -1;
                    }
                    long len = in.length();
                    if (len < 0) {
                        return -1;
                    }
                    if (fp < len) {
                        return (int)(len - fp);
                    }
                    if (len >= total) {
                        break;
                    }

                    wait();
                }
                return -1;
            }
        } catch (InterruptedException e) {
        } finally {
            cache.removeReader(this);
        }
        return -1;
    }

    boolean complete() {
        // && binds tighter than ||, so this reads (total >= 0 and the file size equals total) or
        // total == -2.
        if (total >= 0 && total == super.length() || total == -2)  {
            return true;
        }
        return false;
    }

    synchronized void notifyComplete() {
        notify();
    }

    synchronized void notifyData() {
        notify();
    }

    synchronized void notifyError() {
        total = -1;
        notify();
    }

    /**
     * For a pending entry this reports the expected size rather than the bytes written so far, and
     * -1 for a failed or enumerated entry.
     */
    public long length() {
        if (total == -2) {
            return super.length();
        }
        return total;
    }
}
