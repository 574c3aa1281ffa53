/*
 * IOException carrying a status message, which NSTunerConnection reports as status rather than as
 * an error.
 */
package netscape.netcast;

import java.io.IOException;

class NSStatusException extends IOException {
    NSStatusException(String msg) {
	super(msg);
    }
};
