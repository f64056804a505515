/*
 * Runs one matching exercise from the current unit. onViewCreated splits the question text into
 * rows that each hold one blank, builds two linked TextViews for every shuffled answer option, and
 * restores any earlier answer and result. DragTouchListener, attached to the drag area, moves a
 * floating copy of an option with the finger and drops it into the blank it overlaps most,
 * counting each accepted drop in attemptCount. submitAnswers reads the blanks back in order,
 * compares them with the caret-separated answer, marks the rows, scores the item and posts the
 * result. Navigation reads and writes the shared unitInfo.StudyingIndex and uses navigateToType to
 * pick the screen for the target item's type, while onResponse handles replies to the error-book
 * request.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import app.common.FileUtils;
import app.audio.ScoreUtil;
import app.common.core.model.ExerciseItem;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.WordWrapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerType5 extends BaseFragment {
    /**
     * Captured once when the fragment is created, so it reflects MainApp.currentBook.currentUnit
     * at that moment; its StudyingIndex is the shared cursor that onViewCreated reads and that the
     * navigation listeners change before switching screens.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    /**
     * The floating copy, a child of dragArea, that follows the finger during a drag; it is null
     * whenever no drag is in progress, which the move, up and cancel cases check first.
     */
    public TextView draggedView;
    public ExerciseItem currentQuestion;
    /**
     * Index i is the blank of the i-th '##'-separated sub-question and pairs with the i-th
     * '^'-separated answer; after a drop, the blank's tag holds the floating copy of the option
     * placed in it.
     */
    public ArrayList<TextView> blankViews; //[]中保存空格对应的下划线位置
    /**
     * Holds one visible chip per option, and each chip's tag is its invisible twin in dragArea.
     */
    public WordWrapView answerWrap; //[]拖动区

    public ImageView resultImage;
    public Button prevButton;
    public Button nextButton;
    /**
     * Number of drops that landed in a blank, including drops that replaced an earlier choice; it
     * feeds the 40-point part of the score.
     */
    public int attemptCount;

    public LinearLayout questionsLayout; //存放试题
    public RelativeLayout dragArea; //包含拖动区
    /**
     * Id of the last error-book request sent from this fragment; onResponse ignores replies that
     * carry any other id.
     */
    public String pendingRequestId;

    /**
     * Raw screen position of the last handled touch event, used to move draggedView by the
     * finger's change in position.
     */
    public float touchX;
    public float touchY;
    /**
     * Size of dragArea, read after layout by the runnable posted in onViewCreated; both stay 0
     * until it runs, and they bound where a dragged option may be placed.
     */
    public int dragAreaHeight;
    public int dragAreaWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "ExerType5";
        return inflater.inflate(R.layout.fragment_exertype5, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded", "SetTextI18n"})
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // Everywhere below, unit id -400 (the error book) selects its own variants: bar title,
        // back target, the remove label on the book button, and no result upload.
        super.onViewCreated(rootView, savedInstanceState);

        //-400为错题本
        activity.setBarTitles((unitInfo._id == -400) ? "错题本" : "同步练习", "匹配题");

        //检查当前题目是否存在
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() || (currentQuestion = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null) {
            //题目不存在，返回练习入口
            activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }

        // Reaching this point means currentQuestion is the non-null item at StudyingIndex; the
        // early return above skips all setup and listener registration.
        resultImage = rootView.findViewById(R.id.ivIfdo);
        questionsLayout = rootView.findViewById(R.id.llQuestions);
        answerWrap = rootView.findViewById(R.id.wwAnswer);
        dragArea = rootView.findViewById(R.id.rlDrag);
        // Posting defers the size read until after the first layout pass, when getHeight and
        // getWidth are no longer 0.
        dragArea.post(new Runnable() {
            @Override
            public void run() {
                dragAreaHeight = dragArea.getHeight();
                dragAreaWidth = dragArea.getWidth();
            }
        });
        // The listener sits on the whole drag area, so touches are matched to chips and blanks by
        // screen coordinates rather than by listeners on each view.
        dragArea.setOnTouchListener(new DragTouchListener());

        // Reset before the restore step below, which adds one for each restored filled blank.
        attemptCount = 0;

        //返回按钮
        rootView.findViewById(R.id.ivBack).setOnClickListener((view) -> {
            activity.playClickSound();
            // m_Exerstate 0 returns to the entry page, either the error book or the exercise
            // start; any other value goes to the finish page.
            if (unitInfo.m_Exerstate == 0) {
                activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            } else {
                activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });
        //菜单按钮
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        int questions_len = unitInfo.m_exerlist.size();
        // Shows a 1-based position; for example, StudyingIndex 2 in a list of 10 items shows 3/10.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（匹配题） %d/%d", unitInfo.StudyingIndex + 1, questions_len));
        //导航按钮
        prevButton = rootView.findViewById(R.id.btPre);
        prevButton.setText("上一题");
        // There is no previous item at index 0, so the button is hidden but still takes up its
        // space.
        if(unitInfo.StudyingIndex == 0){
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        nextButton =  rootView.findViewById(R.id.btNxt);
        // NavClickListener compares against the label chosen here to decide between advancing and
        // finishing, so the two strings must stay in step.
        if(unitInfo.StudyingIndex == questions_len - 1){
            nextButton.setText("结束");
        } else {
            nextButton.setText("继续");
        }

        Button goBackButton = rootView.findViewById(R.id.btGoback);
        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The extra go-to-finish button and its spacer appear only when m_Exerstate is non-zero.
        if(unitInfo.m_Exerstate == 0){
            goBackButton.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            goBackButton.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            goBackButton.setOnClickListener((view)->{
                activity.navController.navigate(R.id.id_exerfinish, null, null);
            });
        }

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("拖动选项到空格，放错重新拖放。");

        blankViews = new ArrayList<>();
        String question = currentQuestion.question;
        // A null or blank question builds no rows and no options, leaving blankViews empty.
        if(question != null && question.trim().length() > 0) {
            // Each '##' segment becomes one row with exactly one blank, which keeps blankViews
            // aligned with the answer list.
            String []questions = question.split("##");
            int questions_count = questions.length;
            for (int i = 0; i < questions_count; i++) {
                //每一题的容器，有序号、题目和下划线
                LinearLayout llOneQuestion = new LinearLayout(activity);
                LinearLayout.LayoutParams lp = FileUtils.rowParams(llOneQuestion, 0, 3, MATCH_PARENT, WRAP_CONTENT);
                lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                lp.gravity = Gravity.LEFT;
                llOneQuestion.setLayoutParams(lp);
                llOneQuestion.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                llOneQuestion.setBackgroundResource(R.drawable.shape_item_view);

                questionsLayout.addView(llOneQuestion);

                //题目中的^替换为空格
                String s = questions[i].trim().replace("^", " ");
                // A segment with no '___' gets a blank appended at its end; otherwise '___' is
                // widened to five underscores so the indexOf below can find it. Only the first
                // blank found is split out.
                if(!s.contains("___")){
                    s = s + "  _____";
                } else {
                    s = s.replace("___", "_____");
                }

                int textPosition = s.indexOf("_____");
                // Drops the one character just before the blank. Example: 'I am _____ boy' has the
                // blank at 5, so s1 is 'I am' and s2 is ' boy'. A blank at 0 gives an empty s1,
                // and an appended blank leaves s2 empty.
                String s1 = s.substring(0, textPosition > 0 ? textPosition - 1 : 0); //去除空格
                String s2 = s.substring(textPosition + 5);

                //序号
                TextView tvNumber = new TextView(activity);
                tvNumber.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                tvNumber.setLayoutParams(tvLp);
                tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvNumber.setText((i + 1) + ". ");
                tvNumber.setTextColor(getResources().getColor(R.color.colorAndroidText));
                llOneQuestion.addView(tvNumber);

                TextView tv1 = new TextView(activity);
                tv1.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                tv1.setLayoutParams(tvLp);
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv1.setText(s1);
                tv1.setTextColor(getResources().getColor(R.color.colorAndroidText));
                llOneQuestion.addView(tv1);

                //用TextView构造下划线，保存到blankViews中
                TextView tvBlank = new TextView(activity);
                // The blank is a TextView whose text is replaced by the dropped option. Each row
                // holds, in order: the number, the leading text, this blank, optional trailing
                // text and, once answered wrong, the correct answer.
                tvBlank.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                tvBlank.setLayoutParams(tvLp);
                tvBlank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvBlank.setText("_____");
                tvBlank.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tvBlank.setBackgroundResource(R.drawable.shape_wordquestion);
                llOneQuestion.addView(tvBlank);
                // Added in row order, so its index equals the sub-question number minus one.
                blankViews.add(tvBlank);

                // Trailing text is added only when something follows the blank.
                if(s2.length() > 0) {
                    TextView tv2 = new TextView(activity);
                    tv2.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    tv2.setLayoutParams(tvLp);
                    tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tv2.setText(s2);
                    tv2.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    llOneQuestion.addView(tv2);
                }
            }

            String answer = currentQuestion.answer;
            if (answer != null && answer.trim().length() > 0) {
                //这是选项
                List<String> answers_list = Arrays.asList(answer.split("\\^"));
                // Arrays.asList gives a fixed-size list that still allows the element swaps
                // Collections.shuffle needs. The shuffle changes only the chip order, while
                // scoring splits answer again in its stored order.
                Collections.shuffle(answers_list);
                int answers_count = answers_list.size();

                for (int i = 0; i < answers_count; i++) {
                    String s = answers_list.get(i).trim();
                    //选项模板
                    TextView tv1 = new TextView(activity);
                    // tv1 is the chip shown in answerWrap.
                    tv1.setGravity(Gravity.CENTER);
                    tv1.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    ViewGroup.LayoutParams tvLp1 = new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    tv1.setLayoutParams(tvLp1);
                    tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    tv1.setText(s);
                    tv1.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    tv1.setBackgroundResource(R.drawable.shape_clicktext);
                    answerWrap.addView(tv1);
                    //同一个选项在两处重复出现，两者的Tag互相指向对方
                    TextView tv2 = new TextView(activity);
                    // tv2 is the hidden twin in dragArea; it becomes visible and follows the
                    // finger while its option is dragged.
                    tv2.setGravity(Gravity.CENTER);
                    tv2.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    tv2.setLayoutParams(tvLp1);
                    tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    tv2.setText(s);
                    tv2.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    tv2.setBackgroundResource(R.drawable.shape_clicktext);
                    tv2.setVisibility(View.INVISIBLE);
                    dragArea.addView(tv2);
                    // The mutual tags let the touch listener switch between the chip and the
                    // floating copy from either side.
                    tv1.setTag(tv2);
                    tv2.setTag(tv1);
                }

                // A negative score means the item has not been scored yet, which image level 2
                // shows. Otherwise a score level of 3 or more shows level 1, and anything lower
                // shows level 0.
                if(currentQuestion.score >= 0){
                    if(currentQuestion.score >= 3){
                        resultImage.setImageLevel(1);
                    }else {
                        resultImage.setImageLevel(0);
                    }

                    String user_answer = currentQuestion.userAnswer;
                    // Restores the blanks from the caret-joined answer that submitAnswers saved,
                    // in which an unfilled blank was stored as '_____'.
                    if(user_answer != null && user_answer.trim().length() > 0) {
                        //显示上次作答结果
                        String[] answers = answer.split("\\^"); // 标准答案
                        int count = answers.length;

                        String[] user_answers = user_answer.split("\\^"); //用户上次作答

                        for(int i = 0; i < count; i++) {
                            String ans = answers[i].trim();
                            TextView tvBlank = blankViews.get(i);
                            user_answer = user_answers[i].trim();
                            // Only the text is set, not the tag, so a restored blank cannot be
                            // picked up again and every chip stays available in the answer area.
                            tvBlank.setText(user_answer); //替换下划线显示用户答案
                            // A restored answer was placed by a drop, so it counts as one.
                            if (!user_answer.equals("_____")) attemptCount++;
                            if (user_answer.trim().equals(ans)) {
                                tvBlank.setBackgroundResource(R.drawable.shape_wordquestionright);
                            } else {
                                tvBlank.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                                //在题目行末尾显示标准答案
                                TextView tv4 = new TextView(activity);
                                LinearLayout.LayoutParams stdLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                                stdLp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                tv4.setLayoutParams(stdLp);
                                tv4.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                tv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                tv4.setText(ans);
                                tv4.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                tv4.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                                // The correct-answer view is stored as the row's tag so that
                                // submitAnswers reuses it instead of adding a second one.
                                LinearLayout parent = (LinearLayout) tvBlank.getParent();
                                parent.addView(tv4);
                                parent.setTag(tv4);
                            }
                        }
                    }
                } else {
                    resultImage.setImageLevel(2);
                }
            }
        }

        // Captured into a local so the click lambda below uses this item's id.
        int questionId = currentQuestion.id;
        Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
        if(unitInfo._id == -400) {
            btAddexercise.setText("移出错题本");
            Drawable drawable2 = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexercise.setCompoundDrawables(null, drawable2, null, null);
        }else {
            btAddexercise.setText("加入错题本");
            Drawable drawable1 = getResources().getDrawable(R.drawable.ic_add_word);
            drawable1.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexercise.setCompoundDrawables(null, drawable1, null, null);
        }

        btAddexercise.setOnClickListener((view)->{
            // An id of 0 or less sends nothing.
            if (questionId > 0) {
                MainApp.currentBook.exerBookChanged = true;
                // Sends request code 132 with the item id and the unit id; keeping the returned id
                // lets onResponse match this reply.
                pendingRequestId = new ApiRequest(activity).request(String.valueOf(132), String.valueOf(questionId), String.valueOf(unitInfo._id));
            }
        });

        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        // Handled as a touch rather than a click: the down event swaps in the pressed background,
        // and the up event restores it and submits.
        rootView.findViewById(R.id.btOK).setOnTouchListener((v, m) -> {
            if(m.getAction() == MotionEvent.ACTION_DOWN){
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (m.getAction() == MotionEvent.ACTION_UP || m.getAction() == MotionEvent.ACTION_CANCEL){
                v.setBackgroundResource(R.drawable.gradual_yellow);
                // A cancelled press (the parent took the gesture) submits nothing.
                if (m.getAction() == MotionEvent.ACTION_CANCEL) return false;
                activity.playClickSound();
                submitAnswers(exerType5.this);
            }
            // Returning false leaves the event to the view's own handling.
            return false;
        });

        //布局完成后调整各题的字体大小
        questionsLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, so each row's width is known; fitTextToWidth skips rows whose
                // content width is still 1 or less.
                int blankCount = blankViews.size();
                for(int i = 0; i < blankCount; i++) {
                    LinearLayout ll = (LinearLayout) blankViews.get(i).getParent();
                    fitTextToWidth(ll);
                }
            }
        });
    }

    /**
     * 调整字体大小，防止显示不完整。
     * @param ll 一个水平的LinearLayout，其下是若干个TextView。
     */
    public final void fitTextToWidth(LinearLayout ll){
        // For every child, adds the measured text width plus horizontal padding and margins, which
        // is roughly the width the row needs on one line. Every child must be a TextView whose
        // layout params support margins.
        float totalWidth = 0;
        int count = ll.getChildCount();
        for(int j = 0; j < count; j++) {
            TextView textView = (TextView) ll.getChildAt(j);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            totalWidth += textView.getPaint().measureText(textView.getText().toString()) + textView.getPaddingLeft() + textView.getPaddingRight() + marginLayoutParams.leftMargin;
            totalWidth += marginLayoutParams.rightMargin;
        }

        float targetWidth = (ll.getWidth() - ll.getPaddingLeft() - ll.getPaddingRight());
        // While the row is wider than its content area, every child shrinks by 2 px and the total
        // is measured again. Example: 820 needed against 700 available repeats until the total
        // fits. The >1 checks skip rows that are empty or not yet laid out.
        while (totalWidth > 1 && targetWidth > 1 && totalWidth > targetWidth) {
            totalWidth = 0;
            for(int j = 0; j < count; j++) {
                TextView textView = (TextView) ll.getChildAt(j);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() - 2);
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                totalWidth += textView.getPaint().measureText(textView.getText().toString()) + textView.getPaddingLeft() + textView.getPaddingRight()  + marginLayoutParams.leftMargin;
                totalWidth += marginLayoutParams.rightMargin;
            }
        }
    }

    /**
     * 根据Menu和Button跳转到相应题型
     * @param index unitInfo.m_exerlist的索引，试题在unitInfo.m_exerlist中的位置
     */
    public static void navigateToType(exerType5 fragment, int index) {
        // Picks the destination from the type of the item at index. Types 11 and 13 share one
        // screen, and any type not listed leaves the current screen in place, even though the
        // callers have already set StudyingIndex.
        NavController navController = fragment.activity.navController;
        switch (fragment.unitInfo.m_exerlist.get(index).type){
            case 1:
                navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                // Items of type 5 lead back to this screen's own destination.
                navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                navController.navigate(R.id.id_exertype16, null, null);
                break;
            default:
                break;
        }
    }

    /**
     * 提交并判断作答结果，显示和设置起本题成绩
     */
    public static void submitAnswers(exerType5 fragment) {
        // Does nothing when the item has no answer. Otherwise it needs at least as many blanks as
        // there are '^'-separated answers, pairing answer i with blankViews entry i.
        String answer = fragment.currentQuestion.answer;
        if(answer != null && answer.trim().length() > 0) {
            String []answers = answer.split("\\^"); //标准答案
            int count = answers.length;
            int rightCount = 0;

            StringBuilder strBuilder = new StringBuilder();
            for(int i = 0; i < count; i++) {
                String ans = answers[i].trim();
                TextView tvBlank = fragment.blankViews.get(i);
                // The blank's current text is the user's choice; an unfilled blank reads '_____'
                // and is saved and compared as such.
                String user_answer = tvBlank.getText().toString().trim();
                strBuilder.append(user_answer);
                strBuilder.append("^");

                // The comparison is exact after trimming, so case and inner spacing must match the
                // stored answer.
                if (user_answer.trim().equals(ans)) {
                    rightCount++;
                    tvBlank.setBackgroundResource(R.drawable.shape_wordquestionright);
                } else {
                    tvBlank.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                    LinearLayout parent = (LinearLayout) tvBlank.getParent();
                    // The row's tag caches the correct-answer view, whether it was added here or
                    // when a wrong answer was restored, so repeated submits show it only once.
                    TextView tvStd = (TextView)parent.getTag();
                    if (tvStd == null) {
                        //添加一个TextView显示标准答案
                        tvStd = new TextView(fragment.activity);
                        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                        tvLp.setMargins(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, 0, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                        tvStd.setLayoutParams(tvLp);
                        tvStd.setPadding(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        tvStd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tvStd.setText(ans);
                        tvStd.setTextColor(fragment.getResources().getColor(R.color.colorAndroidText));
                        tvStd.setBackgroundColor(fragment.getResources().getColor(R.color.colorLightText));
                        parent.addView(tvStd);
                        parent.setTag(tvStd);
                    }
                    //调整字体大小以完整显示
                    fragment.fitTextToWidth(parent);
                }
            }

            // Removes the trailing '^'; for example, three blanks with the last one unfilled give
            // 'a^b^_____'.
            strBuilder.deleteCharAt(strBuilder.length() - 1);
            String userAnswers = strBuilder.toString();
            //答对比例占60分，拖放次数占40分
            double right = rightCount;
            // Score is 60 × right / count plus right × 40 / attempts, rounded. Example: 4 blanks,
            // 3 right after 5 accepted drops gives 45 + 24 = 69. All 4 right in 4 drops gives 60 +
            // 40 = 100. Answers restored from an earlier visit count as one drop each, and with no
            // drops at all only the 60-point part counts.
            double baseScore = 60.0 * right / count;
            int attempts = fragment.attemptCount;
            // ScoreUtil.scoreToLevel turns the raw value into the level stored as the item's
            // score, and a level of 3 or more shows result image level 1.
            int scoreFirstTime = ScoreUtil.scoreToLevel(attempts > 0 ? baseScore + right * 40.0 / attempts : baseScore);
            if(scoreFirstTime >= 3){
                fragment.resultImage.setImageLevel(1);
            }else {
                fragment.resultImage.setImageLevel(0);
            }

            fragment.currentQuestion.score = scoreFirstTime;
            fragment.currentQuestion.userAnswer = userAnswers;
            // Only units with a positive id post the result: request code 130 with the record id,
            // item id, score, a fixed '0' and the joined answers. The error book keeps the result
            // only on the item.
            if (fragment.unitInfo._id > 0) {
                fragment.unitInfo.dataupdated = true;
                new ApiRequest(fragment.activity).request(
                        String.valueOf(130),
                        String.valueOf(fragment.currentQuestion.recordId),
                        String.valueOf(fragment.currentQuestion.id),
                        String.valueOf(fragment.currentQuestion.score),
                        "0",
                        fragment.currentQuestion.userAnswer);
            }
            // Set once the score and answer are stored on the item, including for units that send
            // nothing.
            fragment.currentQuestion.submitted = true;
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Opens a popup that lists every item of the unit by title and jumps straight to the
            // chosen one without submitting the current answers.
            if(unitInfo.m_exerlist == null) return;

            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, view);
            Menu menu = popup.getMenu();
            int length = unitInfo.m_exerlist.size();
            for (int i = 0; i < length; i++) {
                ExerciseItem pItem = unitInfo.m_exerlist.get(i);
                // The item id is index + 1 and the order is the index, so the click handler gets
                // the index back by subtracting 1.
                menu.add(0, i + 1, i, pItem.title);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int index = item.getItemId() - 1;
                    // Sets the shared cursor before navigating so the next screen opens on the
                    // chosen item.
                    unitInfo.StudyingIndex = index;
                    navigateToType(exerType5.this, index);
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * 处理拖动，设置各拖动选项显示或隐藏等
     */
    public class DragTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each option exists twice: a chip in answerWrap and a floating copy in dragArea. A
            // drag hides the chip, shows the copy where the chip or filled blank was, and moves
            // the copy. On release it either writes the copy's text into a blank or shows the chip
            // again, and the copy is hidden in both cases.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:{//第一根手指重新触摸屏幕
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    //获得屏幕坐标，判断触摸点落在哪个选项上
                    TextView optionView = null;
                    int[]p = new int[2];
                    int child_count = answerWrap.getChildCount();
                    // Checks the chips first, in screen coordinates; optionView is reset to null
                    // after each miss, so it is null if no chip contains the point.
                    for (int i = 0; i < child_count; i++) {
                        optionView = (TextView)answerWrap.getChildAt(i);
                        optionView.getLocationOnScreen(p); // 获取在整个屏幕内的绝对坐标
                        float leftP = p[0];
                        float topP = p[1];
                        float rightP = leftP + optionView.getWidth();
                        float bottomP = topP + optionView.getHeight();
                        if ((rawX > leftP) && (rawX < rightP) && (rawY > topP) && (rawY < bottomP)) {
                            break;
                        }
                        optionView = null;
                    }

                    // When no chip is hit, looks for a filled blank, so an option already placed
                    // can be dragged out again.
                    if (optionView == null) {
                        //如果不在选项区找到，重新在试题下划线区中找
                        int blankCount = blankViews.size();
                        for (int i = 0; i < blankCount; i++) {
                            optionView = blankViews.get(i);
                            optionView .getLocationOnScreen(p);
                            float leftP = p[0];
                            float topP = p[1];
                            float rightP = leftP + optionView.getWidth();
                            float bottomP = topP + optionView.getHeight();
                            if ((rawX > leftP) && (rawX < rightP) && (rawY > topP) && (rawY < bottomP)) {
                                break;
                            }
                            optionView = null;
                        }
                        if (optionView == null) return true;
                        // A blank holds a floating copy in its tag only after a drop, so empty or
                        // restored blanks return here without starting a drag.
                        if(!(optionView.getTag() instanceof TextView)) {
                            //空格中还没有填入选项
                            return true;
                        }
                        if(optionView.getVisibility() == View.INVISIBLE){
                            return true;
                        }
                        TextView tag = (TextView)optionView.getTag(); //被拖拽的选项
                        TextView bak = (TextView)tag.getTag(); //原来的选项
                        // Emptying the blank first means that releasing outside any blank sends
                        // the option back to the answer area.
                        optionView.setText("_____");
                        optionView.setTag(null);
                        ViewGroup parent = (ViewGroup)optionView.getParent();
                        // Places the copy over the blank, using the blank's offset inside its row
                        // plus the row's offset.
                        tag.setX(optionView.getX() + parent.getX());
                        tag.setY(optionView.getY() + parent.getY());
                        tag.setVisibility(View.VISIBLE);
                        // The chip was already hidden at the drop, and this keeps it hidden until
                        // release.
                        bak.setVisibility(View.INVISIBLE);
                        optionView = tag;
                    } else {
                        //隐藏optionView，添加到draggedView中
                        TextView tag = (TextView)optionView.getTag();
                        // A hidden chip is already in a blank and cannot be taken again.
                        if(optionView.getVisibility() == View.INVISIBLE){
                            //该选项已被使用
                            return true;
                        }
                        optionView.setVisibility(View.INVISIBLE);
                        // Starts the floating copy over the chip, shifted by answerWrap's position
                        // in its parent.
                        tag.setX(optionView.getX() + answerWrap.getX());
                        tag.setY(optionView.getY() + answerWrap.getY());
                        tag.setVisibility(View.VISIBLE);
                        optionView = tag;
                    }

                    draggedView = optionView;
                    // Records the starting point that the move case measures changes from.
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                }return true;

                case MotionEvent.ACTION_POINTER_DOWN:{//增加一根手指（第二根、第三根等）触摸屏幕
                    // A second finger is not consumed, so its event goes on to the parent.
                    return false;    //事件未处理，传递给父对象
                }

                case MotionEvent.ACTION_MOVE:{//多根手指移动，目前只处理第一根
                    if (draggedView == null) return false;
                    //移动控件
                    float deltaX = touchX - event.getRawX();
                    float deltaY = touchY - event.getRawY();
                    float targetY = draggedView.getY() - deltaY;
                    float targetX = draggedView.getX() - deltaX;
                    if(targetY < 0){
                        targetY = 0;
                    }else if(targetY > dragAreaHeight - draggedView.getHeight()){
                        targetY = dragAreaHeight - draggedView.getHeight();
                    }
                    if(targetX < 0){
                        targetX = 0;
                    }else if(targetX  > dragAreaWidth - draggedView.getWidth()){
                        targetX = dragAreaWidth - draggedView.getWidth();
                    }

                    draggedView.setX(targetX);
                    draggedView.setY(targetY);
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                }return true;

                case MotionEvent.ACTION_UP:{//最后一根手指离开屏幕
                    if (draggedView == null) return false;
                    //放入重叠面积最大的空格

                    //1. 最大的面积
                    Rect optionRect1 = new Rect();
                    // Overlaps are measured on screen rectangles, so the dragged copy can be
                    // compared with blanks in other containers.
                    draggedView.getGlobalVisibleRect(optionRect1);
                    double maxIntersectionArea = 0;
                    double maxBlankArea = 0;
                    double fixedArea = (double)optionRect1.width() * optionRect1.height();
                    //2. 当前选择的view
                    TextView largestView = null;
                    int index = 0;
                    int blankCount = blankViews.size();
                    for (int i = 0; i < blankCount; i++) {
                        TextView blank = blankViews.get(i);
                        Rect blankRect = new Rect();
                        blank.getGlobalVisibleRect(blankRect);
                        //计算相交的面积
                        double intersectionArea = ScoreUtil.overlapArea(optionRect1, blankRect);
                        //如果相交面积大于其最大面积，则保存
                        if (intersectionArea > maxIntersectionArea) {
                            // Only a strictly larger overlap replaces the current best, so on a
                            // tie the earlier blank wins.
                            largestView = blank;
                            maxIntersectionArea = intersectionArea;
                            index = i;
                            maxBlankArea = (double)blankRect.width() * blankRect.height();
                        }
                    }

                    // Accepts the best blank when the overlap covers more than half of either the
                    // option or that blank. Example: an option of 200×60 = 12000 and a blank of
                    // 300×80 = 24000 accept an overlap of 7000 (over 6000) and reject one of 5000.
                    if(maxIntersectionArea > 1 && (
                            (maxIntersectionArea > fixedArea * 0.5) ||
                            (maxIntersectionArea > maxBlankArea * 0.5))){
                        largestView = blankViews.get(index);
                    }else {
                        //归位
                        largestView = null;
                    }

                    if (largestView != null) {
                        // Counted for every accepted drop, including a drop onto a blank that was
                        // already filled.
                        attemptCount++;
                        //如已经有填入则将原来的退回选项区
                        if(largestView.getTag() != null){
                            // The displaced option's chip reappears in the answer area, and its
                            // floating copy is hidden.
                            TextView bakView = (TextView)largestView.getTag();
                            TextView draggedView2 = (TextView)bakView.getTag();
                            draggedView2.setVisibility(View.VISIBLE);
                            bakView.setVisibility(View.INVISIBLE);
                        }
                        // The blank keeps the floating copy in its tag, so a later touch on the
                        // blank can drag the option out; the text set next is what submitAnswers
                        // reads.
                        largestView.setTag(draggedView);
                        largestView.setText(draggedView.getText().toString());
                        TextView bakView = (TextView)draggedView.getTag();
                        bakView.setVisibility(View.INVISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                        questionsLayout.postInvalidate();
                    }else{
                        // No blank accepted the drop: the chip reappears and the copy is hidden,
                        // so the option returns to the answer area.
                        TextView bakView = (TextView)draggedView.getTag();
                        bakView.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                    }
                }return true;

                case MotionEvent.ACTION_CANCEL:{
                    if (draggedView == null) return false;
                    //归位
                    TextView bakView = (TextView)draggedView.getTag();
                    // A cancelled gesture is undone the same way as a rejected drop.
                    bakView.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                }return true;
            }
            return false;
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Shared by both arrow buttons, which it tells apart by identity.
            if (view == prevButton) {
                activity.playClickSound();
                // Stays at 0 on the first item, which then reopens that item's screen.
                if(unitInfo.StudyingIndex > 0){
                    unitInfo.StudyingIndex--;
                }
                navigateToType(exerType5.this, unitInfo.StudyingIndex);
            } else if (view == nextButton) {
                activity.playClickSound();
                // Next always submits first, so leaving an item records its score even when some
                // blanks are still empty.
                submitAnswers(exerType5.this);
                // The label set in onViewCreated decides the outcome: the continue label (继续)
                // advances the shared index, and the finish label (结束) goes to the finish page.
                if (nextButton.getText().equals("继续")) {
                    unitInfo.StudyingIndex++;
                    navigateToType(exerType5.this, unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    @Override
    public void onResponse(int apiCode, String requestId, JSONArray result, String status, byte[] rawData){
        // Only replies with code 132 are handled, and only the one whose id matches
        // pendingRequestId.
        switch (apiCode) {
            case 132: {
                if(!requestId.equals(pendingRequestId)) return;

                // The wording follows the same -400 test as the button, so both the success and
                // the failure message name removal or adding to match.
                String actionText = unitInfo._id == -400 ? "移出" : "添加";
                String toastText;
                // Any status other than 'OK' counts as a failure.
                if (status.equals("OK")) {
                    toastText = actionText + "错题本成功。";
                } else {
                    //申请添加或移出错题本失败
                    toastText = "未能正确" + actionText + "错题本，请稍后再试。";
                }
                Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
            } break;
        }
    }
}
