/*
 * Shows the current book's units that have pattern content as a list of picture rows, and opens a
 * unit's pattern list when one is tapped. When the view is created it makes sure the book's unit
 * folder exists. It then either shows units already held on MainApp.currentBook, or shows a
 * waiting popup and requests them with API type 100; onResponse parses the reply into
 * currentBook.units and calls showUnits. showUnits filters and annotates the units, keeps the
 * filtered list on currentBook, and binds UnitAdapter and UnitItemClickListener. Rows whose
 * userType is zero or less get a lock overlay, and tapping them opens a purchase dialog instead of
 * navigating.
 */
package com.nordetor.mjxxyytbx.columns.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.ImageLoadTask;
import app.audio.ScoreUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class patternUnit extends BaseFragment {

    /**
     * Found in onViewCreated. showUnits sets its adapter, so showUnits must not run before the
     * list is found.
     */
    public ListView unitListView;

    /**
     * Folder for this book's unit face images. It ends in a slash so a photo file name can be
     * appended directly; for book id 7 it is MainApp.filesPath + "/book7/unit/".
     */
    public String unitDirectory;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PatternUnit";
        // The layout must contain lvUnitlist, which onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    /**
     * Sets destroyed and dismisses the waiting popup, so the popup does not stay on screen after this page
     * when the unit request is still pending.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers the path where units were already loaded and no popup was created.
        // Clearing the field also keeps onResponse from dismissing the popup a second time.
        if(popupWindow != null){
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // MainApp.currentBook must be set before this page opens; its bookName becomes the first
        // title.
        mainActivity.setBarTitles(MainApp.currentBook.bookName, "重点句型");

        unitListView = rootView.findViewById(R.id.lvUnitlist);
        unitDirectory = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/unit/";

        File folder = new File(unitDirectory);
        // If the folder is missing and cannot be created, the method returns before any units are
        // shown or requested, so the list stays empty.
        if(!folder.exists()){
            if(!folder.mkdirs()) return;
        }
        // Units loaded earlier are reused, so the request goes out only when the book has none
        // yet.
        if(MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0)
            showUnits();
        else{
            // The popup is kept in the inherited popupWindow field so that onResponse and
            // onDestroyView can dismiss it. It is focusable, so it takes input while the request
            // runs.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // 100 requests the unit list of the book
            new ApiRequest(mainActivity).request(String.valueOf(100));
        }
    }

    @Override
    public void onResponse(int apiType, String LinkType, JSONArray unitsInfo, String fileName, byte[] payload){
        // Only type 100 is handled; any other API type that reaches this fragment is ignored.
        switch (apiType){
            case 100:
                // With a null array the stored units stay as they were and no toast is shown, but
                // the popup below is still dismissed.
                if(unitsInfo != null){
                    // Replaces currentBook.units with a new list that Gson parses from the JSON
                    // text, mapping each element onto BookInfo.UnitInfo.
                    MainApp.currentBook.units = new Gson().fromJson(unitsInfo.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());
                    showUnits();
                }

                if(popupWindow != null){
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both callers here pass a non-null units list. An empty list only shows the toast.
     */
    public final void showUnits(){
        if(MainApp.currentBook.units.size() > 0){
            ArrayList<BookInfo.UnitInfo> tempList = new ArrayList<>();

            // _index records the position in the full units list, not in the filtered list. If
            // only units 0 and 2 have pattern content, they get _index 0 and 2 but list positions
            // 0 and 1.
            for(int i = 0; i < MainApp.currentBook.units.size(); ++i){
                BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
                unit._index = i;
                if(unit.is_pattern > 0){
                    // For unitname "Unit 1" and unittitle "Hello", fullName is "Unit 1 Hello".
                    // When the two are equal, the name is not repeated.
                    unit.fullName = unit.unittitle.equals(unit.unitname) ? unit.unitname : (unit.unitname + " " + unit.unittitle);
                    // userType is 102 when ads are disabled and 101 when the book is unlocked.
                    // Otherwise it is 2 - is_pattern, so is_pattern 1 gives 1 and is_pattern 2
                    // gives 0. A value of 0 or less locks the row, both in applyLockOverlay and in
                    // the click listener.
                    unit.userType = MainApp.adsDisabled ? 102 : (MainApp.currentBook.unlocked ? 101 : (2 - unit.is_pattern));
                    tempList.add(unit);
                }
            }
            // Kept on currentBook next to currentUnit and unitIndex. The click listener sets those
            // two, and unitIndex is a position in this filtered list.
            MainApp.currentBook.patternUnitList = tempList;
            UnitAdapter adapter = new UnitAdapter(getContext(), tempList);
            unitListView.setAdapter(adapter);
            unitListView.setOnItemClickListener(new UnitItemClickListener());
        }
        else{
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets imageView to the unit face bitmap. For userType 0 or less, it first lays the ic_locked
     * icon over the face with ScoreUtil.overlayBitmap, decoding the icons at the App_size_dp60
     * size in pixels. The tvFree tag inside linearLayout shows only for userType 1 to 99, so 101
     * and 102 hide it. The method is static and takes the fragment as u for its resources and
     * mainActivity.
     */
    public static void applyLockOverlay(patternUnit u, Bitmap bitmap, int userType, ImageView imageView, LinearLayout linearLayout) {
        Bitmap square;
        Bitmap shown;
        int unitIconSize = u.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        if(userType > 0){
            shown = bitmap;
        }
        else{
            shown = ScoreUtil.decodeResource(u.mainActivity,  R.drawable.ic_locked, unitIconSize, unitIconSize, false);
            square = ScoreUtil.decodeResource(u.mainActivity, R.drawable.ic_square, unitIconSize, unitIconSize, false);

            shown = ScoreUtil.overlayBitmap(bitmap, shown, 90, 0.5f);
        }
        imageView.setImageBitmap(shown);
        TextView ttTagUnit = linearLayout.findViewById(R.id.tvFree);
        // Visibility is set in both branches because list rows are recycled. A tag left visible by
        // an earlier unit would otherwise stay visible.
        if(ttTagUnit != null)
            if(userType > 0 && userType < 100)
                ttTagUnit.setVisibility(View.VISIBLE);
            else ttTagUnit.setVisibility(View.INVISIBLE);
    }


    /**
     * Binds the filtered units to item_smallpicture_unit rows. The list is held by reference, not
     * copied.
     */
    public class UnitAdapter extends BaseAdapter{
        public ArrayList<BookInfo.UnitInfo> units;

        public LayoutInflater inflater;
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            UnitViewHolder holder;
            // Rows are recycled. The holder caches the four child views when a row is first
            // inflated and is read back from the view tag after that.
            if (view == null) {
                view = inflater.inflate(R.layout.item_smallpicture_unit, viewGroup, false);
                holder = new UnitViewHolder();
                holder.baseLayout = view.findViewById(R.id.llBase);
                holder.faceImage = view.findViewById(R.id.ivUnitface);
                holder.enText = view.findViewById(R.id.tven);
                holder.cnText = view.findViewById(R.id.tvcn);

                view.setTag(holder);
            } else {
                holder = (UnitViewHolder) view.getTag();
            }

            BookInfo.UnitInfo item = units.get(position);

            // For example, photo "u1.png" gives unitDirectory + "u1.png". This path is also the
            // image tag and the download target.
            String unitFacePath = unitDirectory + item.photo;
            File localFace = new File(unitFacePath);
            // A missing or empty local file is fetched from photourl into unitFacePath, and the
            // image is set when the load calls back, if the row still shows this unit.
            holder.faceImage.setTag(unitFacePath);
            if (!localFace.exists() || !localFace.isFile() || localFace.length() <= 0) {
                new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (unitFacePath.equals(holder.faceImage.getTag()))
                            applyLockOverlay(patternUnit.this, bitmap, item.userType, holder.faceImage, holder.baseLayout);
                    }
                }, true).executeOnExecutor(ApiRequest.executor, item.photourl, unitFacePath);
            } else {
                // decodeFile returns null when the file cannot be decoded, and that null is passed
                // to applyLockOverlay as it is.
                Bitmap bitmap = BitmapFactory.decodeFile(unitFacePath);
                applyLockOverlay(patternUnit.this, bitmap, item.userType, holder.faceImage, holder.baseLayout);
            }

            holder.enText.setText(item.fullName);
            holder.cnText.setText(item.namecn);
            return view;
        }

        /**
         * The context is used only to get the inflater.
         */
        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> infos){
            this.units = infos;
            inflater = LayoutInflater.from(context);
        }

        public class UnitViewHolder {
            public LinearLayout baseLayout;
            public ImageView faceImage;
            public TextView enText;
            public TextView cnText;
        }
    }


    /**
     * Handles taps on unit rows. The unit comes from the adapter's getItem through
     * getItemAtPosition.
     */
    public class UnitItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) adapterView.getItemAtPosition(position);
            if(unit == null)return;

            // A locked unit (userType 0 or less) opens the purchase dialog and leaves the current
            // unit unchanged.
            if(unit.userType <= 0){
                new PurchaseDialog(mainActivity).show();
            }
            else {
                // Overlays are dismissed, then the unit and its position in patternUnitList are
                // stored, so both are set by the time the pattern list page is shown.
                mainActivity.dismissOverlays();
                MainApp.currentBook.currentUnit = unit;
                MainApp.currentBook.unitIndex = position;
                mainActivity.navController.navigate(R.id.id_patternlist, null, null);
            }
        }
    }
}
