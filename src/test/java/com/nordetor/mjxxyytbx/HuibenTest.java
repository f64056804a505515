/*
 * Walks book 12's picture-book section: a grid of free and locked books, and a page read aloud,
 * recorded and scored. A word is learned, read and spelled with graded scores, and the
 * word-matching game is won and restarted. The last test feeds an empty book list and unplayable
 * media to show that the screens stay usable. Helpers keep the current MainActivity in main;
 * strict makes a shadow MediaPlayer fail on out-of-order calls, and source reads which file or URL
 * a player was given.
 */
package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.huiben.hbGameLink;
import com.nordetor.mjxxyytbx.columns.huiben.hbMain;
import com.nordetor.mjxxyytbx.columns.huiben.hbWordMain;
import com.nordetor.mjxxyytbx.columns.huiben.hbWordRead;
import com.nordetor.mjxxyytbx.columns.huiben.hbWordWrite;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import app.common.core.model.AppState;
import app.core.main.PurchaseDialog;
import host.AppHost;

/** Picture books: a page read aloud and scored, a word learned, read and spelled, the word game. */
public class HuibenTest extends AppTestBase {
    /**
     * The recording fed to the microphone for every take.
     */
    private static final File VOICE = new File("stubs/host/voice.wav");
    private MainActivity main;

    /** Book 12, 绘本故事, the grid of its picture books. */
    private GridView openPictureBooks() {
        main = start(12);
        AppHost.tap("关闭");
        AppHost.tap("绘本故事");
        assertEquals("HBHome", main.currentFragment.pageName);
        return main.findViewById(R.id.gvHBbook);
    }

    private String page() {
        return main.currentFragment.pageName;
    }

    /** The first (free) picture book, then its word list. */
    private ListView openWords() {
        GridView grid = openPictureBooks();
        // All three books must be in the grid before id:iv@1 can be found.
        AppHost.waitFor(() -> grid.getChildCount() == 3);
        AppHost.tap("id:iv@1");
        AppHost.tap("绘本单词");
        ListView words = main.findViewById(R.id.lvWordlist);
        AppHost.waitFor(() -> words.getAdapter() != null);
        return words;
    }

    /** A finger's press and release on a view that reads touches. */
    private static void touch(View v) {
        AppHost.touch(v);
        AppHost.settle();
    }

    /** A call in a wrong state (start before a prepare) fails, as a phone's player throws. */
    private static void strict(MediaPlayer player) {
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
    }

    private static String source(MediaPlayer player) {
        // The dataSource field of the shadow's data source turns into the path or URL the player
        // was given, so callers can test its ending.
        return String.valueOf(ReflectionHelpers.<Object>getField(shadowOf(player).getDataSource(), "dataSource"));
    }

    @Test
    public void aPageIsReadAloudAndScoredWhileLockedBooksAskToBuy() throws Exception {
        GridView grid = openPictureBooks();
        AppHost.waitFor(() -> grid.getChildCount() == 3);
        // Book 1 shows no lock and book 3 shows one.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.lock_ll).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.lock_ll).getVisibility());
        AppHost.tap("id:iv@3");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("HBHome", page());
        AppHost.tap("关闭");

        AppHost.tap("id:iv@1");
        assertEquals("HBMain", page());
        assertEquals("Hello, Sam!", AppState.bookTitle);
        AppHost.waitFor(() -> AppHost.texts().contains("第1/3页"));
        assertTrue(AppHost.texts().contains("Hi! My name is Amy."));
        hbMain reader = (hbMain) main.currentFragment;
        AppHost.waitFor(() -> reader.pageImage.getDrawable() != null);

        AppHost.microphone(VOICE);
        AppHost.tap("录音");
        AppHost.tap("停止");
        // Scoring is asynchronous. Item 1 is the line just recorded, while item 0 has no take.
        AppHost.waitFor(() -> reader.adapter.items.get(1).scored);
        assertTrue(reader.adapter.items.get(1).score > 0);
        assertTrue(AppHost.texts().contains(reader.adapter.items.get(1).score + "分"));
        assertFalse(reader.adapter.items.get(0).hasRecord);
        AppHost.tap("回放");
        // Playback after 回放 uses the wav of the take.
        assertTrue(source(reader.player).endsWith(".wav"));

        AppHost.tap("下一页");
        assertTrue(AppHost.texts().contains("第2/3页"));
        assertTrue(AppHost.texts().contains("I have a red pencil."));
    }

