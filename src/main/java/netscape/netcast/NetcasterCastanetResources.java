/*
 * Supplies the English message table for a resource bundle. Every key maps to identical text, so
 * the keys double as the default messages and getString returns them unchanged. Several keys end
 * with an opening quote or ": ", the same prefixes the stream handler uses in its error messages.
 */
package netscape.netcast;

import java.util.ListResourceBundle;

public class NetcasterCastanetResources extends ListResourceBundle {
    public Object[][] getContents() {
        // Returns the shared static array itself rather than a copy.
        return contents;
    }
    static final Object[][] contents = {
        { "Subscribing to Castanet Channel: ", "Subscribing to Castanet Channel: " },
        { "Starting Castanet channel: ", "Starting Castanet channel: " },
        { "Transmitter not found: '", "Transmitter not found: '" },
        { "Channel not found: '", "Channel not found: '" },
        { "Stopping Castanet channel: ", "Stopping Castanet channel: " },
        { "Updating Castanet channel: ", "Updating Castanet channel: " },
        { "Malformed URL: ", "Malformed URL: " },
        { "No such command: '", "No such command: '" },
        { "Channel not found: '", "Channel not found: '" },
        { "File not found: '", "File not found: '" },
        { "Invalid URL", "Invalid URL" },
        { "I/O Error", "I/O Error" },
        { "Could not connect to server", "Could not connect to server" },
        { "Exception: ", "Exception: " },
        { "Interrupted", "Interrupted" },
        { "File not found", "File not found" },
    };
}
