/*
 * Lists the current book's units that have notes and opens the notes of the one tapped.
 * onViewCreated makes sure the unit cover directory exists. It then either shows the units already
 * held on MainApp.currentBook, or shows a waiting popup and sends API request "100". onResponse
 * parses the returned array into the book's unit list and dismisses the popup. showUnits gives
 * every unit its position and access level, keeps those with notes and binds them to UnitAdapter;
 * a tap on a locked unit opens the purchase dialog instead of navigating.
 */
package com.nordetor.mjxxyytbx.columns.notes;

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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.ImageLoadTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The units that have notes (is_notes > 0). Every unit of the book gets its userType here, because
 * notesMain moves between all the book's units and checks their lock.
 */
public class notesUnit extends BaseFragment {
    public ListView unitListView;
    /**
     * Ends with a slash, so a unit's photo file name is appended directly.
     */
    public String unitDirectory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "NotesUnit";
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // popupWindow is inherited from BaseFragment; dismissing it here keeps a waiting popup
        // from outliving the view.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles(MainApp.currentBook.bookName, "学霸笔记");
        unitListView = rootView.findViewById(R.id.lvUnitlist);
        unitDirectory = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/unit/";
        File folder = new File(unitDirectory);
        // If the directory cannot be created, the list stays empty and no request is sent.
        if (!folder.exists() && !folder.mkdirs()) return;
        // Units already loaded for this book skip the request entirely.
        if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
            showUnits();
            return;
        }
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup takes the touches while the request is pending.
        popupWindow.setFocusable(true);
        popupWindow.setContentView(View.inflate(getContext(), R.layout.popwindow_waiting, null));
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        new ApiRequest(mainActivity).request("100");
    }

    @Override
    public void onResponse(int code, String key, JSONArray data, String status, byte[] bytes) {
        // Only the reply to request code 100 is handled here.
        if (code != 100) return;
        // With null data the unit list is left untouched, but the popup is still dismissed below.
        if (data != null) {
            // The TypeToken keeps the generic element type, so Gson builds UnitInfo objects rather
            // than maps.
            MainApp.currentBook.units = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
            showUnits();
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public final void showUnits() {
        ArrayList<BookInfo.UnitInfo> shown = new ArrayList<>();
        for (int i = 0; i < MainApp.currentBook.units.size(); i++) {
            BookInfo.UnitInfo unit = MainApp.currentBook.units.get(i);
            // Records the position in the full list before filtering, because the rows shown skip
            // units without notes.
            unit._index = i;
            // The same rule as the other columns: 102 without ads, 101 bought, else 2 - is_notes.
            unit.userType = MainApp.adsDisabled ? 102 : (MainApp.currentBook.unlocked ? 101 : 2 - unit.is_notes);
            // With ads on and no purchase, is_notes 1 gives userType 1 (open, with the free tag)
            // and is_notes 2 gives 0 (locked); is_notes 0 gives 2 but is left out.
            if (unit.is_notes > 0) shown.add(unit);
        }
        // If no unit has notes, only a toast appears and the list gets no adapter.
        if (shown.isEmpty()) {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
            return;
        }
        unitListView.setAdapter(new UnitAdapter(shown));
        unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                BookInfo.UnitInfo unit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
                // Zero or below means locked.
                if (unit.userType <= 0) {
                    new PurchaseDialog(mainActivity).show();
                    return;
                }
                mainActivity.dismissOverlays();
                // notesMain reads unitIndex as a position in the full unit list.
                MainApp.currentBook.currentUnit = unit;
                MainApp.currentBook.unitIndex = unit._index;
                mainActivity.navController.navigate(R.id.id_noteslist, null, null);
            }
        });
    }

    public class UnitAdapter extends BaseAdapter {
        public final ArrayList<BookInfo.UnitInfo> units;

        public UnitAdapter(ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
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
            // Row ids are simply positions.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates only when no recycled row is passed in.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_smallpicture_unit, parent, false);
            }
            BookInfo.UnitInfo unit = units.get(position);
            final ImageView face = view.findViewById(R.id.ivUnitface);
            // A locked unit's cover is faded; a free one shows the free tag.
            face.setAlpha(unit.userType > 0 ? 1f : 0.35f);
            String path = unitDirectory + unit.photo;
            File file = new File(path);
            // A non-empty cached cover is decoded on the spot; otherwise ImageLoadTask fetches
            // photourl on ApiRequest.executor with path as its target and sets the bitmap when
            // loaded.
            if (file.isFile() && file.length() > 0) {
                face.setImageBitmap(BitmapFactory.decodeFile(path));
            } else {
                new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        face.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(ApiRequest.executor, unit.photourl, path);
            }
            ((TextView) view.findViewById(R.id.tven)).setText(unit.unittitle.equals(unit.unitname) ? unit.unitname : unit.unitname + " " + unit.unittitle);
            ((TextView) view.findViewById(R.id.tvcn)).setText(unit.namecn);
            // The free tag shows only for userType 1 to 99; it is hidden both for locked units and
            // for 101/102.
            view.findViewById(R.id.tvFree).setVisibility(unit.userType > 0 && unit.userType < 100 ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }
}
