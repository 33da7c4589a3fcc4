/*
 * Shortens a section name, turns it into a label, and opens a system trace section with it.
 */
package app.trace;

import android.os.Trace;

import text.TextStreams;

public abstract class TraceSections implements AutoCloseable {

    // Keeps the label within 127 characters.
    public static String truncateMessage(String message) {
        // Names of 124 or more characters keep their first 124 plus "...", so a 200-character name
        // becomes 127 characters.
        if (message.length() < 124) {
            return message;
        }
        return message.substring(0, 124) + "...";
    }

    public static void beginSection(String sectionName) {
        String truncated = truncateMessage(sectionName);
        String label = TextStreams.toSectionLabel(truncated);
        Trace.beginSection(label);
    }
}
