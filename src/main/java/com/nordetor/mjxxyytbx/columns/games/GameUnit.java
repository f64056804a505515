/*
 * Lists the units of the current book's game and lets the player open one. onViewCreated sets the
 * bar titles and sends request 122. onResponse turns each row into a GameItem in AppState.units
 * and a title in the parallel titles list, then installs UnitAdapter and the click handler. A
 * click on an open unit stores its index and id in AppState and navigates to the crossword or the
 * link game, chosen by currentBook.gameMode. A click on a locked unit opens PurchaseDialog
 * instead.
 */
package com.nordetor.mjxxyytbx.columns.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.core.model.AppState;
import app.common.core.model.GameItem;
import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The units of the game chosen on gameHome (MainApp.currentBook.gameMode: 0 link, 1 crossword),
 * from request 122. Each unit becomes a GameItem of AppState.units; an open one (the free unit,
 * or any unit of a bought book) starts the game, a locked one opens the PurchaseDialog.
 */
public class GameUnit extends BaseFragment {
    public ListView unitList;
    public final ArrayList<String> titles = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "GameUnit";
        return inflater.inflate(R.layout.fragment_gameunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles(MainApp.currentBook.bookName, getString(MainApp.currentBook.gameMode == 1 ? R.string.game_cross : R.string.game_link));
        // The list is looked up before request 122 goes out, because onResponse fills it with an
        // adapter.
        unitList = rootView.findViewById(R.id.lvUnits);
        new ApiRequest(mainActivity).request("122");
    }

    @Override
    public void onResponse(int code, String key, JSONArray data, String status, byte[] bytes) {
        // Responses with any other code are ignored. A null list and an empty list get different
        // toasts, and both leave the previous list in place.
        if (code != 122) return;
        if (data == null || data.length() == 0) {
            Toast.makeText(mainActivity, data == null ? "未获取到游戏单元！" : "内容整理中...", Toast.LENGTH_SHORT).show();
            return;
        }
        // Rows: unit id, name, title, free (1) or not (0). A bought book opens every unit.
        boolean open = MainApp.adsDisabled || MainApp.currentBook.unlocked;
        // A new list replaces AppState.units and titles is cleared in the same step, so position p
        // of the list view is always titles p and AppState.units p.
        AppState.units = new ArrayList<>();
        titles.clear();
        for (int i = 0; i < data.length(); i++) {
            JSONArray row = data.optJSONArray(i);
            GameItem item = new GameItem();
            item.index = i;
            item.unitId = row.optInt(0);
            item.unlockState = open ? 1 : row.optInt(3);
            AppState.units.add(item);
            titles.add(row.optString(1) + " " + row.optString(2));
        }
        unitList.setAdapter(new UnitAdapter());
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                GameItem item = AppState.units.get(position);
                mainActivity.playClickSound();
                // Any unlockState of 0 or less counts as locked.
                if (item.unlockState <= 0) {
                    new PurchaseDialog(mainActivity).show();
                    return;
                }
                // gameLink.startGame reads these fields: currentIndex becomes levelIndex, and
                // currentUnit is the argument of request 123.
                AppState.currentIndex = item.index;
                AppState.currentUnit = String.valueOf(item.unitId);
                AppState.playRound = 0;
                mainActivity.dismissOverlays();
                mainActivity.navController.navigate(MainApp.currentBook.gameMode == 1 ? R.id.id_gamecross : R.id.id_gamelink, null, null);
            }
        });
    }

    public class UnitAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int position) {
            return AppState.units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gameunit, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tvUnit)).setText(titles.get(position));
            // The state label shows the locked text for unlockState 0 or less. It is blank when
            // every unit is open. Otherwise it shows the free label, since in an unbought book the
            // open units are the free ones.
            int state = AppState.units.get(position).unlockState;
            ((TextView) convertView.findViewById(R.id.tvState)).setText(state <= 0 ? getString(R.string.hb_locked)
                    : MainApp.adsDisabled || MainApp.currentBook.unlocked ? "" : getString(R.string.game_free));
            return convertView;
        }
    }
}
