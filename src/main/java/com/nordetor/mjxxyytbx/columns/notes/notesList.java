/*
 * Lists the study notes of the unit that is current when the fragment is built, and opens one of
 * them in the note screen. On view creation it reuses the unit's cached note list if it has
 * entries; otherwise it shows a waiting popup, starts a request and fills the list in onResponse.
 * showNotes either binds the list to the ListView or, for a single note, jumps straight to it. The
 * note screen reads the shared unit object and its StudyingIndex, which both the list click and
 * the single-note shortcut set before navigating.
 */
package com.nordetor.mjxxyytbx.columns.notes;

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

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class notesList extends BaseFragment {
    public final BookInfo.UnitInfo unitInfo;
    public ListView sectionList;

    public notesList()
    {
        // The unit is fixed at construction, so a later change of the book's current unit does not
        // reach an existing instance.
        unitInfo=MainApp.currentBook.currentUnit;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        pageName="NotesList";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the waiting popup from staying on screen after the view it was
        // shown over is gone.
        if(popupWindow!=null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setBarTitles("学霸笔记",unitInfo.unitname);

        sectionList = rootView.findViewById(R.id.lvSectionlist);

        // A list that is null or empty counts as not loaded, so an earlier reply with no rows
        // leads to a new request.
        if(unitInfo.m_noteslist!=null && unitInfo.m_noteslist.size()>0)
            showNotes();
        else {
            // 弹出一个popupwindow来显示“正在加载，请稍候..”
            popupWindow=new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A focusable popup takes input while the request runs.
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getContext(),R.layout.popwindow_waiting,null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The empty list must exist before the reply arrives, because onResponse appends
            // to it rather than creating it.
            unitInfo.m_noteslist=new ArrayList<>();
            ApiRequest request=new ApiRequest(activity);
            HashMap<String, String> params = new HashMap<>();
            // The same 145 is checked in onResponse to pick out this reply.
            params.put("funcid", String.valueOf(145));
            params.put("unitid", String.valueOf(unitInfo._id));// 提交参数
            request.setParams(params);
            // The request runs on the shared ApiRequest executor, and its reply comes back through
            // onResponse below.
            request.method = 1;
            request.url = "https://app.example/v3/bookdata/XBNotes";
            request.executeOnExecutor(ApiRequest.executor);
        }
    }

    public final void showNotes() {
        // With exactly one note the list is skipped: index 0 is selected and the note screen opens
        // directly.
        if (unitInfo.m_noteslist.size() == 1) {
            unitInfo.StudyingIndex = 0;
            activity.navController.navigate(R.id.id_notesmain,null,null);
            return;
        }

        // Rows come straight from m_noteslist, so a row's position is the same as the note's index
        // in that list.
        SimpleAdapter notesListAdapter = new SimpleAdapter(
                activity,
                unitInfo.m_noteslist,
                R.layout.item_simplesection,
                new String[]{"NoteTitle"},
                new int[]{R.id.tvSectionName});
        notesListAdapter.setViewBinder(new SectionViewBinder());
        sectionList.setAdapter(notesListAdapter);
        sectionList.setOnItemClickListener(new NoteItemClickListener());
    }

    @Override
    public void onResponse(int funcId, String errorString, JSONArray dataArray, String errorSpecified, byte[] rawData) {
        // Each element is an array of the form [title, html]; a missing entry becomes an empty
        // string. Example: a reply of two such arrays adds two maps, and showNotes then binds a
        // two-row list.
        if (funcId == 145) {
            if (dataArray != null) {
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONArray item = dataArray.optJSONArray(i);
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("NoteTitle", item.optString(0, ""));
                    hashMap.put("NoteData", item.optString(1, ""));
                    unitInfo.m_noteslist.add(hashMap);
                }
                showNotes();
            }
            // The popup is closed even when dataArray is null; in that case the list stays empty
            // and no rows are shown.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Custom binding for the list rows; returning false hands the value back to SimpleAdapter's
     * default binding.
     */
    public static class SectionViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof TextView && data instanceof String) {
                TextView tv = (TextView) view;
                tv.setText((String) data);
                return true;
            }
            // An Integer bound to a row layout hides the lock icon and its label instead of
            // setting any text.
            if (view instanceof RelativeLayout && data instanceof Integer) {
                RelativeLayout rl = (RelativeLayout) view;
                // 将锁标志及标签隐藏掉，免得乱入。
                ImageView iv = rl.findViewById(R.id.ivLock);
                TextView tc = rl.findViewById(R.id.tvFree);
                iv.setVisibility(View.GONE);
                tc.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }

    public class NoteItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            activity.dismissOverlays();
            // The clicked row position is used directly as the note index, which relies on the
            // adapter order matching m_noteslist.
            unitInfo.StudyingIndex =position;
            activity.navController.navigate(R.id.id_notesmain,null,null);
        }
    }

}
