/*
 * Each test restarts the app on book 13, opens the free unit of 同步练习 through its screens and
 * starts a set. It then uses the question menu to jump to the item of one type and plays it with
 * taps, letter touches, drags or recordings. The checks read what the screen stores on the item:
 * userAnswer with blanks joined by "^", score, percent and the level of the ivIfdo drawable.
 * openUnit sets main, which open and later taps rely on, so openUnit or startSet must run first.
 */
package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.exercise.exerType11;
import com.nordetor.mjxxyytbx.columns.exercise.exerType15;
import com.nordetor.mjxxyytbx.columns.exercise.exerType5;
import com.nordetor.mjxxyytbx.columns.exercise.exerType6;
import com.nordetor.mjxxyytbx.columns.exercise.exerType7;
import com.nordetor.mjxxyytbx.columns.exercise.exerType8;
import com.nordetor.mjxxyytbx.columns.exercise.exerType9;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import app.common.core.model.ExerciseItem;
import app.core.main.base.BaseFragment;
import host.AppHost;

/**
 * The question types 5, 6, 7, 8, 9, 11 and 15 of a unit's exercise set: each judges a right and a
 * wrong answer by its rule.
 */
public class ExerTypesTest extends AppTestBase {
    private MainActivity main;

    /** Book 13, 同步练习, its free unit (one item of each type), loaded. */
    private BookInfo.UnitInfo openUnit() {
        main = start(13);
        // A purchase dialog may be up after the launch; it is closed so the taps reach the home
        // screen, and getLatestDialog is null when none was shown.
        Dialog purchase = ShadowDialog.getLatestDialog();
        if (purchase != null && purchase.isShowing()) {
            purchase.dismiss();
        }
        AppHost.tap("同步练习");
        // The unit list comes from the stub server, so the tap waits for the unit's title to
        // appear.
        AppHost.waitFor(() -> AppHost.find("Welcome back to school!") != null);
        AppHost.tap("Welcome back to school!");
        // Kept in a local so the wait watches this page even if currentFragment moves on; the unit
        // is read only after the page's popup is gone.
        BaseFragment page = main.currentFragment;
        AppHost.waitFor(() -> page.popupWindow == null);
        return MainApp.currentBook.currentUnit;
    }

    /** The unit's new set, from its first question. */
    private BookInfo.UnitInfo startSet() {
        openUnit();
        AppHost.tap("开始");
        return MainApp.currentBook.currentUnit;
    }

    /** Jumps through the question menu to the set's item of that type. */
    private <T extends BaseFragment> T open(int type, Class<T> screen) {
        List<ExerciseItem> set = MainApp.currentBook.currentUnit.m_exerlist;
        // The first item of the type wins. The menu counts from 1, so the item at index 2 is
        // "第3题"; a set without the type makes get throw and fails the test.
        int k = 0;
        while (set.get(k).type != type) {
            k++;
        }
        AppHost.tap("id:ivMenu");
        AppHost.tap("第" + (k + 1) + "题");
        // The cast fails the test at once when the menu led to another screen.
        return screen.cast(main.currentFragment);
    }

    /** Touches the letter tiles of a word, one by one. */
    private static void spell(ViewGroup letters, String word) {
        for (char c : word.toCharArray()) {
            // A repeated letter looks up the first tile with that text each time.
            AppHost.touch(child(letters, String.valueOf(c)));
        }
    }

