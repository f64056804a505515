package app.core.main.base;

import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.nordetor.mjxxyytbx.MainActivity;

import org.json.JSONArray;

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
}
