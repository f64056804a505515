/*
 * A mutable holder with no logic: each flow fills only the fields it uses, and the rest stay null,
 * 0 or false. score alone starts at -1, so an unanswered question is not taken for level 0. In the
 * exercise flow the core fields come from the server row, then userAnswer, score and percent are
 * set when an answer is checked, and submitted marks it as posted. Lesson tasks, phonetic items,
 * word exercises and follow-reading use their own field groups below.
 */
package app.common.core.model;

/**
 * One exercise question. The exercise flow (requests 127, 128, 133) fills the core fields from the
 * server's row columns c0-c13 and posts them back with request 130 (recordId, score, percent,
 * userAnswer); the other flows below use the same class for their own items.
 */
public class ExerciseItem {
    /** c0: the question's id. */
    public int id;
    /** Position in the unit's m_exerlist; request 130's first value. */
    public int recordId;
    /** c1: the question type. */
    public int type;
    /** The menu caption "第k题". */
    public String title;
    /** c2: the question text; c3: its image(s), CRLF-separated. */
    public String question, image;
    /** c5: the right answer; c6: the question's audio file. */
    public String answer, audioFile;
    /** c8-c10: the options, their words and their images. */
    public String options, optionWords, optionImages;
    /** c11: the level (-1 unanswered, 3 and above right); c12: the percent score. */
    public int score = -1, percent;
    /** c13: the user's answer. */
    public String userAnswer;
    /** Set once the answer is checked and posted. */
    public boolean submitted;

    /** Lesson video tasks (classMain, request 148): shown at timeMs, with their files and extra data. */
    public int timeMs;
    public String text, fileNames, fileName, extra;

    /** Phonetic lesson items (request 139): texts, the exercise and audio files, the scoring URL. */
    public String text1, text2, exerciseFileName, audioFileName, audioUrl, soeUrl;

    /** Word and phonetic exercises: the audio's file name, the options' translations, answered once tapped. */
    public String audioName, translations;
    public boolean answered;

    /** Follow-reading: the evaluation type, the recording's path and whether it is recording. */
    public String evalType, recordPath;
    public boolean recording;
}
