package app.common;

import android.widget.LinearLayout;

import java.io.File;

/**
 * String and file helpers shared by the screens.
 */
public class FileUtils {
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder().append(s);
    }


    /** The builder's text followed by a and b (e.g. a base path, a name and "_out.pcm"). */
    public static String concat(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    /** The builder's text followed by id and the parts (e.g. filesPath + "/book", bookId, "/audio/", name). */
    public static String appendAll(StringBuilder sb, int id, String... parts) {
        sb.append(id);
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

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
        return sb.substring(start, Math.max(start, sb.length() - count));
    }


    /** Sets the row's orientation and gravity and gives new width x height params for it. */
    public static LinearLayout.LayoutParams rowParams(LinearLayout row, int orientation, int gravity, int width, int height) {
        row.setOrientation(orientation);
        row.setGravity(gravity);
        return new LinearLayout.LayoutParams(width, height);
    }
}
