/*
 * Plain holder of one sentence with its recording path, score, and flags for scored, recording,
 * recorded and playing.
 */
package app.common.core.model;

/**
 * A sentence to read aloud, with the state of its recording and score.
 */
public class RecordItem {
    public String text, recordPath;
    public int score;
    public boolean scored, recording, hasRecord, playing;
}
