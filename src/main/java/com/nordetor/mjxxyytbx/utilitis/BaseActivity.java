package com.nordetor.mjxxyytbx.utilitis;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;

import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.application.MainApp;

import org.json.JSONArray;

/**
 * Base of the app's activities: screen metrics, the activity registry, the current screen and
 * its overlays, server replies and the click sound.
 */
public class BaseActivity extends AppCompatActivity {
    public NavController navController;
    public BaseFragment currentFragment;
    private static ToneGenerator tone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        MainApp.screenWidth = metrics.widthPixels;
        MainApp.screenHeight = metrics.heightPixels;
        MainApp.density = metrics.density;
        MainApp.activities.put(getClass().getName(), this);
    }

    @Override
    protected void onDestroy() {
        MainApp.activities.remove(getClass().getName(), this);
        super.onDestroy();
    }

    /**
     * Closes the current screen's popup before a navigation or another popup.
     */
    public void dismissOverlays() {
        if (currentFragment != null && currentFragment.popupWindow != null && currentFragment.popupWindow.isShowing()) {
            currentFragment.popupWindow.dismiss();
        }
    }

    public void onServerResult(int requestCode, String key, JSONArray data, String status, byte[] bytes) {
    }

    public void playClickSound() {
        if (MainApp.settings.openAudio) {
            if (tone == null) {
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
            }
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
        }
    }
}
