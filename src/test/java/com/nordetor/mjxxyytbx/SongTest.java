/*
 * Drives book 12 from its home screen through the song, video and rhyme columns under Robolectric.
 * Each step taps visible labels through AppHost, then reads the fields of the fragment now in
 * `main.currentFragment`. Every test starts from `home()`, then walks down unit and item lists by
 * their labels. The recording tests set RECORD_AUDIO on the shadow application and feed the
 * microphone a WAV file or silence, then record through `record()`. The rhyme test follows the
 * hand-off to `FilmPlayOnActivity` and back, and the last test checks that locked entries open
 * `PurchaseDialog` while the page stays put.
 */
package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.nordetor.mjxxyytbx.columns.rhyme.rhymeMain;
import com.nordetor.mjxxyytbx.columns.song.songMain;
import com.nordetor.mjxxyytbx.columns.video.FilmPlayOnActivity;
import com.nordetor.mjxxyytbx.columns.video.videoMain;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import app.core.main.PurchaseDialog;
import host.AppHost;

/** Songs, rhymes, the full-screen film and video sentences, from home in book 12. */
public class SongTest extends AppTestBase {

    /** Book 12 with its purchase dialog closed. */
    private MainActivity home() {
        // `start(12)` leaves the purchase dialog showing, so it is dismissed as the latest dialog
        // before any tap on home.
        MainActivity main = start(12);
        ShadowDialog.getLatestDialog().dismiss();
        return main;
    }

    /** Half a second of a loud tone for the microphone. */
    private static void voice() throws Exception {
        // The microphone keeps returning this file for every later take until `AppHost.microphone`
        // is called again.
        AppHost.microphone(new File("stubs/host/voice.wav"));
    }

    private static void tapWhenShown(String text) {
        // Lists fill asynchronously, so the tap waits until `find` returns a view for the label
        // rather than tapping before it exists.
        AppHost.waitFor(() -> AppHost.find(text) != null);
        AppHost.tap(text);
    }

    /** Records the current sentence from the record button until stopped, and waits for its score. */
    private static void record(songMain page) {
        AppHost.tap("点击录音");
        // Between the two taps the page must report `recordState` 1, the recording state.
        assertEquals(1, page.recordState);
        AppHost.tap("点击停止");
        // The score arrives after stopping, so this waits until `tvScore` holds any text.
        AppHost.waitFor(() -> page.tvScore.getText().length() > 0);
    }

