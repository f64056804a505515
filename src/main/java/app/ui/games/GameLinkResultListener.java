/*
 * Acts on the choice made in GameFinishDialog for a gameLink game. Back returns to the game unit
 * list. Next either replays at index -100 or moves on to the following entry in AppState.units.
 * When that entry is locked, it falls back to the unit list and a PurchaseDialog.
 */
package app.ui.games;

import app.core.main.PurchaseDialog;
import app.common.core.model.AppState;
import app.common.core.model.GameItem;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.games.gameLink;

public class GameLinkResultListener implements GameFinishDialog.ResultListener {
    public final gameLink link;
    public GameLinkResultListener(gameLink link) { this.link = link; }
    @Override
    public void onResult(boolean success) {
        // Either way dismissOverlays runs first. true means Next was chosen.
        if (success) {
            this.link.activity.dismissOverlays();
            // At index -100 the game restarts with playRound raised, unless the book is not unlocked
            // and ads are on, in which case the purchase dialog shows.
            if (AppState.currentIndex == -100) {
                if (!MainApp.currentBook.unlocked && !MainApp.adsDisabled) {
                    (new PurchaseDialog(this.link.activity)).show();
                } else {
                    AppState.playRound++;
                    this.link.startGame();
                }
            } else {
                // Bounds check before get: with 5 units and currentIndex 4, index 5 fails the
                // test, so next is null and navigation goes to the unit list.
                GameItem next = AppState.currentIndex + 1 < AppState.units.size() ? AppState.units.get(AppState.currentIndex + 1) : null;
                if (next == null) {
                    this.link.activity.navController.navigate(R.id.id_gameunit, null, null);
                } else if (next.unlockState > 0) {
                    // AppState is updated before startGame is called; currentIndex takes
                    // next.index rather than the position computed above.
                    AppState.currentUnit = String.valueOf(next.unitId);
                    AppState.currentIndex = next.index;
                    this.link.startGame();
                } else {
                    this.link.activity.navController.navigate(R.id.id_gameunit, null, null);
                    (new PurchaseDialog(this.link.activity)).show();
                }
            }
        } else {
            this.link.activity.dismissOverlays();
            this.link.activity.navController.navigate(R.id.id_gameunit, null, null);
        }
    }
}