    @Test
    public void aWordIsLearnedReadAndSpelled() throws Exception {
        ListView words = openWords();
        assertEquals(6, words.getAdapter().getCount());
        assertTrue(AppHost.texts().contains("int. 你好"));
        AppHost.tap("开始学习");
        assertEquals("HBWordMain", page());
        assertTrue(AppHost.texts().contains("趣背单词（第1/6个）"));
        // The letters of "hello" are spelled from Letter.data, then the word itself plays.
        hbWordMain learn = (hbWordMain) main.currentFragment;
        assertTrue(new File(MainApp.filesPath, "TempLetter").length() > 0);
        // One settle lets the spelled letters finish, so the word's mp3 becomes the player's
        // source.
        AppHost.settle();
        assertTrue(source(learn.player).contains("hb_word.mp3"));
        assertTrue(learn.audioReady);

        AppHost.tap("继续");
        assertEquals("HBWordRead", page());
        AppHost.microphone(VOICE);
        AppHost.tap("录音");
        AppHost.tap("停止");
        AppHost.waitFor(() -> main.findViewById(R.id.llShield).getVisibility() == View.VISIBLE);
        String score = ((TextView) main.findViewById(R.id.tvScore)).getText().toString();
        // The first three characters are dropped and the text up to the first space is read as the
        // score.
        assertTrue(Double.parseDouble(score.substring(3).split(" ")[0]) > 0);

        AppHost.tap("继续");
        assertEquals("HBWordWrite", page());
        // One right letter and four blanks earn a fifth of the score.
        touch(AppHost.find("h"));
        touch(AppHost.find("确定"));
        assertTrue(AppHost.texts().contains("得分：20.0"));
        for (String letter : new String[]{"e", "l", "l", "o"}) {
            touch(AppHost.find(letter));
        }
        // Each key adds its letter and a space to the shown word.
        assertEquals("h e l l o ", ((TextView) main.findViewById(R.id.tvWorden)).getText().toString());
        touch(AppHost.find("确定"));
        assertTrue(AppHost.texts().contains("得分：100.0"));
        // Mending a graded word counts every key: 5 of 7 operations were needed.
        touch(AppHost.find("删除"));
        touch(AppHost.find("o"));
        touch(AppHost.find("确定"));
        // 5 / 7 × 100 = 71.43, shown as 71.4.
        assertTrue(AppHost.texts().contains("得分：71.4"));
    }

    @Test
    public void thePictureBookWordGameIsWonAndPlayedAgain() {
        openWords();
        AppHost.tap("单词游戏");
        assertEquals("HBGameLink", page());
        hbGameLink game = (hbGameLink) main.currentFragment;
        assertEquals(6, game.pairCount);
        // The tiles are dealt shuffled, not each word beside its meaning.
        int besideMeaning = 0;
        for (int i = 0; i < 12; i += 2) {
            // Tile i sits in row i / 4 at column i % 4, so tile 6 is row 1, column 2.
            ViewGroup row = (ViewGroup) game.rowContainer.getChildAt(i / 4);
            besideMeaning += ((hbGameLink.Tile) row.getChildAt(i % 4).getTag()).word
                    .equals(((hbGameLink.Tile) row.getChildAt(i % 4 + 1).getTag()).word) ? 1 : 0;
        }
        assertTrue(besideMeaning < 6);
        for (int i = 0; i < AppState.wordList.size(); i++) {
            // Tiles are found by their text, but the touch goes to the parent view, which reads
            // the touches.
            touch((View) AppHost.find(AppState.wordList.get(i).word).getParent());
            touch((View) AppHost.find(AppState.wordList.get(i).meaning).getParent());
            AppHost.settle();
        }
        assertEquals(6, game.matchCount);
        assertTrue(AppHost.texts().contains("正确率  100.00%"));
        assertTrue(AppHost.texts().contains("我还要玩"));
        AppHost.tap("我还要玩");
        // 我还要玩 resets the count and deals 12 tiles again, three rows of four.
        assertEquals(0, game.matchCount);
        assertEquals(12, game.rowContainer.getChildCount() * 4);
    }

