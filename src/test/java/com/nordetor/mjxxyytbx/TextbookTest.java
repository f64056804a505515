/*
 * Exercises the textbook column of book 12 from home. A locked unit must raise the purchase
 * dialog, and the free unit's three-item text must be played by sentence and as a whole, then
 * recorded and scored. The text-display setting must be saved to SharedPreferences and picked up
 * by a new TextbookMain. `openText` gets past the purchase dialog with its 关闭 button and waits for
 * the items to load before returning the page.
 */
package com.nordetor.mjxxyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.View;

import com.nordetor.mjxxyytbx.columns.textbook.TextbookMain;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import app.core.main.PurchaseDialog;
import host.AppHost;

/** The textbook column from home: a unit's text played, its settings kept, a sentence recorded and scored. */
public class TextbookTest extends AppTestBase {

    /** Book 12 without its purchase dialog, 课文详解, then the free unit's text. */
    private TextbookMain openText(MainActivity main) {
        // The purchase dialog is closed through its own button instead of by `dismiss()`.
        AppHost.tap("关闭");
        AppHost.tap("课文详解");
        assertEquals("TextbookUnit", main.currentFragment.pageName);
        AppHost.tap("Unit 1 Hello!");
        TextbookMain text = (TextbookMain) main.currentFragment;
        // Items load asynchronously; the free unit has exactly three.
        AppHost.waitFor(() -> text.items.size() == 3);
        return text;
    }

    @Test
    public void lockedUnitAsksForThePurchaseAndTheFreeTextIsPlayedRecordedAndScored() throws Exception {
        MainActivity main = start(12);
        AppHost.tap("关闭");
        AppHost.tap("课文详解");
        // A locked unit's label carries the （需激活） suffix, so the tap must use the full text.
        AppHost.tap("Unit 2 Colours（需激活）");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("TextbookUnit", main.currentFragment.pageName);
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.tap("Unit 1 Hello!");
        TextbookMain text = (TextbookMain) main.currentFragment;
        AppHost.waitFor(() -> text.items.size() == 3);

        // A sentence plays from its start to its end; the text then plays on from there, and the
        // sentence being read is marked as the bar moves.
        AppHost.tap("Hello, I'm Wu Binbin.");
        assertEquals(1, text.currentIndex);
        // Tapping a sentence plays only that sentence: when it ends the player has stopped and the
        // bar sits between 650 and 1000.
        assertFalse(text.player.isPlaying());
        assertTrue(text.sbProgress.getProgress() >= 650 && text.sbProgress.getProgress() < 1000);
        AppHost.tap("播放课文");
        // Playing the text goes on from sentence 1 to the last one, index 2, and leaves the bar at
        // 1000, the full scale.
        assertEquals(2, text.currentIndex);
        assertFalse(text.player.isPlaying());
        assertEquals(1000, text.sbProgress.getProgress());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone is fed the unit's own text audio, so the take resembles the reference.
        AppHost.microphone(new File("stubs/server/data/files/textbook_1201.wav"));
        AppHost.tap("测评");
        // The first 录音 tap starts the take and the second stops it.
        AppHost.tap("录音");
        AppHost.tap("录音");
        AppHost.waitFor(() -> text.tvScore.getText().toString().endsWith("分"));
        // The score shows as a number followed by 分; the suffix is stripped before parsing.
        assertTrue(Double.parseDouble(text.tvScore.getText().toString().replace("分", "")) > 0);
        assertEquals(View.VISIBLE, text.layoutScore.getVisibility());
        // The take for sentence 2 is saved at `takePath(2)` and must hold more than a 44-byte WAV
        // header.
        assertTrue(new File(text.takePath(2)).length() > 44);

        // A take the player cannot open leaves the page idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource(text.takePath(2)), new IOException("unplayable"));
        AppHost.tap("录音");
        AppHost.tap("录音");
        // The unplayable take must leave `recordState` at 0.
        assertEquals(0, text.recordState);
    }

    @Test
    public void settingsAreSavedAndKeptForTheNextText() {
        MainActivity main = start(12);
        TextbookMain text = openText(main);
        AppHost.tap("设置");
        AppHost.tap("中文");
        AppHost.tap("确定");
        // Choosing 中文 sets `showTextMode` 2: English lines are hidden and Chinese ones are shown.
        assertEquals(2, text.showTextMode);
        assertFalse(AppHost.texts().contains("Goodbye!"));
        assertTrue(AppHost.texts().contains("再见！"));
        // The mode is written under "ShowTextMode" in the "YSMJFiles" preferences; the default 0
        // would fail here.
        assertEquals(2, main.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).getInt("ShowTextMode", 0));

        AppHost.back(main);
        assertEquals("TextbookUnit", main.currentFragment.pageName);
        AppHost.tap("Unit 1 Hello!");
        // Reopening the unit builds a new TextbookMain, which must read mode 2 back.
        TextbookMain again = (TextbookMain) main.currentFragment;
        AppHost.waitFor(() -> again.items.size() == 3);
        assertEquals(2, again.showTextMode);
        assertFalse(AppHost.texts().contains("Goodbye!"));
    }
}
