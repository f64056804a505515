/*
 * Passes the licence agreement title to HtmlFileLoader, which downloads and shows the document.
 */
package app.util;

import android.app.Activity;

/** The licence agreement (request 102): downloads the document at url and shows it in a dialog. */
public class LicenseFileLoader extends HtmlFileLoader {
	public LicenseFileLoader(Activity activity, String url) {
		super(activity, url, "用户许可协议");
	}
}
