/*
 * Lazily walks the cache root, yielding a FileCacheFile for each name listed in each of its
 * subdirectories. The next element is computed one step ahead, so hasMoreElements only has to test
 * for null.
 */
package netscape.netcast;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;

final class FileCacheEnumeration implements Enumeration {
    FileCache cache;

    File base;
    File dir;
    int dirIndex;
    int fileIndex;

    String dirs[];
    String files[];

    Object next;

    FileCacheEnumeration(FileCache cache, File base ) {
        this.cache = cache;
        this.base = base;
        // The root is listed once here, so later subdirectories are not seen; if the root cannot
        // be listed, the enumeration is empty.
        this.dirs = base.list();
        this.next = getNext();
    }

    /**
     * A null list from a subdirectory fails the file test, so that subdirectory is skipped.
     * Entries are given total -1 because their size is unknown.
     */
    Object getNext() {
        while (dirs != null && (dirIndex < dirs.length || (files != null && fileIndex < files.length))) {
            if (files != null && fileIndex < files.length) {
                return new FileCacheFile(cache, dir, files[fileIndex++], -1);
            }
            dir = new File(base, dirs[dirIndex++]);
            files = dir.list();
            fileIndex = 0;
        }
        return null;
    }

    public boolean hasMoreElements() {
        return (next != null);
    }

    public Object nextElement() {
        Object result = next;
        if (result == null) {
            throw new NoSuchElementException();
        }
        next = getNext();
        return result;
    }
}
