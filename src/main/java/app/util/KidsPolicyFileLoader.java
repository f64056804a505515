/*
 * Passes the children's privacy policy title to HtmlFileLoader, which downloads and shows the
 * document.
 */
package app.util;

import android.app.Activity;

/** The children's privacy policy (request 108): downloads the document at url and shows it in a dialog. */
public class KidsPolicyFileLoader extends HtmlFileLoader {
	public KidsPolicyFileLoader(Activity activity, String url) {
		super(activity, url, "儿童隐私保护政策");
	}
}