    private static int timerThreads() {
        // Counts live threads whose names start with "Timer-", the default name of
        // `java.util.Timer` threads; the rhyme test compares this count before and after the film.
        return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void songSentenceIsRecordedAndScoredOnceTheMicrophoneIsAllowed() throws Exception {
        MainActivity main = home();
        tapWhenShown("视频学习");
        tapWhenShown("Unit 1 Hello!");
        tapWhenShown("Hello Song");
        songMain song = (songMain) main.currentFragment;
        assertEquals("SongMain", song.pageName);
        assertEquals(3, song.sentences.size());
        // Tapping the second of the three sentences moves `currentIndex` to 1.
        AppHost.tap("I'm Sarah.");
        assertEquals(1, song.currentIndex);

        // Refused: nothing is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AppHost.tap("点击录音");
        // No system dialog answers under Robolectric, so the denial is delivered to the activity
        // by hand.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限", ShadowToast.getTextOfLatestToast());
        assertEquals(0, song.recordState);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        voice();
        record(song);
        // This score is kept so the 8-bit take of the same voice can be compared against it.
        int score = Integer.parseInt(song.tvScore.getText().toString());
        assertTrue(score > 50);
        // More than 44 bytes means the take holds samples beyond a canonical WAV header.
        assertTrue(new File(song.recordBase(1) + ".wav").length() > 44);
        // After stopping, the button label is back to its idle text.
        assertEquals("点击录音", song.tvRecord.getText().toString());

        // The same voice as 8-bit 8 kHz WAV reaches the app as the same sound; silence scores 0.
        AppHost.microphone(new File("stubs/host/voice_8bit.wav"));
        record(song);
        // The two encodings may differ by at most 3 points; for example, 72 against 70 passes.
        assertTrue(Math.abs(Integer.parseInt(song.tvScore.getText().toString()) - score) <= 3);
        AppHost.microphone(null);
        record(song);
        assertEquals("0", song.tvScore.getText().toString());

        // A take the player cannot open leaves the page idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource(song.recordBase(1) + ".wav"), new IOException("unplayable"));
        record(song);
        // After that failure, `recordState` must be back at 0 rather than stuck in a playing
        // state.
        assertEquals(0, song.recordState);
    }

    @Test
    public void videoSentenceIsRecordedWithItsSettings() throws Exception {
        MainActivity main = home();
        tapWhenShown("视频学习");
        tapWhenShown("Unit 1 Hello!");
        tapWhenShown("Let's talk");
        // From this item the video list is opened, not a song page.
        AppHost.tap("课文视频");
        assertEquals("VideoList", main.currentFragment.pageName);
        AppHost.tap("Let's talk");
        videoMain video = (videoMain) main.currentFragment;
        assertEquals("VideoMain", video.pageName);

        AppHost.tap("设置");
        AppHost.tap("英文");
        // Choosing 英文 and confirming sets `textMode` 1, which hides the Chinese line.
        AppHost.tap("确定");
        assertEquals(1, video.textMode);
        assertFalse(AppHost.texts().contains("你叫什么名字？"));

        voice();
        AppHost.tap("What's your name?");
        // `record` takes a `songMain`, so this call compiles only because `videoMain` is a
        // `songMain`.
        record(video);
        // The tapped sentence is the second one, so its take is indexed 1.
        assertEquals(1, video.recordIndex);
        assertTrue(new File(video.recordBase(1) + ".wav").length() > 44);
        ShadowMediaPlayer.addException(DataSource.toDataSource(video.recordBase(1) + ".wav"), new IOException("unplayable"));
        record(video);
        assertEquals(0, video.recordState);

        // Back on the song, its sentences show once.
        AppHost.back(main);
        AppHost.back(main);
        // This song has two sentences; the count must still be 2 after returning, so they are not
        // added a second time.
        assertEquals(2, ((songMain) main.currentFragment).sentences.size());
    }

    @Test
    public void rhymePlaysFullScreenAndComesBackAtItsPosition() {
        MainActivity main = home();
        // Every source reports 60000 ms of duration and no preparation delay, which lets the
        // position advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        tapWhenShown("经典童谣");
        tapWhenShown("Unit 1 Rhymes for Morning");
        tapWhenShown("Twinkle, Twinkle, Little Star");
        rhymeMain rhyme = (rhymeMain) main.currentFragment;
        AppHost.tap("歌词");
        assertTrue(((TextView) main.findViewById(R.id.tvLyrics)).isShown());
        AppHost.tap("跟读");
        // Two taps on the video view, so it is left paused at a position past 0 (see the comment
        // below).
        AppHost.tap("id:videoView");
        AppHost.tap("id:videoView");
        int before = rhyme.videoView.getCurrentPosition();
        assertTrue(before > 0);

        // The thread count is taken before the film opens, so any timer it starts can be seen
        // ending.
        int timers = timerThreads();
        AppHost.tap("全屏");
        // `filmOpening` stays true while the film activity is pending.
        assertTrue(rhyme.filmOpening);
        // `follow` returns the activity started from main; it must seek to the rhyme's paused
        // position.
        FilmPlayOnActivity film = (FilmPlayOnActivity) AppHost.follow(main);
        assertEquals(before, film.seekPosition);
        // Settling lets the film play on, so it stops past `before`.
        AppHost.settle();
        AppHost.tap("返回");
        // The film hands back its position as the "time" extra; the default 0 would fail the check
        // below.
        int handed = shadowOf(film).getResultIntent().getIntExtra("time", 0);
        assertTrue(handed > before);
        Activity back = AppHost.follow(film);
        // Coming back resumes the same MainActivity instance, with `filmOpening` cleared.
        assertSame(main, back);
        assertFalse(rhyme.filmOpening);
        AppHost.settle();
        // It was paused at "before": it goes on from where the film stopped.
        assertTrue(rhyme.videoView.getCurrentPosition() >= handed);
        // The film's clock ends with it.
        AppHost.waitFor(() -> timerThreads() == timers);
    }

    @Test
    public void lockedUnitsAndItemsOpenThePurchaseDialogAndEmptyListsNothing() {
        MainActivity main = home();
        tapWhenShown("视频学习");
        tapWhenShown("Unit 2 Colours");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A locked unit opens the purchase dialog and the unit list stays current.
        assertTrue(dialog instanceof PurchaseDialog && dialog.isShowing());
        assertEquals("SongUnit", main.currentFragment.pageName);
        dialog.dismiss();

        // "Navigate up" is the content description of the toolbar's up button.
        AppHost.tap("Navigate up");
        tapWhenShown("经典童谣");
        tapWhenShown("Unit 1 Rhymes for Morning");
        tapWhenShown("Good Morning");
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PurchaseDialog && dialog.isShowing());
        assertEquals("RhymeList", main.currentFragment.pageName);
        dialog.dismiss();

        AppHost.tap("Navigate up");
        AppHost.tap("Navigate up");
        // The reply for "120" is replaced by an OK status with an empty data array.
        server.setReply("120", "{\"status\":\"OK\",\"data\":[]}");
        AppHost.tap("经典童谣");
        AppHost.waitFor(() -> "没有单元信息。".equals(ShadowToast.getTextOfLatestToast()));
        // With no units, the toast appears and the page stays on the rhyme home.
        assertEquals("RhymeHome", main.currentFragment.pageName);
    }
}
