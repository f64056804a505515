/*
 * Runs one round of the matching game and serves as the base that gameCross overrides. startGame
 * asks for the unit's words (request 123), and onResponse passes only the matching reply to deal.
 * deal builds shuffled tiles in rows of four. TileClickListener pairs taps, counts attempts and
 * matches, and calls finish when the board is clear. The CountDownTimer from startTimer refreshes
 * showStats and calls finish(true) when time runs out. clearBoard, deal, timeLimit and passRate
 * are the hooks that gameCross replaces.
 */
package com.nordetor.mjxxyytbx.columns.games;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.common.core.model.AppState;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.ui.games.GameFinishDialog;
import app.ui.games.GameLinkResultListener;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The link game of a game unit: each word of the unit (request 123) becomes two tiles, the word
 * and its meaning, and tapping both clears them. Time runs from the first tap up to the limit of
 * gameParam0 seconds; a cleared board with an accuracy of at least gameParam1 percent passes and
 * offers the next unit (GameFinishDialog with GameLinkResultListener).
 */
public class gameLink extends BaseFragment {
    /** The unit index of the board being played. */
    public static int levelIndex;
    public LinearLayout tileRows;
    public TextView timesView, rateView, selectedTile;
    /**
     * attemptCount counts pair tries or answers, matchCount the correct ones, and pairCount the
     * pairs dealt. Together they drive the accuracy and the cleared-board test.
     */
    public int attemptCount, matchCount, pairCount;
    /**
     * 0 means the clock has not started yet; showStats then shows 0:00.
     */
    public long startTime;
    public CountDownTimer timer;
    /**
     * Only the reply with this key is accepted, so a reply to an earlier startGame is dropped.
     */
    public String requestKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "GameLink";
        return inflater.inflate(R.layout.fragment_gamelink, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles(MainApp.currentBook.bookName, getString(R.string.game_link));
        tileRows = rootView.findViewById(R.id.llLinkItem);
        timesView = rootView.findViewById(R.id.tvTimes);
        rateView = rootView.findViewById(R.id.tvRate);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.dismissOverlays();
                // The back arrow returns to the unit list.
                mainActivity.navController.navigate(R.id.id_gameunit, null, null);
            }
        });
        startGame();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown is cancelled here so that its onFinish cannot open the finish dialog after
        // the view is gone.
        stopTimer();
    }

    /** Loads the words of AppState.currentUnit and deals a new board. */
    public void startGame() {
        // Any running countdown is stopped first, so a new round never runs beside an old one.
        stopTimer();
        levelIndex = AppState.currentIndex;
        clearBoard();
        requestKey = new ApiRequest(mainActivity).request("123", AppState.currentUnit);
    }

    protected void clearBoard() {
        tileRows.removeAllViews();
    }

    @Override
    public void onResponse(int code, String key, JSONArray data, String status, byte[] bytes) {
        // Replies to other codes, or to an earlier request of this page, are ignored.
        if (code != 123 || !key.equals(requestKey)) return;
        if (data == null || data.length() == 0) {
            Toast.makeText(mainActivity, data == null ? "未获取到单词！" : "内容整理中...", Toast.LENGTH_SHORT).show();
            return;
        }
        deal(data);
    }

    /** Deals the board of the unit's words (rows: word, meaning). */
    protected void deal(JSONArray data) {
        // At most six pairs, chosen at random.
        ArrayList<Integer> order = new ArrayList<>();
        // Rows are picked in random order. For example, 9 rows give pairCount 6, so 6 words are
        // used; 4 rows give 4.
        for (int i = 0; i < data.length(); i++) order.add(i);
        Collections.shuffle(order);
        pairCount = Math.min(6, order.size());
        ArrayList<TextView> tiles = new ArrayList<>();
        for (int i = 0; i < pairCount; i++) {
            JSONArray row = data.optJSONArray(order.get(i));
            // The word tile and the meaning tile share the tag i, which is how a match is
            // recognised.
            tiles.add(tile(row.optString(0), i));
            tiles.add(tile(row.optString(1), i));
        }
        Collections.shuffle(tiles);
        LinearLayout row = null;
        for (int i = 0; i < tiles.size(); i++) {
            // A new row starts every four tiles. 12 tiles make three full rows; 10 tiles make rows
            // of 4, 4 and 2, and the 2 stretch wider because each tile has weight 1.
            if (i % 4 == 0) {
                row = new LinearLayout(mainActivity);
                tileRows.addView(row);
            }
            row.addView(tiles.get(i));
        }
        selectedTile = null;
        attemptCount = matchCount = 0;
        // The clock starts only on the first tap (see TileClickListener).
        startTime = 0;
        showStats();
    }

    private TextView tile(String text, int pair) {
        TextView tile = new TextView(mainActivity);
        int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp80), 1f);
        params.setMargins(margin, margin, margin, margin);
        tile.setLayoutParams(params);
        tile.setGravity(Gravity.CENTER);
        tile.setTextColor(0xFFFFFFFF);
        tile.setTextSize(15);
        tile.setText(text);
        tile.setTag(pair);
        tile.setBackgroundResource(R.drawable.shape_gameitem_default);
        tile.setOnClickListener(new TileClickListener());
        return tile;
    }

    public class TileClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final TextView tile = (TextView) v;
            // The first tap of a round starts the clock.
            if (startTime == 0) startTimer();
            if (selectedTile == null || selectedTile == tile) {
                // The first pick is highlighted, and tapping the same tile again clears the pick.
                // Neither case counts as an attempt.
                selectedTile = selectedTile == null ? tile : null;
                tile.setBackgroundResource(selectedTile == null ? R.drawable.shape_gameitem_default : R.drawable.shape_gameitem_select);
                return;
            }
            final TextView first = selectedTile;
            selectedTile = null;
            attemptCount++;
            // Tags are the boxed pair indices, so equals compares the numbers. Matched tiles are
            // blanked and made unclickable, so they cannot be picked again.
            if (first.getTag().equals(tile.getTag())) {
                matchCount++;
                for (TextView t : new TextView[]{first, tile}) {
                    t.setText("");
                    t.setOnClickListener(null);
                    t.setClickable(false);
                    t.setBackgroundResource(R.drawable.shape_gameitem_disapear);
                }
                showStats();
                // The last pair ends the round as a cleared board. Earlier pairs only play the
                // right sound.
                if (matchCount == pairCount) {
                    finish(false);
                } else {
                    mainActivity.playRightSound();
                }
                return;
            }
            first.setBackgroundResource(R.drawable.shape_gameitem_wrong);
            tile.setBackgroundResource(R.drawable.shape_gameitem_wrong);
            mainActivity.playWrongSound();
            showStats();
            // After 500 ms both tiles return to the default look. A tile the player has meanwhile
            // picked again as selectedTile keeps its highlight.
            tile.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (TextView t : new TextView[]{first, tile}) {
                        if (t != selectedTile) t.setBackgroundResource(R.drawable.shape_gameitem_default);
                    }
                }
            }, 500);
        }
    }

    /** The time limit of a round in seconds. */
    protected int timeLimit() {
        return MainApp.currentBook.gameParam0;
    }

    /** The accuracy in percent that passes a cleared board. */
    protected int passRate() {
        return MainApp.currentBook.gameParam1;
    }

    protected void startTimer() {
        startTime = SystemClock.elapsedRealtime();
        // The countdown lasts timeLimit() seconds and ticks every 200 ms to refresh the clock and
        // accuracy text.
        timer = new CountDownTimer(timeLimit() * 1000L, 200) {
            @Override
            public void onTick(long millisUntilFinished) {
                showStats();
            }

            @Override
            public void onFinish() {
                // timer is cleared before finish, whose stopTimer then has nothing to cancel.
                timer = null;
                showStats();
                finish(true);
            }
        }.start();
    }

    protected void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void showStats() {
        // Elapsed seconds are shown as minutes and seconds; 75 s shows 1:15. The accuracy is
        // matches per attempt, so 6 matches in 8 attempts shows 75.00%, and no attempts shows
        // dashes.
        long seconds = startTime == 0 ? 0 : (SystemClock.elapsedRealtime() - startTime) / 1000;
        timesView.setText(String.format(Locale.CHINESE, "用时  %d:%02d", seconds / 60, seconds % 60));
        rateView.setText(attemptCount == 0 ? "正确率  --"
                : String.format(Locale.CHINESE, "正确率  %.2f%%", matchCount * 100.0 / attemptCount));
    }

    /** The round is over: time ran out (a loss), or the board is cleared (a pass, or not good enough). */
    public void finish(boolean timeUp) {
        stopTimer();
        // The outcome is -1 when time ran out, otherwise 1 if the accuracy reaches passRate and 0
        // if not. For example, with passRate 80, 6 of 8 (75%) gives 0. With no attempts the rate
        // counts as 0.
        double rate = attemptCount == 0 ? 0 : matchCount * 100.0 / attemptCount;
        int outcome = timeUp ? -1 : rate >= passRate() ? 1 : 0;
        if (timeUp) {
            mainActivity.playWrongSound();
        } else {
            mainActivity.playEffectSound();
        }
        new GameFinishDialog(mainActivity, timesView.getText().toString(), rateView.getText().toString(), outcome,
                new GameLinkResultListener(this)).show();
    }
}
