/*
 * Shows one picture-matching exercise from the current unit. Each image named in the exercise's
 * image text gets a blank beneath it, and the shuffled options from its answer text are dragged
 * onto those blanks. onViewCreated builds the image grid, the option list and a hidden twin for
 * every option inside the drag layer. DragTouchListener then moves a twin between the list and the
 * blanks, linking option, twin and blank through view tags. submitAnswers grades the blanks by
 * position against the answer text, stores score and answer on the exercise and reports them,
 * after which nothing can change. The navigation listeners and the question menu share
 * navigateToQuestion and move the unit's StudyingIndex, the cursor they all read.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerType6 extends BaseFragment {

    /**
     * Read once when the fragment is constructed, so the field keeps that unit even if
     * currentBook's currentUnit is reassigned later; all navigation in this class moves its
     * StudyingIndex.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * Exercise at the unit's StudyingIndex. A score below zero marks it as not graded yet; a score
     * of zero or more locks the answers against dragging and regrading.
     */
    public ExerciseItem currentExercise;
    public Button prevButton;
    public Button nextButton;
    public ImageView resultIcon;
    /**
     * Word list with the visible options; each child's tag is its hidden twin in dragLayout.
     */
    public WordWrapView optionsLayout;
    /**
     * Layer that holds the twins; its measured size bounds every drag.
     */
    public RelativeLayout dragLayout;
    public LinearLayout questionsLayout;
    /**
     * Blanks in image order, so entry i is compared with the i-th part of the unshuffled answer
     * text. A filled blank's tag is the twin dropped on it; an empty blank has a null tag.
     */
    public ArrayList<TextView> blankViews;

    /**
     * Pixel text size of the first blank after layout, the starting size for every fit.
     */
    public float blankTextSize;
    /**
     * Counts accepted drops on blanks in this view and feeds the score, so moving an option more
     * often lowers it.
     */
    public int moveCount;
    /**
     * Stays zero until the posted runnable reads the drag layer's size after layout.
     */
    public int dragAreaHeight;
    public int dragAreaWidth;
    /**
     * Raw screen coordinates of the previous touch event, used to move the twin by the difference
     * between events.
     */
    public float lastTouchY, lastTouchX;
    /**
     * Twin being dragged, or null when no drag is active; MOVE, UP and CANCEL do nothing without
     * it.
     */
    public TextView draggedView;
    /**
     * Key returned by the last request 132 sent from the add/remove button; onResponse ignores
     * replies whose key differs.
     */
    public String pendingRequestKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        pageName = "ExerType6";
        return inflater.inflate(R.layout.fragment_exertype6, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);

        // A unit id of -400 switches the bar titles, exit destinations, the add/remove button and
        // the response wording to the 错题本 variant throughout this class.
        if(unitInfo._id == -400)
            mainActivity.setBarTitles("错题本", "图片匹配题");
        else
            mainActivity.setBarTitles("同步练习", "图片匹配题");

        // If StudyingIndex is past the end of the list or points at a null item, the screen leaves
        // for the book or start screen and builds nothing, so the rest of the method can rely on
        // currentExercise being set.
        boolean missing=true;
        if(unitInfo.StudyingIndex < unitInfo.m_exerlist.size()) {
            currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex);
            if(currentExercise != null)
                missing=false;
        }
        if(missing){
            if(unitInfo._id == -400)
                mainActivity.navController.navigate(R.id.id_exerbook, null, null);
            else
                mainActivity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btGoBack = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        optionsLayout = rootView.findViewById(R.id.wwAnswer);
        dragLayout = rootView.findViewById(R.id.rlDrag);
        // The layer has no size before its first layout pass, so width and height are read in a
        // posted runnable.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                dragAreaHeight = dragLayout.getHeight();
                dragAreaWidth = dragLayout.getWidth();
            }
        });
        // Touches are handled on the whole drag layer rather than on each option, so
        // DragTouchListener finds the touched view itself from screen coordinates.
        dragLayout.setOnTouchListener(new DragTouchListener());
        moveCount = 0;
        // Image names from the exercise are appended to this folder inside the current book's
        // files.
        String pictureSrcString = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/img/";

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.playClickSound();
                NavController navController = mainActivity.navController;
                int destinationId;
                // While m_Exerstate is 0 the back arrow returns to the list screen for this mode;
                // any other state goes to the finish screen.
                if(unitInfo.m_Exerstate == 0)
                    destinationId = unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart;
                else
                    destinationId = R.id.id_exerfinish;

                navController.navigate(destinationId, null, null);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int listSize = unitInfo.m_exerlist.size();
        // The shown position is one-based: index 2 in a list of 5 reads 3/5.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（图片匹配题） %d/%d",unitInfo.StudyingIndex+1, listSize));

        prevButton.setText("上一题");
        // The previous button is hidden only on the first question.
        if(unitInfo.StudyingIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);

        // The label doubles as state: NavClickListener compares it with 继续 and 结束 to choose
        // between the next question and the finish screen, so these strings must match exactly.
        if(unitInfo.StudyingIndex == listSize-1)
            nextButton.setText("结束");
        else
            nextButton.setText("继续");

        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The extra go-back button and its spacer appear only when m_Exerstate is non-zero, and
        // they lead to the finish screen.
        if(unitInfo.m_Exerstate == 0) {
            btGoBack.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        }
        else {
            btGoBack.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("    请将选项拖拽到正确图片的下方空格处，放错可重新拖放，确认之后不能修改。");

        blankViews = new ArrayList<>();
        questionsLayout = rootView.findViewById(R.id.llQuestions);
        // Image names are separated by CRLF; an empty or missing image text produces no images and
        // no blanks.
        String exercss = currentExercise.image;
        if(exercss != null && exercss.trim().length() > 0) {
            String[] imgFilenames = exercss.split("\r\n");
            int imgWidth;
            int imgHeight;
            int imgNumberOfLine;
            // Up to four images sit two per row at a fixed size; more go three per row and fill
            // the screen width. Example with screenWidth 1080, dp16 = 48 and dp8 = 24: (1080 - 96)
            // / 3 - 48 = 280 wide and 280 * 2 / 3 = 186 high. The 24-pixel margins on both sides
            // bring each column back to 328.
            if (imgFilenames.length <= 4) {
                imgWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp128);
                imgHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                imgNumberOfLine = 2;
            }
            else {
                imgWidth = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp16) * 2)/3 -
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8)*2;
                imgHeight = imgWidth*2/3;
                imgNumberOfLine = 3;
            }
            LinearLayout line = null;
            for(int i = 0; i < imgFilenames.length; i++){
                // A new row starts at i = 0 and then every imgNumberOfLine images, so line is
                // never null when a column is added. With three per row, images 0 to 2 share a row
                // and image 3 starts the next one.
                if(i % imgNumberOfLine == 0) {
                    line = new LinearLayout(mainActivity);
                    LinearLayout.LayoutParams lineParams = FileUtils.rowParams(line, 0, Gravity.CENTER,
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    lineParams.gravity = Gravity.CENTER;
                    line.setLayoutParams(lineParams);
                    questionsLayout.addView(line);
                }
                LinearLayout imgcolumn = new LinearLayout(mainActivity);
                imgcolumn.setOrientation(LinearLayout.VERTICAL);
                imgcolumn.setGravity(Gravity.CENTER);
                // Zero width with weight 1 splits each row evenly between its columns, including a
                // last row that has fewer images.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                layoutParams.gravity = Gravity.CENTER;
                imgcolumn.setLayoutParams(layoutParams);
                line.addView(imgcolumn);

                ImageView img = new ImageView(mainActivity);
                LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(imgWidth, imgHeight);
                imgparams.gravity = Gravity.CENTER;
                imgparams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                img.setLayoutParams(imgparams);
                img.setBackgroundResource(R.drawable.gradual_bluefull);
                // A missing file shows the load-failure drawable, scaled to the image size,
                // instead.
                File file = new File(pictureSrcString + imgFilenames[i]);
                if(file.exists())
                    img.setImageURI(Uri.fromFile(file));
                else
                    img.setImageBitmap(ScoreUtil.decodeResource(mainActivity, R.drawable.img_load_failure, imgWidth, imgHeight, false));
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                imgcolumn.addView(img);

                TextView textView = new TextView(mainActivity);
                textView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams txtparams = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textView.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                textView.setLayoutParams(txtparams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // The drag code writes this same placeholder back when a blank is emptied.
                textView.setText("_____");
                textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                textView.setBackgroundResource(R.drawable.shape_wordquestion);
                // The blank's parent is this column, which later also holds the correction label
                // and keeps that label as its tag.
                imgcolumn.addView(textView);
                blankViews.add(textView);
            }
        }

        // The option text serves twice: shuffled for display, and in its original order as the
        // correct answer for each blank by position.
        String optionscss = currentExercise.answer;
        if(optionscss != null && optionscss.trim().length() > 0) {
            // The regex needs the escape because ^ alone is an anchor.
            String[] declarationStrings = optionscss.split("\\^");
            List<String> options = Arrays.asList(declarationStrings);
            // Arrays.asList is backed by declarationStrings, so shuffling also reorders that
            // array; the graded branch below therefore splits the answer text again to recover the
            // checking order.
            Collections.shuffle(options);
            int optionsSize = options.size();

            // each option in the word list is paired through its tag with a hidden copy used for dragging
            for (int i = 0; i < optionsSize; i++) {
                String optionString = options.get(i).trim();
                TextView textView1 = new TextView(mainActivity);
                textView1.setGravity(Gravity.CENTER);
                textView1.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                // Both views of a pair share this one params object.
                ViewGroup.LayoutParams layoutParams1
                        = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);
                textView1.setLayoutParams(layoutParams1);
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView1.setText(optionString);
                textView1.setTextColor(getResources().getColor(R.color.colorAndroidText));
                textView1.setBackgroundResource(R.drawable.shape_clicktext);
                optionsLayout.addView(textView1);

                TextView view = new TextView(mainActivity);
                view.setGravity(Gravity.CENTER);
                view.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                view.setLayoutParams(layoutParams1);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                view.setText(optionString);
                view.setTextColor(getResources().getColor(R.color.colorAndroidText));
                view.setBackgroundResource(R.drawable.shape_clicktext);
                // The twin starts hidden in dragLayout and is shown only while it is being
                // dragged.
                view.setVisibility(View.INVISIBLE);
                dragLayout.addView(view);
                textView1.setTag(view);
                view.setTag(textView1);
            }

            // A score of zero or more means the exercise was graded earlier. The icon shows level
            // 1 for a score of 3 or more, level 0 below that, and level 2 while ungraded.
            if(currentExercise.score >= 0) {
                if(currentExercise.score >= 3)
                    resultIcon.setImageLevel(1);
                else
                    resultIcon.setImageLevel(0);

                // The saved answer is laid back into the blanks by position and compared again
                // with the unshuffled answer text, so it shows the same marks as when it was
                // graded. The saved answer must have at least as many ^-separated parts as the
                // answer text, and there must be a blank for each part.
                String resultCss = currentExercise.userAnswer;
                if (resultCss != null && resultCss.trim().length() > 0) {
                    declarationStrings = optionscss.split("\\^");
                    int exerSize = declarationStrings.length;
                    String[] answers = resultCss.split("\\^");
                    for (int i = 0; i < exerSize; i++) {
                        String optionString = declarationStrings[i].trim();
                        TextView blank = blankViews.get(i);
                        String title = answers[i].trim();
                        blank.setText(title);
                        if (title.equals(optionString))
                            blank.setBackgroundResource(R.drawable.shape_wordquestionright);
                        else {
                            blank.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                            // A wrong blank gets a small label with the expected option beneath
                            // it. The column keeps the label as its tag so that submitAnswers does
                            // not add a second one.
                            TextView tagTextView = new TextView(mainActivity);
                            LinearLayout.LayoutParams paramsTextView
                                    = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT
                                    , LayoutParams.WRAP_CONTENT);
                            paramsTextView.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);
                            tagTextView.setLayoutParams(paramsTextView);
                            tagTextView.setGravity(Gravity.CENTER);
                            tagTextView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            tagTextView.setText(optionString);
                            tagTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            tagTextView.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                            LinearLayout tagParent = (LinearLayout) blank.getParent();
                            tagParent.addView(tagTextView);
                            tagParent.setTag(tagTextView);
                        }
                    }
                }
            }else{
                resultIcon.setImageLevel(2);
            }

            // The previous and next buttons get their listener only when the answer text is
            // non-empty.
            NavClickListener navClickListener = new NavClickListener();
            prevButton.setOnClickListener(navClickListener);
            nextButton.setOnClickListener(navClickListener);

            Button btOK = rootView.findViewById(R.id.btOK);
            btOK.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The pressed look is set by hand. UP submits, CANCEL only restores the look,
                    // and returning false lets the button's normal handling go on.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundResource(R.drawable.gradual_yellow_d);
                    }else if(event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL){
                        v.setBackgroundResource(R.drawable.gradual_yellow);
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) return false;
                        mainActivity.playClickSound();
                        // The fragment itself is passed because submitAnswers is static.
                        submitAnswers(exerType6.this);
                        // The drag area is measured again after the next layout pass, which
                        // follows any correction labels that grading added.
                        dragLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                dragAreaHeight = dragLayout.getHeight();
                                dragAreaWidth = dragLayout.getWidth();
                            }
                        });
                    }
                    return false;
                }
            });
        }

        // Runs after layout so the columns have widths. The first blank's pixel text size becomes
        // the base, and then every blank, including restored answers, is shrunk until its text
        // fits.
        questionsLayout.post(new Runnable() {
            @Override
            public void run() {
                int size = blankViews.size();
                if (size > 0)
                    blankTextSize = blankViews.get(0).getTextSize();
                for (int i = 0; i < size; i++) {
                    fitBlankTextSize(blankViews.get(i));
                }
            }
        });

        // Copied into a final local so the click listener below can use it.
        final int exerciseId = currentExercise.id;
        Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
        // In the -400 unit the button offers removal, elsewhere addition; only the label and the
        // 24 dp top icon differ, and the click sends the same request.
        if(unitInfo._id == -400) {
            btAddexercise.setText("移出错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexercise.setCompoundDrawables(null, drawable, null, null);
        }
        else{
            btAddexercise.setText("加入错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexercise.setCompoundDrawables(null, drawable, null, null);
        }
        btAddexercise.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only a positive exercise id is sent. The returned key is kept so that
                // onResponse ignores replies to other requests.
                if(exerciseId > 0){
                    // Marks the book as changed as soon as the request is sent, whatever the reply
                    // turns out to be.
                    MainApp.currentBook.exerBookChanged = true;
                    pendingRequestKey = new ApiRequest(mainActivity)
                            .request(String.valueOf(132),String.valueOf(exerciseId),String.valueOf(unitInfo._id));
                }
            }
        });

    }

    /**
     * Grades the blanks of the given fragment once. Each blank is compared by index with the
     * ^-separated answer text in its original order, marked right or wrong, and its text is
     * collected into the saved answer. It needs onViewCreated to have built a blank for every
     * answer part. An empty answer text does nothing and leaves the exercise ungraded and not
     * submitted.
     */
    public static void submitAnswers(exerType6 exerType6) {
        // 确认之后不能修改: answers already graded keep their score.
        if (exerType6.currentExercise.score >= 0) return;
        String answerCss = exerType6.currentExercise.answer;
        if(answerCss != null && answerCss.trim().length() > 0) {
            String[] answers = answerCss.split("\\^");
            int answerSize = answers.length;
            StringBuilder stringBuilder = new StringBuilder();
            int right = 0;
            for (int i = 0; i < answerSize; i++) {
                String answer = answers[i].trim();
                TextView blank = exerType6.blankViews.get(i);
                // An untouched blank still holds the underscore placeholder, which is compared and
                // stored like any other text.
                String title = blank.getText().toString().trim();
                // Each title is followed by ^, so the builder ends with one extra separator before
                // trimEnd runs.
                stringBuilder.append(title).append("^");
                if (title.trim().equals(answer)) {
                    right++;
                    blank.setBackgroundResource(R.drawable.shape_wordquestionright);
                }

                else {
                    blank.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                    LinearLayout tagParent = (LinearLayout) blank.getParent();
                    // A label that already exists, from restoring or from an earlier call, is kept
                    // as it is.
                    TextView tagTextView = (TextView) tagParent.getTag();
                    if (tagTextView == null) {
                        tagTextView = new TextView(exerType6.mainActivity);
                        LinearLayout.LayoutParams params
                                = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT
                                , LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, exerType6.getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);
                        tagTextView.setLayoutParams(params);
                        tagTextView.setGravity(Gravity.CENTER);
                        tagTextView.setPadding(exerType6.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                exerType6.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                exerType6.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                exerType6.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tagTextView.setText(answer);
                        tagTextView.setTextColor(exerType6.getResources().getColor(R.color.colorAndroidText));
                        tagTextView.setBackgroundColor(exerType6.getResources().getColor(R.color.colorLightText));
                        tagParent.addView(tagTextView);
                        tagParent.setTag(tagTextView);
                    }
                }
            }

            // The joined blank texts, passed through FileUtils.trimEnd, become the saved answer
            // that onViewCreated splits on ^ when the exercise is opened again.
            String res = FileUtils.trimEnd(stringBuilder, 1, 0);

            // up to 60 points for correct answers, up to 40 for answering with few drags
            double score = 60 * right / (double)answerSize;
            score += exerType6.moveCount > 0 ? 40 * right / (double)exerType6.moveCount : 0;
            // ScoreUtil turns the raw score into a level. The level, not the raw score, is stored,
            // and a level of 3 or more sets the icon to level 1.
            int s = ScoreUtil.scoreToLevel(score);
            if (s >= 3) {
                exerType6.resultIcon.setImageLevel(1);
            } else
                exerType6.resultIcon.setImageLevel(0);

            exerType6.currentExercise.score = s;
            exerType6.currentExercise.userAnswer = res;
            // Only a unit with a positive id is flagged as updated and sends request 130 with
            // record id, exercise id, level, a fixed 0 and the saved answer; the -400 unit grades
            // only locally.
            if (exerType6.unitInfo._id > 0) {
                exerType6.unitInfo.dataupdated = true;

                new ApiRequest(exerType6.mainActivity).request(String.valueOf(130),
                        String.valueOf(exerType6.currentExercise.recordId),
                        String.valueOf(exerType6.currentExercise.id),
                        String.valueOf(exerType6.currentExercise.score),
                        "0",
                        exerType6.currentExercise.userAnswer);
            }
            // Set whether or not the result was sent.
            exerType6.currentExercise.submitted = true;
        }
    }

    /**
     * Shrinks a blank's text in 2-pixel steps from blankTextSize until it fits the column width
     * minus the paddings of the column and the blank, or until the next size would be 2 or below.
     * The do-while always applies one size first. Example: base 54 px, text too wide at 54 and
     * fitting at 52: the loop sets 54, then 52, and stops. The column must already be laid out, or
     * its width is zero and the text shrinks to the last step.
     */
    public final void fitBlankTextSize(TextView blank) {
        LinearLayout tagParent = (LinearLayout) blank.getParent();
        float maxWidth = tagParent.getWidth() - tagParent.getPaddingLeft() - tagParent.getPaddingRight() -
                blank.getPaddingLeft() - blank.getPaddingRight();
        float textsize = blankTextSize;
        do{
            blank.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
            textsize -= 2;
        }while (textsize > 2 && blank.getPaint().measureText(blank.getText().toString()) > maxWidth);
    }

    /**
     * Runs the whole drag on dragLayout. DOWN picks the option or filled blank under the finger
     * and shows that option's twin in its place. MOVE drags the twin within the layer. UP drops
     * the twin on the blank it covers most or sends the option back to the list, and CANCEL always
     * sends it back. Both UP and CANCEL end with the twin hidden and draggedView null.
     */
    public class DragTouchListener implements View.OnTouchListener{

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Graded answers can no longer be moved.
                    if (currentExercise.score >= 0) return true;
                    TextView textView = null;
                    final float rawx = event.getRawX();
                    final float rawy = event.getRawY();
                    final int[] location = new int[2];
                    float x, y, x1, y1;
                    // Options are tested first with strict bounds on screen coordinates; the loop
                    // leaves textView on the hit view or null.
                    int count = optionsLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        textView = (TextView) optionsLayout.getChildAt(i);
                        textView.getLocationOnScreen(location);
                        x = location[0];
                        y = location[1];
                        x1 = x + textView.getWidth();
                        y1 = y + textView.getHeight();
                        if(rawx > x && rawx < x1 && rawy > y && rawy < y1)
                            break;
                        else
                            textView = null;
                    }
                    // Blanks are tested only when no option was hit.
                    if(textView == null){
                        count = blankViews.size();
                        for (int i = 0; i < count; i++) {
                            textView = blankViews.get(i);
                            textView.getLocationOnScreen(location);
                            x = location[0];
                            y = location[1];
                            x1 = x + textView.getWidth();
                            y1 = y + textView.getHeight();
                            if(rawx > x && rawx < x1 && rawy > y && rawy < y1)
                                break;
                            else
                                textView = null;
                        }
                        if(textView == null)
                            return true;
                        else {
                            // Only a filled blank, whose tag is its twin, can be picked up; an
                            // empty blank with a null tag ignores the touch.
                            if(textView.getTag() instanceof TextView){
                                if(textView.getVisibility() == View.INVISIBLE)
                                    return true;
                                TextView dragview = (TextView) textView.getTag();
                                TextView dragviewtag = (TextView) dragview.getTag();
                                // Picking up empties the blank: placeholder text, refit size and
                                // cleared tag. Its option stays hidden in the list while the twin
                                // appears over the blank's spot.
                                textView.setText("_____");
                                fitBlankTextSize(textView);
                                textView.setTag(null);
                                ViewGroup tagParent = (ViewGroup) textView.getParent();
                                ViewGroup columnLayout = (ViewGroup) tagParent.getParent();

                                // The twin's position is the sum of the row, column and blank
                                // offsets, each relative to its own parent.
                                float blankx = columnLayout.getX();
                                blankx += tagParent.getX();
                                blankx += textView.getX();
                                dragview.setX(blankx);

                                float blanky = columnLayout.getY();
                                blanky += tagParent.getY();
                                blanky += textView.getY();
                                dragview.setY(blanky);
                                dragview.setVisibility(View.VISIBLE);
                                dragviewtag.setVisibility(View.INVISIBLE);
                                textView = dragview;
                            }
                            else
                                return true;
                        }
                    }
                    else {
                        TextView dragview = (TextView) textView.getTag();
                        // An option that is already hidden has been placed in a blank, so touching
                        // its empty spot starts nothing.
                        if(textView.getVisibility() == View.INVISIBLE)
                            return true;
                        textView.setVisibility(View.INVISIBLE);
                        // The twin starts over the option, at the word list's offset plus the
                        // option's own offset, and the option is hidden so it looks lifted out of
                        // the list.
                        float trix = optionsLayout.getX();
                        trix += textView.getX();
                        dragview.setX(trix);
                        float triy = optionsLayout.getY();
                        triy += textView.getY();
                        dragview.setY(triy);
                        dragview.setVisibility(View.VISIBLE);
                        textView = dragview;
                    }
                    // From here on the twin, not the touched view, is what moves.
                    draggedView = textView;
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (draggedView == null) {
                        return false;
                    }
                    // dx and dy are the negated finger movement since the last event, so
                    // subtracting them adds that movement. Example: twin at x = 100 with the
                    // finger going from raw x 500 to 530 gives dx = -30 and moveX = 130.
                    float dx = lastTouchX - event.getRawX();
                    float dy = lastTouchY - event.getRawY();
                    float moveY = draggedView.getY() - dy;
                    float moveX = draggedView.getX() - dx;
                    // The position is clamped so the twin stays inside the layer: with
                    // dragAreaWidth 1000 and a twin 200 wide, x stays between 0 and 800.
                    if (moveY < 0)
                        moveY = 0;
                    else if (moveY > dragAreaHeight - draggedView.getHeight()) {
                        moveY = dragAreaHeight - draggedView.getHeight();
                    }
                    if (moveX < 0)
                        moveX = 0;
                    else if (moveX > dragAreaWidth - draggedView.getWidth()) {
                        moveX = dragAreaWidth - draggedView.getWidth();
                    }
                    draggedView.setX(moveX);
                    draggedView.setY(moveY);
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (draggedView==null){
                        return false;
                    }
                    // A cancelled drag always goes back to the list, even when it started from a
                    // blank, because DOWN had already emptied that blank.
                    TextView dragTextView = (TextView) draggedView.getTag();
                    dragTextView.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                    break;
                case MotionEvent.ACTION_UP:
                    if(draggedView==null){
                        return false;
                    }
                    // The drop target is the blank whose visible rectangle overlaps the twin most;
                    // on equal overlap the earlier blank wins because only a larger area replaces
                    // the current best.
                    Rect rect = new Rect();
                    draggedView.getGlobalVisibleRect(rect);
                    double draggedarea = rect.width() * rect.height();
                    int size = blankViews.size();
                    Rect blankrect;
                    double crossarea = 0;
                    int coveredi = 0;
                    double bufferarea = 0;
                    for (int i = 0; i < size; i++) {
                        TextView blank = blankViews.get(i);
                        blankrect = new Rect();
                        blank.getGlobalVisibleRect(blankrect);
                        double ca = ScoreUtil.overlapArea(rect, blankrect);
                        if(ca > crossarea){
                            coveredi = i;
                            crossarea = ca;
                            bufferarea = blankrect.width() * blankrect.height();
                        }
                    }
                    TextView dropTextView;
                    // A drop counts when the overlap is over one pixel and covers more than half
                    // of the twin or more than half of that blank. Example: twin 200 x 60 = 12000,
                    // blank 180 x 60 = 10800, overlap 100 x 60 = 6000. That is not over 6000 but
                    // is over 5400, so the blank takes the option.
                    if(crossarea > 1 && (crossarea > draggedarea * 0.5 || crossarea > bufferarea * 0.5)) {
                        dropTextView = blankViews.get(coveredi);
                    }
                    else
                        dropTextView = null;

                    if (dropTextView != null) {
                        // Every accepted drop counts, including moving an option to another blank
                        // or back onto the one it came from.
                        moveCount++;
                        // A blank that already holds an option gives it back: that option shows in
                        // the list again and its twin is hidden.
                        if (dropTextView.getTag() != null) {
                            TextView tagTextView = (TextView) dropTextView.getTag();
                            TextView tagParentTextView = (TextView) tagTextView.getTag();
                            tagParentTextView.setVisibility(View.VISIBLE);
                            tagTextView.setVisibility(View.INVISIBLE);
                        }
                        // The blank now points at the dropped twin, and both the twin and its list
                        // option stay hidden until the option is picked up again.
                        dropTextView.setTag(draggedView);
                        dropTextView.setText(draggedView.getText().toString());
                        fitBlankTextSize(dropTextView);
                        TextView tagTextView = (TextView) draggedView.getTag();
                        tagTextView.setVisibility(View.INVISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                        questionsLayout.postInvalidate();
                    } else {
                        // A drop away from every blank returns the option to the list and leaves
                        // moveCount unchanged.
                        TextView returnedTextView = (TextView) draggedView.getTag();
                        returnedTextView.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                    }
                    break;
                // Other actions are not consumed.
                default:
                    return false;
            }

            return true;
        }
    }

    /**
     * Opens a popup that lists every exercise of the unit by title; choosing one sets
     * StudyingIndex and opens the screen for that exercise's type. Item ids are the index plus one
     * and the order is the index, so id 1 is the first exercise.
     */
    public class MenuClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            if(unitInfo.m_exerlist == null)
                return;
            mainActivity.playClickSound();
            PopupMenu menu = new PopupMenu(mainActivity, view);
            Menu m = menu.getMenu();
            int count = unitInfo.m_exerlist.size();
            for (int i = 0; i < count; i++) {
                ExerciseItem exerciseItem = unitInfo.m_exerlist.get(i);
                m.add(0, i+1, i,  exerciseItem.title);
            }

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    mainActivity.playClickSound();
                    int index = item.getItemId()-1;
                    unitInfo.StudyingIndex = index;
                    navigateToQuestion(exerType6.this,index);
                    return true;
                }
            });

            menu.show();
        }
    }

    /**
     * Maps an exercise's type code to its screen and navigates there. Types 11 and 13 share one
     * screen, and a type without a case returns without navigating, leaving StudyingIndex as the
     * caller set it. The index must lie inside m_exerlist.
     */
    public static void navigateToQuestion(exerType6 exerType6,int index){
        int exerciseId;
        switch(exerType6.unitInfo.m_exerlist.get(index).type){
            case 1: exerciseId=R.id.id_exertype1; break;
            case 3: exerciseId=R.id.id_exertype3;break;
            case 2: exerciseId=R.id.id_exertype2;break;
            case 4: exerciseId=R.id.id_exertype4;break;
            case 5: exerciseId=R.id.id_exertype5;break;
            case 6: exerciseId=R.id.id_exertype6;break;
            case 7: exerciseId=R.id.id_exertype7;break;
            case 8: exerciseId=R.id.id_exertype8;break;
            case 9: exerciseId=R.id.id_exertype9;break;
            case 11:
            case 13: exerciseId=R.id.id_exertype11;break;
            case 14: exerciseId=R.id.id_exertype14;break;
            case 15: exerciseId=R.id.id_exertype15;break;
            case 16: exerciseId=R.id.id_exertype16;break;
            default: return;
        }
        exerType6.mainActivity.navController.navigate(exerciseId, null, null);
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(view == prevButton) {
                mainActivity.playClickSound();
                // On the first question the index stays at 0 and the same question is opened
                // again.
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex--;
                navigateToQuestion(exerType6.this, unitInfo.StudyingIndex);
            }
            else if(view == nextButton) {
                mainActivity.playClickSound();
                // Moving forward grades and saves the current answers first, even if nothing
                // was dragged, unless they were graded already.
                submitAnswers(exerType6.this);
                // The label set in onViewCreated decides: 继续 moves to the next index, 结束 goes to
                // the finish screen.
                if(nextButton.getText().equals("继续")) {
                    unitInfo.StudyingIndex++;
                    navigateToQuestion(exerType6.this, unitInfo.StudyingIndex);
                }
                else if(nextButton.getText().equals("结束")){
                    mainActivity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Only replies to request 132 are handled, and only the one whose key matches
     * pendingRequestKey. The message OK shows a success toast and anything else a failure toast,
     * with the action word chosen by the -400 unit check.
     */
    @Override
    public void onResponse(int code,String key,JSONArray jsonarray,String m,byte[]b){
        if(code==132){
            if(!key.equals(pendingRequestKey))
                return;
            String action = "添加";
            if(unitInfo._id == -400)
                action = "移出";
            if(m.equals("OK")){
                m = action + "错题本成功。";
            }else {
                m = "未能正确" + action + "错题本，请稍后再试。";
            }

            Toast.makeText(mainActivity, m, Toast.LENGTH_SHORT).show();
        }
    }
}
