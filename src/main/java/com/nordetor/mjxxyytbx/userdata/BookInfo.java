/*
 * Holds the current book's state as plain public fields: the server's book fields and column
 * flags, its units as UnitInfo rows, the unit in use, the change flags and the game settings.
 * Nothing here loads them, and setCurrentBook only writes the chosen book id to preferences. Every
 * new BookInfo gets its own wrong-question unit from the instance initializer.
 */
package com.nordetor.mjxxyytbx.userdata;

import android.content.Context;

import app.common.core.model.ExerciseItem;
import app.common.core.model.PatternItem;
import app.common.core.model.WordItem2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The current textbook as the server describes it (request 50) and its units (request 100).
 */
public class BookInfo {
    public int bookId;
    /**
     * Only coverImage starts as an empty string; bookName and subtitle stay null until something
     * sets them.
     */
    public String bookName, subtitle, coverImage = "";
    public boolean unlocked, showRecommend;
    public int classFlag, textbookFlag, notesFlag, textVideoFlag, songVideoFlag, patternFlag, exerciseFlag,
            pictureBookFlag, phonicsFlag, phoneticFlag, rhymeFlag, wordFlag;
    public int currentSource, wordBookSource;
    /** The units of request 100; the column lists below hold the units one column shows. */
    public ArrayList<UnitInfo> units, exerUnitList, patternUnitList, lessonUnits, songUnits;
    public UnitInfo currentUnit;
    public int unitIndex;
    /** Number of extra (distractor) letters on the spelling keyboards. */
    public int extraLetters;
    /** Set when the word book or the exercise error book changed, so their lists reload. */
    public boolean wordbookChanged, exerBookChanged;
    public int versionType;
    public int gameMode;
    public boolean gameParamsLoaded;
    public int gameParam0, gameParam1, gameParam2, gameParam3, gameParam4, gameParam5;

    /**
     * Stores the chosen book; the launcher loads it on the next start.
     */
    public static void setCurrentBook(Context context, int bookId) {
        // Writes to the private "YSMJFiles" preferences under "BookID". apply updates the
        // in-memory copy at once and saves to disk in the background, so a read in the same
        // process sees the new id straight away.
        context.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit().putInt("BookID", bookId).apply();
    }

    /**
     * One unit of the book. Gson fills the fields named as request 100's keys (_id, unitname,
     * unittitle, namecn, photo, photourl, is_*, wordcount, freecount, userType); the screens keep
     * the unit's study state in the others.
     */
    public static class UnitInfo {
        public int _id, _index;
        public String unitname, unittitle, namecn, fullName, photo, photourl;
        public int is_exercise, is_lesson, is_pattern, is_song, is_video;
        public int wordcount, freecount, userType;
        /** rhymeHome's units: access (102/101/2-userType) and the media type of the row. */
        public int access, mediaType;
        public int StudyingIndex;
        public boolean dataupdated;
        public ArrayList<WordItem2> m_wordlist;
        public int m_questionCount, donecount, wordwrongcount;
        public int readscore, writescore, usescore;
        public String wordrightrate;
        public ArrayList<ExerciseItem> m_exerlist;
        /** exerlastscore: the last exercise score in tenths, -1 when the unit was never tested. */
        public int m_Exerstate, m_exerCount, exerlastscore = -1;
        public String exerrightrate;
        public Date m_ExerStarttime;
        public List<PatternItem> m_patternlist;
        public ArrayList<HashMap<String, Object>> m_noteslist, m_songlist, m_classlist;
        /** Notes of the unit (request 100): 0 none, 1 free, 2 locked, as is_lesson and is_pattern. */
        public int is_notes;
    }

    /** The wrong-question book, opened from home as a unit of its own (_id -400). */
    public UnitInfo exerBookSource = new UnitInfo();

    {
        // Runs for each new BookInfo before any constructor body, so exerBookSource is never null
        // and always has _id -400. Its list fields start null like those of any other UnitInfo.
        exerBookSource._id = -400;
        exerBookSource.fullName = "错题本";
    }
}
