/*
 * Drives book 12's unit exercises end to end through AppHost taps and checks the result screens.
 * It covers a six-question set answered with a mix of right and wrong choices, and the result read
 * back after a fresh start. It also covers the wrong-question book filled and emptied, and server
 * replies that give an empty set, a set whose image is never saved under the book's img folder,
 * and a spelling item that cannot be answered. Every test begins at openUnitOne. Later steps read
 * main.currentFragment and MainApp.currentBook, which those taps have set.
 */
package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.common.core.model.ExerciseItem;
import app.core.main.PurchaseDialog;
import app.core.main.base.BaseFragment;
import host.AppHost;

/** Exercises: a unit's set from 同步练习 to the result, the wrong-question book, and their error paths. */
public class ExerciseTest extends AppTestBase {

    /** Book 12 from home to the start screen of unit 1, loaded. */
    private MainActivity openUnitOne() {
        MainActivity main = start(12);
        // start(12) leaves a dialog open over home; dismissing it lets the taps reach the home
        // items.
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.tap("同步练习");
        AppHost.waitFor(() -> AppHost.texts().contains("Hello!"));
        AppHost.tap("Hello!");
        assertEquals("ExerStart", main.currentFragment.pageName);
        BaseFragment page = main.currentFragment;
        // The start page shows a popup while its set loads, so waiting for it to go means the
        // question count and 开始 are ready. page is taken once so the lambda has an effectively
        // final reference.
        AppHost.waitFor(() -> page.popupWindow == null);
        return main;
    }

    /** A finger on an option: the screens judge on the touch's release. */
    private static void touch(BaseFragment page, int option) {
        ViewGroup items = page.rootView.findViewById(R.id.llItems);
        // Screens with an llItems list take the option as a child index. The others lay options
        // out in two-column rows of llQuestions, so option 3 is row 1, column 1.
        View v = items != null ? items.getChildAt(option)
                : ((ViewGroup) ((ViewGroup) page.rootView.findViewById(R.id.llQuestions)).getChildAt(option / 2)).getChildAt(option % 2);
        AppHost.touch(v);
        AppHost.settle();
    }

