/*
 * Robolectric tests that open entries of the navigation drawer from book 12 and check what each
 * page shows, stores or starts. Every test goes through openFromDrawer, which clears the purchase
 * dialog that start(12) leaves open and then taps an entry by its visible text. Assertions read
 * MainActivity's current fragment, the texts AppHost gathers, files under MainApp.filesPath,
 * shared preferences, and shadowed toasts or intents. The inherited server can be given a
 * different reply to a numbered request before the page opens, so failure cases are set up first
 * and then opened the same way.
 */
package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.SeekBar;

import androidx.core.view.GravityCompat;

import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.AppMarket;
import com.nordetor.mjxxyytbx.columns.settings.sysInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.AppHost;

/**
 * The information side of the drawer: app market, product information with its documents,
 * system settings and sound settings. The screen is tall enough to show every drawer entry.
 */
public class InfoTest extends AppTestBase {

    /** Starts with book 12, closes the purchase dialog it opens with, and opens a drawer entry. */
    private MainActivity openFromDrawer(String entry) {
        MainActivity main = start(12);
        Dialog purchase = ShadowDialog.getLatestDialog();
        // The dialog is dismissed only when it exists and still shows, so the helper also works if
        // start opened none.
        if (purchase != null && purchase.isShowing()) {
            purchase.dismiss();
        }
        // Opened without the slide: the slide advances only while the screen is drawn.
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        AppHost.tap(entry);
        return main;
    }

    /**
     * Substring match over every text AppHost reports, for texts that hold more than the searched
     * phrase, such as a whole document; with no texts it returns false.
     */
    private boolean anyTextContains(String part) {
        for (String text : AppHost.texts()) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void marketListsTheStubsAppsWithTheirImages() {
        MainActivity main = openFromDrawer("应用市场");
        assertEquals("AppMarket", main.currentFragment.pageName);
        AppMarket market = (AppMarket) main.currentFragment;
        // List and images load off the main thread; both conditions are awaited together so the
        // count of 2 and the closed waiting popup are seen before the files are checked.
        AppHost.waitFor(() -> market.appList.size() == 2 && market.popupWindow == null);
        assertTrue(AppHost.texts().contains("自然拼读乐园"));
        assertTrue(AppHost.texts().contains("单词卡片"));
        // Images are saved under filesPath/app by the file names in the reply, so a non-empty file
        // shows the download finished.
        assertTrue(new File(MainApp.filesPath + "/app/app_1a.png").length() > 0);
        assertTrue(new File(MainApp.filesPath + "/app/app_2b.png").length() > 0);
    }

    @Test
    public void failedMarketRequestLeavesTheListEmptyAndClosesTheWaitingPopup() {
        // A non-OK status with null data makes this request fail; it must be set before the page
        // opens, because the request goes out on opening.
        server.setReply("34", "{\"status\":\"server error\",\"data\":null}");
        MainActivity main = openFromDrawer("应用市场");
        AppMarket market = (AppMarket) main.currentFragment;
        // Only the popup is awaited here, since no list arrives; once it closes the adapter must
        // be empty.
        AppHost.waitFor(() -> market.popupWindow == null);
        assertEquals(0, market.adapter.getCount());
        assertFalse(AppHost.texts().contains("自然拼读乐园"));
    }

    @Test
    public void marketRowWithMoreImageUrlsThanNamesStillLists() {
        // One row of eight fields: the last joins two image URLs with ##, while the image-name
        // field names one file, so only app_1a.png is checked on disk.
        server.setReply("34", "{\"status\":\"OK\",\"data\":[[\"com.example.phonics\",\"自然拼读乐园\",\"\",\"\",\"app_1_qr.png\","
                + "\"{base}/files/app_1.apk\",\"app_1a.png\",\"{base}/files/app_1a.png##{base}/files/app_1b.png\"]]}");
        MainActivity main = openFromDrawer("应用市场");
        AppMarket market = (AppMarket) main.currentFragment;
        AppHost.waitFor(() -> market.appList.size() == 1 && market.popupWindow == null);
        assertTrue(AppHost.texts().contains("自然拼读乐园"));
        assertTrue(new File(MainApp.filesPath + "/app/app_1a.png").length() > 0);
    }

    @Test
    public void policyDocumentOpensInADialog() {
        MainActivity main = openFromDrawer("产品信息");
        assertEquals("ProductInfo", main.currentFragment.pageName);
        assertTrue(AppHost.texts().contains("版本：1.0.0(10000000)"));
        AppHost.tap("隐私政策");
        // The first tap on the policy row reveals the document links; the linked text loads after
        // the tap, so it is awaited.
        AppHost.tap("《隐私政策》");
        AppHost.waitFor(() -> anyTextContains("不会向第三方出售您的个人信息"));
        AppHost.tap("关闭");
        assertFalse(anyTextContains("不会向第三方出售您的个人信息"));
        // The second tap on the policy row hides both links again.
        AppHost.tap("隐私政策");
        assertFalse(AppHost.texts().contains("《隐私政策》"));
        assertFalse(AppHost.texts().contains("《儿童隐私保护政策》"));
    }

    @Test
    public void systemSettingsReachSoundSettingsWhichPersist() {
        MainActivity main = openFromDrawer("系统设置");
        assertEquals("SysInfo", main.currentFragment.pageName);
        // Key sound starts on, which is the state the later tap turns off.
        assertTrue(MainApp.settings.openAudio);
        AppHost.tap("使用设置（声音、自动播放）");
        assertEquals("SoundSetting", main.currentFragment.pageName);

        // One tap turns key sound off; both MainApp.settings and the YSMJFiles preferences must
        // change at once, without leaving the page.
        AppHost.tap("按键声音");
        SeekBar repeat = main.findViewById(R.id.sbRepeat);
        // Bar position 2 is stored as a repeat count of 3, one more than the progress, as the two
        // assertions below check.
        repeat.setProgress(2);
        SharedPreferences prefs = main.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        assertFalse(MainApp.settings.openAudio);
        assertFalse(prefs.getBoolean("OpenAudio", true));
        assertEquals(3, MainApp.settings.autoNextRepeat);
        assertEquals(3, prefs.getInt("AutoNextRepeat", 0));

        AppHost.back(main);
        assertEquals("SysInfo", main.currentFragment.pageName);
        // After going back, the system page's summary line reflects the changed setting.
        assertTrue(anyTextContains("按键声音：关"));
    }

    @Test
    public void updateCheckAsksForTheInstallPermission() {
        MainActivity main = openFromDrawer("系统设置");
        sysInfo page = (sysInfo) main.currentFragment;
        AppHost.tap("检查更新");
        // Checking for updates first asks for the install permission through the page's own
        // dialog.
        assertTrue(page.permissionDialog.isShowing());
        AppHost.tap("取消");
        assertFalse(page.permissionDialog.isShowing());
        // Cancelling closes the dialog and reports the refusal in a toast.
        assertEquals("您拒绝了权限申请，无法下载更新。", ShadowToast.getTextOfLatestToast());

        AppHost.tap("检查更新");
        AppHost.tap("去设置");
        assertFalse(page.permissionDialog.isShowing());
        // 去设置 starts the system screen for unknown app sources aimed at this package through a
        // package: URI; the null afterwards shows exactly one activity was started.
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertNotNull(asked);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
        assertEquals("package:" + main.getPackageName(), String.valueOf(asked.getData()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
