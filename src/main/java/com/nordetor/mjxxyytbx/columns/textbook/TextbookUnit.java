/*
 * Lists the current book's units from reply 100 and sends a tap either to the purchase dialog or
 * to the text page. The list starts empty and fills only when the reply arrives. access() decides
 * both the lock mark on each row and whether a tap goes through. Before navigating, a tap records
 * the chosen unit and its row position on MainApp.currentBook.
 */
package com.nordetor.mjxxyytbx.columns.textbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The book's units for the textbook column, as request 100 gives them. The server's userType opens
 * a unit (1 free, 0 locked) unless ads are off (102) or the book is unlocked (101); a locked unit
 * asks for the purchase, an open one opens its text in TextbookMain.
 */
public class TextbookUnit extends BaseFragment {
    /**
     * Replaced as a whole by each reply. Rows are added to the adapter in this list's order, so a
     * tapped position is also an index here.
     */
    public ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "TextbookUnit";
        return inflater.inflate(R.layout.fragment_textbookunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles(MainApp.currentBook.bookName, "课文详解");
        // Starts with no rows; onResponse adds one label per unit.
        adapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_list_item_1);
        ListView list = rootView.findViewById(R.id.lvUnits);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                BookInfo.UnitInfo unit = units.get(position);
                // Zero or less means locked. For example, with ads on, the book not unlocked and a
                // userType of 0, access gives 0 and the dialog opens.
                if (access(unit) <= 0) {
                    new PurchaseDialog(mainActivity).show();
                    return;
                }
                mainActivity.dismissOverlays();
                // Both are set before navigating, so the text page finds the chosen unit and its
                // place in the list.
                MainApp.currentBook.currentUnit = unit;
                MainApp.currentBook.unitIndex = position;
                mainActivity.navController.navigate(R.id.id_textbookmain, null, null);
            }
        });
        // Sent each time the view is created; the reply comes back through onResponse.
        new ApiRequest(mainActivity).request("100");
    }

    /**
     * adsDisabled is checked first, so it wins: with it set, even a unit whose userType is 0 gets
     * 102.
     */
    public static int access(BookInfo.UnitInfo unit) {
        return MainApp.adsDisabled ? 102 : MainApp.currentBook.unlocked ? 101 : unit.userType;
    }

    @Override
    public void onResponse(int code, String key, JSONArray data, String status, byte[] bytes) {
        // Replies to other requests are ignored.
        if (code != 100) return;
        if (data == null) {
            Toast.makeText(mainActivity, "没有单元信息", Toast.LENGTH_SHORT).show();
            return;
        }
        units = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
        for (BookInfo.UnitInfo unit : units) {
            // A locked unit gets the activation mark after "unitname unittitle"; open units show
            // the name and title only.
            adapter.add(unit.unitname + " " + unit.unittitle + (access(unit) <= 0 ? "（需激活）" : ""));
        }
    }
}
