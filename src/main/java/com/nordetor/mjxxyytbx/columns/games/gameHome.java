/*
 * Shows the two word-game entries for the current book and makes them clickable once the game
 * parameters are known. While gameParamsLoaded is unset, the screen posts request 121. Its reply
 * fills six gameParam fields on MainApp.currentBook, using defaults for missing cells, sets the
 * flag and only then attaches the click listeners. Visits that find the flag set attach the
 * listeners straight away and send no request.
 */
package com.nordetor.mjxxyytbx.columns.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;

import app.ui.games.HomeBackClickListener;
import app.ui.games.HomeStartClickListener;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.util.HashMap;

import org.json.JSONArray;

public class gameHome extends BaseFragment {
    /**
     * Has no click listener until the parameters are stored or found already loaded.
     */
    public LinearLayout linkLinkLayout;
    public LinearLayout crossWordLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.pageName = "GameHome";
        return inflater.inflate(com.nordetor.mjxxyytbx.R.layout.fragment_gamehome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mainActivity.setBarTitles(MainApp.currentBook.bookName, "单词游戏");

        linkLinkLayout = (LinearLayout) this.rootView.findViewById(R.id.llLinkLink);
        crossWordLayout = (LinearLayout) this.rootView.findViewById(R.id.llCrossWord);
        ImageView linkLinkIcon = (ImageView) this.rootView.findViewById(R.id.ivLinkLink);
        ImageView crossWordIcon = (ImageView) this.rootView.findViewById(R.id.ivCrossword);

        // Until the reply arrives the entries ignore taps; an empty or null reply leaves the flag
        // unset, so the next visit asks again.
        if (!MainApp.currentBook.gameParamsLoaded) {  //只请求一次
            //读取游戏参数
            ApiRequest request = new ApiRequest(this.mainActivity);
            String funcid = String.valueOf(121);
            HashMap<String, String> params = new HashMap<>();
            params.put("funcid", funcid);
            request.setParams(params);
            // This request sets its params, method and URL by hand and runs on the shared
            // ApiRequest executor; funcid carries 121, the code that onResponse matches.
            request.method = 1;
            request.url = "https://api.example/v3/game/gamepara";
            request.executeOnExecutor(ApiRequest.executor);
        }
        else {
            linkLinkLayout.setOnClickListener(new HomeBackClickListener(this));
            crossWordLayout.setOnClickListener(new HomeStartClickListener(this));
        }

        // The icons are set on every visit, whether or not the parameters are loaded.
        linkLinkIcon.setImageResource(R.drawable.pic_link);
        crossWordIcon.setImageResource(R.drawable.pic_cross);
    }

    @Override
    public void onResponse(int ret_code, String ret_msg, JSONArray jsondata, String ret_file, byte[] ret_bytedata) {
        switch (ret_code) {
            case 121:   //获取游戏参数
                if (jsondata != null && jsondata.length() > 0) {
                    // Only the first row is read. Its cells map in order to gameParam0 through
                    // gameParam5, and a missing cell takes its default, e.g. with no third cell
                    // gameParam2 becomes 120.
                    JSONArray data = jsondata.optJSONArray(0);

                    MainApp.currentBook.gameParam0 = data.optInt(0, 60);
                    MainApp.currentBook.gameParam1 = data.optInt(1, 95);
                    MainApp.currentBook.gameParam2 = data.optInt(2, 120);
                    MainApp.currentBook.gameParam3 = data.optInt(3, 95);
                    MainApp.currentBook.gameParam4 = data.optInt(4, 70);
                    MainApp.currentBook.gameParam5 = data.optInt(5, 98);

                    // Set only after all six values are stored, so the cached branch in
                    // onViewCreated never finds a partly filled set.
                    MainApp.currentBook.gameParamsLoaded=true;

                    // The listeners are attached here only after the parameters are stored,
                    // matching the cached branch in onViewCreated.
                    linkLinkLayout.setOnClickListener(new HomeBackClickListener(this));
                    crossWordLayout.setOnClickListener(new HomeStartClickListener(this));
                }
                break;
            default:
                break;
        }
    }
}
