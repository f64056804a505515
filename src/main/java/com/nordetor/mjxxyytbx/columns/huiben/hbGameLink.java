/*
 * Runs a word-matching game. buildBoard deals each chosen word as two tiles, one showing the word
 * and one its meaning, in rows of four, and one shared TileTouchListener moves each tile through
 * the state codes kept on Tile. A first tap stores a tile in selectedTile. A second tap either
 * matches it, which plays a frame-by-frame explosion and then blanks both tiles, or marks both
 * wrong for half a second. refreshTile redraws a tile from its state, and updateStats shows
 * accuracy and elapsed time from the counters that the listener and the timer change. The timer
 * starts on the first touch of a board and is cancelled when the board is rebuilt, the game is won
 * or the view is destroyed.
 */
package com.nordetor.mjxxyytbx.columns.huiben;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.core.main.base.BaseFragment;
import app.util.FrameAnimation;
import app.util.LetterOffsets;
import app.ui.huiben.HuibenGameResultListener;
import app.ui.huiben.PlayAgainDialog;
import app.common.core.model.AppState;
import app.common.core.model.WordItem;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class hbGameLink extends BaseFragment {
    public static final int NO_VALUE = 0;

    /**
     * Null whenever no game clock runs; the touch listener creates one only when this is null.
     */
    public CountDownTimer timer;
    public LinearLayout gameContainer;
    public LinearLayout rowContainer;
    public TextView timesView;
    public TextView rateView;
    /**
     * Milliseconds since the board's first touch, as derived by the timer; 0 makes updateStats
     * show "--".
     */
    public long elapsedMillis;
    /**
     * Counts every comparison of two different tiles, matched or not, while matchCount counts only
     * matches, so matchCount / attemptCount is the accuracy.
     */
    public int attemptCount;
    public int matchCount;
    /**
     * Number of pairs actually dealt; the game is won when matchCount reaches it.
     */
    public int pairCount;

    /**
     * Tile waiting for a second tap, or null when none is selected.
     */
    public Tile selectedTile;
    /**
     * Six frames that each matched tile's explosion plays in order; every explosion reuses these
     * same Drawable objects.
     */
    public ArrayList<Drawable> bombFrames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.pageName = "HBGameLink";
        return inflater.inflate(R.layout.fragment_gamelink, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops onTick from calling updateStats on views that no longer exist.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        System.gc();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setBarTitles(AppState.bookTitle, "绘本单词游戏");

        gameContainer = rootView.findViewById(R.id.llGameLink);
        rowContainer = rootView.findViewById(R.id.llLinkItem);
        timesView = rootView.findViewById(R.id.tvTimes);
        rateView = rootView.findViewById(R.id.tvRate);
        bombFrames = new ArrayList<>();
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_1));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_2));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_3));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_4));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_5));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_6));

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissOverlays();
                activity.navController.navigate(R.id.id_huibenwordlist, null, null);
            }
        });

        // Must run after the lookups above, because it writes into rowContainer, timesView and
        // rateView.
        buildBoard();
    }

    /**
     * Resets all game state and deals a fresh board. It picks up to pairLimit words, makes two
     * tiles for each, shuffles them, and lays them out four to a row with a shared touch listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void buildBoard() {
        // Dropping the old clock lets the next first touch start a new one from zero.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        System.gc();

        rowContainer.removeAllViews();
        // Clears any selection left from the previous board, whose tile views are about to be
        // removed.
        selectedTile = null;

        ArrayList<Tile> tiles = new ArrayList<>();
        Random random = new Random();

        int backgroundIndex = random.nextInt(LetterOffsets.backgrounds.length);
        int backgroundResId = LetterOffsets.backgrounds[backgroundIndex];
        gameContainer.setBackgroundResource(backgroundResId);

        elapsedMillis = 0;
        attemptCount = 0;
        matchCount = 0;
        pairCount = 0;
        // All counters are zero here, so both labels show "--".
        updateStats();

        ArrayList<WordItem> sourceWords = AppState.wordList;
        int wordCount = sourceWords.size();
        // Larger word lists give more pairs: 22 words gives 10 pairs (20 tiles, 5 rows), and 10
        // words gives 6. The loop also stops at the list size, so 4 words deal only 4 pairs.
        int pairLimit = (wordCount > 24 ? 12 : (wordCount > 20 ? 10 : (wordCount > 16 ? 8 : 6)));

        // Shuffles the shared AppState.wordList list in place, so its order changes for every other
        // reader.
        Collections.shuffle(sourceWords);
        for (int i = 0; i < sourceWords.size() && i < pairLimit; i++) {
            WordItem item = sourceWords.get(i);

            Tile first = new Tile();
            first.word = item.word;
            first.meaning = item.meaning;
            first.state = 0;
            // refreshTile chooses the text by faceUp, so the first copy shows the word and the
            // second shows the meaning.
            first.faceUp = true;
            tiles.add(first);

            Tile second = new Tile();
            second.word = item.word;
            second.meaning = item.meaning;
            second.state = 0;
            second.faceUp = false;
            tiles.add(second);
            // Counting dealt pairs rather than using pairLimit lets a short list still reach the
            // winning condition.
            pairCount++;
        }
        // The tiles are dealt in random order, so a word does not sit beside its meaning.
        Collections.shuffle(tiles);

        TileTouchListener touchListener = new TileTouchListener();
        int padding = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
        LinearLayout rowLayout = null;

        for (int i = 0; i < tiles.size(); i++) {
            Tile tile = tiles.get(i);

            // A new row starts at every fourth tile (indices 0, 4, 8, ...), so 12 tiles fill
            // exactly three rows.
            if (i % 4 == 0) {
                rowLayout = new LinearLayout(activity);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                rowContainer.addView(rowLayout);
            }

            LinearLayout itemLayout = new LinearLayout(activity);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Zero width with weight 1 splits each row evenly among its four cells.
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f);
            itemParams.setMargins(padding, padding, padding, padding);
            itemParams.gravity = Gravity.CENTER;

            itemLayout.setGravity(Gravity.CENTER);
            itemLayout.setPadding(padding, padding, padding, padding);
            itemLayout.setLayoutParams(itemParams);

            TextView textView = new TextView(activity);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp80),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp80));
            textParams.gravity = Gravity.CENTER;

            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundResource(R.drawable.shape_gameitem_default);
            textView.setTextColor(0xFFFFFFFF);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            textView.setLayoutParams(textParams);

            itemLayout.addView(textView);
            rowLayout.addView(itemLayout);
            // The tag lets the listener and refreshTile find the Tile from its view. tileView lets
            // the listener redraw the earlier selected tile while handling a touch on another one.
            itemLayout.setTag(tile);
            tile.tileView = itemLayout;
            itemLayout.setOnTouchListener(touchListener);
            refreshTile(itemLayout);
        }

        // Pads the last row with weighted spaces so its tiles keep the width of full rows. For
        // example, 5 words give 10 tiles, leaving 2 in the last row and adding 2 spaces. With no
        // words, no row exists, rowLayout stays null and nothing is added.
        if (rowLayout != null) {
            int emptyCount = 4 - rowLayout.getChildCount();
            for (int i = 0; i < emptyCount; i++) {
                Space space = new Space(activity);
                LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f);
                spaceParams.setMargins(padding, padding, padding, padding);
                space.setLayoutParams(spaceParams);
                rowLayout.addView(space);
            }
        }
    }

    /**
     * Redraws one tile cell: text from faceUp, background from state. States 3 and 4 also start
     * their timed move to the next state, state 5 detaches the Tile, and unknown states keep the
     * current background.
     */
    public final void refreshTile(View tileView) {
        Tile tile = (Tile) tileView.getTag();
        LinearLayout container = (LinearLayout) tileView;
        TextView textView = (TextView) container.getChildAt(0);

        textView.setText(tile.faceUp ? tile.word : tile.meaning);

        int backgroundResId = R.drawable.shape_gameitem_default;

        if (tile.state == 3) {
            textView.setText("");
            // The null check makes repeated refreshes during the animation leave the running
            // explosion alone instead of restarting it.
            if (tile.explosion == null) {
                tile.explosion = new FrameAnimation(new FrameAnimation.Callback() {
                    @Override
                    public void onAnimationStart() {
                    }

                    @Override
                    public void onAnimationEnd() {
                        // When the animation ends, the tile moves to state 5 and this method runs
                        // again to blank the cell.
                        tile.explosion = null;
                        tile.state = 5;
                        refreshTile(container);
                    }
                });

                for (Drawable frame : bombFrames) {
                    tile.explosion.addFrame(frame, 80);
                }
                // Six frames at 80 ms each give a 480 ms explosion.
                tile.explosion.setTotalDuration(bombFrames.size() * 80);
                textView.setBackground(tile.explosion);
                tile.explosion.start();
            }
            return;
        }

        if (tile.state == 0) {
            backgroundResId = R.drawable.shape_gameitem_default;
        } else if (tile.state == 1) {
            backgroundResId = R.drawable.shape_gameitem_press;
        } else if (tile.state == 2) {
            backgroundResId = R.drawable.shape_gameitem_select;
        } else if (tile.state == 4) {
            backgroundResId = R.drawable.shape_gameitem_wrong;
            // wrongFlag allows only one 500 ms reset to be queued per wrong display. After the
            // delay the tile returns to idle (0) and accepts taps again.
            if (!tile.wrongFlag) {
                tile.wrongFlag = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tile.state = 0;
                        tile.wrongFlag = false;
                        refreshTile(container);
                    }
                }, 500);
            }
            textView.setBackgroundResource(backgroundResId);
            return;
        } else if (tile.state == 5) {
            textView.setText("");
            textView.setBackground(null);
            textView.setBackgroundResource(R.drawable.shape_gameitem_disapear);
            // The cell stays as an empty placeholder so the grid keeps its shape. Only the links
            // between view and Tile are cut.
            tileView.setTag(null);
            tile.tileView = null;
            return;
        } else {
            return;
        }

        textView.setBackgroundResource(backgroundResId);
    }

    /**
     * Formats accuracy and time. 3 matches in 4 attempts gives "75.00%". 83,456 ms gives minutes 1
     * and remainder 23,456, shown as "1:23.456".
     */
    public final void updateStats() {
        String rateText;
        if (attemptCount == 0) {
            rateText = "正确率  --";
        } else {
            DecimalFormat percentFormat = new DecimalFormat("0.00%");
            rateText = "正确率  " + percentFormat.format(matchCount * 1.0 / attemptCount);
        }
        rateView.setText(rateText);

        String timeText;
        if (elapsedMillis == 0) {
            timeText = "用时  --";
        } else {
            long minutes = elapsedMillis / 60000;
            long seconds = elapsedMillis % 60000;
            DecimalFormat secondsFormat = new DecimalFormat("00.000");
            timeText = "用时  " + minutes + ":" + secondsFormat.format(seconds * 1.0 / 1000.0);
        }
        timesView.setText(timeText);
    }

    public class TileTouchListener implements View.OnTouchListener {
        public TileTouchListener() {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Tile tile = (Tile) view.getTag();
            LinearLayout container = (LinearLayout) view;
            TextView textView = (TextView) container.getChildAt(0);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (tile.state == 0 || tile.state == 2) {
                    if (timer == null) {
                        // A 24-hour countdown with 77 ms ticks serves as a stopwatch: elapsed =
                        // total − remaining. For example, 86,390,000 ms remaining gives 10,000 ms
                        // elapsed.
                        long totalMillis = 24 * 60 * 60 * 1000;
                        long interval = 77;
                        timer = new CountDownTimer(totalMillis, interval) {
                            public void onTick(long millisUntilFinished) {
                                if (activity.isFinishing()) {
                                    return;
                                }
                                elapsedMillis = totalMillis - millisUntilFinished;
                                // An out-of-range value is reset to 0, which updateStats shows as
                                // "--".
                                if (elapsedMillis <= 0 || elapsedMillis > totalMillis) {
                                    elapsedMillis = 0;
                                }
                                updateStats();
                            }

                            public void onFinish() {
                            }
                        };
                        timer.start();
                    }

                    // Pressing an already selected tile moves it from 2 to 1; the following up
                    // then finds it equal to selectedTile and deselects it.
                    tile.wrongFlag = false;
                    tile.state = 1;
                    textView.setBackgroundResource(R.drawable.shape_gameitem_press);
                }
                return true;
            }

            if ((event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL)
                    || tile.state != 1) {
                return false;
            }

            if (selectedTile != null) {
                // Tapping the selected tile again only deselects it and counts no attempt.
                if (selectedTile == tile) {
                    tile.state = 0;
                    selectedTile = null;
                    refreshTile(view);
                    return true;
                }

                // Compares text, not identity, so any two tiles whose word and meaning both agree
                // count as a pair.
                if (selectedTile.word.equals(tile.word) && selectedTile.meaning.equals(tile.meaning)) {
                    attemptCount++;
                    matchCount++;

                    selectedTile.state = 3;
                    refreshTile(selectedTile.tileView);
                    // Both listeners are removed so matched tiles ignore touches while they
                    // explode and after they vanish.
                    selectedTile.tileView.setOnTouchListener(null);

                    tile.state = 3;
                    refreshTile(view);
                    view.setOnTouchListener(null);

                    selectedTile = null;
                    updateStats();

                    // The clock is cancelled before the dialog is built, so the time text passed
                    // to it no longer changes.
                    if (matchCount >= pairCount) {
                        activity.playEffectSound();

                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }

                        PlayAgainDialog dialog = new PlayAgainDialog(activity,
                                timesView.getText().toString(),
                                rateView.getText().toString(),
                                1,
                                new HuibenGameResultListener(hbGameLink.this));
                        if (dialog.dialog != null && dialog.dialog.getWindow() != null) {
                            dialog.dialog.getWindow().setContentView(dialog.contentView);
                            dialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), WindowManager.LayoutParams.WRAP_CONTENT);
                            dialog.dialog.setCancelable(false);
                            dialog.dialog.show();
                        }
                    } else {
                        activity.playRightSound();
                    }
                    return true;
                }

                // A mismatch counts an attempt without a match. Both tiles show as wrong and
                // return to idle after 500 ms through refreshTile.
                attemptCount++;
                selectedTile.state = 4;
                refreshTile(selectedTile.tileView);

                tile.state = 4;
                refreshTile(view);

                selectedTile = null;
                updateStats();
                activity.playWrongSound();
                return true;
            }

            // With nothing selected, this tile becomes the one the next tap is compared against.
            tile.state = 2;
            selectedTile = tile;
            refreshTile(view);
            return true;
        }
    }

    /**
     * Model for one cell. faceUp chooses whether the word or the meaning is shown, explosion is
     * non-null only while the match animation runs, and tileView becomes null once the tile is
     * removed.
     */
    public static class Tile {
        public String word;
        public String meaning;
        // 0 idle, 1 pressed, 2 selected, 3 matched (exploding), 4 wrong, 5 removed
        public int state;
        public boolean faceUp;
        public boolean wrongFlag = false;
        public FrameAnimation explosion = null;
        public LinearLayout tileView;

        public Tile() {
        }
    }
}