    @Test
    public void anEmptyBookListAndAFailedPlaybackLeaveTheScreensUsable() throws Exception {
        // An empty book list shows a toast and leaves the grid without an adapter.
        server.setReply("134", "{\"status\":\"OK\",\"data\":[]}");
        GridView grid = openPictureBooks();
        assertEquals("内容整理中...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(grid.getAdapter());

        // The spelled letters cannot be played: the word is played all the same.
        server.setReply("134", null);
        AppHost.tap("Navigate up");
        AppHost.tap("绘本故事");
        GridView books = main.findViewById(R.id.gvHBbook);
        AppHost.waitFor(() -> books.getChildCount() == 3);
        AppHost.tap("id:iv@1");
        AppHost.tap("绘本单词");
        // Sources whose string starts with java.io.FileDescriptor get no media info, so the
        // spelled letters cannot play, while any other source lasts 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> String.valueOf(ReflectionHelpers.<Object>getField(source, "dataSource"))
                .startsWith("java.io.FileDescriptor") ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppHost.waitFor(() -> ((ListView) main.findViewById(R.id.lvWordlist)).getAdapter() != null);
        AppHost.tap("开始学习");
        hbWordMain learn = (hbWordMain) main.currentFragment;
        assertTrue(learn.audioReady);
        assertTrue(source(learn.player).contains("hb_word.mp3"));

        // The word's audio cannot be read either (streamed, or from the cache the stream filled):
        // nothing starts, after the letters or without them (Letter.data gone), and the screen
        // takes the next tap.
        for (String audio : new String[]{source(learn.player), MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + learn.currentWord.audioFile}) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new IOException("unreadable"));
        }
        // In strict mode any player call in a wrong state fails the test, so the taps below also
        // check call order.
        strict(learn.player);
        AppHost.tap("id:ivAudio0");
        assertTrue(learn.audioReady);
        // Deleting Letter.data takes the path that skips the letters.
        assertTrue(new File(MainApp.filesPath, "Letter.data").delete());
        // Back and 开始学习 create a new fragment with its own player, which has to be made strict
        // again.
        AppHost.tap("id:ivBack");
        AppHost.tap("开始学习");
        learn = (hbWordMain) main.currentFragment;
        strict(learn.player);
        AppHost.tap("id:ivAudio0");
        assertTrue(learn.audioReady);

        // A take whose recording cannot be played back ends as a played one does.
        AppHost.tap("继续");
        hbWordRead read = (hbWordRead) main.currentFragment;
        // The take's wav at basePath + .wav fails to open for playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(read.basePath + ".wav"), new IOException("unreadable"));
        strict(read.player);
        AppHost.microphone(VOICE);
        AppHost.tap("录音");
        AppHost.tap("停止");
        AppHost.waitFor(() -> main.findViewById(R.id.llShield).getVisibility() == View.VISIBLE);
        AppHost.settle();
        // The prompt returns, the same state a played take ends in.
        assertTrue(AppHost.texts().contains("点击“录音”，跟读单词。"));

        AppHost.tap("继续");
        // The spelling page's player is strict too; tapping the audio icon must leave the page on
        // HBWordWrite.
        strict(((hbWordWrite) main.currentFragment).mediaPlayer);
        AppHost.tap("id:ivAudio0");
        assertEquals("HBWordWrite", page());
    }
}
