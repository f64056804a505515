/*
 * Static fields through which one screen hands its choice to the next: the picture book, its
 * words, the phonetic lesson, the game units, the rhyme unit and its videos, and the intro video.
 * Nothing resets or guards them; each field keeps its last value until a screen overwrites it, so
 * a screen must set them before starting the screen that reads them.
 */
package app.common.core.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What one screen hands to the next screen of the same column, kept in static fields.
 */
public class AppState {
    /** The chosen picture book (hbHome) and its title. */
    public static int bookId;
    public static String bookTitle;
    /** The picture book's words (hbWordList) and the one being studied. */
    public static ArrayList<WordItem> wordList;
    public static int wordIndex;
    /** The words of the phonetic lesson; their exercises are the lesson's items. */
    public static ArrayList<WordItem2> wordItems;
    /** The game units (GameUnit), the unit played and its index there (-100: a single game). */
    public static ArrayList<GameItem> units;
    public static String currentUnit;
    public static int currentIndex;
    public static int playRound;
    /** The rhyme unit chosen on rhymeHome. */
    public static int unitId;
    public static String unitName;
    /** The rhyme videos of that unit and the one chosen. */
    public static ArrayList<HashMap<String, Object>> videoList;
    public static int videoIndex;
    public static String videoName;
    /** The intro video of the phonetic column. */
    public static String introVideoPath;
}
