/*
 * Exercises three home items of book 12. Lessons play audio or video with slides and pause for a
 * quiz, and their full-screen view hands the position back as an activity result. Notes render in
 * a WebView with their image cached, and sentence patterns are recorded and scored. Robolectric
 * shadows supply media durations and load failures, a denied microphone permission, and late
 * server replies through a swapped ApiRequest.executor, so error paths are checked alongside the
 * normal flow. open and assertPurchaseDialog hold shared steps, and settleUntil bounds waits on
 * timer-driven state.
 */
package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.ganhuo.FullScreenClass;
import com.nordetor.mjxxyytbx.columns.ganhuo.classMain;
import com.nordetor.mjxxyytbx.columns.pattern.patternFollow;
import com.nordetor.mjxxyytbx.columns.pattern.patternMain;

import host.AppHost;

/** Lessons (干货课堂), notes (学霸笔记) and sentence patterns (重点句型), from home. */
public class GanhuoTest extends AppTestBase {

    /** Book 12 at home, its purchase dialog closed, then the home item. */
    private MainActivity open(String item, String page) {
        MainActivity main = start(12);
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.tap(item);
        assertEquals(page, main.currentFragment.pageName);
        return main;
    }

    /**
     * Dismissing the dialog after checking it lets later taps reach the page beneath.
     */
    private static void assertPurchaseDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PurchaseDialog && dialog.isShowing());
        dialog.dismiss();
    }

    /** Lets time pass (recording timers, replies) until the condition holds. */
    private static void settleUntil(BooleanSupplier condition) {
        // At most 15 rounds of settle; the assertion after the loop fails the test instead of
        // waiting forever when the condition never holds.
        for (int i = 0; i < 15 && !condition.getAsBoolean(); i++) {
            AppHost.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void lessonPlaysItsSlidesAndStopsForItsQuiz() {
        MainActivity main = open("干货课堂", "ClassUnit");
        AppHost.tap("Unit 2");
        assertPurchaseDialog();
        AppHost.tap("Unit 1");
        assertEquals("ClassList", main.currentFragment.pageName);
        // Every source reports a 3000 ms duration, which gives the lesson a timeline for its quiz
        // and slide changes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AppHost.tap("第1课 Hello!");
        classMain lesson = (classMain) main.currentFragment;
        assertEquals("ClassMain", lesson.pageName);
        assertTrue(lesson.slideImagePath.endsWith("/lesson/ganhuo_slide1.png"));
        // The quiz at 0 s paused the lesson.
        assertTrue(AppHost.texts().contains("见到朋友时应该说哪一句？"));
        assertFalse(lesson.audioPlayer.isPlaying());
        AppHost.tap("B. Goodbye!");
        assertTrue(AppHost.texts().contains("回答错误，正确答案是 A。"));
        // 继续 resumes the audio, and one settle moves playback on far enough for the second slide.
        AppHost.tap("继续");
        assertTrue(lesson.audioPlayer.isPlaying());
        AppHost.settle();
        assertTrue(lesson.slideImagePath.endsWith("/lesson/ganhuo_slide2.png"));

        // Full screen goes on from here with the slide of the moment and hands the position back.
        AppHost.tap("全屏");
        assertFalse(lesson.audioPlayer.isPlaying());
        // AppHost.follow returns the activity that was started; slideIndex 1 is the second slide,
        // the one on screen when 全屏 was tapped.
        FullScreenClass full = (FullScreenClass) AppHost.follow(main);
        assertEquals(1, full.slideIndex);
        AppHost.tap("退出全屏");
        // The full-screen activity returns the playback position as its result code, which must
        // exceed 1000.
        int position = shadowOf(full).getResultCode();
        assertTrue(position > 1000);
        // Following the finish comes back to the same MainActivity, which stores that position and
        // plays on.
        assertSame(main, AppHost.follow(full));
        assertEquals(position, lesson.savedPosition);
        assertTrue(lesson.audioPlayer.isPlaying());

        AppHost.tap("教师介绍");
        assertTrue(AppHost.texts().contains("王老师：小学英语教师，教龄十年。"));
        AppHost.tap("课程列表");
        AppHost.tap("第3课 Let's play");
        assertPurchaseDialog();
    }

    @Test
    public void noteShowsWithItsImage() {
        MainActivity main = open("学霸笔记", "NotesUnit");
        AppHost.tap("Unit 1 Hello!");
        assertEquals("NotesList", main.currentFragment.pageName);
        AppHost.tap("Hello! 与 Hi! 的用法");
        assertEquals("NotesMain", main.currentFragment.pageName);
        WebView web = main.findViewById(R.id.wvText);
        // The note's HTML reaches the WebView through loadDataWithBaseURL; the shadow keeps the
        // data and base of the last call.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("见面打招呼"));
        // The note's image is kept in the book's notes folder for the next visit.
        String image = MainApp.filesPath + "/book12/Notes/ganhuo_note1.png";
        assertTrue(new File(image).length() > 0);
        AppHost.tap("下一篇笔记");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("I am 的缩写"));
        // Shown again, the note reads its image from that folder, which its file: base allows.
        AppHost.tap("上一篇笔记");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("file:///" + image));
        assertEquals("file://" + MainApp.filesPath + "/book12/Notes/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        AppHost.tap("返回笔记列表");
        assertEquals("NotesList", main.currentFragment.pageName);
    }

    @Test
    public void patternIsHeardRecordedAndFollowRead() throws Exception {
        MainActivity main = open("重点句型", "PatternUnit");
        AppHost.tap("Unit 1 Hello!");
        assertEquals("PatternList", main.currentFragment.pageName);
        AppHost.tap("Hello! I'm Wu Binbin.");
        patternMain pattern = (patternMain) main.currentFragment;
        // Opening a sentence writes its audio under the fragment's cacheDir.
        assertTrue(new File(pattern.cacheDir + "ganhuo_pattern1.wav").length() > 0);
        // Recording is started only once recordState is 0, the idle value.
        settleUntil(() -> pattern.recordState == 0);
        AppHost.microphone(new File("stubs/server/data/files/ganhuo_pattern1.wav"));
        AppHost.tap("id:rlRecord");
        assertEquals(1, pattern.recordState);
        settleUntil(() -> pattern.scoreText.getText().toString().startsWith("得分："));
        // substring(3) drops the three-character 得分： prefix and leaves the score.
        assertTrue(Double.parseDouble(pattern.scoreText.getText().toString().substring(3)) > 0);

        AppHost.tap("下一个");
        // 继续 leads to the follow-read page, positioned at sentence index 1.
        AppHost.tap("继续");
        patternFollow follow = (patternFollow) main.currentFragment;
        assertEquals("PatternFollow", follow.pageName);
        assertEquals(1, follow.currentIndex);
        // The first tap starts a take (state 1); the second stops it and sends it for scoring.
        AppHost.tap("id:llRecord");
        assertEquals(1, follow.recordState);
        AppHost.tap("id:llRecord");
        settleUntil(() -> !follow.sentences.get(1).score.isEmpty());
        assertTrue(Double.parseDouble(follow.sentences.get(1).score) > 0);
        assertTrue(AppHost.texts().contains("得分：" + follow.sentences.get(1).score));
        // A take the player cannot open leaves the page idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource(follow.takePath(1) + ".wav"), new IOException("unplayable"));
        AppHost.tap("id:llRecord");
        AppHost.tap("id:llRecord");
        // The loop ends on either state, and the assertion then requires 0.
        settleUntil(() -> follow.recordState == 0 || follow.recordState == 3);
        assertEquals(0, follow.recordState);
    }

    @Test
    public void emptyLessonListAndUnplayableLessonLeaveTheScreensUsable() {
        // An empty lesson list for the unit.
        server.setReply("146", "{\"status\":\"OK\",\"data\":[]}");
        MainActivity main = open("干货课堂", "ClassUnit");
        AppHost.tap("Unit 1");
        assertEquals("ClassList", main.currentFragment.pageName);
        ListView lessons = main.findViewById(R.id.lvSectionlist);
        assertEquals(0, lessons.getAdapter().getCount());
        // No loading popup stays up over the empty list.
        assertEquals(null, main.currentFragment.popupWindow);
        // An empty list is asked for again on the next visit.
        server.setReply("146", null);
        AppHost.back(main);
        AppHost.tap("Unit 1");
        lessons = main.findViewById(R.id.lvSectionlist);
        assertEquals(3, lessons.getAdapter().getCount());

        // The first lesson's audio URL, with its lesson and filename query, fails to open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.baseUrl()
                + "/files/ganhuo_lesson1.wav?lesson=14601&filename=ganhuo_lesson1.wav"), new IOException("unreadable"));
        AppHost.tap("第1课 Hello!");
        classMain lesson = (classMain) main.currentFragment;
        assertEquals("ClassMain", lesson.pageName);
        assertFalse(lesson.audioPlayer.isPlaying());
        // Its play button does nothing.
        AppHost.tap("id:ibtPalyAudio");
        // A second tap tries the button again; neither tap starts playback.
        AppHost.tap("id:ibtPalyAudio");
        assertFalse(lesson.audioPlayer.isPlaying());
        AppHost.tap("第2课 Let's talk");
        // The video lesson plays up to its quiz.
        assertEquals(1, lesson.lessonType);
        assertTrue(AppHost.texts().contains("“What's your name?” 的意思是？"));
        AppHost.tap("B. 你叫什么名字？");
        assertTrue(AppHost.texts().contains("回答正确！"));
        AppHost.tap("继续");
        assertTrue(lesson.videoView.mediaPlayer.isPlaying());
    }

    @Test
    public void lateRepliesWithoutSlidesAndAFinishedVideoPlayedAgain() {
        // An empty reply under this key leaves the lesson without slides, as the null
        // slideImagePath below confirms.
        server.setReply("147", "{\"status\":\"OK\",\"data\":[]}");
        MainActivity main = open("干货课堂", "ClassUnit");
        AppHost.tap("Unit 1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The lesson's slide and quiz replies are slow: the user drags the bar before they come.
        List<Runnable> slow = new ArrayList<>();
        // The swapped executor queues the lesson's requests without running them. Restoring it in
        // finally keeps later requests on the thread pool even if a tap throws.
        ApiRequest.executor = slow::add;
        try {
            AppHost.tap("第1课 Hello!");
            AppHost.touch(main.findViewById(R.id.sbVideo));
        } finally {
            ApiRequest.executor = AsyncTask.THREAD_POOL_EXECUTOR;
        }
        // The queued requests now run on the restored executor, as if their replies arrived late.
        slow.forEach(ApiRequest.executor::execute);
        classMain lesson = (classMain) main.currentFragment;
        // Without slides the lesson plays on to its quiz.
        settleUntil(() -> AppHost.texts().contains("见到朋友时应该说哪一句？"));
        assertEquals(null, lesson.slideImagePath);
        AppHost.tap("A. Hello!");
        AppHost.tap("继续");

        // The video lesson played to its end plays again, its bar following it.
        AppHost.tap("第2课 Let's talk");
        AppHost.tap("B. 你叫什么名字？");
        AppHost.tap("继续");
        // completed is set once the video has played to its end, so the bar must sit at its max.
        settleUntil(() -> lesson.completed);
        assertEquals(lesson.seekBar.getMax(), lesson.seekBar.getProgress());
        AppHost.tap("id:ibtPalyAudio");
        // After the second tap the video must be playing with its bar moved back below the max.
        AppHost.tap("id:ibtPalyAudio");
        assertTrue(lesson.videoView.mediaPlayer.isPlaying());
        assertTrue(lesson.seekBar.getProgress() < lesson.seekBar.getMax());
    }

    @Test
    public void patternUnheardOrMicrophoneRefusedLeavesItIdle() {
        MainActivity main = open("重点句型", "PatternUnit");
        String clip = MainApp.filesPath + "/book12/pattern/ganhuo_pattern1.wav";
        ShadowMediaPlayer.addException(DataSource.toDataSource(clip), new IOException("unreadable"));
        AppHost.tap("Unit 1 Hello!");
        AppHost.tap("Hello! I'm Wu Binbin.");
        patternMain pattern = (patternMain) main.currentFragment;
        // The downloaded clip does not load: nothing plays.
        settleUntil(() -> clip.equals(pattern.audioImage.getTag()));
        assertFalse(pattern.mediaPlayer.isPlaying());
        assertEquals(0, pattern.recordState);

        // With the permission denied, the result is delivered by hand as the system would deliver
        // it, with request code 9 and a denial.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AppHost.tap("id:rlRecord");
        main.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pattern.recordState);
    }
}
