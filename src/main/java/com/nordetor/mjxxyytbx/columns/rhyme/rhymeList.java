/*
 * Lists the videos of the unit chosen on the rhyme home page and opens the player page for an
 * unlocked one. When the view is created, it either reuses sections already held, or shows a
 * waiting popup and issues request 80 for AppState.unitId. onResponse turns each row into a map
 * keyed by column name. The maps are shown through a SimpleAdapter whose SectionViewBinder draws
 * the lock and free markers from the UserType value. A tap on an unlocked row hands its position,
 * its name and the whole sections list to AppState, then navigates on.
 */
package com.nordetor.mjxxyytbx.columns.rhyme;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.common.core.model.AppState;
import app.audio.ScoreUtil;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * 单元下面的一集列表。
 */
public class rhymeList extends BaseFragment {

    /**
     * Each map holds VideoID, VideoName, SubName, FileName, FileURL, MediaType, UserType, Script
     * and Part; the same list object is later shared through AppState.videoList.
     */
    public ArrayList<HashMap<String, Object>> sections;
    public ListView sectionList;  //视频列表控件

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "RhymeList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //关闭弹出窗口
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The unit name comes from AppState, which rhymeHome sets just before navigating here.
        mainActivity.setBarTitles("经典童谣", AppState.unitName);

        sectionList = rootView.findViewById(R.id.lvSectionlist);

        if (sections != null && sections.size() > 0) {
            showSections();
        } else {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);

            // The list is created before the request, because onResponse appends to it and does
            // not create it.
            sections = new ArrayList<>();

            //得到单元下的视频列表。
            ApiRequest req = new ApiRequest(mainActivity);
            // 80 is the code handled in onResponse; the unit comes from AppState.unitId set by
            // rhymeHome.
            req.request(String.valueOf(80), "137", String.valueOf(AppState.unitId));
        }
    }

    @Override
    public void onResponse(int api, String errMessage, JSONArray results, String totalCount, byte[] blob) {
        switch (api) {
            case 80:    //得到一个单元下的所有视频。
                if (results != null) {
                    // Rows are appended to the list created in onViewCreated; an empty result
                    // still calls showSections and leaves an empty list with no message.
                    for(int i = 0; i < results.length(); i++){
                        JSONArray row = results.optJSONArray(i);
                        // Cells are read by position, with 0 or an empty string for missing ones;
                        // the theme in cell 7 becomes SubName.
                        int videoID = row.optInt(0, 0);
                        String videoName = row.optString(1, "");
                        String fileName = row.optString(2, "");
                        String fileURL = row.optString(3, "");
                        int mediaType = row.optInt(4, 0);
                        String script = row.optString(5, "");
                        int part = row.optInt(6, 0);
                        String theme = row.optString(7, "");
                        int isFree = row.optInt(8, 0);

                        HashMap<String, Object> record = new HashMap<>();
                        record.put("VideoID", videoID);
                        record.put("VideoName", videoName);
                        record.put("SubName", theme);
                        record.put("FileName", fileName);
                        record.put("FileURL", fileURL);
                        record.put("MediaType", mediaType);
                        // UserType resolves as follows: ads disabled gives 102, an unlocked book
                        // gives 101, otherwise only the first row (i = 0) gets 1 and every later
                        // row gets 0. For example, three rows on a locked book give 1, 0, 0, so
                        // only the first is playable and marked free.
                        record.put("UserType", MainApp.adsDisabled ? 102 : MainApp.currentBook.unlocked ? 101 : i >= 1 ? 0 : 1);
                        record.put("Script", script);
                        record.put("Part", part);
                        sections.add(record);
                    }
                    showSections();
                }
                if(popupWindow!=null){
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
        }
    }

    /**
     * 显示影片列表。
     */
    public final void showSections() {
        // The three keys bind in order to the row container, the title and the subtitle, so the
        // integer UserType reaches the RelativeLayout branch of SectionViewBinder.
        SimpleAdapter adapter = new SimpleAdapter(mainActivity, sections, R.layout.item_videosection,
                new String[] { "UserType", "VideoName", "SubName" },
                new int[] { R.id.rlSection, R.id.tvSectionName, R.id.tvSubName });
        adapter.setViewBinder(new SectionViewBinder());
        sectionList.setAdapter(adapter);
        // The click listener is attached here and not in onViewCreated, so rows respond to taps
        // only once sections have been shown.
        sectionList.setOnItemClickListener(new SectionClickListener());
    }

    /**
     * 设置数字值的显示。
     */
    public static class SectionViewBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation)
        {
            if ((view instanceof TextView) && (data instanceof String)) {
                ((TextView) view).setText((String) data);
                return true;
            } else if(view instanceof RelativeLayout && data instanceof Integer){
                RelativeLayout rl = (RelativeLayout)view;
                int status = (int) data;
                ImageView lock = rl.findViewById(R.id.ivLock);
                TextView tvFree = rl.findViewById(R.id.tvFree);
                if (status == 0) {
                    rl.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    lock.setVisibility(View.VISIBLE);
                } else {
                    rl.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    lock.setVisibility(View.GONE);
                    if (status < 100) {
                        tvFree.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                // Both markers are set on every call, because SimpleAdapter reuses row views and a
                // row may keep markers from an earlier item.
                tvFree.setVisibility(View.GONE);
                return true;
            }
            // Returning false lets SimpleAdapter apply its own default binding to any other pair
            // of view and value.
            return false;
        }
    }

    /**************************************************点击响应*****************************************************/
    public class SectionClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap section = (HashMap) parent.getItemAtPosition(position);
            if (section == null) {
                return;
            }

            // UserType is stored as an Integer, so it is converted through its string form with 0
            // as the fallback; a value of 0 or less opens the purchase dialog.
            int type = ScoreUtil.toInt(String.valueOf(section.get("UserType")), 0);
            if (type <= 0) {
                PurchaseDialog purchase = new PurchaseDialog(mainActivity);
                purchase.show();
            } else {
                mainActivity.dismissOverlays();

                // The position indexes into AppState.videoList, which is set to this same list
                // object, so the index and the list must stay in step.
                AppState.videoIndex = position;
                AppState.videoName = (String) section.get("VideoName");
                AppState.videoList = sections;

                mainActivity.navController.navigate(R.id.id_rhymemain, null, null);
            }
        }
    }
}
