package app.common.core.model;

/**
 * A sentence of a textbook page to read aloud.
 */
public class ReadItem {
    public String content;
}
