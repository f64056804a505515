/*
 * Shows the end-of-unit result screen for word study and offers the ways to leave it. It reads the
 * current unit's read, write and use scores and reveals four rows of stars tier by tier on a
 * countdown timer. onViewCreated binds the views, picks a pass or fail animation, wires the back
 * icon, the word menu and the two bottom buttons, and then starts ScoreTimer. Each tick calls the
 * next showTierNN method, and onFinish applies all five tiers without sound. The unit and its word
 * list are captured from MainApp.currentBook when the fragment is constructed, and the next-unit
 * button may advance currentBook's unit index and currentUnit before navigating.
 */
package com.nordetor.mjxxyytbx.columns.word;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.navigation.NavController;

import app.core.main.PurchaseDialog;
import app.common.core.model.WordItem2;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.GifView;

import java.util.ArrayList;

//单词-学习结束界面
public class WordFinish extends BaseFragment {

    //计时器跳动次数
    public int tickCount;

    /**
     * Both buttons are assigned in onViewCreated; NavClickListener tells them apart by reference
     * and picks the action from each button's current text.
     */
    public Button selectUnitButton;
    public Button nextButton;
    //timer
    public ScoreTimer timer;

    //声明一颗星星
    public ImageView readStar1;
    /**
     * Star N of the read, write and use rows lights when that score is strictly above the Nth
     * threshold: 30, 50, 60, 80 or 90.
     */
    public ImageView readStar2;
    public ImageView readStar3;
    public ImageView readStar4;
    public ImageView readStar5;

    public ImageView writeStar1;
    public ImageView writeStar2;
    public ImageView writeStar3;
    public ImageView writeStar4;
    public ImageView writeStar5;

    public ImageView useStar1;
    public ImageView useStar2;
    public ImageView useStar3;
    public ImageView useStar4;
    public ImageView useStar5;

    /**
     * The total row compares the sum of the three scores against three times the row threshold, so
     * 90, 150, 180, 240 and 270.
     */
    public ImageView totalStar1;
    public ImageView totalStar2;
    public ImageView totalStar3;
    public ImageView totalStar4;
    public ImageView totalStar5;

    /**
     * Both are fixed at construction, so a later change of MainApp.currentBook.currentUnit, as the
     * next-unit button makes, does not affect this instance.
     */
    public final BookInfo.UnitInfo unitInfo;
    public final ArrayList<WordItem2> wordList;

    public WordFinish() {
        // Construction needs currentBook and its currentUnit to be set, or dereferencing them
        // throws.
        unitInfo = MainApp.currentBook.currentUnit;
        wordList = unitInfo.m_wordlist;
    }

    /**
     * Pops up the unit's words as a menu and opens word study at the chosen word.
     */
    public class UnitMenuListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // With no word list the click does nothing, not even the click sound.
            if (wordList == null) return;

            hostActivity.playClickSound();

