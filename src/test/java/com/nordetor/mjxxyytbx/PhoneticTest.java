/*
 * Robolectric tests that walk the phonetic column of book 12: a symbol page, its read page, a
 * follow page that records and scores a take, an exercise page that marks options, and a say-fast
 * page. Helpers reach each page by tapping visible text, and a page switch that waits on a server
 * reply is awaited by fragment type. Recording reads AppHost.microphone, fed from a fixed WAV
 * file, and needs the record-audio permission granted or denied on the shadowed application first.
 * Icon checks compare the resource id that an ImageView's drawable was created from.
 */
package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticExercise;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticFollow;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticMain;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticRead;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticSayfast;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.AppHost;

/** The phonetic column from home: a symbol heard, read, followed, exercised and said fast. */
public class PhoneticTest extends AppTestBase {
    /**
     * Audio fed to the microphone, so the recorder writes sound and scoring has input.
     */
    private static final File MIC = new File("stubs/server/data/files/textbook_1201.wav");

    /** Book 12 without its purchase dialog, then 国际音标. */
    private MainActivity openPhonetics() {
        MainActivity main = start(12);
        // Closes the purchase dialog that book 12 starts with, tapping its button text.
        AppHost.tap("关闭");
        AppHost.tap("国际音标");
        assertEquals("PhoneticHome", main.currentFragment.pageName);
        return main;
    }

    /** The symbol /iː/ up to its follow-reading page (request 139 answered). */
    private PhoneticFollow openFollow(MainActivity main) {
        AppHost.tap("/iː/");
        AppHost.tap("跟我读");
        AppHost.tap("继续");
        // The follow page appears only after the exercise reply arrives, so the switch is awaited
        // rather than checked at once.
        AppHost.waitFor(() -> main.currentFragment instanceof PhoneticFollow);
        return (PhoneticFollow) main.currentFragment;
    }

    private static int drawn(ImageView icon) {
        // Robolectric records which resource id built a drawable, which lets tests compare icons
        // without comparing bitmaps.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The mark of option row i, or 0 when the mark is not shown. */
    private static int mark(PhoneticExercise exercise, int i) {
        // getChildAt counts only rows on screen; the container iv_ll decides whether ivSelect
        // counts, so a hidden mark gives 0 even while ivSelect holds a drawable.
        View row = ((ListView) exercise.rootView.findViewById(R.id.lvSelectItems)).getChildAt(i);
        return row.findViewById(R.id.iv_ll).getVisibility() == View.VISIBLE ? drawn(row.findViewById(R.id.ivSelect)) : 0;
    }

    @Test
    public void symbolIsHeardReadAndFollowedWithAScoredRecording() throws Exception {
        MainActivity main = openPhonetics();
        AppHost.tap("/iː/");
        PhoneticMain symbol = (PhoneticMain) main.currentFragment;
        // The id: prefix taps a view by its resource id instead of by text.
        AppHost.tap("id:ivSymbol");
        assertTrue(symbol.mediaPlayer.isPlaying());
        // While the sound plays, the symbol's icon shows the pause drawable.
        assertEquals(R.drawable.ic_pause_accent, drawn(symbol.symbolPlayIcon));

        AppHost.tap("跟我读");
        PhoneticRead read = (PhoneticRead) main.currentFragment;
        AppHost.tap("see");
        assertTrue(read.mediaPlayer.isPlaying());
        assertEquals("see", read.currentItem.title);

        AppHost.tap("继续");
        AppHost.waitFor(() -> main.currentFragment instanceof PhoneticFollow);
        PhoneticFollow follow = (PhoneticFollow) main.currentFragment;
        assertEquals(2, follow.items.size());
        // Granted before the tap, so 跟读 records at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppHost.microphone(MIC);
        AppHost.tap("跟读");
        AppHost.tap("停止");
        // The score stays at -1 until scoring answers, as the failure test shows, so a value of 0
        // or more marks an answered take.
        AppHost.waitFor(() -> follow.items.get(0).score >= 0);
        assertTrue(follow.items.get(0).score > 0);
        // The score is also shown as the number followed by 分, and the take's file at recordPath
        // must hold more than 44 bytes.
        assertTrue(AppHost.texts().contains(follow.items.get(0).score + "分"));
        assertTrue(new File(follow.items.get(0).recordPath).length() > 44);
    }

    @Test
    public void failedExerciseRequestAndFailedScoringLeaveNothingStuck() throws Exception {
        MainActivity main = openPhonetics();
        AppHost.tap("/iː/");
        AppHost.tap("跟我读");
        PhoneticRead read = (PhoneticRead) main.currentFragment;
        // The exercises do not come: the waiting popup closes and continue works again.
        server.setReply("139", "{\"status\":\"busy\",\"data\":null}");
        AppHost.tap("继续");
        AppHost.waitFor(() -> read.popupWindow == null);
        assertEquals("PhoneticRead", main.currentFragment.pageName);
        // With the override cleared by null, the second 继续 gets its exercises and the follow page
        // opens.
        server.setReply("139", null);
        AppHost.tap("继续");
        AppHost.waitFor(() -> main.currentFragment instanceof PhoneticFollow);
        PhoneticFollow follow = (PhoneticFollow) main.currentFragment;

        // The scoring service answers with an error: the take is not shown as scored.
        main.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit().putString("ServerUrl", server.baseUrl() + "/down").commit();
        AppHost.microphone(MIC);
        AppHost.tap("跟读");
        AppHost.tap("停止");
        // String.valueOf keeps the wait from failing while no toast exists yet.
        AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("评分失败"));
        // The take keeps -1 and no 0分 label appears, so a failure is never shown as a zero score.
        assertEquals(-1, follow.items.get(0).score);
        assertFalse(AppHost.texts().contains("0分"));
    }

