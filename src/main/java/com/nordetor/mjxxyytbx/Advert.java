/*
 * Launcher activity. onCreate bumps the launch count, sets the book from the stored BookID, copies
 * Letter.data out of the assets once and sends request "50". onServerResult replaces the settings,
 * book and banner list from the reply and starts one DownloadTask for each missing banner image,
 * counting them in downloads. onDownloaded counts down and opens MainActivity when none remain.
 * With no reply data, the stored book is kept and MainActivity opens at once.
 */
package com.nordetor.mjxxyytbx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.core.main.base.ApiRequest;
import app.core.main.config.AppConfig;
import app.util.DownloadTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Launcher: stores the letter clips of the word screens on first start, loads the saved book and
 * the app settings from the server, fetches the banner images that are not yet stored, then
 * starts MainActivity.
 */
public class Advert extends BaseActivity implements DownloadTask.ProgressCallback {
    private int downloads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        MainApp.currentBook = new BookInfo();
        MainApp.currentBook.bookId = sp.getInt("BookID", 0);
        // LogCount counts launches: a stored 4 becomes 5 and is saved back.
        MainApp.settings.logCount = sp.getInt("LogCount", 0) + 1;
        sp.edit().putInt("LogCount", MainApp.settings.logCount).apply();
        copyAsset("Letter.data");
        new ApiRequest(this).request("50");
    }

    /** Copies an asset to MainApp.filesPath unless it is there already. */
    private void copyAsset(String name) {
        File target = new File(MainApp.filesPath, name);
        if (target.exists()) {
            return;
        }
        // A failed copy deletes the partial file, so the exists check lets the next start try
        // again.
        try (InputStream in = getAssets().open(name); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
        }
    }

    @Override
    public void onServerResult(int requestCode, String key, JSONArray data, String status, byte[] bytes) {
        if (data != null) {
            Gson gson = new Gson();
            // In the reply, the first object is the settings map, the second is the book and the
            // third is the banner list.
            MainApp.settings.values = gson.fromJson(data.optJSONObject(0).toString(), new TypeToken<HashMap<String, String>>(){}.getType());
            MainApp.currentBook = gson.fromJson(data.optJSONObject(1).toString(), BookInfo.class);
            MainApp.settings.advItems = gson.fromJson(data.optJSONArray(2).toString(), new TypeToken<ArrayList<AppConfig.AdvItem>>(){}.getType());
            MainApp.adsDisabled = "1".equals(MainApp.settings.values.get("AdsDisabled"));
            for (AppConfig.AdvItem item : MainApp.settings.advItems) {
                String path = MainApp.filesPath + "/advs/" + item.fileName;
                // For example, an item at placement 101 whose file is already in advs is skipped.
                if (item.placement > 100 && item.fileUrl != null && !new File(path).exists()) {
                    // Each started task is matched by exactly one onDownloaded call, which
                    // DownloadTask sends even when the download fails.
                    downloads++;
                    new DownloadTask(this).executeOnExecutor(ApiRequest.executor, item.fileUrl, path);
                }
            }
        }
        if (downloads == 0) {
            // With nothing to fetch, onDownloaded(null) takes downloads from 0 to -1, which passes
            // the <= 0 test and opens MainActivity.
            onDownloaded(null);
        }
    }

    @Override
    public void onProgress(Integer... values) {
    }

    @Override
    public void onDownloaded(String filePath) {
        // With two downloads, the first call leaves 1 and the second leaves 0, so MainActivity
        // opens once.
        if (--downloads <= 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
