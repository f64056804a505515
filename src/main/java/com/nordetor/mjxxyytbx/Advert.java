package com.nordetor.mjxxyytbx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.core.main.base.ApiRequest;
import app.core.main.config.AppConfig;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Launcher: loads the saved book and the app settings from the server, then starts MainActivity.
 */
public class Advert extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        MainApp.currentBook = new BookInfo();
        MainApp.currentBook.bookId = sp.getInt("BookID", 0);
        MainApp.settings.logCount = sp.getInt("LogCount", 0) + 1;
        sp.edit().putInt("LogCount", MainApp.settings.logCount).apply();
        new ApiRequest(this).request("50");
    }

    @Override
    public void onServerResult(int requestCode, String key, JSONArray data, String status, byte[] bytes) {
        if (data != null) {
            Gson gson = new Gson();
            MainApp.settings.values = gson.fromJson(data.optJSONObject(0).toString(), new TypeToken<HashMap<String, String>>(){}.getType());
            MainApp.currentBook = gson.fromJson(data.optJSONObject(1).toString(), BookInfo.class);
            MainApp.settings.advItems = gson.fromJson(data.optJSONArray(2).toString(), new TypeToken<ArrayList<AppConfig.AdvItem>>(){}.getType());
            MainApp.adsDisabled = "1".equals(MainApp.settings.values.get("AdsDisabled"));
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
