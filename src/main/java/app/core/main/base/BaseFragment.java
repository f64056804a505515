/*
 * Common base for the fragment screens. When its view is created it stores the host MainActivity
 * in all four alias fields, makes itself the activity's current fragment and refreshes the
 * back-menu title. The lifecycle overrides keep paused and destroyed current, so subclasses can
 * skip work once the screen is hidden or gone. onResponse is an empty hook for subclasses, and
 * resetIcon sets a speaker icon's level from its enabled state and its tag.
 */
package app.core.main.base;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.nordetor.mjxxyytbx.MainActivity;

import org.json.JSONArray;

import java.io.File;

/**
 * Base of every screen. The host activity is kept under the four names the screens use.
 */
public class BaseFragment extends Fragment {
    public MainActivity mainActivity, activity, hostActivity, baseActivity;
    public View rootView;
    public String pageName;
    public PopupWindow popupWindow;
    public boolean destroyed, paused;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        mainActivity = activity = hostActivity = baseActivity = (MainActivity) requireActivity();
        // Reset because the same fragment instance can get a new view after onDestroyView, for
        // example when it returns from the back stack.
        destroyed = false;
        mainActivity.currentFragment = this;
        mainActivity.updateBackMenuTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
    }

    /**
     * A server reply that the host activity forwards while this screen is current.
     */
    public void onResponse(int code, String key, JSONArray data, String status, byte[] bytes) {
    }

    /**
     * Puts a speaker icon back to its not-playing state (level 1 of its level-list, e.g.
     * ic_audio_level), or to level 0 when it has nothing to play: the icon is disabled, or its
     * tag names a local file that does not exist or is empty (a take not yet recorded).
     */
    public void resetIcon(ImageView icon) {
        Object tag = icon.getTag();
        boolean playable = icon.isEnabled();
        // A tag that starts with "http" counts as playable without a check, and a non-String tag
        // leaves the enabled state as the answer. For example, an enabled icon tagged with a
        // 0-byte local file gets level 0.
        if (playable && tag instanceof String && !((String) tag).startsWith("http")) {
            File f = new File((String) tag);
            playable = f.isFile() && f.length() > 0;
        }
        icon.setImageLevel(playable ? 1 : 0);
    }
}
