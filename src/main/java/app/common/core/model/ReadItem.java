/*
 * Plain holder of one sentence: its text, its translation and its millisecond range in the page's
 * audio.
 */
package app.common.core.model;

/**
 * A sentence of a textbook page to read aloud.
 */
public class ReadItem {
    public String content;
    /** TextbookMain: the translation, and where the sentence starts and ends in the text's audio (ms). */
    public String translation;
    public int startTime, endTime;
}
