/*
 * Passes the privacy policy title to HtmlFileLoader, which downloads and shows the document.
 */
package app.util;

import android.app.Activity;

/** The privacy policy (request 101): downloads the document at url and shows it in a dialog. */
public class PolicyFileLoader extends HtmlFileLoader {
	public PolicyFileLoader(Activity activity, String url) {
		super(activity, url, "隐私政策");
	}
}
