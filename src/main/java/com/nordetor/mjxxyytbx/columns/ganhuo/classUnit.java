/*
 * Shows a grid of the current book's units that have lessons, with cover images cached on disk per
 * book. onViewCreated first makes sure the cover directory exists. It then either builds the grid
 * from MainApp.currentBook.units or shows a waiting popup and requests funcId 100, whose JSON
 * array onResponse parses with Gson into that list. setupUnitGrid filters the units, fills in each
 * one's index, display name and userType, stores the result as lessonUnits and binds UnitAdapter.
 * The adapter reads each cover from disk or downloads it, and applyUnitState draws the lock, mask
 * and free tag from userType. Tapping an unlocked unit makes it the current unit and opens the
 * lesson list.
 */
package com.nordetor.mjxxyytbx.columns.ganhuo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.ImageLoadTask;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo.UnitInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class classUnit extends BaseFragment
{
    public GridView gridView;
    /**
     * Set in onViewCreated before setupUnitGrid can run, because getView builds every cover path
     * from it.
     */
    public String bookDir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "ClassUnit";
        return inflater.inflate(R.layout.fragment_wordunit, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setBarTitles(null,"干货课堂");

        gridView = rootView.findViewById(R.id.gvUnitlist);
        // The path ends with "/" so a photo name can be appended directly. For example, bookId 12
        // gives filesPath + "/book12/unit/".
        bookDir = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/unit/";

        boolean valid = true;
        File dir = new File(bookDir);
        if (!dir.exists()) {
            // If the directory cannot be created, the fragment returns here, with an empty grid
            // and no request sent.
            valid = dir.mkdirs();
        }
        if(!valid){
            return;
        }

        ArrayList<UnitInfo> unitlist = MainApp.currentBook.units;
        if(unitlist!=null && unitlist.size()>0){
            setupUnitGrid();
        }
        else {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View vpop = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(vpop);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            ApiRequest queryunit = new ApiRequest(activity);

            // "100" is the funcId that onResponse waits for.
            queryunit.request(String.valueOf(100));
        }
    }

    @Override
    public void onResponse(int funcId, String msg, JSONArray jasarray, String jstring, byte[] result) {
        if(funcId == 100){
            // A null array leaves the units list unchanged and no grid is built. The popup is
            // still dismissed.
            if(jasarray!=null) {
                // This replaces MainApp.currentBook.units entirely before the grid is built from it.
                MainApp.currentBook.units = new Gson().fromJson(jasarray.toString(), new com.google.gson.reflect.TypeToken<ArrayList<UnitInfo>>() {}.getType());
                setupUnitGrid();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public final void setupUnitGrid() {
        // Only the empty case shows the toast. The list is expected to be non-null here, as both
        // callers reach this only after it is set.
        if(MainApp.currentBook.units.size()>0) {
            ArrayList<UnitInfo> lessonUnits = new ArrayList<>();

            for (int idx = 0; idx < MainApp.currentBook.units.size(); idx++){
                UnitInfo unit = MainApp.currentBook.units.get(idx);
                // _index is the position in the full units list. Grid positions count only the
                // filtered units, so the two differ once a unit is skipped.
                unit._index = idx;

                // Only units that have lessons are listed
                if (unit.is_lesson > 0) {
                    // For example, unitname "Unit 1" and unittitle "Hello" give "Unit 1 Hello".
                    // Equal strings give the name alone.
                    if (!unit.unittitle.equals(unit.unitname)) {
                        unit.fullName = unit.unitname + " " + unit.unittitle;
                    }
                    else {
                        unit.fullName = unit.unitname;
                    }
                    // The first matching case wins: adsDisabled gives 102, otherwise an unlocked
                    // book gives 101, otherwise 2 - is_lesson. Traced: is_lesson 1 gives 1, which
                    // is free. is_lesson 2 gives 0 and is_lesson 3 gives -1, both locked. 101 and
                    // 102 are 100 or more, so they show neither the lock nor the free tag.
                    if (MainApp.adsDisabled) {
                        unit.userType = 102;
                    }
                    else if (MainApp.currentBook.unlocked) {
                        unit.userType = 101;
                    }
                    else {
                        unit.userType = 2 - unit.is_lesson;
                    }
                    lessonUnits.add(unit);
                }
            }

            MainApp.currentBook.lessonUnits = lessonUnits;

            UnitAdapter unitAdapter = new UnitAdapter(getContext(), lessonUnits);
            gridView.setAdapter(unitAdapter);
            gridView.setOnItemClickListener(new UnitClickListener());
        }
        else{
            Toast.makeText(getContext(),"没有单元信息。",Toast.LENGTH_LONG).show();
        }
    }
    public class UnitAdapter extends BaseAdapter {
        public ArrayList<UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context con, ArrayList<UnitInfo> initem) {
            units = initem;
            inflater = LayoutInflater.from(con);
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int i) {
            return units.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View view = convertView;
			final ViewHolder holder;

            // A view is inflated only when none is recycled, and its child lookups are done once
            // and kept in the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.item_textbookunit, parent, false);
                holder = new ViewHolder();
                holder.frame = view.findViewById(R.id.flBase);
                holder.cover = view.findViewById(R.id.ivUnitface);
                holder.lock = view.findViewById(R.id.ivLock);
                holder.title = view.findViewById(R.id.tvTitle);
                holder.en = view.findViewById(R.id.tven);
                holder.cn = view.findViewById(R.id.tvcn);
                holder.free = view.findViewById(R.id.tvFree);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final UnitInfo unit = units.get(i);

			boolean needLoad = true;
            final String unitfile = bookDir + unit.photo;

			// Use the cached cover image if it is already on disk
			File unitbmp = new File(unitfile);
			// An empty file counts as missing, so a zero-length cover is downloaded again.
			if(unitbmp.exists() && unitbmp.isFile() && unitbmp.length()>0) {
				needLoad = false;
            }
			
			// The cover view is tagged with this unit's file, so a late download for a cell that
			// has since been recycled for another unit is not applied to it.
			holder.cover.setTag(unitfile);
			if(needLoad){
                // The task is given the remote photo URL and the local path to fill.
                new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // The callback captures this call's holder and unit and applies them when
                        // the bitmap arrives, if the cell still shows this unit.
                        if (unitfile.equals(holder.cover.getTag()))
                            applyUnitState(classUnit.this, holder.frame, bitmap, unit.userType, holder.cover, holder.lock, holder.free);
                    }
                }, true).executeOnExecutor(ApiRequest.executor,unit.photourl, unitfile);
            }
            else{
                Bitmap bitmap = BitmapFactory.decodeFile(unitfile);
                applyUnitState(classUnit.this, holder.frame, bitmap, unit.userType, holder.cover, holder.lock, holder.free);
            }

            holder.title.setText(unit.unitname);
            // An empty English title or Chinese name falls back to unitname.
            holder.en.setText(unit.unittitle.length() > 0 ? unit.unittitle : unit.unitname);
            holder.cn.setText(unit.namecn.length() > 0 ? unit.namecn : unit.unitname);

            return view;
        }

        public class ViewHolder {
            public FrameLayout frame;
            public ImageView cover, lock;
            public TextView title, en, cn, free;
        }
    }
    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The item is from lessonUnits, so position matches unitIndex within that
            // filtered list.
            UnitInfo unit = (UnitInfo) parent.getItemAtPosition(position);
            if (unit == null) {
                return;
            }

            // Matches applyUnitState: a userType of 0 or below is shown locked and opens the
            // purchase dialog instead.
            if(unit.userType<=0){
                PurchaseDialog pd = new PurchaseDialog(activity);
                pd.show();
                return;
            }

            activity.dismissOverlays();
            // classList reads currentUnit when it is constructed, so this must be set before
            // navigate.
            MainApp.currentBook.currentUnit = unit;
            // This is the position within lessonUnits, not the unit's _index in the full list.
            MainApp.currentBook.unitIndex = position;
            activity.navController.navigate(R.id.id_classlist,null, null);
        }
    }

    // Locked units (userType <= 0) get a gray mask and a lock icon; free units (1..99) show the free tag
    public static void applyUnitState(classUnit unitListFragment, FrameLayout frame, Bitmap bmp,
                                       int userType, ImageView cover, ImageView lock, TextView free) {
        // A null mask clears any mask left from a locked unit, which matters because frames are
        // reused across units.
        Drawable mask = null;
        if(userType<=0) {
            lock.setVisibility(View.VISIBLE);
            mask = unitListFragment.getResources().getDrawable(R.drawable.shape_transgray);
        }
        else{
            lock.setVisibility(View.GONE);
        }

        frame.setForeground(mask);

        // A null cover skips the image. A null free returns right after the lock and mask are set.
        if(cover != null) {
            cover.setImageBitmap(bmp);
        }

        if(free==null){
            return;
        }

        // Traced: 1 to 99 shows the tag. 0 and below, and 100 and above such as 101, hide it but
        // keep its space.
        if(userType>0 && userType<100){
            free.setVisibility(View.VISIBLE);
        }
        else {
            free.setVisibility(View.INVISIBLE);
        }
    }
}
