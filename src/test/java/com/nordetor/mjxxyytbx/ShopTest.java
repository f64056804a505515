/*
 * Robolectric tests of buying: the book choice page with its tabs, grid and cover downloads; the
 * goBuy page reached from the purchase dialog, with three pay buttons and an order history; and
 * failed replies on both. Helpers open these pages through book 12's start dialog or the title bar
 * and check page names, while waits cover replies and images that arrive off the main thread.
 * Choosing a book writes BookID to YSMJFiles and finishes the activity, and AppHost.follow moves
 * to the activity started next, so later assertions run on that activity.
 */
package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxxyytbx.aliapi.Alipayresult;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.goBuy;
import com.nordetor.mjxxyytbx.columns.selectBook;
import com.nordetor.mjxxyytbx.qcode.Qcodepay;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import app.core.main.PurchaseDialog;
import host.AppHost;

/** The purchase side: book choice, the activation page with its pay paths and order history. */
public class ShopTest extends AppTestBase {
    /**
     * A non-OK status with null data, set on a numbered request to make it fail.
     */
    private static final String FAILED = "{\"status\":\"timeout\",\"data\":null}";

    private static void closeDialog() {
        // Only a showing dialog is dismissed, so the helper also works when start opened none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Book 12, then the title bar opens the book choice. */
    private MainActivity openSelectBook() {
        MainActivity main = start(12);
        closeDialog();
        main.findViewById(R.id.llTitleBar).performClick();
        AppHost.settle();
        assertEquals("SelectBook", main.currentFragment.pageName);
        return main;
    }

    /** Book 12, then 购买课本 of the purchase dialog it starts with. */
    private goBuy openGoBuy(MainActivity main) {
        // Relies on start(12) having left its PurchaseDialog as the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        AppHost.tap("购买课本");
        assertEquals("GoBuy", main.currentFragment.pageName);
        return (goBuy) main.currentFragment;
    }

    private static boolean shown(String text) {
        return AppHost.texts().contains(text);
    }

    @Test
    public void choosingABookRestartsIntoIt() {
        MainActivity main = openSelectBook();
        selectBook page = (selectBook) main.currentFragment;
        GridView grid = main.findViewById(R.id.gvBooks);
        // The grid fills after the list reply; waiting on the adapter and its two books avoids
        // reading an empty grid.
        AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(2, page.tabLayout.getTabCount());
        assertEquals("小学英语", page.tabLayout.getTabAt(page.tabLayout.getSelectedTabPosition()).getText().toString());
        assertTrue(shown("￥28.00元"));
        // The covers come through ImageLoadTask into the app folder.
        AppHost.waitFor(() -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.ivBook)).getDrawable() != null);
        // The first cover is cached under filesPath/app by its file name.
        assertTrue(new File(MainApp.filesPath + "/app/cover_12.png").length() > 0);

