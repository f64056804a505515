/*
 * Reuses gameLink's round (request, statistics, countdown, finish dialog) and replaces only the
 * board. deal places up to three words on a grid through place and fits, keyed by cellKey.
 * drawGrid builds the cell views and the clue lines, and select highlights the chosen word. check
 * compares the typed answer with the selected word, fills its cells when right, and moves to the
 * next unsolved word. When every word is solved it calls finish(false). HintListener feeds the
 * clues and letter hints into GameTipsDialog.
 */
package com.nordetor.mjxxyytbx.columns.games;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.games.GameTipsDialog;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The crossword of a game unit: up to three words of the unit (request 123) cross on a grid; the
 * player answers the clue (the meaning) of the chosen word in the answer field, and the hint
 * dialog shows each word's first letter. Time runs up to gameParam2 seconds; a solved grid with
 * an accuracy of at least gameParam3 percent passes and offers the next unit. The round itself
 * (loading the words, time, statistics and the result dialog) is the link game's.
 */
public class gameCross extends gameLink {
    /**
     * One placed word. row and col locate its first letter. across means it runs along columns,
     * otherwise down rows. check sets solved once the word is answered correctly.
     */
    public static class Entry {
        public String word, clue;
        public int row, col;
        public boolean across, solved;
    }

    public final ArrayList<Entry> entries = new ArrayList<>();
    /** The letter of each used cell, keyed by cellKey(row, col). */
    public final HashMap<Integer, Character> letters = new HashMap<>();
    /**
     * Holds only the grid cells that carry a letter, under the same keys as letters. Blank cells
     * inside the bounding box are drawn but not kept here, so select and check never touch them.
     */
    public final HashMap<Integer, TextView> cells = new HashMap<>();
    public LinearLayout gridLayout, clueLayout;
    public EditText answerEdit;
    /**
     * The index in entries of the word that check compares the answer against.
     */
    public int current;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "GameCross";
        return inflater.inflate(R.layout.fragment_gamecross, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These views are found before super.onViewCreated. The super call runs startGame, which
        // calls the overridden clearBoard on gridLayout and clueLayout.
        gridLayout = view.findViewById(R.id.llCross);
        clueLayout = view.findViewById(R.id.llClues);
        answerEdit = view.findViewById(R.id.etAnswer);
        // The link game's part: the statistics, the back arrow and the first round.
        super.onViewCreated(view, savedInstanceState);
        // Replaces the title that the link game's onViewCreated has just set.
        mainActivity.setBarTitles(MainApp.currentBook.bookName, getString(R.string.game_cross));
        rootView.findViewById(R.id.btOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });
        rootView.findViewById(R.id.btHint).setOnClickListener(new HintListener());
    }

    @Override
    protected void clearBoard() {
        gridLayout.removeAllViews();
        clueLayout.removeAllViews();
    }

    @Override
    protected int timeLimit() {
        return MainApp.currentBook.gameParam2;
    }

    @Override
    protected int passRate() {
        return MainApp.currentBook.gameParam3;
    }

    /** Builds a new crossword of the unit's words; its time runs from here. */
    @Override
    protected void deal(JSONArray data) {
        entries.clear();
        letters.clear();
        cells.clear();
        // Rows: word, meaning. Each word after the first crosses a placed one at a shared letter.
        for (int i = 0; i < data.length() && entries.size() < 3; i++) {
            JSONArray row = data.optJSONArray(i);
            String word = row.optString(0).toLowerCase(Locale.ROOT);
            if (word.matches("[a-z]{2,}")) place(word, row.optString(1));
        }
        drawGrid();
        // Unlike the link game, the clock starts as soon as the grid is dealt rather than on the
        // first tap. matchCount here counts solved words, not pairs.
        attemptCount = matchCount = 0;
        select(0);
        startTimer();
        showStats();
    }

    private static int cellKey(int row, int col) {
        // Offsets of 100 keep negative coordinates positive. For example, (0, 0) gives 100100 and
        // (-2, 3) gives 98103. Decoding with key / 1000 and key % 1000 holds only while col + 100
        // stays between 0 and 999.
        return (row + 100) * 1000 + col + 100;
    }

    private void place(String word, String clue) {
        Entry e = new Entry();
        e.word = word;
        e.clue = clue;
        e.across = true;
        // The first word keeps the default position (0, 0) across. Every later word must cross a
        // placed word.
        boolean placed = entries.isEmpty();
        for (int n = 0; n < entries.size() && !placed; n++) {
            Entry other = entries.get(n);
            for (int i = 0; i < other.word.length() && !placed; i++) {
                for (int j = 0; j < word.length() && !placed; j++) {
                    if (other.word.charAt(i) != word.charAt(j)) continue;
                    // The new word runs perpendicular to the other word, with its letter j on the
                    // other word's letter i. For example, with "cat" across at (0,0) and "tea",
                    // i=2 and j=0 give "tea" down from (0,2).
                    e.across = !other.across;
                    e.row = other.across ? other.row - j : other.row + i;
                    e.col = other.across ? other.col + i : other.col - j;
                    // The first crossing that fits wins; the three loops all stop once placed is
                    // true.
                    placed = fits(e);
                }
            }
        }
        // A word that fits nowhere is dropped: no entry is added and no letters are recorded.
        if (!placed) return;
        entries.add(e);
        for (int k = 0; k < word.length(); k++) {
            letters.put(cellKey(e.row + (e.across ? 0 : k), e.col + (e.across ? k : 0)), word.charAt(k));
        }
    }

    /** Whether the entry fits: its cells empty or the same letter, no word touching it side by side or end on. */
    private boolean fits(Entry e) {
        // dr and dc are the step between letters. The cells just before the first letter and just
        // after the last letter must be empty, so no word continues this one end on.
        int dr = e.across ? 0 : 1, dc = e.across ? 1 : 0;
        if (letters.containsKey(cellKey(e.row - dr, e.col - dc))
                || letters.containsKey(cellKey(e.row + dr * e.word.length(), e.col + dc * e.word.length()))) {
            return false;
        }
        for (int k = 0; k < e.word.length(); k++) {
            int r = e.row + dr * k, c = e.col + dc * k;
            Character have = letters.get(cellKey(r, c));
            if (have != null && have != e.word.charAt(k)) return false;
            // Side neighbours are checked only for new cells. A shared cell's neighbours belong to
            // the crossing word, so checking them would reject every crossing.
            if (have == null && (letters.containsKey(cellKey(r + dc, c + dr)) || letters.containsKey(cellKey(r - dc, c - dr)))) {
                return false;
            }
        }
        return true;
    }

    private void drawGrid() {
        // The bounds stay in key form, with the +100 offsets. Because of that, r * 1000 + c below
        // equals cellKey of the original cell.
        int minRow = Integer.MAX_VALUE, maxRow = Integer.MIN_VALUE, minCol = Integer.MAX_VALUE, maxCol = Integer.MIN_VALUE;
        for (int key : letters.keySet()) {
            minRow = Math.min(minRow, key / 1000);
            maxRow = Math.max(maxRow, key / 1000);
            minCol = Math.min(minCol, key % 1000);
            maxCol = Math.max(maxCol, key % 1000);
        }
        int size = getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        for (int r = minRow; r <= maxRow; r++) {
            LinearLayout line = new LinearLayout(mainActivity);
            for (int c = minCol; c <= maxCol; c++) {
                TextView cell = new TextView(mainActivity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                params.setMargins(margin, margin, margin, margin);
                cell.setLayoutParams(params);
                cell.setGravity(Gravity.CENTER);
                cell.setTextColor(Color.rgb(46, 125, 50));
                // Only letter cells are registered; the other cells of a line are empty spacers.
                if (letters.containsKey(r * 1000 + c)) {
                    cells.put(r * 1000 + c, cell);
                }
                line.addView(cell);
            }
            gridLayout.addView(line);
        }
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            TextView clue = new TextView(mainActivity);
            clue.setPadding(0, 8, 0, 8);
            clue.setTextSize(16);
            // Each clue line shows the number, a direction mark chosen by across, the meaning and
            // the letter count. Tapping it selects that word.
            clue.setText(String.format(Locale.CHINESE, "%d. %s  %s（%d个字母）", i + 1, e.across ? "横" : "竖", e.clue, e.word.length()));
            final int index = i;
            clue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
            clueLayout.addView(clue);
        }
    }

    /** Makes entry i the one answered, and marks its cells and clue. */
    public void select(int i) {
        current = i;
        // Clue child n belongs to entry n, because drawGrid adds the clues in entries order.
        // Solved clues turn gray, the selected one orange and the rest dark gray.
        for (int n = 0; n < entries.size(); n++) {
            Entry e = entries.get(n);
            ((TextView) clueLayout.getChildAt(n)).setTextColor(e.solved ? Color.GRAY : n == i ? Color.rgb(255, 143, 0) : Color.DKGRAY);
        }
        // All letter cells are reset first, so only the selected word's cells stay highlighted.
        for (TextView cell : cells.values()) cell.setBackgroundResource(R.drawable.bg_function_item);
        Entry e = entries.get(i);
        for (int k = 0; k < e.word.length(); k++) {
            cells.get(cellKey(e.row + (e.across ? 0 : k), e.col + (e.across ? k : 0))).setBackgroundResource(R.drawable.gradual_blue);
        }
    }

    public void check() {
        Entry e = entries.get(current);
        // A solved word takes no more answers and counts no attempt.
        if (e.solved) return;
        attemptCount++;
        // The answer is trimmed and lowercased to match the stored word. A wrong answer raises
        // only attemptCount, which lowers the accuracy.
        if (!answerEdit.getText().toString().trim().toLowerCase(Locale.ROOT).equals(e.word)) {
            mainActivity.playWrongSound();
            Toast.makeText(mainActivity, "不对，再试一次。", Toast.LENGTH_SHORT).show();
            showStats();
            return;
        }
        matchCount++;
        e.solved = true;
        answerEdit.setText("");
        for (int k = 0; k < e.word.length(); k++) {
            cells.get(cellKey(e.row + (e.across ? 0 : k), e.col + (e.across ? k : 0))).setText(e.word.substring(k, k + 1));
        }
        showStats();
        // The search starts after current and wraps around. For example, with three entries,
        // current 2 just solved and entry 0 unsolved, next = (2+1) % 3 = 0. At n = size it reaches
        // current itself, which is solved by then.
        for (int n = 1; n <= entries.size(); n++) {
            int next = (current + n) % entries.size();
            if (!entries.get(next).solved) {
                mainActivity.playRightSound();
                select(next);
                return;
            }
        }
        // Every word is solved. This re-colours the clues so the last one turns gray, then ends
        // the round as a cleared board.
        select(current);
        finish(false);
    }

    /** Shows the clues with each word's first letter (the whole word once solved). */
    public class HintListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mainActivity.playClickSound();
            // There are three slots because deal places at most three words. Slots for missing
            // words stay empty strings.
            String[] clue = {"", "", ""}, hint = {"", "", ""};
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                clue[i] = String.format(Locale.CHINESE, "%d. %s", i + 1, e.clue);
                // An unsolved word shows its first letter followed by " _" for each remaining
                // letter, so "cat" becomes "c _ _". The string of NUL chars only sets how many
                // times " _" repeats.
                hint[i] = e.solved ? e.word : e.word.charAt(0) + new String(new char[e.word.length() - 1]).replace("\0", " _");
            }
            GameTipsDialog tips = new GameTipsDialog(mainActivity, clue[0], clue[1], clue[2], hint[0], hint[1], hint[2], new TipsCallback());
            // The dialog is sized to 88% of the screen width and shown only when it has a window.
            if (tips.dialog.getWindow() != null) {
                tips.dialog.getWindow().setContentView(tips.contentView);
                tips.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                tips.dialog.show();
            }
        }

        public class TipsCallback implements GameTipsDialog.TipsListener {
        }
    }
}