            PopupMenu popupMenu = new PopupMenu(hostActivity, v);
            Menu menu = popupMenu.getMenu();
            int iNum = wordList.size();
            // Item ids are the list index plus one and the menu order follows the list, so the
            // click handler subtracts one to recover the index.
            for (int i = 0; i < iNum; i++) {
                WordItem2 it = wordList.get(i);
                menu.add(Menu.NONE, i + 1, i, it.word);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    hostActivity.playClickSound();
                    // Setting StudyingIndex before navigating makes word study open at the picked
                    // word; for example, the third entry has id 3 and sets index 2.
                    unitInfo.StudyingIndex = item.getItemId() - 1;
                    hostActivity.navController.navigate(R.id.id_wordmain, null, null);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Shared by both bottom buttons; every branch either returns early or sets navcon and navid
     * for the single navigate call at the end.
     */
    public class NavClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            NavController navcon;
            int navid;

            if (v == selectUnitButton) {
                //选择单元
                hostActivity.playClickSound();
                if (!selectUnitButton.getText().equals("返回首页")) {
                    navcon = hostActivity.navController;
                    navid = R.id.id_wordunit;
                } else {
                    navcon = hostActivity.navController;
                    navid = R.id.id_home;
                }
            } else if (v == nextButton) {
                if (nextButton.getText().equals("下一单元")) {
                    // A next unit exists only when unitIndex is below units.size() - 1; with 4
                    // units, index 3 is the last and the click is ignored.
                    if (MainApp.currentBook.units == null ||
                            MainApp.currentBook.unitIndex >= MainApp.currentBook.units.size() - 1)
                        return;

                    BookInfo.UnitInfo nextu = MainApp.currentBook.units.get(MainApp.currentBook.unitIndex + 1);
                    if (nextu == null) return;

                    // A unit whose userType is zero or less opens the purchase dialog and stays
                    // here, with no click sound and no change to the current unit.
                    if (nextu.userType <= 0) {
                        new PurchaseDialog(hostActivity).show();
                        return;
                    }

                    hostActivity.playClickSound();
                    // The index and currentUnit advance together so the word list screen opens on
                    // the new unit.
                    MainApp.currentBook.unitIndex++;
                    MainApp.currentBook.currentUnit = nextu;
                    navcon = hostActivity.navController;
                    navid = R.id.id_wordlist;
                } else if (nextButton.getText().equals("返回首页")) {
                    // This branch goes home without playing the click sound.
                    navcon = hostActivity.navController;
                    navid = R.id.id_home;
                } else {
                    return;
                }
            } else return;
            navcon.navigate(navid, null, null);
        }
    }

    /**
     * Example: read 55, write 40, use 70 gives a sum of 165, which lights all three single stars
     * and the total star here, because 165 is above 90.
     */
    public static void showTier30(WordFinish that, boolean withSound) {
        if (that.unitInfo.readscore > 30)
            that.readStar1.setImageLevel(1);
        if (that.unitInfo.writescore > 30)
            that.writeStar1.setImageLevel(1);
        if (that.unitInfo.usescore > 30)
            that.useStar1.setImageLevel(1);

        int sum = that.unitInfo.readscore + that.unitInfo.writescore + that.unitInfo.usescore;
        if (sum > 90)
            that.totalStar1.setImageLevel(1);

        // The sound needs at least one single score past the threshold; a total star lit on its
        // own stays silent.
        if (withSound)
            if (that.unitInfo.readscore > 30 || that.unitInfo.writescore > 30 || that.unitInfo.usescore > 30)
                that.hostActivity.playEffectSound();
    }

    /**
     * Same pattern at 50 and 150: with the example scores, read and use light, and the total
     * lights because 165 is above 150.
     */
    public static void showTier50(WordFinish that, boolean withSound) {
        if (that.unitInfo.readscore > 50)
            that.readStar2.setImageLevel(1);
        if (that.unitInfo.writescore > 50)
            that.writeStar2.setImageLevel(1);
        if (that.unitInfo.usescore > 50)
            that.useStar2.setImageLevel(1);

        int sum = that.unitInfo.readscore + that.unitInfo.writescore + that.unitInfo.usescore;
        if (sum > 150)
            that.totalStar2.setImageLevel(1);

        if (withSound)
            if (that.unitInfo.readscore > 50 || that.unitInfo.writescore > 50 || that.unitInfo.usescore > 50)
                that.hostActivity.playEffectSound();
    }

    /**
     * At 60 and 180 only use 70 passes in the example, and the total 165 does not light.
     */
    public static void showTier60(WordFinish that, boolean withSound) {
        if (that.unitInfo.readscore > 60)
            that.readStar3.setImageLevel(1);
        if (that.unitInfo.writescore > 60)
            that.writeStar3.setImageLevel(1);
        if (that.unitInfo.usescore > 60)
            that.useStar3.setImageLevel(1);

        int sum = that.unitInfo.readscore + that.unitInfo.writescore + that.unitInfo.usescore;
        if (sum > 180)
            that.totalStar3.setImageLevel(1);

        if (withSound)
            if (that.unitInfo.readscore > 60 || that.unitInfo.writescore > 60 || that.unitInfo.usescore > 60)
                that.hostActivity.playEffectSound();
    }

    /**
     * Thresholds 80 and 240; no star is ever reset to level 0 here, so earlier tiers stay lit.
     */
    public static void showTier80(WordFinish that, boolean withSound) {
        if (that.unitInfo.readscore > 80)
            that.readStar4.setImageLevel(1);
        if (that.unitInfo.writescore > 80)
            that.writeStar4.setImageLevel(1);
        if (that.unitInfo.usescore > 80)
            that.useStar4.setImageLevel(1);

        int sum = that.unitInfo.readscore + that.unitInfo.writescore + that.unitInfo.usescore;
        if (sum > 240)
            that.totalStar4.setImageLevel(1);

        if (withSound)
            if (that.unitInfo.readscore > 80 || that.unitInfo.writescore > 80 || that.unitInfo.usescore > 80)
                that.hostActivity.playEffectSound();
    }

    /**
     * Top tier: a score must exceed 90, and the sum must exceed 270, which needs an average above
     * 90.
     */
    public static void showTier90(WordFinish that, boolean withSound) {
        if (that.unitInfo.readscore > 90)
            that.readStar5.setImageLevel(1);
        if (that.unitInfo.writescore > 90)
            that.writeStar5.setImageLevel(1);
        if (that.unitInfo.usescore > 90)
            that.useStar5.setImageLevel(1);

        int sum = that.unitInfo.readscore + that.unitInfo.writescore + that.unitInfo.usescore;
        if (sum > 270)
            that.totalStar5.setImageLevel(1);

        if (withSound)
            if (that.unitInfo.readscore > 90 || that.unitInfo.writescore > 90 || that.unitInfo.usescore > 90)
                that.hostActivity.playEffectSound();
    }

    /**
     * Reveals one tier per tick in ascending order, then makes sure every tier is applied when the
     * countdown ends.
     */
    public class ScoreTimer extends CountDownTimer {
        public ScoreTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks are skipped while the activity is finishing or before the first star of each
            // row is bound.
            if (hostActivity.isFinishing()) return;
            if (readStar1 == null || writeStar1 == null || useStar1 == null || totalStar1 == null)
                return;

            // The counter advances only after the guards pass, so a skipped tick does not skip a
            // tier; counts past 5 fall through the switch and do nothing.
            tickCount++;

            switch (tickCount) {
                case 1:
                    showTier30(WordFinish.this, true);
                    break;
                case 2:
                    showTier50(WordFinish.this, true);
                    break;
                case 3:
                    showTier60(WordFinish.this, true);
                    break;
                case 4:
                    showTier80(WordFinish.this, true);
                    break;
                case 5:
                    showTier90(WordFinish.this, true);
                    break;
            }
        }

        @Override
        public void onFinish() {
            // Reapplying all five tiers silently shows every earned star even if ticks were
            // skipped; stars already lit are simply set to level 1 again.
            if (destroyed) return;
            if (hostActivity.isFinishing()) return;
            if (readStar1 == null || writeStar1 == null || useStar1 == null || totalStar1 == null)
                return;

            showTier30(WordFinish.this, false);
            showTier50(WordFinish.this, false);
            showTier60(WordFinish.this, false);
            showTier80(WordFinish.this, false);
            showTier90(WordFinish.this, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pageName is set before inflating; the layout is inflated without attaching, as a
        // fragment requires.
        pageName = "WordFinish";
        return inflater.inflate(R.layout.fragment_wordfinish, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops later onTick and onFinish calls from touching star views after the view
        // is gone.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hostActivity.setBarTitles(unitInfo.unitname, "单词学习结束");

        // An index past the end of the list, as when every word has been studied, is reset to 0 so
        // word study restarts from the first word.
        if (unitInfo.StudyingIndex >= wordList.size())
            unitInfo.StudyingIndex = 0;

        TextView title = rootView.findViewById(R.id.tvTitle);
        TextView subtitle = rootView.findViewById(R.id.tvWorden);

        selectUnitButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        TextView rightrate = rootView.findViewById(R.id.tvRightrate);
        TextView wrongcount = rootView.findViewById(R.id.tvWrongCount);

        //总成绩
        readStar1 = rootView.findViewById(R.id.ivRead1);
        readStar2 = rootView.findViewById(R.id.ivRead2);
        readStar3 = rootView.findViewById(R.id.ivRead3);
        readStar4 = rootView.findViewById(R.id.ivRead4);
        readStar5 = rootView.findViewById(R.id.ivRead5);

        writeStar1 = rootView.findViewById(R.id.ivWrite1);
        writeStar2 = rootView.findViewById(R.id.ivWrite2);
        writeStar3 = rootView.findViewById(R.id.ivWrite3);
        writeStar4 = rootView.findViewById(R.id.ivWrite4);
        writeStar5 = rootView.findViewById(R.id.ivWrite5);

        useStar1 = rootView.findViewById(R.id.ivUse1);
        useStar2 = rootView.findViewById(R.id.ivUse2);
        useStar3 = rootView.findViewById(R.id.ivUse3);
        useStar4 = rootView.findViewById(R.id.ivUse4);
        useStar5 = rootView.findViewById(R.id.ivUse5);

        totalStar1 = rootView.findViewById(R.id.ivTotal1);
        totalStar2 = rootView.findViewById(R.id.ivTotal2);
        totalStar3 = rootView.findViewById(R.id.ivTotal3);
        totalStar4 = rootView.findViewById(R.id.ivTotal4);
        totalStar5 = rootView.findViewById(R.id.ivTotal5);

        //显示动画
        GifView pass = rootView.findViewById(R.id.ivPass);
        // The pass animation needs a total above 180, an average above 60 per score; exactly 180
        // shows the fail animation.
        int totalscore = unitInfo.readscore + unitInfo.writescore + unitInfo.usescore;
        if (totalscore > 180) {
            pass.setMovieResource(R.drawable.animate_pass);
        } else {
            pass.setMovieResource(R.drawable.animate_fail);
        }

        //返回
        View srcview = rootView.findViewById(R.id.ivBack);
        srcview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hostActivity.playClickSound();
                int id;
                // A unit whose _id is -100 returns to the word book screen; any other unit returns
                // to its word list.
                if (unitInfo._id == -100)
                    id = R.id.id_wordbook;
                else id = R.id.id_wordlist;
                hostActivity.navController.navigate(id, null, null);
            }
        });

        //菜单： 选择单词
        srcview = rootView.findViewById(R.id.ivMenu);
        srcview.setOnClickListener(new UnitMenuListener());

        title.setText(unitInfo.fullName);
        subtitle.setText("恭喜完成本单元！");

        rightrate.setText(unitInfo.wordrightrate);
        // The int count goes through String.valueOf because setText(int) would treat it as a
        // string resource id.
        wrongcount.setText(String.valueOf(unitInfo.wordwrongcount));

        //显示布局 处理逻辑
        if (MainApp.currentBook.units == null ||
                MainApp.currentBook.unitIndex >= MainApp.currentBook.units.size() - 1) {
            // On the last unit, or when the book has no units, the next button becomes a home
            // button and keeps the visibility the layout gives it.
            nextButton.setText("返回首页");
        } else {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText("下一单元");
        }
        selectUnitButton.setVisibility(View.VISIBLE);
        // With this text, NavClickListener sends the button to unit selection.
        selectUnitButton.setText("选择单元");

        NavClickListener navclick = new NavClickListener();
        selectUnitButton.setOnClickListener(navclick);
        nextButton.setOnClickListener(navclick);

        // Resetting tickCount makes a recreated view replay the reveal from tier 30.
        tickCount = 0;
        // The countdown lasts 4200 ms with 800 ms ticks, so ticks near 0, 800, 1600, 2400 and 3200
        // ms cover all five tiers before onFinish.
        timer = new ScoreTimer(1200 * 3 + 600, 800);
        timer.start();
    }
}
