/*
 * Plain holder of one picture-book word with its meaning, phonetic, and image and audio files and
 * URLs.
 */
package app.common.core.model;

/**
 * A picture-book word (request 135).
 */
public class WordItem {
    public int id;
    public String word, meaning, phonetic, imageFile, imageUrl, audioFile, audioUrl;
}
