/*
 * Home of the phonetic column: it sends request 138, and the reply gives the intro video's address
 * and the list of symbols, each with its phonetic items. Symbols are kept in symbols, and their
 * text is added to the grid adapter in the same order, so a grid position is an index into
 * symbols. Tapping a symbol replaces AppState.wordItems with a one-element list holding it and
 * navigates to the main phonetic screen. The intro link only works once the reply has set
 * AppState.introVideoPath.
 */
package com.nordetor.mjxxyytbx.columns.phonetic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import app.common.core.model.AppState;
import app.common.core.model.PhoneticItem;
import app.common.core.model.WordItem2;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The phonetic column's entry: the intro (PhoneticYulan) and the symbols from request 138. A symbol
 * becomes the lesson's word (AppState.wordItems) that PhoneticMain and the later screens read.
 */
public class PhoneticHome extends BaseFragment {
    /**
     * Filled only by onResponse, one entry per grid cell and in the same order.
     */
    public ArrayList<WordItem2> symbols = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PhoneticHome";
        return inflater.inflate(R.layout.fragment_phonetichome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles("国际音标", "音标学习");
        adapter = new ArrayAdapter<>(mainActivity, R.layout.item_phonetic_symbol);
        GridView grid = rootView.findViewById(R.id.gvSymbols);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A fresh list each time, so the later screens, which read index 0, always see the
                // symbol just tapped.
                AppState.wordItems = new ArrayList<>();
                AppState.wordItems.add(symbols.get(position));
                mainActivity.navController.navigate(R.id.id_phoneticmain, null, null);
            }
        });
        rootView.findViewById(R.id.tvIntro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // introVideoPath is set by the reply, so a tap before it arrives does nothing.
                if (AppState.introVideoPath != null) mainActivity.navController.navigate(R.id.id_phoneticyulan, null, null);
            }
        });
        new ApiRequest(mainActivity).request("138");
    }

    /** Reply 138: [intro file, intro URL, rows [id, symbol, video file, video URL, items [title, subtitle, audio file, audio URL]]]. */
    @Override
    public void onResponse(int code, String key, JSONArray data, String status, byte[] bytes) {
        if (code != 138) return;
        if (data == null) {
            Toast.makeText(mainActivity, "数据加载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The intro plays through the proxy: the URL at index 1, then "&filename=", then the file
        // name at index 0.
        AppState.introVideoPath = MainApp.getProxyServer().getProxyUrl(data.optString(1) + "&filename=" + data.optString(0));
        JSONArray rows = data.optJSONArray(2);
        // A missing row array leaves the grid empty; the null check sits in the loop condition.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            WordItem2 symbol = new WordItem2();
            symbol.wordId = row.optInt(0);
            symbol.phonetic = row.optString(1);
            symbol.videoFileName = row.optString(2);
            symbol.videoUrl = row.optString(3);
            symbol.phoneticItems = new ArrayList<>();
            JSONArray items = row.optJSONArray(4);
            // A symbol with no item array keeps an empty phoneticItems list, which PhoneticMain
            // turns away.
            for (int j = 0; items != null && j < items.length(); j++) {
                PhoneticItem item = new PhoneticItem();
                item.title = items.optJSONArray(j).optString(0);
                item.subtitle = items.optJSONArray(j).optString(1);
                item.audioFileName = items.optJSONArray(j).optString(2);
                item.audioUrl = items.optJSONArray(j).optString(3);
                symbol.phoneticItems.add(item);
            }
            symbols.add(symbol);
            // Added right after symbols.add so both lists stay aligned.
            adapter.add(symbol.phonetic);
        }
    }
}
