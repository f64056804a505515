/*
 * Robolectric tests of the shell after start: title bar, the home grid of function entries, the
 * drawer menu, the back menu item, banners, and server failures at start. start(bookId) brings up
 * MainActivity for a book, and giving the inherited server a reply for a numbered request first
 * changes the grid, menu and dialogs that start produces. gridTitles reads the home fragment's
 * function items in order, so grid assertions check order as well as content.
 */
package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.main.PurchaseDialog;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.AppMarket;
import com.nordetor.mjxxyytbx.columns.HomeFragment;

import host.AppHost;

public class ShellTest extends AppTestBase {
    /**
     * A reply with a settings object (LogTimes 3, AdsDisabled 1), a book-13 object where only
     * notesFlag and exerciseFlag are set, and an empty array; with it the grid keeps two entries.
     */
    private static final String ADS_OFF = "{\"status\":\"OK\",\"data\":[{\"LogTimes\":\"3\",\"AdsDisabled\":\"1\"},"
            + "{\"bookId\":13,\"bookName\":\"三年级下册\",\"notesFlag\":1,\"exerciseFlag\":1},[]]}";

    private static List<String> gridTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        // Casts the current fragment, so callers must be on the home page.
        for (HomeFragment.FunctionItem item : ((HomeFragment) main.currentFragment).functionItems) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void startsFromLauncherToHomeWithTheBooksGrid() {
        MainActivity main = start(12);
        assertEquals("HOME", main.currentFragment.pageName);
        assertEquals("小学英语 人教PEP版 三年级上册", main.barTitleText.getText().toString());
        // All nine entries, in this order, for book 12 with the usual replies.
        assertEquals(Arrays.asList("干货课堂", "课文详解", "学霸笔记", "视频学习", "重点句型", "同步练习", "绘本故事", "国际音标", "经典童谣"), gridTitles(main));
        assertEquals(4, MainApp.currentBook.units.size());
        assertEquals("ID：F0-B12", main.userIdText.getText().toString());
    }

    @Test
    public void lockedBookShowsPurchaseDialogAndBuyItem() {
        MainActivity main = start(12);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Book 12 is locked, so start leaves a PurchaseDialog showing and turns the back menu item
        // into 购买.
        assertTrue(dialog instanceof PurchaseDialog && dialog.isShowing());
        assertEquals("购买", main.backMenuItem.getTitle().toString());
        dialog.dismiss();
        AppHost.tap("购买");
        // After the dismissal, 购买 must open a new PurchaseDialog, not show the old one again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog && ShadowDialog.getLatestDialog() != dialog);
    }

    @Test
    public void adsOffShowsExitOnHomeAndExitAsksFirst() {
        server.setReply("50", ADS_OFF);
        MainActivity main = start(13);
        // Only the entries whose flags are set in the book object of ADS_OFF remain.
        assertEquals(Arrays.asList("学霸笔记", "同步练习"), gridTitles(main));
        assertEquals("退出", main.backMenuItem.getTitle().toString());
        // LogTimes 3 is above this first start's count, and ads are off with a locked book.
        Menu drawer = main.navView.getMenu();
        assertFalse(drawer.findItem(R.id.menu_market).isVisible());
        assertFalse(drawer.findItem(R.id.menu_activateuse).isVisible());
        // The start dialog is dismissed first so the tap reaches 退出.
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.tap("退出");
        // Exit goes through a confirmation AlertDialog instead of finishing at once.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("您将退出小学英语同步学。", shadowOf(confirm).getMessage().toString());
    }

    @Test
    public void titleBarOpensBookChoiceExceptForBook137() {
        MainActivity main = start(137);
        // For book 137 the drawer hides book choice, and a click on the title bar keeps the home
        // page.
        assertFalse(main.navView.getMenu().findItem(R.id.menu_selectbook).isVisible());
        main.findViewById(R.id.llTitleBar).performClick();
        // settle lets the click's page change run before the page name is read.
        AppHost.settle();
        assertEquals("HOME", main.currentFragment.pageName);

        // start can run again in the same test; for book 12 the same click opens the book choice.
        main = start(12);
        main.findViewById(R.id.llTitleBar).performClick();
        AppHost.settle();
        assertEquals("SelectBook", main.currentFragment.pageName);
    }

    @Test
    public void bannersShowAndAMarketBannerOpensTheMarketForItsApp() {
        MainActivity main = start(12);
        HomeFragment home = (HomeFragment) main.currentFragment;
        // Two banners come from the start replies; the second is the market banner clicked below.
        assertEquals(2, home.bannerViews.size());
        ShadowDialog.getLatestDialog().dismiss();
        home.bannerViews.get(1).performClick();
        AppHost.settle();
        AppMarket market = (AppMarket) main.currentFragment;
        AppHost.waitFor(() -> market.popupWindow == null);
        // The market opens narrowed to the banner's app, a single entry, read once the popup has
        // closed.
        assertEquals(1, market.appList.size());
        assertEquals("com.example.phonics", market.appList.get(0).appId);
    }

    @Test
    public void failedScanLoginRequestIsReported() {
        server.setReply("95", "{\"status\":\"timeout\",\"data\":null}");
        start(12);
        // This first call is discarded; the later call must hold only the login failure, so toasts
        // from start must not count.
        AppHost.toasts();
        AppHost.tap("微信扫码登录");
        assertEquals(Arrays.asList("微信扫码登录失败，请稍后再试。"), AppHost.toasts());
    }

    @Test
    public void serverWithoutUnitsLeavesTheGridAsItWas() {
        server.setReply("100", "{\"status\":\"timeout\",\"data\":null}");
        MainActivity main = start(12);
        // A failed reply to request 100 leaves units null, and the grid keeps all nine entries.
        assertNull(MainApp.currentBook.units);
        assertEquals(9, gridTitles(main).size());
    }
}