    /** The view under a group whose text is the given one. */
    private static TextView child(View v, String text) {
        // Searches depth-first, parent before children, and returns the first match or null.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView hit = child(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Drags a word (in the word area or in a blank) onto a blank of the drag area, as a finger does. */
    private static void drag(View area, View from, View to) {
        int[] a = new int[2], b = new int[2];
        from.getLocationOnScreen(a);
        to.getLocationOnScreen(b);
        // Centres of both views in screen coordinates.
        float x0 = a[0] + from.getWidth() / 2f, y0 = a[1] + from.getHeight() / 2f;
        float x1 = b[0] + to.getWidth() / 2f, y1 = b[1] + to.getHeight() / 2f;
        // One MOVE jumps straight from the word to the target before the finger lifts.
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static int level(View page) {
        // After each confirmed answer the tests expect 0 when it is wrong and 1 when it is right.
        return ((ImageView) page.findViewById(R.id.ivIfdo)).getDrawable().getLevel();
    }

    @Test
    public void draggedWordsAreJudgedBlankByBlank() {
        startSet();
        exerType5 five = open(5, exerType5.class);
        assertEquals("ExerType5", five.pageName);
        View area = five.rootView.findViewById(R.id.rlDrag);
        // Wrong: is, am, are into the blanks of am, is, are; one blank right.
        drag(area, child(five.answerWrap, "is"), five.blankViews.get(0));
        drag(area, child(five.answerWrap, "am"), five.blankViews.get(1));
        drag(area, child(five.answerWrap, "are"), five.blankViews.get(2));
        AppHost.touch(five.rootView.findViewById(R.id.btOK));
        // Blanks are joined in order; one of three right gives score 1.
        assertEquals("is^am^are", five.currentQuestion.userAnswer);
        assertEquals(1, five.currentQuestion.score);
        assertEquals(0, level(five.rootView));
        // Right: the word of a blank moves onto another, sending that one's word back to be dragged.
        drag(area, five.blankViews.get(0), five.blankViews.get(1));
        drag(area, child(five.answerWrap, "am"), five.blankViews.get(0));
        AppHost.touch(five.rootView.findViewById(R.id.btOK));
        assertEquals("am^is^are", five.currentQuestion.userAnswer);
        assertEquals(4, five.currentQuestion.score);   // 60 + 3 right of 5 drops x 40 = 84
        assertEquals(1, level(five.rootView));
        // Back on it, each restored answer counts as a drop: one more gives 60 + 3 of 4 x 40 = 90.
        five = open(5, exerType5.class);
        drag(five.rootView.findViewById(R.id.rlDrag), child(five.answerWrap, "am"), five.blankViews.get(0));
        AppHost.touch(five.rootView.findViewById(R.id.btOK));
        assertEquals(4, five.currentQuestion.score);

        exerType6 six = open(6, exerType6.class);
        area = six.rootView.findViewById(R.id.rlDrag);
        drag(area, child(six.optionsLayout, "dog"), six.blankViews.get(0));
        AppHost.touch(six.rootView.findViewById(R.id.btOK));
        // Empty blanks are recorded as underscores.
        assertEquals("dog^_____^_____", six.currentExercise.userAnswer);
        assertEquals(0, six.currentExercise.score);
        // Confirmed answers are not changed any more.
        drag(area, six.blankViews.get(0), six.blankViews.get(1));
        assertEquals("dog", six.blankViews.get(0).getText().toString());

        // A new set from the start screen.
        AppHost.tap("id:ivBack");
        BaseFragment start = main.currentFragment;
        // The wait ends when the start page's popup is gone, before 开始 is tapped.
        AppHost.waitFor(() -> start.popupWindow == null);
        AppHost.tap("开始");
        six = open(6, exerType6.class);
        area = six.rootView.findViewById(R.id.rlDrag);
        drag(area, child(six.optionsLayout, "dog"), six.blankViews.get(0));
        // dog moves from blank 0 to blank 1, freeing blank 0 for cat.
        drag(area, six.blankViews.get(0), six.blankViews.get(1));
        drag(area, child(six.optionsLayout, "cat"), six.blankViews.get(0));
        drag(area, child(six.optionsLayout, "bird"), six.blankViews.get(2));
        AppHost.touch(six.rootView.findViewById(R.id.btOK));
        assertEquals("cat^dog^bird", six.currentExercise.userAnswer);
        assertEquals(4, six.currentExercise.score);   // 60 + 3 right of 4 drops x 40 = 90
        assertEquals(1, level(six.rootView));
        // Back on it, leaving keeps its level.
        ExerciseItem item = six.currentExercise;
        open(6, exerType6.class);
        AppHost.tap("id:btNxt");
        assertEquals(4, item.score);
    }

    @Test
    public void lettersSpellAWordAndFillBlanksWithAlternativesAndSets() {
        startSet();
        exerType7 seven = open(7, exerType7.class);
        ViewGroup letters = seven.rootView.findViewById(R.id.llLetters);
        // The letters of cat in the wrong order are judged wrong, and the right answer is shown.
        spell(letters, "tac");
        AppHost.touch(AppHost.find("确定"));
        assertEquals(0, seven.exercise.score);
        assertEquals("tac", seven.exercise.userAnswer);
        assertTrue(AppHost.texts().contains("正确答案：cat"));
        // 清空 clears the letters typed so far before the second try.
        AppHost.touch(AppHost.find("清空"));
        spell(letters, "cat");
        AppHost.touch(AppHost.find("确定"));
        assertEquals(5, seven.exercise.score);

        // Type 9: each blank takes any of its "/" alternatives; the level is 200 per 1001ths right.
        exerType9 nine = open(9, exerType9.class);
        letters = nine.rootView.findViewById(R.id.llLetters);
        spell(letters, "apple");
        // Clicking the second blank moves the typing there.
        nine.blanks.get(1).view.performClick();
        spell(letters, "as");
        AppHost.tap("点击提示");
        AppHost.touch(AppHost.find("确定"));
        AppHost.pause(3.2);   // the hint's countdown runs out over the shown answers
        assertTrue(AppHost.texts().contains("正确答案：【apples/apple】【has】"));
        assertEquals("apple^as", nine.currentExercise.userAnswer);
        // One of two blanks right gives percent 500 and score 2; both right give 1001 and 5.
        assertEquals(500, nine.currentExercise.percent);
        assertEquals(2, nine.currentExercise.score);
        // Blank 1 stays selected, so only its letters are cleared and replaced; the first blank
        // keeps apple.
        AppHost.touch(AppHost.find("清空"));
        spell(letters, "has");
        AppHost.touch(AppHost.find("确定"));
        assertEquals(1001, nine.currentExercise.percent);
        assertEquals(5, nine.currentExercise.score);

        // Type 11: the first right blank pins its answer set for the others. Its clip, which the
        // player cannot open, does not play on opening.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MainApp.filesPath + "/book13/audio/exer2_family.wav"), new IOException("unplayable"));
        exerType11 eleven = open(11, exerType11.class);
        assertFalse(eleven.mediaPlayer.isPlaying());
        letters = eleven.rootView.findViewById(R.id.llLetters);
        spell(letters, "Mum");
        // The second blank is chosen by clicking its textView.
        eleven.blanks.get(1).textView.performClick();
        spell(letters, "Father");
        AppHost.tap("点击偷看");
        AppHost.touch(AppHost.find("确定"));
        AppHost.pause(3.2);
        assertTrue(AppHost.texts().contains("正确答案：【Mum】【Dad】/【Mother】【Father】"));
        assertEquals("Mum^Father", eleven.exercise.userAnswer);
        assertEquals(2, eleven.exercise.score);
        // Back to the first blank, cleared and spelled again as Mother, which with Father makes
        // the second set.
        eleven.blanks.get(0).textView.performClick();
        AppHost.touch(AppHost.find("清空"));
        spell(letters, "Mother");
        // Next judges afresh, so the other set counts.
        AppHost.tap("id:btNxt");
        assertEquals("Mother^Father", eleven.exercise.userAnswer);
        assertEquals(5, eleven.exercise.score);
    }

    @Test
    public void readingAloudScoresASoundNotSilenceAndARefusedMicrophoneRecordsNothing() throws Exception {
        startSet();
        exerType8 eight = open(8, exerType8.class);
        assertTrue(AppHost.texts().contains("Good morning!") && AppHost.texts().contains("早上好！"));
        ExerciseItem item = eight.currentExercise;

        // With null given to the microphone, one recording scores 0 and shows 得分：0.
        AppHost.microphone(null);
        // Two taps on rlRecord make one recording; each wait ends on the next value of
        // recordAltimes.
        AppHost.tap("id:rlRecord");
        AppHost.tap("id:rlRecord");
        AppHost.waitFor(() -> eight.recordAltimes == 1);
        assertEquals(0, item.score);
        assertEquals(0, level(eight.rootView));
        assertTrue(AppHost.texts().stream().anyMatch(t -> t.startsWith("得分：0")));

        // The stub data's spoken clip now feeds the microphone.
        AppHost.microphone(new File(System.getProperty("stub.data", "stubs/server/data"), "files/exer2_morning.wav"));
        AppHost.settle();
        AppHost.tap("id:rlRecord");
        AppHost.tap("id:rlRecord");
        AppHost.waitFor(() -> eight.recordAltimes == 2);
        int stars = item.score, percent = item.percent;
        // Only bounds are checked: at least 3 stars and a positive percent.
        assertTrue(stars >= 3 && percent > 0);
        assertEquals(1, level(eight.rootView));
        // The saved WAV must hold more than the 44 bytes of a standard PCM header, so some audio
        // was written.
        assertTrue(new File(MainApp.filesPath + "/book13/audio/" + MainApp.settings.userId + "_130110.wav").length() > 44);

        // Refused: nothing is recorded, and the speaker and the record button answer again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AppHost.settle();
        AppHost.tap("id:rlRecord");
        main.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, eight.recordState);
        AppHost.tap("id:ivAudio0");
        assertEquals(3, eight.recordState);

        // Leaving it sends its stars and score (130), which the unit's last attempt then holds.
        AppHost.tap("id:btNxt");
        // openUnit launches the app again and reopens the unit. The item is found by id, and get
        // fails the test if it is missing.
        ExerciseItem last = openUnit().m_exerlist.stream().filter(e -> e.id == item.id).findFirst().get();
        assertEquals(stars, last.score);
        assertEquals(percent, last.percent);

        // With a comma for the decimal point, the result page and the stored score show as ever.
        Locale locale = Locale.getDefault();
        // A German default locale would write 87.3 as 87,3. The expected text is built with
        // Chinese symbols, so the screen must keep the dot: percent 873 gives 得分：87.3.
        Locale.setDefault(Locale.GERMANY);
        try {
            AppHost.tap("查看");
            assertEquals("ExerFinish", main.currentFragment.pageName);
            open(8, exerType8.class);
            assertTrue(AppHost.texts().contains("得分：" + new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.CHINESE)).format(percent / 10.0)));
        } finally {
            // The default locale is restored even when an assertion fails, so later tests are not
            // affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aReadingIsJudgedByItsQuestionsAndKeepsItsAnswersOnAReturn() {
        startSet();
        exerType15 fifteen = open(15, exerType15.class);
        assertTrue(AppHost.texts().stream().anyMatch(t -> t.startsWith("Tom has a cat. It is white.")));
        // The A options are index 0 in both questions, recorded as 0^0; the B options give 1^1.
        AppHost.touch(AppHost.find("A. dog"));
        AppHost.touch(AppHost.find("A. black"));
        AppHost.touch(AppHost.find("确认"));
        assertEquals(0, fifteen.currentExercise.score);
        assertEquals("0^0", fifteen.currentExercise.userAnswer);
        // A wrong confirm also puts the sentence "It is white." on the screen.
        assertTrue(AppHost.texts().contains("It is white."));
        AppHost.touch(AppHost.find("B. cat"));
        AppHost.touch(AppHost.find("B. white"));
        AppHost.touch(AppHost.find("确认"));
        assertEquals(5, fifteen.currentExercise.score);
        assertEquals(1000, fifteen.currentExercise.percent);
        // Back on it from the next question, its answers stand when it is left again.
        ExerciseItem item = fifteen.currentExercise;
        open(15, exerType15.class);
        AppHost.tap("id:btNxt");
        assertEquals(5, item.score);
        assertEquals("1^1", item.userAnswer);
    }
}
