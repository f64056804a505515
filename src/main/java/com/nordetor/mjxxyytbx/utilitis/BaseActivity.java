/*
 * Each activity built on this class records the display size and density into MainApp's static
 * fields when it is created. It also registers itself in MainApp.activities under its class name
 * and unregisters when destroyed. requestPermission and onRequestPermissionsResult pair up through
 * a table of pending callbacks keyed by request code. The sound methods share one static
 * ToneGenerator, played only while MainApp.settings.openAudio is on.
 */
package com.nordetor.mjxxyytbx.utilitis;

import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;

import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.application.MainApp;

import org.json.JSONArray;

/**
 * Base of the app's activities: screen metrics, the activity registry, the current screen and
 * its overlays, server replies, runtime permissions and the feedback sounds.
 */
public class BaseActivity extends AppCompatActivity {
    public NavController navController;
    public BaseFragment currentFragment;
    private static ToneGenerator tone;
    private final SparseArray<PermissionCallback> permissionCallbacks = new SparseArray<>();

    /** Told the outcome of requestPermission: one grant result per permission asked. */
    public interface PermissionCallback {
        void onPermissionResult(int requestCode, int[] grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        MainApp.screenWidth = metrics.widthPixels;
        MainApp.screenHeight = metrics.heightPixels;
        MainApp.density = metrics.density;
        // Keyed by class name, so a second instance of the same activity replaces the first one's
        // entry.
        MainApp.activities.put(getClass().getName(), this);
    }

    @Override
    protected void onDestroy() {
        // The two-argument remove drops the entry only while it still points at this instance. An
        // older instance destroyed after a newer one registered therefore leaves the newer entry
        // in place.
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

    /**
     * Asks for the permissions; the callback hears at once when all are granted already, else
     * after the user answers the system's request.
     */
    public void requestPermission(int requestCode, PermissionCallback callback, String... permissions) {
        // results keeps the permissions' order. With no permissions at all, granted stays true and
        // the callback runs at once with an empty array.
        int[] results = new int[permissions.length];
        boolean granted = true;
        for (int i = 0; i < permissions.length; i++) {
            results[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
            granted &= results[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onPermissionResult(requestCode, results);
            return;
        }
        // A pending callback under the same request code is replaced.
        permissionCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallback callback = permissionCallbacks.get(requestCode);
        if (callback != null) {
            // Removed before it runs, so the callback may ask again under the same code; results
            // for codes with no pending callback are ignored.
            permissionCallbacks.remove(requestCode);
            callback.onPermissionResult(requestCode, grantResults);
        }
    }

    public void playClickSound() {
        playTone(ToneGenerator.TONE_PROP_BEEP, 80);
    }

    /** A right answer. */
    public void playRightSound() {
        playTone(ToneGenerator.TONE_PROP_ACK, 200);
    }

    /** A wrong answer or a refused key. */
    public void playWrongSound() {
        playTone(ToneGenerator.TONE_PROP_NACK, 300);
    }

    /** A star won or a game finished. */
    public void playEffectSound() {
        playTone(ToneGenerator.TONE_CDMA_ALERT_AUTOREDIAL_LITE, 600);
    }

    private static void playTone(int toneType, int durationMs) {
        if (MainApp.settings.openAudio) {
            if (tone == null) {
                // Made once and shared by every activity, at volume 60 of 100 on the music stream;
                // it is never built while sound is off.
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
            }
            tone.startTone(toneType, durationMs);
        }
    }
}
