/*
 * Dismisses the popup window held on an exerUnit when run, then clears that field.
 */
package app.ui.exercise;

import android.widget.PopupWindow;

import com.nordetor.mjxxyytbx.columns.exercise.exerUnit;

public class DismissPopupTask implements java.lang.Runnable {
    public final exerUnit unit;
    public DismissPopupTask(exerUnit unit) { this.unit = unit; }
    @Override
    public void run() {
        PopupWindow window = unit.popupWindow;
        if (window != null) {
            window.dismiss();
            // Clearing the field makes a repeated run a no-op, because the null check then skips
            // dismiss.
            unit.popupWindow = null;
        }
    }
}
