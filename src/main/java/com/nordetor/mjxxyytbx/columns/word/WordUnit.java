/*
 * Shows the book's units in a grid and opens a unit's word list. Units come from
 * MainApp.currentBook.units, which is fetched by request 100 only when null or empty. showUnits
 * fills in each unit's fullName and userType, which later pages read, and builds the rows. A tap
 * checks userType, records the unit and its position on currentBook, and navigates.
 */
package com.nordetor.mjxxyytbx.columns.word;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Units of word study: the book's units (request 100 when none are loaded yet). A free unit opens
 * its word list; a locked one opens the purchase dialog.
 */
public class WordUnit extends BaseFragment {
    public GridView unitList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "WordUnit";
        return inflater.inflate(R.layout.fragment_wordunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles(MainApp.currentBook.bookName, getString(R.string.word_study));
        unitList = rootView.findViewById(R.id.gvUnitlist);
        unitList.setOnItemClickListener(new UnitClickListener());
        if (MainApp.currentBook.units == null || MainApp.currentBook.units.isEmpty()) {
            // String.valueOf(100) is "100", the same unit request TextbookUnit sends.
            new ApiRequest(mainActivity).request(String.valueOf(100));
        } else {
            showUnits();
        }
    }

    @Override
    public void onResponse(int code, String key, JSONArray data, String status, byte[] bytes) {
        // Other codes or a null reply are ignored, which leaves the grid empty.
        if (code == 100 && data != null) {
            MainApp.currentBook.units = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
            }.getType());
            showUnits();
        }
    }

    /**
     * Names every unit and sets its userType as the other unit lists do: 102 without ads, 101 for
     * a bought book, otherwise 1 for a unit with free words and 0 for a locked one (WordFinish
     * reads it for the next unit).
     */
    public void showUnits() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (BookInfo.UnitInfo unit : MainApp.currentBook.units) {
            // For "Unit 1" titled "Hello", fullName is "Unit 1 Hello". A null title, or one equal
            // to the name, leaves just "Unit 1".
            unit.fullName = unit.unittitle == null || unit.unittitle.equals(unit.unitname) ? unit.unitname : unit.unitname + " " + unit.unittitle;
            // The userType from the server is overwritten here from freecount: with neither flag
            // set, a freecount of 0 gives 0, which is locked.
            unit.userType = MainApp.adsDisabled ? 102 : MainApp.currentBook.unlocked ? 101 : unit.freecount > 0 ? 1 : 0;
            HashMap<String, String> row = new HashMap<>();
            row.put("name", unit.fullName);
            // Only locked units get the locked text; open ones show nothing.
            row.put("info", unit.userType > 0 ? "" : getString(R.string.word_locked));
            rows.add(row);
        }
        unitList.setAdapter(new SimpleAdapter(mainActivity, rows, R.layout.item_wordunit, new String[]{"name", "info"}, new int[]{R.id.tvItem, R.id.tvInfo}));
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookInfo.UnitInfo unit = MainApp.currentBook.units.get(position);
            // Overlays are dismissed before either branch, so the purchase dialog also opens on a
            // clear screen.
            mainActivity.dismissOverlays();
            if (unit.userType <= 0) {
                new PurchaseDialog(mainActivity).show();
                return;
            }
            // The index is the unit's place in the book's list, which WordFinish steps on from.
            MainApp.currentBook.currentUnit = unit;
            MainApp.currentBook.unitIndex = position;
            mainActivity.navController.navigate(R.id.id_wordlist, null, null);
        }
    }
}
