/*
 * Enables file access in the WebView's settings when it is built, so pages loaded into it can read
 * local files.
 */
package com.nordetor.mjxxyytbx.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView for the app's HTML texts (notes), given as data under a file: base URL; it may read
 * local files, so a note's cached images show.
 */
public class MyWebView extends WebView {
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setAllowFileAccess(true);
    }
}
