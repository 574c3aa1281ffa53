/*
 * Wraps a cached file so that deleting it from disk also removes its entry from the owning
 * MappedFileCache's map.
 */
package netscape.netcast;

import java.io.File;

import marimba.castanet.util.Checksum;

final
class MappedFileCacheFile extends FileCacheFile {

    MappedFileCacheFile(FileCache cache, File dir, String name, long total, Checksum cs) {
	super(cache, dir, name, total);
	this.cs = cs;
    }

    public boolean delete() {
	// The map entry is dropped only after the file deletion succeeds; a failed delete leaves it in
	// place.
	if (super.delete()) {
	    ((MappedFileCache)cache).deleted(this);
	    return true;
	}
	return false;
    }
}