        AppHost.tap("三年级下册");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您选择的是：小学英语，人教PEP版", org.robolectric.Shadows.shadowOf(confirm).getMessage().toString());
        // Confirming the choice of 三年级下册 switches the app to book 13.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        // BookID 13 is stored and the activity finishes; the activity that follow returns must
        // load book 13 as still locked.
        assertEquals(13, main.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).getInt("BookID", 0));
        assertTrue(main.isFinishing());
        Activity next = AppHost.follow(main);
        assertTrue(next instanceof MainActivity);
        assertEquals(13, MainApp.currentBook.bookId);
        assertFalse(MainApp.currentBook.unlocked);
    }

    @Test
    public void aCoverFinishingLateKeepsOffTheTileNowShowingAnotherBook() throws Exception {
        // A socket on a free port that accepts the cover request but answers only when the test
        // chooses, so book 13's cover finishes after its tile has been reused.
        try (ServerSocket slow = new ServerSocket(0)) {
            server.setReply("62", "{\"status\":\"OK\",\"data\":[[13,\"小学英语\",\"人教PEP版\",\"cover_slow.png\",\"http://127.0.0.1:"
                    + slow.getLocalPort() + "/cover_slow.png\",\"三年级下册\",2800]]}");
            MainActivity main = openSelectBook();
            GridView grid = main.findViewById(R.id.gvBooks);
            // One tile, for book 13, whose cover request now waits on slow.
            AppHost.waitFor(() -> grid.getChildCount() == 1);
            // Another tile lists book 12 in the same cell while book 13's cover still downloads.
            server.setReply("62", "{\"status\":\"OK\",\"data\":[[12,\"小学英语\",\"人教PEP版\",\"cover_12.png\","
                    + "\"{base}/files/cover_12.png\",\"三年级上册\",2800]]}");
            // Switching tabs refills the grid with book 12 in cell 0, whose cover loads at once
            // from the test server.
            AppHost.tap(" 人教PEP版 四年级");
            ImageView cover = grid.getChildAt(0).findViewById(R.id.ivBook);
            AppHost.waitFor(() -> shown("三年级上册") && cover.getDrawable() != null);
            // Only now is the late request accepted and answered.
            try (Socket late = slow.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(late.getInputStream()));
                // Header lines are read up to the blank line that ends the request; then a bare
                // HTTP/1.0 200 is written with the cover bytes, and closing the socket ends the
                // body.
                while (!request.readLine().isEmpty()) {
                }
                late.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                late.getOutputStream().write(Files.readAllBytes(new File("stubs/server/data/files/cover_13.png").toPath()));
            }
            // The late file lands in the app folder; settle lets any update it posts run before
            // the check.
            AppHost.waitFor(() -> new File(MainApp.filesPath + "/app/cover_slow.png").length() > 0);
            AppHost.settle();
            Bitmap twelve = BitmapFactory.decodeFile(MainApp.filesPath + "/app/cover_12.png");
            // The tile must still show book 12's cover: the late result may not replace the image
            // of a view now showing another book.
            assertTrue(((BitmapDrawable) cover.getDrawable()).getBitmap().sameAs(twelve));
        }
    }

    @Test
    public void bookDetailShowsNotBoughtAndPayButtonsLeaveItUnbought() {
        MainActivity main = start(12);
        goBuy page = openGoBuy(main);
        // The price is kept in hundredths: 2800 is shown as ￥28.00.
        assertEquals(2800, page.price);
        assertTrue(shown("￥28.00"));
        assertTrue(shown("原价：68.00"));
        assertTrue(shown("Unit 1 Hello!"));
        assertFalse(shown("本书您已购买"));

        // WeChat: the order is made, the SDK finds no WeChat app, nothing is paid.
        AppHost.tap("微信支付");
        // Each pay button first makes an order whose trade number prefix shows which path made it,
        // while the book stays locked.
        assertTrue(MainApp.settings.tradeNo.startsWith("WX"));
        assertEquals("GoBuy", main.currentFragment.pageName);
        assertFalse(MainApp.currentBook.unlocked);

        // Alipay: the stand-in answers "cancelled", and the result screen says so.
        AppHost.tap("支付宝支付");
        assertTrue(MainApp.settings.tradeNo.startsWith("ALI"));
        // The pay result is a separate activity, reached through follow.
        Activity result = AppHost.follow(main);
        assertTrue(result instanceof Alipayresult);
        assertEquals("您已取消支付。", ((TextView) result.findViewById(R.id.tvPayResult)).getText().toString());
        assertFalse(MainApp.currentBook.unlocked);
        result.findViewById(R.id.btPayBack).performClick();
        assertTrue(result.isFinishing());
        // The system closes the result screen and the shop is in front again.
        assertSame(main, AppHost.follow(result));
        assertFalse(shown("您已取消支付。"));

        // QR payment: the price and its code; payment would complete on the server.
        AppHost.tap("扫码支付");
        Activity qr = AppHost.follow(main);
        assertTrue(qr instanceof Qcodepay);
        assertEquals("支付金额：￥28.00", ((TextView) qr.findViewById(R.id.tvQcodePrice)).getText().toString());
        // The QR screen shows the amount and a drawn code; the book stays locked, and main's own
        // buttons are still among the shown texts.
        assertNotNull(((ImageView) qr.findViewById(R.id.ivQcode)).getDrawable());
        assertFalse(MainApp.currentBook.unlocked);
        assertTrue(shown("扫码支付"));
    }

    @Test
    public void orderHistoryListsTheStubsOrders() {
        MainActivity main = start(12);
        goBuy page = openGoBuy(main);
        AppHost.tap("历史订单");
        ListView orders = main.findViewById(R.id.lvOrderlist);
        // Two orders are expected; settle lets the waiting popup close after the list fills.
        AppHost.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 2);
        AppHost.settle();
        assertNull(page.popupWindow);
        assertTrue(shown("小学英语 人教PEP版 一年级上册"));
        assertTrue(shown("单号：WX20230901120000"));
        assertTrue(shown("支付方式：微信支付"));
        assertTrue(shown("支付方式：支付宝支付"));
        // 付费购买 switches from the history back to the pay buttons.
        AppHost.tap("付费购买");
        assertTrue(shown("微信支付"));
    }

    @Test
    public void emptyBookListShowsNoBooks() {
        server.setReply("62", "{\"status\":\"OK\",\"data\":[]}");
        MainActivity main = openSelectBook();
        selectBook page = (selectBook) main.currentFragment;
        // With an empty book list the two tabs still arrive, and the grid's adapter exists with no
        // items.
        AppHost.waitFor(() -> page.tabLayout.getTabCount() == 2);
        AppHost.settle();
        assertEquals(0, ((GridView) main.findViewById(R.id.gvBooks)).getAdapter().getCount());
        assertTrue(shown(" 人教PEP版 三年级"));
    }

    @Test
    public void failedRequestsLeaveTheScreensUsable() {
        server.setReply("61", FAILED);
        MainActivity main = openSelectBook();
        // A failed tab reply leaves no tabs while the page stays open.
        assertEquals(0, ((selectBook) main.currentFragment).tabLayout.getTabCount());

        server.setReply("7", FAILED);
        main = start(12);
        goBuy page = openGoBuy(main);
        AppHost.tap("历史订单");
        // A failed history request is reported as having no orders, the waiting popup is gone, and
        // the book stays locked.
        assertEquals("您没有任何历史订单。", ShadowToast.getTextOfLatestToast());
        assertNull(page.popupWindow);
        assertFalse(MainApp.currentBook.unlocked);
    }
}
