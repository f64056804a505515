/*
 * Shows the unit list for the classic nursery rhymes column and sends a tap either to a purchase
 * dialog or to the rhyme list page. When the view is created, it first makes sure the unit folder
 * exists. It then either reuses units already held by the fragment, or shows a waiting popup and
 * issues request 120. onResponse filters the returned rows into UnitInfo objects, sets each unit's
 * access value and hands them to UnitAdapter. A tap on an unlocked unit stores its id and name in
 * AppState, which rhymeList reads next.
 */
package com.nordetor.mjxxyytbx.columns.rhyme;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.common.core.model.AppState;
import com.nordetor.mjxxyytbx.userdata.BookInfo.UnitInfo;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 经典童谣首页。
 */
public class rhymeHome extends BaseFragment {

    /**
     * Filled only by onResponse and kept on the fragment instance, so a recreated view reuses it
     * instead of requesting again.
     */
    public ArrayList<UnitInfo> units;
    public ListView unitList;  //单元列表控件

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "RhymeHome";
        return inflater.inflate(R.layout.fragment_videounit, container, false);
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

        mainActivity.setBarTitles(null, "经典童谣");

        //生成单元文件夹，如果不存在的话
        File unitDir = new File(MainApp.filesPath + "/book137/unit/");
        // If the folder cannot be created, the method returns before the list and its click
        // listener are set up, so the page stays empty and no request is made.
        if (!unitDir.exists()) {
            if (!unitDir.mkdirs()) {
                return;
            }
        }

        unitList = rootView.findViewById(R.id.lvUnitlist);
        unitList.setOnItemClickListener(new UnitClickListener());

        if (units != null && units.size() > 0) {
            showUnits();
        } else {
            // Waiting popup stays up until onResponse dismisses it, or until onDestroyView() closes it when
            // the view goes away.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);

            //得到单元列表。
            ApiRequest req = new ApiRequest(mainActivity);
            // 120 is the same code handled by the case in onResponse.
            req.request(String.valueOf(120), "137");
        }
    }

    @Override
    public void onResponse(int api, String errMessage, JSONArray results, String totalCount, byte[] blob) {
        switch (api) {
            case 120:   //得到单元列表。
                if (results != null) {
                    // A fresh list replaces any earlier one, so a repeated response does not add
                    // to old entries.
                    units = new ArrayList<>();
                    for(int i = 0; i < results.length(); i++){
                        JSONArray row = results.optJSONArray(i);
                        // Each row is read by position: 0 id, 1 name, 2 item count, 3 first item,
                        // 4 media type, 5 user type; missing cells fall back to 0 or an empty
                        // string.
                        int unitID = row.optInt(0, 0);
                        String unitName = row.optString(1, "");
                        String itemCount = row.optString(2, "");
                        String firstItem = row.optString(3, "");
                        int mediaType = row.optInt(4, 0);
                        int userType = row.optInt(5, 0);
                        // Rows with a user type of 0 or less are dropped here and never reach the
                        // list.
                        if (userType > 0) {
                            UnitInfo unit = new UnitInfo();
                            unit._id = unitID;
                            unit.unitname = unitName;
                            unit.mediaType = mediaType;
                            unit.userType = userType;
                            // Access resolves in order: ads disabled gives 102, an unlocked book
                            // gives 101, otherwise 2 - userType. So userType 1 gives 1, which
                            // hides the lock, and userType 2 gives 0, which shows the lock and
                            // leads to the purchase dialog on tap.
                            unit.access = MainApp.adsDisabled ? 102 : MainApp.currentBook.unlocked ? 101 : 2 - userType;
                            units.add(unit);
                        }
                    }
                    // The last kept unit is always removed, so the list shows only when at least
                    // two units pass the filter; for example five kept rows show four, while a
                    // single kept row ends in the toast.
                    if (units.size() > 1) {
                        units.remove(units.size() - 1); //减去最后一项。
                        showUnits();
                    } else {
                        Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
                    }
                }
                // Dismissed whether or not results came back, so a null result still clears the
                // waiting popup.
                if(popupWindow!=null){
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
        }
    }

    public final void showUnits() {
        // onResponse calls this only after its own size check, so the empty branch matters only
        // for other callers.
        if (units.size() > 0) {
            UnitAdapter adapter = new UnitAdapter(getContext(), units);
            unitList.setAdapter(adapter);
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * 单元列表定义。
     */
    public static class UnitAdapter extends BaseAdapter{

        public ArrayList<UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<UnitInfo> units)
        {
            this.units = units;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount()
        {
            return units.size();
        }

        @Override
        public Object getItem(int position)
        {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id; the click handler reads the unit through
            // getItemAtPosition, not through this id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder holder;

            // Only a freshly inflated row gets a new holder; recycled rows reuse the holder stored
            // in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_simpleunit, parent,false);
                holder = new UnitViewHolder();

                //获得控件对象
                holder.name = convertView.findViewById(R.id.tvUnitName);
                holder.lock = convertView.findViewById(R.id.llLock);

                //将Holder存储到convertView中
                convertView.setTag(holder);
            }else{
                // Get the UnitViewHolder back to get fast access to the TextView
                holder = (UnitViewHolder) convertView.getTag();
            }

            UnitInfo unit = units.get(position);

            holder.name.setText(unit.unitname);

            // Both branches set visibility, because a recycled row may still carry the lock state
            // of the unit it showed before.
            if (unit.access > 0) {
                holder.lock.setVisibility(View.GONE);
            } else {
                holder.lock.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        public static class UnitViewHolder{
            public TextView name; //名称
            public LinearLayout lock; //上锁
        }
    }

    /****************************************************点击响应*****************************************************/
    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UnitInfo unit = (UnitInfo) parent.getItemAtPosition(position);
            if (unit == null) {
                return;
            }

            // An access of 0 or less (userType 2, with ads not disabled and the book locked) opens
            // the purchase dialog and leaves the page as it is.
            if (unit.access <= 0) {
                PurchaseDialog purchase = new PurchaseDialog(mainActivity);
                purchase.show();
            } else {
                mainActivity.dismissOverlays();

                // These must be set before navigating, because rhymeList reads AppState.unitId for
                // its request and AppState.unitName for its title.
                AppState.unitId = unit._id;
                AppState.unitName = unit.unitname;

                mainActivity.navController.navigate(R.id.id_rhymelist, null, null);
            }
        }
    }
}
