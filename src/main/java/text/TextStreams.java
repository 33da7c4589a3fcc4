/*
 * Returns the given text unchanged as the trace section label.
 */
package text;

public final class TextStreams {
    // The section label is the (already truncated) text itself.
    public static String toSectionLabel(String text) {
        return text;
    }
}
