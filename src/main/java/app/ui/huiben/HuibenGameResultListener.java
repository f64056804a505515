package app.ui.huiben;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.huiben.hbGameLink;

public class HuibenGameResultListener implements PlayAgainDialog.ResultListener {
    public final hbGameLink link;
    public HuibenGameResultListener(hbGameLink link) { this.link = link; }

    /**
     * Either way dismissOverlays runs first. yes restarts the game, and no returns to the word list.
     */
    public void onResult(boolean yes) {
        if (yes) {
            this.link.activity.dismissOverlays();
            this.link.buildBoard();
        } else {
            this.link.activity.dismissOverlays();
            this.link.activity.navController.navigate(R.id.id_huibenwordlist, null, null);
        }
    }
}
