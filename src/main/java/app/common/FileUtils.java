/*
 * Small stateless helpers: a file test that also rejects empty files, a substring that drops a
 * trailing separator, and a call that configures a LinearLayout row and returns fresh layout
 * params for it.
 */
package app.common;

import android.widget.LinearLayout;

import java.io.File;

/**
 * String and file helpers shared by the screens.
 */
public class FileUtils {
    /** The path names a non-empty regular file. */
    public static boolean exists(String path) {
        if (path == null) {
            return false;
        }
        File f = new File(path);
        return f.isFile() && f.length() > 0;
    }

    /** The builder's text from start without its last count characters (a trailing "^"). */
    public static String trimEnd(StringBuilder sb, int count, int start) {
        // Math.max keeps the end at or after start, so a builder shorter than start + count gives
        // an empty string; e.g. "a^b^" with count 1 and start 0 gives "a^b".
        return sb.substring(start, Math.max(start, sb.length() - count));
    }


    /** Sets the row's orientation and gravity and gives new width x height params for it. */
    public static LinearLayout.LayoutParams rowParams(LinearLayout row, int orientation, int gravity, int width, int height) {
        row.setOrientation(orientation);
        row.setGravity(gravity);
        return new LinearLayout.LayoutParams(width, height);
    }
}