    @Test
    public void introThenExercisedRightAndWrongThenSaidFast() {
        MainActivity main = openPhonetics();
        AppHost.tap("音标介绍");
        assertEquals("PhoneticYulan", main.currentFragment.pageName);
        // The play icon reveals the video frame flVideo.
        AppHost.tap("id:play_iv");
        assertEquals(View.VISIBLE, main.currentFragment.rootView.findViewById(R.id.flVideo).getVisibility());
        // 继续 on the intro returns to the column home instead of going on.
        AppHost.tap("继续");
        assertEquals("PhoneticHome", main.currentFragment.pageName);

        openFollow(main);
        AppHost.tap("继续");
        PhoneticExercise exercise = (PhoneticExercise) main.currentFragment;
        assertTrue(AppHost.texts().contains("哪个单词含有 /iː/？"));
        AppHost.tap("see");
        // Tapping the right answer marks row 1 as correct and leaves row 0 unmarked.
        assertEquals(R.drawable.word_correct, mark(exercise, 1));
        assertEquals(0, mark(exercise, 0));
        AppHost.tap("继续");
        // On the second question the wrong option is chosen: the tapped row 1 gets the error mark
        // and the correct row 0 is marked too.
        AppHost.tap("/ɪ/");
        assertEquals(R.drawable.word_correct, mark(exercise, 0));
        assertEquals(R.drawable.word_error, mark(exercise, 1));

        AppHost.tap("继续");
        PhoneticSayfast sayfast = (PhoneticSayfast) main.currentFragment;
        AppHost.tap("Three trees, three bees.");
        assertTrue(sayfast.mediaPlayer.isPlaying());
        AppHost.tap("回到主页");
        assertEquals("PhoneticHome", main.currentFragment.pageName);
    }

    @Test
    public void aRefusedMicrophoneRecordsNothing() {
        MainActivity main = openPhonetics();
        AppHost.tap("/iː/");
        AppHost.tap("跟我读");
        AppHost.tap("继续");
        AppHost.waitFor(() -> main.currentFragment instanceof PhoneticFollow);
        PhoneticFollow follow = (PhoneticFollow) main.currentFragment;
        // Denied in advance, so 跟读 asks for the permission instead of recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AppHost.tap("跟读");
        // The denial is delivered to the activity by hand with request code 1; the toast and the
        // null recorder and recordPath show that nothing was recorded.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请允许使用麦克风后再跟读", ShadowToast.getTextOfLatestToast());
        assertNull(follow.recorder);
        assertNull(follow.items.get(0).recordPath);
    }
}
