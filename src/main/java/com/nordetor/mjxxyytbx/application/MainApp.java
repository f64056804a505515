/*
 * Holds process-wide state as static fields on the Application subclass, all filled once in
 * onCreate: the singleton instance, file paths, an uppercase hex digest string, the shared
 * AppConfig settings read from preferences, and the book currently open. getProxyServer lazily
 * builds a single video caching proxy that stores files under the video cache path and names them
 * through CacheFileNameGenerator, which keys them by the current book. The activities map lets
 * exitApp and finishAllActivities close every registered screen, while maybeShowAd gates a
 * purchase dialog on the current book and a rotating counter. The static accessors rely on
 * onCreate having run first.
 */
package com.nordetor.mjxxyytbx.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;

import app.core.main.PurchaseDialog;
import app.core.main.config.AppConfig;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MainApp extends Application {
    public static MainApp instance;
    public HttpProxyCacheServer proxyServer;

    public static int screenWidth, screenHeight;

    public static String appVersion;
    public static String token, session, filesPath;
    public static String keyHash, videoCachePath;
    public static BookInfo currentBook;

    public static boolean adsDisabled;
    public int adCounter;

    public static AppConfig settings;

    public static float density;

    /**
     * Screens registered by key; both closing methods finish every non-null entry, but only
     * finishAllActivities empties the map afterwards.
     */
    public static Map<String, Activity> activities = new HashMap<>();

    /**
     * Builds the proxy on the first call and returns the same one after that; needs onCreate to
     * have set instance and videoCachePath. When the directory neither exists nor can be created,
     * the builder's own default cache location is used instead.
     */
    public static HttpProxyCacheServer getProxyServer() {
        if(instance.proxyServer == null) {
            File videos = new File(videoCachePath);
            if(videos.exists() || videos.mkdirs()) {
                instance.proxyServer = new HttpProxyCacheServer.Builder(instance)
                        .fileNameGenerator(new CacheFileNameGenerator())
                        .cacheDirectory(videos).build();
            } else {
                instance.proxyServer = new HttpProxyCacheServer.Builder(instance)
                        .fileNameGenerator(new CacheFileNameGenerator())
                        .build();
            }
        }
        return instance.proxyServer;
    }

    public static void exitApp() {
        for(Map.Entry<String, Activity> e : activities.entrySet()) {
            Activity activity = e.getValue();
            if(activity != null) {
                activity.finish();
            }
        }
        System.exit(0);
    }

    public void finishAllActivities() {
        for(Map.Entry<String, Activity> e : activities.entrySet()) {
            Activity activity = e.getValue();
            if(activity != null) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * Shows the purchase dialog on every unit-th eligible call and is skipped for an absent or
     * unlocked book or when ads are off, in which case the counter does not move. unit is the
     * modulus divisor, so it must be nonzero. Example with the counter at 3 and unit 3: the calls
     * see 3 (dialog), 4, 5, then 6 (dialog).
     */
    public void maybeShowAd(Context context, int unit) {
        if(currentBook == null || currentBook.unlocked) {
            return;
        }
        if(adsDisabled) {
            return;
        }

        if(adCounter % unit == 0) {
            new PurchaseDialog(context).show();
        }

        adCounter += 1;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so static helpers such as getProxyServer can reach this
        // object.
        instance = this;
        super.onCreate();

        if(AppConfig.instance == null) {
            AppConfig.instance = new AppConfig();
        }
        settings = AppConfig.instance;

        // A random start in 0..4 shifts which eligible call shows the first dialog.
        adCounter = new Random().nextInt(5);
        appVersion = String.valueOf(100000);
        byte[] array = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update("YOUR_APP_SECRET".getBytes());
            array = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Writes two hex digits per byte, zero-padded: byte 0x0A gives "a", which is padded to
        // "0a" and later uppercased to "0A". The 20-byte SHA-1 digest therefore becomes 40
        // characters.
        StringBuilder sb = new StringBuilder();
        if(array != null) {
            for (byte b : array) {
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    sb.append("0");
                }
                sb.append(hex);
            }
            keyHash = sb.toString().toUpperCase();
        } else {
            // Empty when SHA-1 is unavailable and no digest was made.
            keyHash = "";
        }

        token = "";
        session = "";

        filesPath = this.getFilesDir().toString();
        videoCachePath = filesPath + "/videocache/";

        // The defaults apply on first run; a missing UserID reads as 0, which marks the user as
        // new below.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        settings.userId = sharedPreferences.getInt("UserID", 0);
        settings.openAudio = sharedPreferences.getBoolean("OpenAudio", true);
        settings.letterSound = sharedPreferences.getBoolean("LetterSound", true);
        settings.autoNext = sharedPreferences.getBoolean("AutoNext", true);
        settings.autoNextInterval = sharedPreferences.getInt("AutoNextInterval", 0);
        settings.autoNextRepeat = sharedPreferences.getInt("AutoNextRepeat", 1);
        settings.isNewUser = (settings.userId == 0);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Names each cached video after its filename query parameter, prefixed by the open book's id
     * so equal names in different books map to different files: bookId 7 with ?filename=a.mp4
     * gives 7_a.mp4.
     */
    public static class CacheFileNameGenerator implements FileNameGenerator {
        @Override
        public String generate(String url) {
            Uri uri = Uri.parse(url);
            if(currentBook != null) {
                return currentBook.bookId + "_" + uri.getQueryParameter("filename");
            }

            return uri.getQueryParameter("filename");
        }
    }
}
