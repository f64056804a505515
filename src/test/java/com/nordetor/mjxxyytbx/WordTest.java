/*
 * Tests the word column of book 12 against a server whose replies the tests can replace through
 * `server.setReply`. `openUnit` starts the app, clears any purchase dialog and opens Unit 1's word
 * list, waiting for its adapter. The tests then use the learning, reading, spelling, exercise and
 * finish pages, and the word book. They check the page fields, the `MainApp` state, the saved
 * files and the SharedPreferences. `record` drives the two-second recording countdown and resets
 * the page's `scored` flag, so each call waits for a new score. One test builds its own reply for
 * "71" from word.json, giving a word with only a picture exercise.
 */
package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.word.WordExercise2;
import com.nordetor.mjxxyytbx.columns.word.WordList;
import com.nordetor.mjxxyytbx.columns.word.WordMain;
import com.nordetor.mjxxyytbx.columns.word.WordRead;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import app.core.main.PurchaseDialog;
import app.util.LetterOffsets;
import host.AppHost;

/**
 * Word study from the home screen's word book: a unit's words are learned, read aloud and
 * scored, spelled, exercised and finished; a word goes into the word book and is studied there.
 */
public class WordTest extends AppTestBase {
    /**
     * The data folder comes from the "stub.data" system property, with "stubs/server/data" as the
     * fallback; this is the word pen's sound, used as the microphone input.
     */
    private static final File SOUND = new File(System.getProperty("stub.data", "stubs/server/data"), "files/word_pen.wav");

    /** Book 12 from home: the word book, its way to the units, the free unit's word list. */
    private MainActivity openUnit() {
        MainActivity main = start(12);
        Dialog purchase = ShadowDialog.getLatestDialog();
        // The dialog is dismissed only when still showing: `openUnit` can run a second time in one
        // test, when the latest dialog may already be closed or absent.
        if (purchase != null && purchase.isShowing()) {
            purchase.dismiss();
        }
        AppHost.tap("单词本");
        AppHost.tap("单元单词");
        AppHost.tap("Unit 1 Hello!");
        WordList list = (WordList) main.currentFragment;
        // The list is ready once its adapter is set.
        AppHost.waitFor(() -> list.wordList.getAdapter() != null);
        return main;
    }

    private static boolean shown(String text) {
        // `shown` needs an exact text match, while `anyShown` accepts any text containing the
        // part.
        return AppHost.texts().contains(text);
    }

    private static boolean anyShown(String part) {
        return AppHost.texts().stream().anyMatch(t -> t.contains(part));
    }

    /** Records one take from the microphone (the countdown runs two seconds) and waits for its score. */
    private static void record(WordRead page) {
        // Settling first lets earlier playback finish before the record button is tapped.
        AppHost.settle();
        AppHost.tap("点击录音，2秒后自动结束");
        // The take ends by itself after two seconds, so the test waits those out instead of
        // tapping again.
        AppHost.pause(2);
        AppHost.waitFor(() -> page.scored && page.scoreLayout.getVisibility() == View.VISIBLE);
        // Clearing the flag makes the next call wait for its own score rather than this one.
        page.scored = false;
    }

    private static void touch(View v) {
        AppHost.touch(v);
        // Settling after the touch lets the handlers it posts run before the next check.
        AppHost.settle();
    }

    @Test
    public void learningAWordSpellsItsLettersPlaysItAndOpensItsComparisons() throws Exception {
        MainActivity main = openUnit();
        assertTrue(shown("pen") && shown("bag"));
        AppHost.tap("全部学习");
        WordMain page = (WordMain) main.currentFragment;
        assertEquals("WordMain", page.pageName);
        assertTrue(shown("单词（第1/2个）") && shown("/pen/") && shown("n. 钢笔"));
        assertTrue(shown("I have a pen.") && shown("我有一支钢笔。"));

        // The word opens spelled letter by letter (the clips of p, e, n for ivAudio0), then its audio.
        byte[] letters = Files.readAllBytes(new File(MainApp.filesPath, "Letter.data").toPath());
        int[] o = LetterOffsets.offsets;
        byte[] expected = new byte[0];
        // Each of the three indices selects a clip, and the loop appends it to `expected` in order
        // p, e, n.
        for (int i : new int[]{52 + 'P' - 'A', 52 + 'E' - 'A', 78 + 'N' - 'A'}) {
            byte[] clip = Arrays.copyOfRange(letters, o[i], o[i + 1]);
            byte[] joined = Arrays.copyOf(expected, expected.length + clip.length);
            System.arraycopy(clip, 0, joined, expected.length, clip.length);
            expected = joined;
        }
        // TempLetter must equal exactly the three clips joined.
        assertArrayEquals(expected, Files.readAllBytes(new File(MainApp.filesPath, "TempLetter").toPath()));
        // The player has the clip; the app holds its file open no longer.
        String clip = new File(MainApp.filesPath, "TempLetter").getCanonicalPath();
        // Every descriptor in the process's fd folder is resolved and compared, so no open handle
        // may still point at TempLetter.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(clip.equals(fd.getCanonicalPath()));
        }
        AppHost.settle();
        // After the letters, the player's data source must become the word's own audio path.
        AppHost.waitFor(() -> DataSource.toDataSource(page.firstAudioPath).equals(shadowOf(page.mediaPlayer).getDataSource()));

