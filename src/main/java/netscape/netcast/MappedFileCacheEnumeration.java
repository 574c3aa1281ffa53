package netscape.netcast;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the files in a MappedFileCache.
 */
final
class MappedFileCacheEnumeration implements Enumeration {
    MappedFileCache cache;
    File	base;
    File	dir;	// Base directory of cache
    Object      next;	// next file
    int		slot;	// next slot in the cache's database

    MappedFileCacheEnumeration(MappedFileCache cache) {
	this.cache = cache;
	dir = cache.dir;
	// One entry is fetched ahead, so hasMoreElements only tests for null.
	next = getNext();
    }

    Object getNext() {
	if (slot < cache.count) {
	    // The slot advances only after its name is read, and -1 is passed as the total.
	    return new MappedFileCacheFile(cache, dir, cache.makeName(cache.getName(slot)), -1, cache.getChecksum(slot++));
	}

	return null;
    }

    // Whether there is another file in the cache.
    public boolean hasMoreElements() {
	if (next == null)
	    return false;

	return true;
    }

    public Object nextElement() {
	Object x = next;
	if (x == null)
	    throw new NoSuchElementException();

	next = getNext();
	return x;
    }
}