    /**
     * The drawable level of ivIfdo holds the judgement of the last touch: the test expects 1 after
     * a right answer and 0 after a wrong one.
     */
    private static int resultLevel(BaseFragment page) {
        return ((ImageView) page.rootView.findViewById(R.id.ivIfdo)).getDrawable().getLevel();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.currentFragment.rootView.findViewById(id)).getText().toString();
    }

    @Test
    public void aUnitsSetRunsToTheResultThatTheServerKeeps() {
        MainActivity main = openUnitOne();
        assertTrue(AppHost.texts().contains("    本次测验共6题。"));
        AppHost.tap("开始");
        BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            BaseFragment page = main.currentFragment;
            // StudyingIndex points at the question on screen, so the expected page name and answer
            // come from the same item the fragment shows.
            ExerciseItem item = unit.m_exerlist.get(unit.StudyingIndex);
            assertEquals("ExerType" + item.type, page.pageName);
            // The first ^-separated field of the answer is the right option's index. (key + 1) % 3
            // is then always another of the three options, e.g. key 2 gives 0.
            int key = Integer.parseInt(item.answer.split("\\^")[0]);
            // seen.add is true only the first time a type appears, so each type's first question
            // is answered right and its repeats wrong.
            boolean right = seen.add(item.type);
            if (right && item.type == 1) {
                touch(page, (key + 1) % 3);  // a wrong try before the right one: 80 points, level 4
                assertEquals(0, resultLevel(page));
            }
            touch(page, right ? key : (key + 1) % 3);
            assertEquals(right ? 1 : 0, resultLevel(page));
            // The last question offers 结束 instead of 继续, and that leads to the finish page.
            AppHost.tap(i < 5 ? "继续" : "结束");
        }
        // Levels 4, 5, 5 right and 0, 0, 0 wrong: (14 * 20 / 6) points, 3 of 6 right.
        assertEquals("ExerFinish", main.currentFragment.pageName);
        // Shown to one decimal: 280 / 6 = 46.666… reads 46.7.
        assertEquals("46.7", text(main, R.id.tvScore));
        assertEquals("50.0%", text(main, R.id.tvRightrate));

        // A new start of the app: the unit list and the last attempt come from what the server kept.
        main = openUnitOne();
        // Back from the start page returns to the unit list, whose row shows the saved score of
        // the last attempt.
        main.currentFragment.rootView.findViewById(R.id.ivBack).performClick();
        AppHost.waitFor(() -> AppHost.texts().contains("得分：46.7"));
        AppHost.tap("Colours");  // a locked unit stays locked
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.tap("Hello!");
        BaseFragment start = main.currentFragment;
        AppHost.waitFor(() -> start.popupWindow == null);
        // 查看 opens the saved result of the last attempt rather than a new one, so the same score
        // and rate must appear.
        AppHost.tap("查看");
        assertEquals("ExerFinish", main.currentFragment.pageName);
        assertEquals("46.7", text(main, R.id.tvScore));
        assertEquals("50.0%", text(main, R.id.tvRightrate));
    }

    @Test
    public void aQuestionAddedToTheWrongQuestionBookIsThereUntilRemoved() {
        MainActivity main = openUnitOne();
        AppHost.tap("开始");
        BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
        // The type of the first question is read before leaving; it picks which per-type summary
        // line the book must list.
        int type = unit.m_exerlist.get(0).type;
        AppHost.tap("加入错题本");
        assertEquals("添加错题本成功。", ShadowToast.getTextOfLatestToast());
        // Three steps up lead from the question screen back to home, as the next assertion checks.
        for (int i = 0; i < 3; i++) {
            AppHost.tap("Navigate up");
        }
        assertEquals("HOME", main.currentFragment.pageName);

        AppHost.tap("练习本");
        assertEquals("ExerBook", main.currentFragment.pageName);
        AppHost.waitFor(() -> AppHost.texts().contains("您的错题本共1题。其中："));
        // The array is indexed by the item's type and gives the summary line expected for types 1,
        // 2 and 4.
        assertTrue(AppHost.texts().contains(new String[]{"", "    选择题1题；", "    选图题1题；", "", "    听力选择题1题；"}[type]));
        AppHost.tap("开始");
        assertEquals("ExerType" + type, main.currentFragment.pageName);
        // The bar title marks the question screen as opened from the wrong-question book, where
        // the button offers removal.
        assertEquals("错题本", main.barTitleText.getText().toString());
        AppHost.tap("移出错题本");
        assertEquals("移出错题本成功。", ShadowToast.getTextOfLatestToast());
        AppHost.tap("Navigate up");
        assertEquals("ExerBook", main.currentFragment.pageName);
        AppHost.waitFor(() -> AppHost.texts().contains("您的错题本中还没有记录。"));
    }

    @Test
    public void anEmptySetStaysOnStartAndAFailedDownloadCountsAsDone() {
        // A unit without a title is listed too.
        server.setReply("100", "{\"status\":\"OK\",\"data\":[{\"_id\":1201,\"unitname\":\"Unit 1\",\"unittitle\":\"Hello!\",\"is_exercise\":1},"
                + "{\"_id\":1202,\"unitname\":\"Unit 2\",\"is_exercise\":2}]}");
        // An empty set for the unit: the start page reports 0 questions and 开始 leaves the page
        // unchanged.
        server.setReply("128", "{\"status\":\"OK\",\"data\":[]}");
        MainActivity main = openUnitOne();
        assertTrue(AppHost.texts().contains("    本次测验共0题。"));
        AppHost.tap("开始");
        assertEquals("ExerStart", main.currentFragment.pageName);

        server.setReply("128", "{\"status\":\"OK\",\"data\":[[9001,1,\"Pick one.^\",\"exer_none.png\",\"\",\"0\",\"exer_none.png\","
                + "\"{base}/files/exer_none.png\",\"yes\\r\\nno\",\"\",\"\"]]}");
        // Going back and reopening the unit makes the start page ask the server again, so the new
        // reply takes effect.
        main.currentFragment.rootView.findViewById(R.id.ivBack).performClick();
        AppHost.settle();
        AppHost.tap("Hello!");
        BaseFragment start = main.currentFragment;
        AppHost.waitFor(() -> start.popupWindow == null);
        assertTrue(AppHost.texts().contains("    本次测验共1题。"));
        AppHost.tap("开始");
        assertEquals("ExerType1", main.currentFragment.pageName);
        // The image is not written under book12/img, yet the next line expects a drawable on
        // ivExercise.
        assertFalse(new File(MainApp.filesPath + "/book12/img/exer_none.png").exists());
        assertNotNull(((ImageView) main.currentFragment.rootView.findViewById(R.id.ivExercise)).getDrawable());

        // A spelling item whose stem has no blank: its letters type nothing, and it is left unanswered.
        server.setReply("128", "{\"status\":\"OK\",\"data\":[[9002,7,\"\",\"\",\"\",\"cat\",\"\",\"\",\"\",\"\",\"\"]]}");
        main.currentFragment.rootView.findViewById(R.id.ivBack).performClick();
        BaseFragment again = main.currentFragment;
        AppHost.waitFor(() -> again.popupWindow == null);
        AppHost.tap("开始");
        assertEquals("ExerType7", main.currentFragment.pageName);
        // Tapping a letter does not answer the item, so the single question scores 0.0.
        AppHost.tap("c");
        AppHost.tap("结束");
        assertEquals("ExerFinish", main.currentFragment.pageName);
        assertEquals("0.0", text(main, R.id.tvScore));
    }
}
