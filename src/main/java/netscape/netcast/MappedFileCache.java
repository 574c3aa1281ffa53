package netscape.netcast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.RAFOutputStream;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

/**
 * A FileCache that is implemented on top of a "map file".
 */
public final
class MappedFileCache extends		FileCache
		      implements	TimerClient
{
    /**
     * File numbers are spread over subdirectories of 128 files each, so file 300 lands in
     * directory 2.
     */
    static final int FILES_PER_DIRECTORY	= 128;
    /**
     * Milliseconds between a change and the scheduled write of the map file.
     */
    static final int WRITE_DELAY		= 3000;
    /**
     * An entry is 20 bytes: the two 64-bit checksum halves, then the 4-byte file number. Entries
     * stay sorted by checksum so that lookup, insert and remove can binary search. The map file
     * holds all entries followed by a 4-byte nextFile.
     */
    static final int ENTRY_SIZE			= 2*8 + 4;	// two longs + an int (file number)

    File		mapFile;

    FastInputStream	in;
    FastOutputStream	out;
    byte[]		data;
    int			len;		// length of currently used part of data
    int			count;		// number of entries in database
    int			nextFile;	// next file number
    int			currentDirectory; // next directory
    boolean		dirty;		// are changes pending to be saved to disk?

    public MappedFileCache(File dir) {
	super(dir);
	mapFile = new File(dir, "cache.map");
	load();
    }

    /**
     * Reads the whole map into data, with 1000 spare bytes so inserts can grow in place. If the
     * file is missing or reading fails, nextFile stays -1 and an empty map is started.
     */
    synchronized void load() {
        // The MarimbaAppContextTarget privilege is enabled only when both the manager and the
        // target exist; otherwise the work runs without it.
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        Target target = null;
        if (privMgr != null) {
            target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }

	nextFile = -1;

	if (mapFile.exists()) {
	    len = (int)mapFile.length();
	    data = new byte[len + 1000];

	    try {
		FileInputStream fin = new FileInputStream(mapFile);
		try {
		    fin.read(data, 0, len);
		} finally {
		    fin.close();
		}

		// The last 4 bytes are nextFile, not an entry. A 404-byte file gives len 400, which is 20
		// entries.
		len -= 4;		// skip nextFile integer
		if (len % ENTRY_SIZE != 0)
		    System.out.println("Database length screw up!");

		count = len / ENTRY_SIZE;
		// This is derived from the entry count, not from nextFile. 300 entries give directory 2.
		currentDirectory = count / FILES_PER_DIRECTORY;
		in = new FastInputStream(data);
		out = new FastOutputStream(data);

		in.seek(len);
		nextFile = in.readInt();

	    } catch (IOException e) {
		// too bad
	    }
	}

	// A stored nextFile of -1 also starts a fresh map.
	if (nextFile == -1) {
	    // Database didn't exist or we got an error while
	    // trying to load it. -> start with a new one
	    len = count = currentDirectory = 0;
	    nextFile = 1;
	    data = new byte[1000];
	    in = new FastInputStream(data);
	    out = new FastOutputStream(data);
	}
    }

    /**
     * Writes the entries plus the trailing nextFile. The int is put into data at len first, so
     * data must keep 4 bytes free past len. insert guarantees this. dirty is cleared only after a
     * complete write, and an IOException returns false with dirty still set.
     */
    synchronized
    boolean save() {
	if (dirty) {
            PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
            Target target = null;
            if (privMgr != null) {
                target = Target.findTarget("MarimbaAppContextTarget");
                if (target != null) {
                    privMgr.enablePrivilege(target);
                }
            }
            try {
	    out.seek(len);
	    out.writeInt(nextFile);

            // This local stream shadows the out field from here on.
            FileOutputStream out = new FileOutputStream(mapFile);

	    try {
		out.write(data, 0, len + 4);
		dirty = false;
	    } finally {
		out.close();
	    }
        } catch (IOException e) { return false; }
    }
	return true;
    }

    /**
     * Every change schedules another save WRITE_DELAY ms later. Saving is skipped if nothing is
     * dirty by then.
     */
    void modify() {
	dirty = true;
        
	NSTimer.master.add(this, System.currentTimeMillis() + WRITE_DELAY, null);
    }

    public long acmeAlarm(long tm, Object arg) {
	if (!save()) {
	    System.out.println("[Couldn't save cache map!]");
	}
	return -1;
    }

    Checksum getChecksum(int slot) {
	try {
	    in.seek(slot * ENTRY_SIZE);
	    return new Checksum(in);
	} catch (IOException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    int getName(int slot) {
	try {
	    // Skips the two 8-byte checksum halves to reach the file number.
	    in.seek(slot * ENTRY_SIZE + 16);
	    return in.readInt();
	} catch (IOException e) {
	    return -1;
	}
    }

    // Returns:
    // -1: cs1.cs2 <  slot#slot
    //  0: cs1.cs2 == slot#slot
    // +1: cs1.cs2 >  slot#slot
    int compare(long cs1, long cs2, int slot) {
	// Compares byte by byte and unsigned, with the stored bytes taken as most significant first.
	// The shift of 56 selects the top byte of cs1. A set high bit therefore sorts as larger, not
	// as negative.
	int off = slot * ENTRY_SIZE;
	byte[] data = this.data;
	long diff;

	// compare first part of the checksum
	for (int i = 64 - 8; i >= 0; i -= 8) {
	    diff = ((cs1 >> i) & 0xff) - (data[off++] & 0xff);
	    if (diff < 0)
		return -1;
	    else if (diff > 0)
		return +1;
	}
	
	// compare second part of the checksum
	for (int i = 64 - 8; i >= 0; i -= 8) {
	    diff = ((cs2 >> i) & 0xff) - (data[off++] & 0xff);
	    if (diff < 0)
		return -1;
	    else if (diff > 0)
		return +1;
	}

	return 0;
    }

    // returns the file number for a checksum
    // returns -1 if there is no such file
    int lookup(Checksum cs) {
	// Binary search over [min, max). An empty map returns -1 at once.
	int min = 0;		// lowest end of the current interval (incl)
	int max = count;	// highest end of the current interval (excl)
	int mid;

	long cs1 = cs.getChecksum1();
	long cs2 = cs.getChecksum2();

	while (min < max) {
	    mid = (min + max) / 2;
	    switch (compare(cs1, cs2, mid)) {
	    case -1:
		max = mid;
		break;
	    case 0:
		return getName(mid);
	    case +1:
		min = mid + 1;
		break;
	    }
	}

	return -1;
    }

    String makeName(int fno) {
	// The purpose of the following code is to prevent the creation
	// of a large number of files in a single directory.
        return Integer.toString(fno / FILES_PER_DIRECTORY, 36) + File.separatorChar + Integer.toString(fno, 36);
    }

    int nextFile() {
	// Records the directory new files go into, so delete does not remove it.
	currentDirectory = nextFile / FILES_PER_DIRECTORY;
	return nextFile++;
    }

    void insert(Checksum cs) {
	insert(cs, nextFile());
    }
	
    // insert a checksum value into the array. This function
    // is used to add a new entry to the database.
    // The entry must not already be in the database.
    void insert(Checksum cs, int name) {
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        Target target = null;
        if (privMgr != null) {
            target = Target.findTarget("MarimbaAppContextTarget");
             if (target != null) {
                 privMgr.enablePrivilege(target);
            }
        }
 
	int min = 0;		// lowest end of the current interval (incl)
	int max = count;	// highest end of the current interval (excl)
	int i;
	int mid;

	long cs1 = cs.getChecksum1();
	long cs2 = cs.getChecksum2();

	// When this loop ends, min is the first slot whose key is greater than cs, which keeps the
	// array sorted.
	while (min < max) {
	    mid = (min + max) / 2;
	    switch (compare(cs1, cs2, mid)) {
	    case -1:
		max = mid;
		break;
	    case 0:
		System.out.println("Cache error: already in cache");
		break;
	    case +1:
		min = mid + 1;
		break;
	    }
	}

	i = min;
	// Grows the array by half, for example 1000 to 1500 bytes. The 4-byte margin leaves room for
	// the trailing nextFile, and the streams must be rebuilt over the new array.
	if (len + ENTRY_SIZE >= data.length - 4) {
	    byte[] d = new byte[(data.length * 3) / 2];
	    System.arraycopy(data, 0, d, 0, data.length);
	    data = d;
            in = new FastInputStream(data);
            out = new FastOutputStream(data);
	}

	int pos = i * ENTRY_SIZE; // byte index
	if (i < count) {
	    // Moves every later entry up by one slot to open the gap at pos.
	    System.arraycopy(data, pos, data, pos + ENTRY_SIZE, len - pos);
	}

	try {
	    out.seek(pos);
	    cs.writeChecksum(out);
	    out.writeInt(name);
	    // count and len advance only after the entry was written. insert never sets dirty; a later
	    // modify saves it.
	    ++count;
	    len += ENTRY_SIZE;
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    // remove the entry with the specified checksum from the
    // database and return its file number.
    int remove(Checksum cs) {
	int min = 0;		// lowest end of the current interval (incl)
	int max = count;	// highest end of the current interval (excl)
	int mid;
	int name;

	long cs1 = cs.getChecksum1();
	long cs2 = cs.getChecksum2();

	while (min < max) {
	    mid = (min + max) / 2;
	    switch (compare(cs1, cs2, mid)) {
	    case -1:
		max = mid;
		break;
	    case 0:
		name = getName(mid);
		--count;
		len -= ENTRY_SIZE;
		// count is already decremented, so this moves the entries after mid down one slot. With 5
		// entries and mid 1, three entries move.
		System.arraycopy(data, (mid + 1) * ENTRY_SIZE,
				 data, mid * ENTRY_SIZE, (count - mid) * ENTRY_SIZE);
		modify();
		return name;
	    case +1:
		min = mid + 1;
		break;
	    }
	}

	return -1;
    }

    /**
     * Returns a Castanet file for a given dependency.
     */
    public synchronized CastanetFile get(Checksum cs) {
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        Target target = null;
        if (privMgr != null) {
            target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }

	// A map entry whose file is gone on disk still yields null.
	int name = lookup(cs);
	if (name != -1) {
	    FileCacheFile file = new MappedFileCacheFile(this, dir, makeName(name), -2, cs);
	    if (file.exists()) {
		return file;
	    }
	}
		
	return null;
    }

    /**
     * Returns a Castanet file for a given dependency with the pending flag set.
     */
    public synchronized CastanetFile getPending(Checksum cs, long length) {
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        Target target = null;
        if (privMgr != null) {
            target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }

	int name = lookup(cs);

	// A file number is reserved and the entry inserted at once, before any data exists.
	if (name == -1) {
	    name = nextFile();
	    insert(cs, name);
	}
	
	return new MappedFileCacheFile(this, dir, makeName(name), length, cs);
    }

    /**
     * Deletes the Castanet file for a given dependency.
     */
    public synchronized boolean delete(Checksum cs) {
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        Target target = null;
        if (privMgr != null) {
            target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }

	int name = lookup(cs);

	if (name != -1) {
	    File file = new File(dir, makeName(name));
	    // The map entry is dropped only if the file itself was deleted.
	    if (file.delete()) {
		remove(cs);

		// try to remove the directory unless new files still go there
		int dirno = name / FILES_PER_DIRECTORY;
		// Only directories below the current one are tried. Deleting a directory that still has
		// files fails and leaves it.
		if (dirno < currentDirectory) {
		    new File(file.getParent()).delete();
		}

		return true;
	    }
	}

	return false;
    }

    void deleted(MappedFileCacheFile file) {
	remove(file.getChecksum());
    }

    /**
     * Creates a CastanetFile output stream for a given dependency.
     */
    public synchronized RAFOutputStream create(Checksum cs, long length) {
        PrivilegeManager privMgr = PrivilegeManager.getPrivilegeManager();
        Target target = null;
        if (privMgr != null) {
            target = Target.findTarget("MarimbaAppContextTarget");
            if (target != null) {
                privMgr.enablePrivilege(target);
            }
        }
        RAFOutputStream raf;
	// A new entry is inserted only after its stream opened. When create fails, the number taken by
	// nextFile is not reused.
	int name = lookup(cs);
	boolean newFile = name == -1;

	if (newFile)
	    name = nextFile();

	FileCacheFile file = new MappedFileCacheFile(this, dir, makeName(name), length, cs);

 	try  {
	    raf = new FileCacheOutputStream(file);
	} catch (IOException e) {
	    // The first failure is treated as a missing subdirectory, which is created before one
	    // retry.
	    File parent = new File(file.getParent());
	    if (!parent.exists() && !parent.mkdirs())
		return null;
	    try {
		raf = new FileCacheOutputStream(file);
	    } catch (IOException e1) {
		return null;
	    }
	}

	if (newFile)
	    insert(cs, name);

	return raf;
    }

    /**
     * Returns an enumeration of all files in cache.
     */
    public Enumeration enumerate() {
	// Reads the live map without taking the cache's lock.
	return new MappedFileCacheEnumeration(this);
    }

    /**
     * Return an estimate of the number of files in cache.
     */
    public int estimateFileCount() {
	return count;
    }

    /**
     * Saves pending changes to the map file.
     */
    public synchronized void close() {
	if (dirty && !save()) {
	    System.out.println("Couldn't close cache!");
	}
    }

    /**
     * Updating a file is complete.
     */
    public synchronized void notifyComplete(Checksum cs) {
	modify();
    }

    public void sync() {
	save();
    }
}
