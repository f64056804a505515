/*
 * Click handler that sets the current book's gameMode to 1 and then navigates to the id_gameunit
 * destination with no arguments.
 */
package app.ui.games;

import android.view.View;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.games.gameHome;

public class HomeStartClickListener implements View.OnClickListener {
    public final gameHome home;
    public HomeStartClickListener(gameHome home) { this.home = home; }
    @Override public void onClick(View v) {
        MainApp.currentBook.gameMode = 1;
        this.home.activity.navController.navigate(R.id.id_gameunit, null, null);
    }
}