        // The video plays from the server through the cache proxy, then gives way to the picture.
        assertTrue(page.videoView.videoPath.endsWith("/files/word_pen.mp4?code=120101&filename=word_pen.mp4"));
        AppHost.tap("播放视频");
        AppHost.pause(1);
        // After one second the video's player has completed, and the play button and picture are
        // back.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(page.videoView.mediaPlayer).getState());
        assertTrue(shown("播放视频") && page.wordImage.getVisibility() == View.VISIBLE);

        // Similar words (73) and a word group (74) open in a dialog.
        AppHost.tap("pencil 铅笔(查看辨析)");
        // The comparison text loads in a dialog, so this waits for it by substring.
        AppHost.waitFor(() -> anyShown("近义词辨析:pen 指钢笔或圆珠笔"));
        assertTrue(shown("pen 与 pencil"));
        // The dialog is closed so the word group entry can be tapped.
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.tap("pen box(点击查看)");
        AppHost.waitFor(() -> shown("笔盒"));
        assertTrue(shown("pen box"));
    }

    @Test
    public void readingAloudScoresTheTakeAndKeepsTheBestScore() throws Exception {
        MainActivity main = openUnit();
        AppHost.tap("单词读音");
        WordRead page = (WordRead) main.currentFragment;
        assertTrue(shown("读音（第1/2个）"));

        AppHost.microphone(SOUND);
        record(page);
        // Scores are kept in tenths; 600 means 60.0 shown.
        assertTrue(page.currentWord.readScore >= 600);
        // The best line divides by 10 with one decimal, for example 655 becomes 65.5.
        String best = String.format("本人最高得分：%.1f", page.currentWord.readScore / 10f);
        assertTrue(shown(best));
        // The take is saved under book12/audio, named by user id and word code.
        assertTrue(new File(MainApp.filesPath + "/book12/audio/" + MainApp.settings.userId + "_120101.wav").length() > 44);

        // Silence scores low, and the best score stays.
        AppHost.microphone(null);
        int kept = page.currentWord.readScore;
        record(page);
        assertTrue(shown("得分：0.0"));
        // A silent take shows 0.0 but leaves the stored best unchanged.
        assertEquals(kept, page.currentWord.readScore);
        assertTrue(shown(best));

        // A refused microphone records nothing, and the page still answers taps.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AppHost.tap("点击录音，2秒后自动结束");
        // The denial is delivered by hand, since no system dialog answers under Robolectric.
        main.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.recordState);
        AppHost.tap("id:ivAudio0");
        // Tapping the speaker still changes `recordState`, to 3, so the page is not stuck after
        // the refusal.
        assertEquals(3, page.recordState);

        // The server keeps the best score: it shows again when the app starts again. A word sound
        // that cannot be opened plays nothing and its speaker stays ready.
        main = openUnit();
        // The word sound fails to open from here on, before the reading page plays it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MainApp.filesPath + "/book12/audio/word_pen.wav"), new IOException("unreadable"));
        AppHost.tap("单词读音");
        assertTrue(shown(best));
        page = (WordRead) main.currentFragment;
        assertFalse(page.audioPlayer.isPlaying());
        // The speaker icon's drawable stays at level 1 and `recordState` stays 0 after the failed
        // open.
        assertEquals(1, page.firstAudioIcon.getDrawable().getLevel());
        assertEquals(0, page.recordState);
    }

    @Test
    public void aUnitIsSpelledExercisedAndFinished() {
        MainActivity main = openUnit();
        AppHost.tap("全部学习");
        AppHost.tap("继续");
        // Two 继续 taps lead from learning the word to spelling it; the three blanks match its three
        // letters.
        AppHost.tap("继续");
        assertEquals("WordWrite", main.currentFragment.pageName);
        assertTrue(shown("拼写（第1/2个）") && shown("_ _ _ "));

        // Right letters score 100; a wrong one is marked and lowers the score, the best stays.
        AppHost.tap("p");
        AppHost.tap("e");
        AppHost.tap("n");
        AppHost.tap("确定");
        // p, e, n in order score 100, which also becomes the best.
        assertTrue(shown("得分：100.0") && shown("本人最高得分：100.0"));
        // A letter refused on a full word leaves the same letters, and they score 100 again.
        AppHost.tap("p");
        // A fourth letter is refused, so the same three letters are graded again.
        AppHost.tap("确定");
        assertTrue(shown("得分：100.0"));
        // A letter taken back is graded against the whole word (2 of 3), never above 100, also
        // where the decimal separator is a comma.
        Locale locale = Locale.getDefault();
        // GERMANY uses a comma as its decimal separator; the score must still read 66.7 with a
        // dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Deleting the last letter leaves "pe": 2 right out of 3 is 66.7.
            AppHost.tap("删除");
            AppHost.tap("确定");
            assertTrue(shown("得分：66.7"));
        } finally {
            // The default locale is restored even when the check fails, so later tests keep their
            // own locale.
            Locale.setDefault(locale);
        }
        AppHost.tap("清空");
        AppHost.tap("p");
        AppHost.tap("n");
        AppHost.tap("e");
        AppHost.tap("确定");
        // In p, n, e only p is in place: 1 of 3 is 33.3, and the best stays 100.0.
        assertTrue(shown("得分：33.3") && shown("本人最高得分：100.0"));

        // Exercise 1: a wrong choice, then the right one; exercise 2: the right picture.
        AppHost.tap("继续");
        assertEquals("WordExercise1", main.currentFragment.pageName);
        assertTrue(shown("I have a _____.") && shown("运用练习 1/2"));
        AppHost.tap("B. bag");
        // The wrong choice is tapped first; the right one must still lead on to exercise 2.
        AppHost.tap("A. pen");
        AppHost.tap("继续");
        assertEquals("WordExercise2", main.currentFragment.pageName);
        LinearLayout pictures = main.findViewById(R.id.llQuestions);
        // The first row of `llQuestions` holds the picture options, touched through `touch` so
        // their handlers run.
        touch(((LinearLayout) pictures.getChildAt(0)).getChildAt(1));
        touch(((LinearLayout) pictures.getChildAt(0)).getChildAt(0));
        AppHost.tap("下一个");

        // The second word, then the unit's result.
        assertTrue(shown("单词（第2/2个）") && shown("bag"));
        AppHost.tap("继续");
        AppHost.tap("继续");
        AppHost.tap("b");
        AppHost.tap("a");
        AppHost.tap("g");
        AppHost.tap("继续");
        AppHost.tap("B. bag");
        // On the last word the exercise ends with 结束, which opens the unit's result.
        AppHost.tap("结束");
        assertEquals("WordFinish", main.currentFragment.pageName);
        assertTrue(shown("Unit 1 Hello!") && shown("恭喜完成本单元！"));
        // The unit's spelling score is 100, although pen's last spelling scored 33.3.
        assertEquals(100, MainApp.currentBook.currentUnit.writescore);
        assertTrue(MainApp.currentBook.currentUnit.usescore > 60);

        // The next unit is locked: the purchase dialog opens and the result stays.
        AppHost.tap("下一单元");
        // The next unit is locked, so the dialog opens while the finish page stays current.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        assertEquals("WordFinish", main.currentFragment.pageName);
    }

    @Test
    public void aWordWithoutLetterClipsPicturesOrHintsIsStudiedToTheEnd() throws Exception {
        // The word pen with only its picture exercise: question and answer without a hint, and a
        // right picture that the server lacks.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File(System.getProperty("stub.data", "stubs/server/data"),
                "word.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // The word starts from the file's defaults and is overlaid with the first word of the
        // first unit.
        JsonObject word = data.getAsJsonObject("defaults");
        data.getAsJsonArray("units").get(0).getAsJsonObject().getAsJsonArray("words").get(0).getAsJsonObject()
                .entrySet().forEach(e -> word.add(e.getKey(), e.getValue()));
        JsonArray exercises = word.getAsJsonArray("exercises");
        // Removing the first exercise leaves only the picture exercise.
        exercises.remove(0);
        exercises.get(0).getAsJsonObject().addProperty("question", "pen");
        exercises.get(0).getAsJsonObject().addProperty("answer", "1");
        // The two option images are separated by CRLF; answer "1" selects the second one.
        exercises.get(0).getAsJsonObject().addProperty("options", "word_opt_pen.png\r\nword_opt_none.png");
        // The reply gives a list with this single word and a base path template.
        server.setReply("71", "{\"status\":\"OK\",\"data\":[[" + word + "],\"{base}/files/\"]}");
        MainActivity main = openUnit();

        // Without the letter clips the word's audio plays at once.
        assertTrue(new File(MainApp.filesPath, "Letter.data").delete());
        AppHost.tap("全部学习");
        WordMain learn = (WordMain) main.currentFragment;
        AppHost.waitFor(() -> DataSource.toDataSource(learn.firstAudioPath).equals(shadowOf(learn.mediaPlayer).getDataSource()));

        // The question's sound cannot be opened: nothing plays. The question shows whole; the
        // wrong picture, then the missing right one are chosen (80 = 60 + 40 * 1 / 2).
        AppHost.tap("继续");
        AppHost.tap("继续");
        // The question's sound uses the same path as the word audio, which is now made unreadable
        // before exercise 2 opens.
        ShadowMediaPlayer.addException(DataSource.toDataSource(learn.firstAudioPath), new IOException("unreadable"));
        AppHost.tap("继续");
        WordExercise2 page = (WordExercise2) main.currentFragment;
        assertFalse(page.mediaPlayer.isPlaying());
        // With no hint, the question text is exactly "pen".
        assertEquals("pen", ((TextView) main.findViewById(R.id.tvQuestion)).getText().toString());
        LinearLayout pictures = main.findViewById(R.id.llQuestions);
        touch(((LinearLayout) pictures.getChildAt(0)).getChildAt(0));
        touch(((LinearLayout) pictures.getChildAt(0)).getChildAt(1));
        AppHost.tap("结束");
        assertEquals("WordFinish", main.currentFragment.pageName);
        // `useScore1` is kept in tenths, so the 80 is stored as 800.
        assertEquals(800, MainApp.currentBook.currentUnit.m_wordlist.get(0).useScore1);
    }

    @Test
    public void aWordAddedToTheWordBookIsStudiedThereAndRemoved() {
        MainActivity main = openUnit();
        AppHost.tap("全部学习");
        AppHost.tap("加入单词本");
        // The toast names the added word.
        assertEquals("添加单词“pen”成功。", ShadowToast.getTextOfLatestToast());
        AppHost.back(main);
        AppHost.back(main);
        // Three steps back lead from the learning page to the word book.
        AppHost.back(main);
        assertEquals("WordBook", main.currentFragment.pageName);
        AppHost.waitFor(() -> shown("pen"));
        assertTrue(shown("n. 钢笔"));

        // In the word book the word shows its unit, the spelling has no exercises, and 结束 leads back.
        AppHost.tap("pen");
        // Inside the word book, the count is over the book's single word and the word shows the
        // unit it came from.
        assertTrue(shown("单词本（第1/1个）") && shown("(来自：Unit 1 Hello!）"));
        AppHost.tap("继续");
        AppHost.tap("继续");
        assertTrue(shown("单词本-拼写（第1/1个）"));
        // Without exercises, 结束 after spelling returns to the word book.
        AppHost.tap("结束");
        assertEquals("WordBook", main.currentFragment.pageName);

        AppHost.tap("pen");
        AppHost.tap("移出单词本");
        assertEquals("移出单词“pen”成功。", ShadowToast.getTextOfLatestToast());
        AppHost.back(main);
        // Once the only word is removed, the book shows its empty text.
        AppHost.waitFor(() -> shown("没有单词。"));
        assertFalse(shown("pen"));
    }

    @Test
    public void learningModeMovesOnByItselfUntilTheSettingsTurnItOff() {
        MainActivity main = openUnit();
        // The first word plays and the second follows by itself (auto play is on by default).
        AppHost.tap("单词识记");
        // With auto play on, two seconds are enough for the first word to finish and the second to
        // show.
        AppHost.pause(2);
        assertTrue(shown("单词（第2/2个）") && shown("暂停") && shown("结束"));

        AppHost.tap("菜单");
        // Unticking auto play and confirming turns it off.
        AppHost.tap("自动播放下一个单词");
        AppHost.tap("确定");
        assertFalse(MainApp.settings.autoNext);
        // The preference is read with default true, so only a stored false passes.
        assertFalse(main.getSharedPreferences("YSMJFiles", 0).getBoolean("AutoNext", true));
        AppHost.tap("结束");
        assertEquals("WordList", main.currentFragment.pageName);
        AppHost.tap("单词识记");
        AppHost.pause(2);
        // With auto play off, the first word stays and offers 下一个 instead.
        assertTrue(shown("单词（第1/2个）") && shown("下一个"));
    }

    @Test
    public void anEmptyWordListStartsNothingAndALockedUnitAsksToBuy() {
        // The reply holds an empty word list and an empty base path.
        server.setReply("71", "{\"status\":\"OK\",\"data\":[[],\"\"]}");
        MainActivity main = openUnit();
        assertTrue(shown("没有单词。"));
        AppHost.tap("全部学习");
        // With no words, 全部学习 starts nothing and the list page stays current.
        assertEquals("WordList", main.currentFragment.pageName);

        AppHost.back(main);
        assertEquals("WordUnit", main.currentFragment.pageName);
        AppHost.tap("Unit 2 Colours");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        // The locked unit opens the purchase dialog and the unit list stays current.
        assertEquals("WordUnit", main.currentFragment.pageName);
    }
}
