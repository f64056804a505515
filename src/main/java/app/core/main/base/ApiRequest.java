/*
 * Each instance serves one request: the caller fills params directly, through setParams or through
 * request, and request sets the endpoint and starts the task on the shared executor.
 * doInBackground calls post, which sends the form and parses the JSON reply, and keeps the reply's
 * status text or the exception message in status. onPostExecute runs on the UI thread and passes
 * funcid, the requestKey that request returned, data and status to the activity unless it is
 * finishing, so callers match replies to requests by requestKey. The ServerUrl preference, read at
 * construction, replaces only the scheme, host and port of url.
 */
package app.core.main.base;

import android.content.Context;
import android.os.AsyncTask;

import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Posts a request to the app's server and hands the reply's data array to the activity's
 * onServerResult on the UI thread (data is null when the request fails).
 */
public class ApiRequest extends AsyncTask<String, Void, JSONArray> {
    /**
     * Public and static, so every request shares one executor that can be swapped in one place;
     * THREAD_POOL_EXECUTOR runs requests in parallel.
     */
    public static Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    public static final String SERVER = "https://app.service.example";

    public String url;
    public int method;
    /**
     * nanoTime at creation identifies this request in onServerResult.
     */
    public String requestKey = String.valueOf(System.nanoTime());
    public HashMap<String, String> params = new HashMap<>();
    /**
     * Empty until the request ends; then the reply's status field, or the error message.
     */
    public String status = "";
    public BaseActivity activity;
    private final String server;

    public ApiRequest(BaseActivity activity) {
        this.activity = activity;
        // An empty ServerUrl, the default, keeps url's own host.
        server = activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).getString("ServerUrl", "");
    }

    /**
     * Replaces the map; a later request call adds its keys to the caller's map itself.
     */
    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * Short form: funcid and its arguments p1..pn, with the user and the current book.
     */
    public String request(String funcid, String... args) {
        // Arguments become p1, p2, ... in order, e.g. request("95") sends only funcid, userid and
        // bookid; caller-set keys survive unless they share one of these names.
        params.put("funcid", funcid);
        for (int i = 0; i < args.length; i++) {
            params.put("p" + (i + 1), args[i]);
        }
        // userid and bookid are read now, on the calling thread; with no current book, bookid is
        // 0.
        params.put("userid", String.valueOf(MainApp.settings.userId));
        params.put("bookid", String.valueOf(MainApp.currentBook == null ? 0 : MainApp.currentBook.bookId));
        method = 1;
        url = SERVER + "/v3/Serve/api";
        // executeOnExecutor throws if this instance was executed before.
        executeOnExecutor(executor);
        return requestKey;
    }

    @Override
    protected JSONArray doInBackground(String... strings) {
        try {
            JSONObject reply = post(server, url, params);
            // optString gives "" when status is missing; optJSONArray gives null when data is
            // missing or not an array, which reaches the activity like a failure.
            status = reply.optString("status");
            return reply.optJSONArray("data");
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so status is never null.
            status = String.valueOf(e.getMessage());
            return null;
        }
    }

    /**
     * Posts the params form-encoded to url, with scheme and host taken from server when it is set,
     * and returns the reply object.
     */
    public static JSONObject post(String server, String url, Map<String, String> params) throws Exception {
        URL target = new URL(url);
        if (server.length() > 0) {
            target = new URL(server + target.getFile());
        }
        StringBuilder body = new StringBuilder();
        // Keys and values are URL-encoded as UTF-8, so a space becomes '+', and a null value is
        // sent empty; pair order follows the HashMap.
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append("=").append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        // Fails after 10 s without a connection or 30 s without data.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Closing the output stream sends the body; getInputStream then throws for an HTTP error
        // status, which doInBackground turns into null data.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        // A reply that is not a JSON object throws JSONException, also reported as a failure.
        return new JSONObject(bytes.toString("UTF-8"));
    }

    @Override
    protected void onPostExecute(JSONArray data) {
        // funcid must be present and numeric; request always sets it.
        int funcid = Integer.parseInt(params.get("funcid"));
        // A finishing activity gets no result; the reply is then dropped.
        if (!activity.isFinishing()) {
            activity.onServerResult(funcid, requestKey, data, status, null);
        }
    }
}
