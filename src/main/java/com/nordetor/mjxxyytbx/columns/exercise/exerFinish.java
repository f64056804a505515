/*
 * Shows the results of a finished exercise unit: one colored circle per question in rows of five,
 * a 0 to 100 score, the share of right answers and a win or lose animation. It also uploads
 * per-question and per-unit results. All state lives in the unit object captured at construction,
 * whose question list, scores, start time and flags this fragment reads and changes. Tapping a
 * circle or a popup-menu entry sets the unit's StudyingIndex and hands off to
 * navigateToQuestionType, which picks the question screen by item type. The bottom buttons either
 * go back or reset every item and restart at question 0; onViewCreated must run first, since it
 * assigns the buttons the bottom listener compares against.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.common.core.model.ExerciseItem;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.LetterOffsets;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.GifView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class exerFinish extends BaseFragment {
    /**
     * Captured once when the fragment is built, so later changes to
     * MainApp.currentBook.currentUnit are not seen here; every listener and navigateToQuestionType
     * read this same object.
     */
    public final BookInfo.UnitInfo unitInfo;
    /**
     * Assigned in onViewCreated only when the unit has questions; BottomButtonListener tells the
     * two buttons apart by comparing these references.
     */
    public Button nextButton;
    public Button prevButton;

    /**
     * 构造函数
     */
    public exerFinish(){
        unitInfo = MainApp.currentBook.currentUnit;
    }

    @Override
    public View onCreateView(LayoutInflater inflat, ViewGroup cntr, Bundle sdInst) {
        pageName = "ExerFinish";
        return inflat.inflate(R.layout.fragment_exerfinish, cntr, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View v, Bundle sdInst) {
        super.onViewCreated(v, sdInst);
        // An _id of -400 marks the wrong-answer book (错题本) rather than a normal unit; the same
        // check picks the back target and the fallback route at the end of this method.
        if (unitInfo._id == -400)
            mainActivity.setBarTitles("错题本", "测验结果");
        else
            mainActivity.setBarTitles("同步练习", "测验结果");

        // With no questions there is nothing to show, so the else branch at the end navigates away
        // instead.
        if (unitInfo.m_exerlist != null && unitInfo.m_exerlist.size() > 0) {
            TextView tvTitle = rootView.findViewById(R.id.tvTitle);
            TextView tvWorden = rootView.findViewById(R.id.tvWorden);
            prevButton = rootView.findViewById(R.id.btPre);
            nextButton = rootView.findViewById(R.id.btNxt);
            TextView tvScore = rootView.findViewById(R.id.tvScore);
            TextView tvRightrate = rootView.findViewById(R.id.tvRightrate);
            LinearLayout llResult = rootView.findViewById(R.id.llResult);

            tvTitle.setText(unitInfo.fullName);
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.playClickSound();
                    mainActivity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
                }
            });
            rootView.findViewById(R.id.ivMenu).setOnClickListener(new ResultMenuListener());
            // totlerightscore sums each item's nonnegative score; rightCount counts items scoring
            // 3 or more.
            int totlerightscore = 0, rightCount = 0;
            tvWorden.setText("成绩单");

            int qtncnt = unitInfo.m_exerlist.size();
            if (qtncnt > 0) {
                LinearLayout llrow = null;
                TextView tvfmrm = null;
                QuestionClickListener  mQustionClick = new QuestionClickListener();
                for (int i = 0; i < qtncnt; i++) {
                    // Every fifth question starts a new row: a horizontal row, a 1dp gray
                    // separator below it, and a label naming the range of questions the row holds.
                    if (i % 5 == 0) {
                        llrow = new LinearLayout(mainActivity);
                        LinearLayout.LayoutParams llp =
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                        llp.gravity = Gravity.CENTER;
                        llrow.setLayoutParams(llp);
                        llrow.setOrientation(LinearLayout.HORIZONTAL);
                        llrow.setGravity(Gravity.CENTER);
                        llrow.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        llrow.setBackgroundColor(getResources().getColor(R.color.colorAccentBKLT));
                        llResult.addView(llrow);
                        View vSpt = new View(mainActivity);
                        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        lps.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        vSpt.setLayoutParams(lps);
                        vSpt.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
                        llResult.addView(vSpt);

                        // adding 100 and dropping the first digit gives two-digit numbers with a leading zero
                        String sqf = String.valueOf((i / 5) * 5 + 100 + 1).substring(1) + "到"
                                + String.valueOf((i / 5 + 1) * 5 + 100).substring(1) + "题：";
                        // The label above assumes a full row of five: for i = 5 it builds 106 and
                        // 110, cut to "06到10题：". The last row's label is recomputed after the
                        // loop.
                        tvfmrm = new TextView(mainActivity);
                        LinearLayout.LayoutParams lpsfmrm =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                        lpsfmrm.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        tvfmrm.setLayoutParams(lpsfmrm);
                        tvfmrm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tvfmrm.setText(sqf);
                        tvfmrm.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        llrow.addView(tvfmrm);
                    }
                    // One 32dp circle per question; its tag holds the question index so
                    // QuestionClickListener can read it back.
                    TextView answButton = new TextView(mainActivity);

                    LinearLayout.LayoutParams mFillPar =
                            new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp32), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                    mFillPar.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    answButton.setLayoutParams(mFillPar);
                    answButton.setTextColor(getResources().getColor(R.color.colorAndroidText));

                    ExerciseItem currexer = unitInfo.m_exerlist.get(i);
                    // Negative scores mean unanswered and count as 0 toward the total.
                    totlerightscore += Math.max(currexer.score, 0);
                    int background;
                    // Gray for a score below 0, the right shape for 3 or more, the wrong shape for
                    // 0 to 2; only the right case raises rightCount.
                    if (currexer.score < 0) {
                        background = R.drawable.shape_oval_gray;
                    } else if (currexer.score >= 3) {
                        ++rightCount;
                        background = R.drawable.shape_oval_right;
                    } else {
                        background = R.drawable.shape_oval_wrong;
                    }
                    answButton.setBackgroundResource(background);
                    answButton.setTag(i);
                    answButton.setOnClickListener(mQustionClick);
                    llrow.addView(answButton);
                    // Uploads this question's result once: only for units with a positive id, only
                    // while m_Exerstate is not 1 (it is set to 1 near the end of this method) and
                    // only if the item is not yet marked submitted, which it then is.
                    if (unitInfo._id > 0 && unitInfo.m_Exerstate != 1 && !currexer.submitted) {
                        new ApiRequest(mainActivity).request(String.valueOf(130),
                                String.valueOf(i), String.valueOf(currexer.id),
                                String.valueOf(currexer.score),
                                String.valueOf(currexer.percent),
                                currexer.userAnswer);
                        currexer.submitted = true;
                    }
                }
                // Relabels the last row with its real end: with 12 questions last is 11, first is
                // 111 giving "11", and 11 % 5 + 111 = 112 giving "12", so "11到12题：". tvfmrm is set
                // here because i = 0 always built a row.
                int last = qtncnt - 1;
                int first = (last / 5) * 5 + 100 + 1;
                String sqf = String.valueOf(first).substring(1) + "到"
                        + String.valueOf(last % 5 + first).substring(1) + "题：";
                tvfmrm.setText(sqf);
            }
            /* 保存成绩 */
            int maxscore = qtncnt * 5 > totlerightscore ? totlerightscore : qtncnt * 5;
            double exerscore = maxscore * 20.0 / qtncnt;
            // Chinese locale symbols use "." as the decimal point, which lets the
            // Double.parseDouble below read the formatted text back.
            String formatScore = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.CHINESE)).format(exerscore);
            tvScore.setText(formatScore);
            // Right rate as a percentage with one decimal: 7 right of 12 gives 58.3%. The same
            // string is shown, uploaded and stored on the unit.
            String rightRate = new DecimalFormat("0.0%", new DecimalFormatSymbols(Locale.CHINESE)).format((double) rightCount / qtncnt);
            tvRightrate.setText (rightRate);
            GifView ivPass = rootView.findViewById(R.id.ivPass);
            // A score of exactly 80.0 gets a lose animation; only scores above 80 pick a random
            // win one.
            if (Double.parseDouble(formatScore) > 80)
                ivPass.setMovieResource(LetterOffsets.winGifs[new Random().nextInt(LetterOffsets.winGifs.length)]);
            else
                ivPass.setMovieResource(LetterOffsets.loseGifs[new Random().nextInt(LetterOffsets.loseGifs.length)]);
            // Uploads the unit total only for positive ids and only when dataupdated is set;
            // clearing the flag afterwards stops a repeat upload when the view is rebuilt.
            if (unitInfo._id > 0 && unitInfo.dataupdated) {
                Date dnow = new Date();
                // Seconds since m_ExerStarttime, which must be non-null here; the retry button
                // resets it to the current time.
                int timeused = (int) ((dnow.getTime() - unitInfo.m_ExerStarttime.getTime()) / 1000);
                // The score is sent as an integer in tenths: 80.0 becomes 800, and the same value
                // is kept as exerlastscore.
                int scorex10 = (int) (Math.round(exerscore * 10));

                ApiRequest request = new ApiRequest(mainActivity);
                HashMap<String, String> params = new HashMap<>();
                params.put("funcid", String.valueOf(131));
                params.put("unitid", String.valueOf(unitInfo._id));
                params.put("score", String.valueOf(scorex10));
                params.put("rightrate", rightRate);
                params.put("usetimes", String.valueOf(timeused));
                request.setParams(params);
                request.method = 1;
                request.url = "https://app.service.example/v3/exerdata/submitexerunit";
                // Runs on ApiRequest's shared executor; the unit fields below are updated right
                // away, without waiting for a reply.
                request.executeOnExecutor(ApiRequest.executor, new String[0]);
                unitInfo.exerlastscore = scorex10;
                unitInfo.exerrightrate = rightRate;
                unitInfo.dataupdated = false;
            }
            // Marking the unit finished stops the per-question uploads on later rebuilds of this
            // screen while the state stays 1.
            unitInfo.m_Exerstate = 1;
            // The bottom buttons are reused with new labels: next becomes retry (重来) and previous
            // becomes back (返回).
            nextButton.setText("重来");
            prevButton.setText("返回");
            BottomButtonListener mBottomClick = new BottomButtonListener();
            prevButton.setOnClickListener(mBottomClick);
            nextButton.setOnClickListener(mBottomClick);
        }
        else
            mainActivity.navController.navigate(unitInfo._id ==-400? R.id.id_home: R.id.id_exerciseunit, null, null);
    }

    /**
     * Back returns to the wrong-answer book or the unit start page, matching the top-left back
     * icon; retry clears the answers and opens the first question's screen.
     */
    public class BottomButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                mainActivity.playClickSound();
                mainActivity.navController.navigate(unitInfo._id ==-400? R.id.id_exerbook: R.id.id_exerstart, null, null);
            }
            else if (view == nextButton) {
                mainActivity.playClickSound();
                int qtncnt = unitInfo.m_exerlist.size();
                // With an empty list nothing is reset and no navigation happens.
                if (qtncnt > 0) {
                    for (int i =0;i<qtncnt;i++){
                        ExerciseItem currexer = unitInfo.m_exerlist.get (i);
                        // Setting score to -1 returns each item to the unanswered state that this
                        // screen draws gray.
                        currexer.score = -1;
                        currexer.percent = -1;
                        currexer.userAnswer = "";
                    }
                    // Restarting at index 0 with a fresh start time makes the next usetimes count
                    // from this tap.
                    unitInfo.StudyingIndex = 0;
                    unitInfo.m_ExerStarttime = new Date();
                    navigateToQuestionType(exerFinish.this, 0);
                }
            }
        }
    }

    /**
     * Lists every question title in a popup so any question can be opened directly from the menu
     * icon.
     */
    public class ResultMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Returns without sound or menu when the unit has no question list.
            if (unitInfo.m_exerlist == null) return;
            mainActivity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(mainActivity, v);
            Menu menu = popupMenu.getMenu();
            int qtncnt = unitInfo.m_exerlist.size();
            // Item ids are index + 1 and the order is the index, so entries appear in question
            // order and no id is 0.
            for (int i=0;i<qtncnt;i++){
                ExerciseItem currexer = unitInfo.m_exerlist.get(i);
                menu.add(0, i+1, i, currexer.title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    mainActivity.playClickSound();
                    // Subtracting 1 turns the menu id back into the question index: the third
                    // entry has id 3 and opens index 2.
                    int idx=item.getItemId()-1;
                    unitInfo.StudyingIndex = idx;
                    navigateToQuestionType(exerFinish.this, idx);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Shared by all circles; the index comes from the tag set when each circle was built, and
     * StudyingIndex is set to it before navigating, as the other listeners do.
     */
    public class QuestionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mainActivity.playClickSound();
            int sidx = (int) v.getTag();
            unitInfo.StudyingIndex = sidx;
            navigateToQuestionType(exerFinish.this, sidx);
        }
    }

    /**
     * 根据题目类型导航到相应的Fragment
     * @param fragment 当前Fragment
     * @param position 题目在列表中的位置
     */
    public static void navigateToQuestionType(exerFinish fragment, int position) {
        // Picks the destination from the item's type: types 1 to 9, 11, 14, 15 and 16 each have
        // their own screen, and 13 shares the type-11 screen. Any other type leaves navigation
        // unchanged. position must be a valid index into m_exerlist.
        switch (fragment.unitInfo.m_exerlist.get (position).type) {
            case 1:
                fragment.mainActivity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                fragment.mainActivity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                fragment.mainActivity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                fragment.mainActivity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                fragment.mainActivity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                fragment.mainActivity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                fragment.mainActivity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                fragment.mainActivity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                fragment.mainActivity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
                fragment.mainActivity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 13:
                fragment.mainActivity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                fragment.mainActivity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                fragment.mainActivity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                fragment.mainActivity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }
}
