/*
 * The auth starts in onStart, only when none is running, and is torn down in onStop, so it lives
 * only while the dialog is shown. The listener writes into qrView and tipView, which onCreate
 * binds before onStart runs. The reported flag, set by the first result and by onStop, lets the
 * callback fire at most once and never after the dialog has stopped. The callback receives the
 * SDK's status and code unchanged.
 */
package app.core.main;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetor.mjxxyytbx.R;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

/**
 * WeChat login by scanning a QR code on this device's screen (WeChat SDK "diffdev" OAuth).
 * Reply 95 gives appId, scope and state; the state is sent as the nonce. The QR image the SDK
 * fetches is shown here; the SDK's final result (OK with an auth code, or an error) goes to the
 * callback once, and the dialog closes. Closing the dialog stops the auth without a report.
 */
public class ScanLoginDialog extends Dialog {

	public interface ScanLoginCallback {
		void onScanResult(OAuthErrCode status, String code);
	}

	/**
	 * Taken from reply 95 and passed unchanged to auth.
	 */
	private final String appId, scope, state;
	private final ScanLoginCallback callback;
	/**
	 * Non-null only between onStart and onStop; the null check in onStart keeps a second onStart
	 * from starting a second auth.
	 */
	private IDiffDevOAuth oauth;
	private ImageView qrView;
	private TextView tipView;
	/**
	 * Once true, onAuthFinish returns at once and the callback is never called.
	 */
	private boolean reported;

	public ScanLoginDialog(Activity activity, String appId, String scope, String state, ScanLoginCallback callback) {
		super(activity);
		this.appId = appId;
		this.scope = scope;
		this.state = state;
		this.callback = callback;
	}

	private final OAuthListener listener = new OAuthListener() {
		@Override
		public void onAuthGotQrcode(String qrPath, byte[] image) {
			// The SDK delivers the QR code as encoded image bytes; a null or undecodable image
			// leaves the view as it was.
			Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
			if (qrView != null && bitmap != null) {
				qrView.setImageBitmap(bitmap);
				tipView.setText(R.string.scan_login_tip);
			}
		}

		@Override
		public void onQrcodeScanned() {
			if (tipView != null) {
				tipView.setText(R.string.scan_login_scanned);
			}
		}

		@Override
		public void onAuthFinish(OAuthErrCode status, String code) {
			// A repeated finish, or one after onStop, is dropped.
			if (reported) return;
			reported = true;
			// Closing the dialog also runs onStop, which stops the auth.
			dismiss();
			if (callback != null) {
				callback.onScanResult(status, code);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_scanlogin);
		setTitle(R.string.scan_login_title);
		qrView = findViewById(R.id.ivScanQrcode);
		tipView = findViewById(R.id.tvScanTip);
		findViewById(R.id.btScanClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (oauth == null) {
			oauth = DiffDevOAuthFactory.getDiffDevOAuth();
			// The SDK takes the timestamp in seconds.
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			// Reply 95 carries no server signature; the SDK's service answers with an error then.
			if (!oauth.auth(appId, scope, state, timestamp, "", listener)) {
				// When auth refuses to start, the tip shows the failure and the dialog stays open
				// until closed, with no callback.
				tipView.setText(R.string.scan_login_failed);
			}
		}
	}

	@Override
	protected void onStop() {
		// Set first, so a result arriving during teardown is dropped.
		reported = true;
		if (oauth != null) {
			// Listener removal, stopAuth and detach together end the SDK's hold on this dialog;
			// clearing oauth lets the next onStart begin a fresh auth.
			oauth.removeAllListeners();
			oauth.stopAuth();
			oauth.detach();
			oauth = null;
		}
		super.onStop();
	}
}
