/*
 * Lists the key sentence patterns of the current unit and opens one for study. The unit is read
 * once from MainApp.currentBook.currentUnit when the fragment is built. If its m_patternlist is
 * already filled, onViewCreated shows it at once; otherwise it shows a waiting popup and sends
 * request 144 with the unit id. onResponse turns the reply rows into PatternItem objects, caches
 * them on the unit so a later visit skips the request, shows them and dismisses the popup. A tap
 * stores the row's position in unit.StudyingIndex before navigating, which is how the next screen
 * knows which sentence to show.
 */
package com.nordetor.mjxxyytbx.columns.pattern;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import app.common.core.model.PatternItem;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The sentence patterns of the unit that patternUnit chose (request 144), kept in the unit's
 * m_patternlist; a tap opens the sentence in patternMain.
 */
public class patternList extends BaseFragment {
    /**
     * Captured at construction, so a unit chosen after this fragment exists is not seen; all reads
     * and the cache write go to this object.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PatternList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The waiting popup is shown on the activity's window, not on this view, so it has to be
        // dismissed here if the reply never came.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles("重点句型", unit.unitname);
        listView = rootView.findViewById(R.id.lvSectionlist);
        // A non-empty cache skips both the popup and the network request.
        if (unit.m_patternlist != null && unit.m_patternlist.size() > 0) {
            showItems();
            return;
        }
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(View.inflate(getContext(), R.layout.popwindow_waiting, null));
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        new ApiRequest(mainActivity).request("144", String.valueOf(unit._id));
    }

    @Override
    public void onResponse(int code, String key, JSONArray data, String status, byte[] bytes) {
        // Replies to other requests reach this fragment as well; only 144 is handled here.
        if (code != 144) return;
        // With no data nothing is shown or cached, but the popup below is still dismissed so the
        // screen does not stay blocked.
        if (data != null) {
            // Rows: [id, sentence, translation, audio, audioUrl, image, imageUrl, video, videoUrl, notes].
            ArrayList<PatternItem> items = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONArray row = data.optJSONArray(i);
                PatternItem item = new PatternItem();
                item.id = row.optInt(0, 0);
                item.sentence = row.optString(1, "");
                item.translation = row.optString(2, "");
                item.audioFile = row.optString(3, "");
                item.audioUrl = row.optString(4, "");
                item.imageFile = row.optString(5, "");
                item.imageUrl = row.optString(6, "");
                item.videoFile = row.optString(7, "");
                item.videoUrl = row.optString(8, "");
                item.notes = row.optString(9, "");
                // The speech evaluator scores a recording against this text.
                item.evalType = item.sentence;
                items.add(item);
            }
            // Replaces the unit's list as a whole, so showItems and later visits see only this
            // reply.
            unit.m_patternlist = items;
            showItems();
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public final void showItems() {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // Each PatternItem becomes one row in the same order, so an adapter position is also an
        // index into m_patternlist.
        for (PatternItem item : unit.m_patternlist) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("sentence", item.sentence);
            row.put("translation", item.translation);
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(getContext(), rows, R.layout.item_videosection,
                new String[]{"sentence", "translation"}, new int[]{R.id.tvSectionName, R.id.tvSubName}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                mainActivity.dismissOverlays();
                // The position doubles as the sentence index for the next screen, e.g. tapping the
                // third row stores 2.
                unit.StudyingIndex = position;
                mainActivity.navController.navigate(R.id.id_patternmain, null, null);
            }
        });
    }
}
