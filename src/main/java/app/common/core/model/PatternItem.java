/*
 * Plain holder of one sentence pattern: its text and translation, a file and URL for each of its
 * audio, image and video, and notes.
 */
package app.common.core.model;

/**
 * A sentence pattern of a unit, with its media.
 */
public class PatternItem {
    public int id;
    public String sentence, translation, audioFile, audioUrl, imageFile, imageUrl, videoFile, videoUrl, notes;
    /** The text the speech evaluator scores a recording of this sentence against. */
    public String evalType;
}
