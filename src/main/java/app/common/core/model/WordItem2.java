/*
 * A mutable holder with no logic; each screen fills only the fields it uses, so any field may
 * still be null or 0. Stars and scores come in four pairs, one per study step. The packed text
 * fields (wordGroups, exampleLines, exampleAudios, synonymLines, synonymAudios) hold several
 * entries each and must be split on the separators named below; exercises, phoneticItems and
 * recordList carry the word's nested items.
 */
package app.common.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A word of a unit's word list with the user's progress on it. The stars and scores are those of
 * the four study steps, in the order request 111 posts them: read, write, use 1, use 2.
 */
public class WordItem2 {
    public int wordId;
    public String word, meaning, phonetic, source;
    public int readStars, writeStars, useLevel1, useLevel2;
    public int readScore, writeScore, useScore1, useScore2;
    /** The word's two recordings (the ivAudio0/ivAudio1 pair). */
    public String firstAudioFile, secondAudioFile;
    public String imageFile, imageUrl, videoFile, videoFileName, videoUrl;
    public String root, prefix, suffix, synonym, antonym, collocation, derived, differ, forms, note, spelling, wordFun;
    /** Word groups split by "##", with the id that opens them; similarId opens the synonym analysis. */
    public String wordGroups;
    public int groupId, similarId;
    /** Example and synonym sentences split by "|", their audio files by "##". */
    public String exampleLines, exampleAudios, synonymLines, synonymAudios;
    public ArrayList<ExerciseItem> exercises;
    public int exerciseIndex;
    public ArrayList<PhoneticItem> phoneticItems;
    public List<String> recordList;
}
