/*
 * Sends one scoring request per constructor call. The server base URL is read from the "YSMJFiles"
 * preferences on the calling thread. On ApiRequest.executor, the WAV is read, encoded as Base64
 * and sent with the text, label, id and format through ApiRequest.post, and the reply's data array
 * supplies the score, stars and comment. The object keeps no state; its only output is one
 * onResult call on the main looper.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.nordetor.mjxxyytbx.application.MainApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import app.core.main.base.ApiRequest;

/**
 * Scores one recording: posts the reference text, the user's label ("userId_itemId"), the
 * item id and the WAV to the speech scoring service, and hands the result to the callback on
 * the UI thread. The score is text on a 0-100 scale with one decimal ("87.6"); stars 0-5.
 */
public class SpeechEvaluator {
    public static final String SERVICE_URL = "https://soe.service.example/v3/speech/evaluate";

    public interface EvaluateCallback {
        /** resultCode 0 is success; score is numeric text, "0" on a failure. */
        void onResult(int resultCode, String score, int stars, String comment);
    }

    public SpeechEvaluator(final String text, final String label, final String wavPath, final int id,
                           final String format, final EvaluateCallback callback) {
        // With no MainApp.instance, or no stored ServerUrl, the server part is "".
        final String server = MainApp.instance == null ? ""
                : MainApp.instance.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).getString("ServerUrl", "");
        ApiRequest.executor.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String score = "0", comment;
                int stars = 0;
                try {
                    JSONObject reply = post(server, text, label, wavPath, id, format);
                    JSONArray data = reply.optJSONArray("data");
                    // Success needs status "OK" and a data array of score, stars and comment; for
                    // example, [87.6, 4, "Good"] gives "87.6", 4 and "Good".
                    if ("OK".equals(reply.optString("status")) && data != null) {
                        // This is String.valueOf of a double, so a score of 90 becomes "90.0".
                        score = String.valueOf(data.getDouble(0));
                        // Clamped to 0-5: 7 gives 5 and -1 gives 0.
                        stars = Math.max(0, Math.min(5, data.getInt(1)));
                        comment = data.optString(2);
                        code = 0;
                    } else {
                        // Code 2 means the server answered but not with OK. Code 1 below covers
                        // anything thrown, such as an unreadable file, a failed request, or a data
                        // array missing a number.
                        code = 2;
                        comment = "评分失败：" + reply.optString("status");
                    }
                } catch (Exception e) {
                    code = 1;
                    comment = "评分失败，请稍后再试。";
                }
                // Copied into final locals so the anonymous Runnable can use them.
                final int c = code, s = stars;
                final String sc = score, cm = comment;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(c, sc, s, cm);
                        }
                    }
                });
            }
        });
    }

    private static JSONObject post(String server, String text, String label, String wavPath, int id,
                                   String format) throws Exception {
        byte[] wav = Files.readAllBytes(new File(wavPath).toPath());
        HashMap<String, String> params = new HashMap<>();
        params.put("text", text);
        params.put("label", label);
        params.put("id", String.valueOf(id));
        params.put("format", format);
        // The whole recording is held in memory and encoded without line breaks.
        params.put("audio", Base64.encodeToString(wav, Base64.NO_WRAP));
        return ApiRequest.post(server, SERVICE_URL, params);
    }
}
