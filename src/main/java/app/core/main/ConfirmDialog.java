/*
 * Wraps an AlertDialog.Builder built once in the constructor, which show() then displays. Both
 * buttons close the dialog and call the listener, when there is one, with the flag and value given
 * at construction, so one listener can tell several confirmations apart by flag. Closing by back
 * or an outside touch calls no listener at all.
 */
package app.core.main;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Asks for a confirmation and reports the button (1 confirm, 0 cancel) with the caller's flag.
 */
public class ConfirmDialog {
    public interface ConfirmDialogListener {
        void onResult(int button, int flag, String value);
    }

    private final AlertDialog.Builder builder;

    public ConfirmDialog(Context context, String message, String title, String value, int flag, ConfirmDialogListener listener) {
        builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("确定", (d, w) -> {
                    if (listener != null) {
                        listener.onResult(1, flag, value);
                    }
                })
                .setNegativeButton("取消", (d, w) -> {
                    if (listener != null) {
                        listener.onResult(0, flag, value);
                    }
                });
    }

    public void show() {
        builder.show();
    }
}
