// Stand-in for circleprogress (at.grabner:circleprogress), which no registry serves: what the
// text in the middle of a CircleProgressView shows.
package at.grabner.circleprogress;

public enum TextMode {
    /** the text given to setText */
    TEXT,
    /** the value as a whole percentage of the maximum */
    PERCENT
}
