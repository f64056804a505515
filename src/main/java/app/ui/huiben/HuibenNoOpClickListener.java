/*
 * Click listener that does nothing; its hbMain argument is ignored.
 */
package app.ui.huiben;

import android.view.View;

import com.nordetor.mjxxyytbx.columns.huiben.hbMain;

public class HuibenNoOpClickListener implements View.OnClickListener {
    public HuibenNoOpClickListener(hbMain main) { }
    @Override
    public void onClick(View v) { }
}
