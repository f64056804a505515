/*
 * Shows the current book's exercise units as a list and opens the exercise start screen for a
 * chosen unit. When the view is created, a waiting popup appears and a request goes out: code 126
 * (scores) if MainApp.currentBook.units is already filled, otherwise code 100 (units). The 100
 * reply stores the units and then requests 126. The 126 reply merges the scores into the shared
 * units, filters the exercisable units into MainApp.currentBook.exerUnitList, binds them through
 * UnitAdapter and dismisses the popup. UnitClickListener either offers a purchase or records the
 * chosen unit and navigates.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import app.ui.exercise.DismissPopupTask;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class exerUnit extends BaseFragment {
    /**
     * Bound in onViewCreated; onResponse gives it an adapter and a click listener only once the
     * scores reply arrives.
     */
    public ListView unitList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.pageName = "ExerUnit";
        return inflater.inflate(com.nordetor.mjxxyytbx.R.layout.fragment_dictationunit, container, false);
    }

    @Override
    public void onResponse(int ret_code, String ret_key, final JSONArray jsondata, String ret_status, byte[] ret_bytedata) {
        switch (ret_code) {
            case 100:   //获取单元信息成功后，向服务器请求练习成绩
                // A null payload leaves the units unchanged and sends no score request, so the
                // waiting popup stays up until the view is destroyed.
                if (jsondata != null) {
                    //保存单元信息
                    MainApp.currentBook.units = new Gson()
                            .fromJson(jsondata.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                            }.getType());

                    // The list is built only in the 126 reply, so this request is what lets the
                    // screen fill after a fresh unit load.
                    new ApiRequest(this.mainActivity).request(String.valueOf(126));
                }

                break;
            case 126:   //获取练习成绩后，在这里显示
                if (jsondata != null) {
                    // Each row is read as [unitId, lastScore, rightRate]; missing cells fall back
                    // to 0, -1 (untested) and "0.0%".
                    for (int i = 0; i < jsondata.length(); i++) {
                        JSONArray arr = jsondata.optJSONArray(i);

                        int unitid = arr.optInt(0, 0);
                        int lastscore = arr.optInt(1, -1);
                        String rightrate = arr.optString(2, "0.0%");

                        //更新成绩到单元信息
                        BookInfo.UnitInfo _unit = null;
                        // A linear search by id; a row whose id matches no unit is ignored, and a
                        // unit with no row keeps the score it already had.
                        if (MainApp.currentBook.units != null) {
                            for (BookInfo.UnitInfo u : MainApp.currentBook.units) {
                                if (u._id == unitid) {
                                    _unit = u;
                                    break;
                                }
                            }
                        }
                        if (_unit != null) {
                            _unit.exerlastscore = lastscore;
                            _unit.exerrightrate = rightrate;
                        }
                    }
                }

                //显示单元名称
                if (MainApp.currentBook.units.size() > 0) {
                    //可练习的单元
                    ArrayList<BookInfo.UnitInfo> exerUnitList = new ArrayList<>();

                    // This loop also runs when the score payload was null, so the list is then
                    // shown with the scores already stored.
                    for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
                        BookInfo.UnitInfo item = MainApp.currentBook.units.get(i);
                        // _index is the position in the full units list. The click position stored
                        // later is in exerUnitList, and the two differ once units are filtered
                        // out.
                        item._index = i;

                        // The title is appended only when it is present and differs from the name,
                        // e.g. name "Unit 1" with title "Hello" gives "Unit 1 Hello".
                        if (item.is_exercise > 0) {
                            if (item.unittitle != null && !item.unittitle.equals(item.unitname))
                                item.fullName = item.unitname + " " + item.unittitle;
                            else item.fullName = item.unitname;

                            // userType drives the lock and free markers: 102 when ads are
                            // disabled, 101 when the book is unlocked, otherwise 2 - is_exercise,
                            // so is_exercise 1 gives 1 (free, playable) and is_exercise 2 gives 0
                            // (locked).
                            item.userType = MainApp.adsDisabled ? 102 : MainApp.currentBook.unlocked
                                    ? 101 : (2 - item.is_exercise);

                            exerUnitList.add(item);
                        }
                    }

                    // Stored on the shared book; positions in this list are the ones
                    // UnitClickListener saves as unitIndex.
                    MainApp.currentBook.exerUnitList=exerUnitList;

                    UnitAdapter customAdapter = new UnitAdapter(getContext(), exerUnitList);
                    unitList.setAdapter(customAdapter);

                    unitList.setOnItemClickListener(new UnitClickListener());
                    // This dismisses the waiting popup shown in onViewCreated once the list is set.
                    unitList.postDelayed(new DismissPopupTask(this), 100L);
                }
                else Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mainActivity.setBarTitles(MainApp.currentBook.bookName, "同步练习");

        unitList = (ListView) this.rootView.findViewById(R.id.lvUnitlist);  //单元列表

        // The popup stays up until DismissPopupTask runs after the list is bound, or until
        // onDestroyView dismisses it.
        this.popupWindow = new PopupWindow();
        this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setFocusable(true);

        View layout = View.inflate(getContext(), com.nordetor.mjxxyytbx.R.layout.popwindow_waiting, null);
        this.popupWindow.setContentView(layout);
        // Centred over the activity's decor view, so it shows while the requests below run.
        this.popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        //读取单元信息
        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
            // With cached units the unit request is skipped, but the scores are fetched again
            // every time the view is created.
            new ApiRequest(this.mainActivity).request(String.valueOf(126));
        } else
            new ApiRequest(this.mainActivity).request(String.valueOf(100));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing here keeps the popup from staying on screen when the view goes away before
        // the list loads; nulling it marks it gone.
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
    }

    //单元列表的自定义适配器
    public class UnitAdapter extends BaseAdapter {
        /**
         * The filtered exercise list, the same object that onResponse stores in
         * MainApp.currentBook.exerUnitList.
         */
        public ArrayList<BookInfo.UnitInfo> units;

        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> list) {
            this.units = list;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the filtered list, not unit ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are looked up once per inflated row and kept in the tag, and recycled rows
            // reuse that holder.
            if (convertView == null) {
                convertView = inflater.inflate(com.nordetor.mjxxyytbx.R.layout.item_exerunit, parent, false);
                holder = new ViewHolder();
                holder.frameLayout = (FrameLayout) convertView.findViewById(R.id.flUnit);
                holder.nameView = (TextView) convertView.findViewById(R.id.tvUnitName);      //单元名称
                holder.indexView = (TextView) convertView.findViewById(R.id.tvUnitIndex);   //单元编号
                holder.titleView = (TextView) convertView.findViewById(R.id.tvUnitTitle);   //单元标题
                holder.cnView = (TextView) convertView.findViewById(R.id.tvUnitCn);         //单元中文名

                holder.freeView = (TextView) convertView.findViewById(R.id.tvFree);
                LinearLayout llDone = (LinearLayout) convertView.findViewById(R.id.llDone);
                holder.doneIcon = (ImageView) convertView.findViewById(R.id.ivDone);
                holder.doneView = (TextView) convertView.findViewById(R.id.tvDone);

                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();

            BookInfo.UnitInfo one = this.units.get(position);

            // This changes the shared UnitInfo itself, not just the row, so the cleared name stays
            // cleared after binding.
            if (MainApp.currentBook.bookId == 125) {
                one.unitname = "";
            }

            // A trailing number is split off the name: "Unit - 3" matches " - 3", giving the
            // number "  3" (hyphen removed, spaces kept) and the name "Unit".
            Pattern p = Pattern.compile("\\s*-\\s*\\d+$");
            Matcher m = p.matcher(one.unitname);

            String no = "";
            String name = "";

            if (m.find()) {
                no = m.group().replaceAll("-", "");
                name = m.replaceAll("").trim();
            } else {
                // Fallback without a hyphen: "Unit 5" gives the number " 5" and the name "Unit",
                // and a name with no trailing digits is shown whole with an empty number.
                p = Pattern.compile("\\s*\\d+$");
                m = p.matcher(one.unitname);

                if (m.find()) {
                    no = m.group();
                    name = m.replaceAll("").trim();
                } else name = one.unitname;
            }

            // Falls back to the unit name when there is no title.
            String title = TextUtils.isEmpty(one.unittitle) ? one.unitname : one.unittitle;

            holder.nameView.setText(name);
            holder.indexView.setText(no);
            holder.titleView.setText(title);
            holder.cnView.setText(one.namecn);

            // userType 0 or below shows the lock overlay, 1 to 99 shows the free label, and 100 or
            // above (unlocked book or ads disabled) shows neither.
            holder.frameLayout.setForeground
                    (one.userType <= 0 ? getResources().getDrawable(R.drawable.ic_locked3) : null);

            if (one.userType > 0 && one.userType < 100) {
                holder.freeView.setVisibility(View.VISIBLE);
            } else holder.freeView.setVisibility(View.INVISIBLE);

            // A negative score means untested. Otherwise the last digit becomes one decimal place:
            // 875 shows as 得分：87.5, and 0 to 9 show as 得分：0.
            if (one.exerlastscore < 0) holder.doneView.setText("未测");
            else {
                String score;
                if (one.exerlastscore <= 9) score = "得分：0";
                else {
                    String s = String.valueOf(one.exerlastscore);
                    score = "得分：" + s.substring(0, s.length() - 1)
                            + "." + s.substring(s.length() - 1);
                }

                holder.doneView.setText(score);
            }

            // Image level 1 marks a tested unit and level 0 an untested one, by the same sign test
            // as the text.
            holder.doneIcon.setImageLevel(one.exerlastscore >= 0 ? 1 : 0);

            return convertView;
        }

        public class ViewHolder {
            public FrameLayout frameLayout;

            public TextView nameView;
            public TextView indexView;
            public TextView titleView;
            public TextView cnView;

            public TextView freeView;
            public ImageView doneIcon;
            public TextView doneView;
        }
    }

    //点击单元列表的响应方法
    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);

            if (null == unit) return;

            // Locked units (userType 0 or below) open the purchase dialog and stay on this screen;
            // other units dismiss the overlays, record the unit and its filtered-list position,
            // and navigate.
            if (unit.userType <= 0) {
                PurchaseDialog dialog = new PurchaseDialog(mainActivity);
                dialog.show();
            } else {
                mainActivity.dismissOverlays();

                // Set before navigating, so the shared book already holds the chosen unit when the
                // start screen is created.
                MainApp.currentBook.currentUnit = unit;
                MainApp.currentBook.unitIndex = position;

                mainActivity.navController.navigate(R.id.id_exerstart, null, null);
            }
        }
    }
}
