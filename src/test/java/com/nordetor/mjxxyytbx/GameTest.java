/*
 * Checks the 游戏 section of book 12 from the home screen. Its unit list has the first unit free and
 * the second asking to buy. The link game is matched pair by pair to a full rate, and the
 * crossword is filled after one wrong try. openUnits runs the shared path and stores the activity
 * in main, which the tests then use for page names and views.
 */
package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.games.gameCross;
import com.nordetor.mjxxyytbx.columns.games.gameLink;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.common.core.model.AppState;
import app.core.main.PurchaseDialog;
import host.AppHost;

/** The word games of the home screen: units with their lock, the link game, the crossword. */
public class GameTest extends AppTestBase {
    private MainActivity main;

    /** Book 12, 游戏, the game, its unit list. */
    private void openUnits(String game) {
        main = start(12);
        AppHost.tap("关闭");
        AppHost.tap("游戏");
        assertEquals("GameHome", main.currentFragment.pageName);
        // Game parameters load asynchronously; the flag is awaited before gameParam0 is checked or
        // a game opened.
        AppHost.waitFor(() -> MainApp.currentBook.gameParamsLoaded);
        assertEquals(60, MainApp.currentBook.gameParam0);
        AppHost.tap(game);
        assertEquals("GameUnit", main.currentFragment.pageName);
        ListView units = main.findViewById(R.id.lvUnits);
        // The list fills from a reply, so the three rows are awaited before any row is tapped.
        AppHost.waitFor(() -> units.getAdapter() != null && units.getChildCount() == 3);
    }

    private static boolean shown(String text) {
        return AppHost.texts().contains(text);
    }

    @Test
    public void theLinkGameIsWonAndTheLockedNextUnitAsksToBuy() {
        openUnits("单词连连看");
        assertTrue(shown("免费"));
        AppHost.tap("Unit 2 Colours");
        // A locked unit only shows the dialog; the page stays GameUnit.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("GameUnit", main.currentFragment.pageName);
        AppHost.tap("关闭");

        AppHost.tap("Unit 1 Hello!");
        assertEquals("GameLink", main.currentFragment.pageName);
        gameLink game = (gameLink) main.currentFragment;
        // Two tile rows mean the board has been dealt.
        AppHost.waitFor(() -> game.tileRows.getChildCount() == 2);
        String[][] pairs = {{"hello", "你好"}, {"name", "名字"}, {"goodbye", "再见"}, {"bag", "书包"}};
        // A word then its meaning matches one pair; four pairs with no miss give 100.00%.
        for (String[] pair : pairs) {
            AppHost.tap(pair[0]);
            AppHost.tap(pair[1]);
        }
        assertEquals(4, game.matchCount);
        assertTrue(shown("正确率  100.00%"));
        AppHost.tap("下一关");
        // Unit 2 is locked: back to the units, with the purchase dialog.
        assertEquals("GameUnit", main.currentFragment.pageName);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog && ShadowDialog.getLatestDialog().isShowing());
        // currentIndex stays 0 because the move on to locked unit 2 is not taken.
        assertEquals(0, AppState.currentIndex);
    }

    @Test
    public void theCrosswordIsFilled() {
        openUnits("单词填字");
        AppHost.tap("Unit 1 Hello!");
        assertEquals("GameCross", main.currentFragment.pageName);
        gameCross game = (gameCross) main.currentFragment;
        // The crossword's three entries arrive from a reply, so they are awaited before the clues
        // are read.
        AppHost.waitFor(() -> game.entries.size() == 3);
        assertTrue(shown("1. 横  你好（5个字母）"));
        assertTrue(shown("2. 竖  名字（4个字母）"));
        assertTrue(shown("3. 竖  再见（7个字母）"));

        // 提示 shows the first letter and one blank for each remaining letter of the 5-letter
        // answer.
        AppHost.tap("提示");
        assertTrue(shown("h _ _ _ _"));
        AppHost.tap("返回");

        AppHost.type("id:etAnswer", "hallo");
        AppHost.tap("确定");
        // A wrong word is refused with a toast and still counts as a try.
        assertEquals("不对，再试一次。", ShadowToast.getTextOfLatestToast());
        for (String word : new String[]{"hello", "name", "goodbye"}) {
            AppHost.type("id:etAnswer", word);
            AppHost.tap("确定");
        }
        assertEquals(3, game.matchCount);
        // Two letters are shared: 5 + 4 + 7 - 2 cells.
        assertEquals(14, game.cells.size());
        // Three right answers over four tries: 3 / 4 = 75.00%.
        assertTrue(shown("正确率  75.00%"));
        // Below gameParam3 (95%): finished, but no next unit.
        assertFalse(shown("下一关"));
        AppHost.tap("返回");
        assertEquals("GameUnit", main.currentFragment.pageName);
    }
}
