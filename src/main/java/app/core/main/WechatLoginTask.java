/*
 * Runs on its own thread once the caller starts it, so the synchronous preference commit stays off
 * the UI thread. A user id of 0 or less is ignored like a missing one. Only the restart is posted
 * to the UI thread, where every activity is finished and Advert is started in a new task with
 * hasadv 0.
 */
package app.core.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nordetor.mjxxyytbx.Advert;
import com.nordetor.mjxxyytbx.application.MainApp;

import org.json.JSONArray;

/**
 * Takes the reply to request 96 (WeChat sign-in): [0] user id, [1] session. With no reply
 * (failed request) nothing happens. Otherwise the user id is stored in settings and in the
 * preferences, the session in MainApp, and the app restarts through Advert so that the user's
 * book and purchase state are loaded again from the server.
 */
public class WechatLoginTask extends Thread {

	private final Activity activity;
	private final JSONArray data;

	public WechatLoginTask(Activity activity, JSONArray data) {
		this.activity = activity;
		this.data = data;
	}

	@Override
	public void run() {
		if (data == null || activity == null) {
			return;
		}
		// optInt gives 0 for a missing or non-numeric entry, which the check below treats as a
		// failed sign-in.
		int userId = data.optInt(0, 0);
		if (userId <= 0) {
			return;
		}
		MainApp.settings.userId = userId;
		MainApp.settings.isNewUser = false;
		// commit blocks until written, so the id is stored before the restart is posted.
		activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit().putInt("UserID", userId).commit();
		// A missing session becomes an empty string, not null.
		MainApp.session = data.optString(1, "");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// All activities are finished first, so after the restart only Advert's task
				// remains.
				MainApp.instance.finishAllActivities();
				Intent intent = new Intent(MainApp.instance, Advert.class);
				intent.putExtra("hasadv", 0);
				// The intent is built on the application context, and NEW_TASK starts Advert as a
				// fresh task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		});
	}
}
