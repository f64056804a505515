package app.common;

/**
 * String and file helpers shared by the screens.
 */
public class FileUtils {
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder().append(s);
    }
}
