/*
 * Plain holder of one sound: two caption texts, its audio file and URL, and the playing flag.
 */
package app.common.core.model;

/**
 * One sound of a phonetic lesson, with its audio; playing is set while it plays.
 */
public class PhoneticItem {
    public String title, subtitle, audioFileName, audioUrl;
    public boolean playing;
}
