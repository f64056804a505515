package com.nordetor.mjxxyytbx.userdata;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The current textbook as the server describes it (request 50) and its units (request 100).
 */
public class BookInfo {
    public int bookId;
    public String bookName, subtitle, coverImage;
    public boolean unlocked, showRecommend;
    public int classFlag, textbookFlag, notesFlag, textVideoFlag, songVideoFlag, patternFlag, exerciseFlag,
            pictureBookFlag, phonicsFlag, phoneticFlag, rhymeFlag, wordFlag;
    public int currentSource, exerBookSource, wordBookSource;
    public ArrayList<UnitInfo> units;
    public UnitInfo currentUnit;
    public int unitIndex;

    /**
     * Stores the chosen book; the launcher loads it on the next start.
     */
    public static void setCurrentBook(Context context, int bookId) {
        context.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit().putInt("BookID", bookId).apply();
    }

    public static class UnitInfo {
        public int _id;
        public ArrayList<HashMap<String, Object>> m_noteslist;
    }
}
