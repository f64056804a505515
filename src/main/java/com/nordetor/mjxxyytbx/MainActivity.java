/*
 * Hosts the app's navigation graph and wires the toolbar, side drawer and server replies around
 * it. onCreate builds the drawer and toolbar and sets menu titles and visibility from MainApp's
 * current book and settings. It may then open a purchase dialog, and it sends a request with
 * function id 52 whose reply is handled in onServerResult. Request codes 95 and 96 run a
 * scan-login flow, and any other code is forwarded to the current fragment. The inherited
 * navController and currentFragment fields tie menu taps, touch blocking and onSupportNavigateUp's
 * pageName-to-parent mapping to the visible page.
 */
package com.nordetor.mjxxyytbx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;

import app.core.main.PurchaseDialog;
import app.core.main.ScanLoginDialog;
import app.core.main.WechatLoginTask;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.core.main.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class MainActivity extends BaseActivity {

    /**
     * Built in onCreate with the home destination and the host fragment as top-level destinations
     * and the drawer as the openable layout. onSupportNavigateUp's fallback reuses it.
     */
    public AppBarConfiguration appBarConfig;
    public TextView barTitleText;
    public TextView subBarTitleText;
    public DrawerLayout drawerLayout;
    public NavigationView navView;
    public int pendingFlag;
    /**
     * Toolbar item found in onCreateOptionsMenu. It is null until the options menu is inflated,
     * which is why updateBackMenuTitle checks it first.
     */
    public MenuItem backMenuItem;
    /**
     * Taken from index 1 of the reply to request 52, and null until that reply arrives with data.
     */
    public String hwKey;
    /**
     * Taken from index 3 of the reply to request 52, and null until then.
     */
    public String hwSecret;

    /**
     * Drawer header text showing the folder and book ids. onCreate sets it, and each drawer open
     * sets it again.
     */
    public TextView userIdText;

    /**
     * Only the opened callback does any work. The other three are required by the interface and
     * left empty.
     */
    public class DrawerStateListener implements DrawerLayout.DrawerListener {
        public DrawerStateListener() {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Rebuilt each time this callback fires, so the header reflects folder or book changes
            // made after onCreate. Example: userId 3 and bookId 12 give "ID：F3-B12".
            String id = String.format(Locale.CHINESE, "ID：F%d-B%d", MainApp.settings.userId, MainApp.currentBook.bookId);
            MainActivity.this.userIdText.setText(id);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }

    /**
     * Static, so it keeps no reference to the activity. The app exits only when both the flag is
     * 9, the value showExitDialog passes, and the code is 1. Any other combination leaves the app
     * running.
     */
    public static class ExitConfirmListener implements ConfirmDialog.ConfirmDialogListener {
        public ExitConfirmListener() {
        }

        @Override
        public void onResult(int code, int flag, String param) {
            if (flag == 9 && code == 1) {
                MainApp.exitApp();
            }
        }
    }

    /**
     * Handles drawer taps itself instead of relying on NavigationUI. Overlays are dismissed and
     * the drawer closed before navigating, and the item is checked explicitly. Every branch
     * returns false, so the framework does not mark the item as selected on its own.
     */
    public class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
        public NavigationItemListener() {
        }

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            MainActivity.this.dismissOverlays();
            MainActivity.this.drawerLayout.closeDrawers();
            MainActivity.this.navView.setCheckedItem(item);
            int id = item.getItemId();
            if (id == R.id.menu_sysinfo) {
                MainActivity.this.navController.navigate(R.id.id_sysInfo, null, null);
                return false;
            } else if (id == R.id.menu_productinfo) {
                MainActivity.this.navController.navigate(R.id.id_productInfo, null, null);
                return false;
            } else if (id == R.id.menu_selectbook) {
                // For book 137 the tap does nothing. onCreate also hides this item for that book,
                // so the check only matters if the item is still reachable.
                if (MainApp.currentBook.bookId == 137) {
                    return false;
                }
                MainActivity.this.navController.navigate(R.id.id_selectBook, null, null);
                return false;
            } else if (id == R.id.menu_activateuse) {
                MainActivity.this.navController.navigate(R.id.id_goBuy, null, null);
                return false;
            } else if (id == R.id.menu_market) {
                MainActivity.this.navController.navigate(R.id.id_AppMarket, null, null);
                return false;
            } else if (id != R.id.menu_contactus) {
                return false;
            } else {
                MainActivity.this.navController.navigate(R.id.id_contactus, null, null);
                return false;
            }
        }
    }

    /**
     * Dispatches on the item's title rather than its id. updateBackMenuTitle sets exactly these
     * three titles, so a title changed there must be changed here too, or the tap silently does
     * nothing.
     */
    public class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
        public ToolbarMenuListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            MainActivity.this.dismissOverlays();
            String title = item.getTitle().toString();
            switch (title) {
                case "购买":
                    new PurchaseDialog(MainActivity.this).show();
                    break;
                case "退出":
                    MainActivity.this.showExitDialog();
                    break;
                case "首页":
                    MainActivity.this.navController.navigate(R.id.id_home, null, null);
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.navView = findViewById(R.id.nav_view);
        // Both listed destinations count as top level, so the toolbar shows the drawer icon
        // instead of an Up arrow on them.
        this.appBarConfig = new AppBarConfiguration.Builder(R.id.id_home, R.id.nav_host_fragment)
                .setOpenableLayout(this.drawerLayout).build();
        View hostView;
        // On API 28 and later, requireViewById throws when the view is missing. The older branch
        // does the same check by hand, with the same message.
        if (Build.VERSION.SDK_INT >= 28) {
            hostView = requireViewById(R.id.nav_host_fragment);
        } else {
            hostView = findViewById(R.id.nav_host_fragment);
            if (hostView == null) {
                throw new IllegalArgumentException("ID does not reference a View inside this Activity");
            }
        }
        NavController controller = Navigation.findNavController(hostView);
        if (controller == null) {
            throw new IllegalStateException("Activity " + this + " does not have a NavController set on " + R.id.nav_host_fragment);
        }
        this.navController = controller;
        // The action bar title and Up button follow the controller's current destination, using
        // appBarConfig to decide which destinations are top level.
        NavigationUI.setupActionBarWithNavController(this, controller, this.appBarConfig);
        NavigationUI.setupWithNavController(this.navView, this.navController);
        // Setting this listener replaces the one setupWithNavController just installed. Drawer
        // selections therefore go through NavigationItemListener, and the order of these two calls
        // matters.
        this.navView.setNavigationItemSelectedListener(new NavigationItemListener());
        DrawerStateListener drawerListener = new DrawerStateListener();
        this.drawerLayout.addDrawerListener(drawerListener);
        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());
        // Tapping the toolbar's first child view goes home unless the current page is already
        // HOME. It reads currentFragment, so a fragment must be attached before the first tap.
        toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.dismissOverlays();
                if (!MainActivity.this.currentFragment.pageName.equals("HOME")) {
                    MainActivity.this.navController.navigate(R.id.id_home, null, null);
                }
            }
        });
        // The logo resource is decoded and scaled to a square whose width and height both come
        // from App_size_dp48. Filtering is off.
        toolbar.setLogo(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar), getResources().getDimensionPixelSize(R.dimen.App_size_dp48), getResources().getDimensionPixelSize(R.dimen.App_size_dp48), false)));
        this.userIdText = navView.getHeaderView(0).findViewById(R.id.tvUserID);
        this.userIdText.setTextColor(Color.WHITE);
        this.userIdText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        String id = String.format(Locale.CHINESE, "ID：F%d-B%d", MainApp.settings.userId, MainApp.currentBook.bookId);
        this.userIdText.setText(id);
        // Menu entries are addressed by position. Group 0 holds activate, select book and system
        // settings, and group 1 holds contact, product info and market. Reordering the menu
        // resource would retitle the wrong items.
        MenuItem settingsMenu = navView.getMenu().getItem(0);
        settingsMenu.setTitle("使用设置");
        MenuItem activateItem = settingsMenu.getSubMenu().getItem(0);
        activateItem.setTitle("激活使用");
        // Activation is hidden only when ads are disabled and the current book is still locked.
        if (MainApp.adsDisabled && !MainApp.currentBook.unlocked) {
            activateItem.setVisible(false);
        }
        MenuItem selectBookItem = settingsMenu.getSubMenu().getItem(1);
        selectBookItem.setTitle("选择课本");
        if (MainApp.currentBook.bookId == 137) {
            selectBookItem.setVisible(false);
        }
        settingsMenu.getSubMenu().getItem(2).setTitle("系统设置");
        MenuItem infoMenu = navView.getMenu().getItem(1);
        infoMenu.setTitle("应用信息");
        infoMenu.getSubMenu().getItem(0).setTitle("联系我们");
        infoMenu.getSubMenu().getItem(1).setTitle("产品信息");
        MenuItem marketItem = infoMenu.getSubMenu().getItem(2);
        marketItem.setTitle("应用市场");
        // The "LogTimes" setting acts as a threshold. The market item stays hidden while logCount
        // is below it. For example, "5" with logCount 3 hides the item, and logCount 5 shows it
        // unless the ads/locked condition applies. If the key is absent, only that second
        // condition counts. Integer.parseInt throws on a non-numeric value.
        String logTimesStr = MainApp.settings.values.get("LogTimes");
        if ((logTimesStr != null && MainApp.settings.logCount < Integer.parseInt(logTimesStr)) || (MainApp.adsDisabled && !MainApp.currentBook.unlocked)) {
            marketItem.setVisible(false);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // The built-in title is turned off, and two custom TextViews show the book name and
            // subtitle instead. These views are looked up only when an action bar exists.
            bar.setDisplayShowTitleEnabled(false);
            this.barTitleText = findViewById(R.id.tvBarTitle);
            this.subBarTitleText = findViewById(R.id.tvSubBarTitle);
            BookInfo book2 = MainApp.currentBook;
            setBarTitles(book2.bookName, book2.subtitle);
            // A tap on the title bar opens book selection only while the main title still equals
            // the current book name, so pages that replaced the title ignore the tap. It also does
            // nothing for book 137.
            findViewById(R.id.llTitleBar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainActivity.this.barTitleText.getText().toString().equals(MainApp.currentBook.bookName)) {
                        MainActivity.this.dismissOverlays();
                        if (MainApp.currentBook.bookId != 137) {
                            MainActivity.this.navController.navigate(R.id.id_selectBook, null, null);
                        }
                    }
                }
            });
        } else {
            Toast.makeText(this, "获取ActionBar失败", Toast.LENGTH_SHORT).show();
        }
        BookInfo book3 = MainApp.currentBook;
        // The purchase dialog opens at launch when the current book is locked or its id is 0.
        if (!book3.unlocked || book3.bookId == 0) {
            new PurchaseDialog(this).show();
        }
        // Sends function id 52, the same number onServerResult checks, with method 1. It runs on
        // ApiRequest's shared executor and passes no extra arguments.
        ApiRequest request = new ApiRequest(this);
        String f = String.format(Locale.CHINESE, "%d", 52);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", f);
        request.setParams(params);
        request.method = 1;
        request.url = "https://app.service.example/v3/Serve/gethwkey";
        request.executeOnExecutor(ApiRequest.executor, new String[0]);
    }

    @Override
    public void onServerResult(int requestCode, String key, JSONArray data, String status, byte[] bytes) {
        if (requestCode == 52) {
            if (data != null) {
                // optString with an empty default means missing positions yield empty strings
                // rather than null.
                hwKey = data.optString(1, "");
                data.optString(2, "");
                hwSecret = data.optString(3, "");
                data.optString(4, "");
                if (hwKey != null && hwKey.length() > 3 && hwSecret != null) {
                    hwSecret.length();
                }
            }
        } else if (requestCode == 95) {
            // A failed request brings no data, as for 52; it is reported instead of opening the scan.
            if (data == null) {
                Toast.makeText(this, "微信扫码登录失败，请稍后再试。", Toast.LENGTH_SHORT).show();
                return;
            }
            // Positions 0 to 2 become the app id, scope and state for the scan dialog. optString
            // without a default returns an empty string for a missing position.
            String appId = data.optString(0);
            String scope = data.optString(1);
            String state = data.optString(2);
            new ScanLoginDialog(this, appId, scope, state, new ScanLoginDialog.ScanLoginCallback() {
                @Override
                public void onScanResult(OAuthErrCode status, String code) {
                    // Only a successful scan status sends the returned code on as request 96. Any
                    // other status shows a toast and stops the flow.
                    if (status == OAuthErrCode.WechatAuth_Err_OK) {
                        new ApiRequest(MainActivity.this).request(String.valueOf(96), code);
                    } else {
                        Toast.makeText(MainActivity.this, "未正常扫码授权。", Toast.LENGTH_SHORT).show();
                    }
                }
            }).show();
        } else if (requestCode == 96) {
            // The reply to request 96 is passed unchanged to WechatLoginTask, which continues the
            // login.
            new WechatLoginTask(this, data).start();
        } else {
            // Replies for codes not handled above are dropped when no fragment is current.
            // Otherwise the fragment receives them, with null in place of the byte payload.
            BaseFragment baseFragment = this.currentFragment;
            if (baseFragment != null) {
                baseFragment.onResponse(requestCode, key, data, status, null);
            }
        }
    }

    public void showExitDialog() {
        // Passes flag 9 together with ExitConfirmListener, which acts only on that flag.
        new ConfirmDialog(this, "您将退出" + getString(R.string.app_name) + "。", "确定要退出吗？", null, 9, new ExitConfirmListener()).show();
    }

    /**
     * A null argument leaves that line's text unchanged, so callers can update the title or the
     * subtitle alone.
     */
    public void setBarTitles(String title, String subTitle) {
        if (title != null) {
            this.barTitleText.setText(title);
        }
        if (subTitle != null) {
            this.subBarTitleText.setText(subTitle);
        }
    }

    public void updateBackMenuTitle() {
        if (this.backMenuItem != null) {
            // When ads are disabled or the book is unlocked, the item reads "退出" on HOME and "首页"
            // elsewhere. Otherwise it reads "购买". For example, an unlocked book on a unit page
            // shows "首页", and ToolbarMenuListener then navigates home on tap.
            this.backMenuItem.setTitle((MainApp.adsDisabled || MainApp.currentBook.unlocked) ? this.currentFragment.pageName.equals("HOME") ? "退出" : "首页" : "购买");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        PopupWindow p;
        BaseFragment baseFragment = this.currentFragment;
        // While the current fragment's popup is showing, returning false drops touches aimed at
        // the activity's own views. The popup has its own window and still receives input.
        if (baseFragment != null && (p = baseFragment.popupWindow) != null && p.isShowing()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The item is stored before updateBackMenuTitle runs, so its title is right the first time
        // the menu shows.
        this.backMenuItem = menu.findItem(R.id.action_menu_back);
        updateBackMenuTitle();
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        boolean handled = true;
        PopupWindow popup = this.currentFragment.popupWindow;
        if (popup == null || !popup.isShowing()) {
            dismissOverlays();
            // Each known page steps back to its parent page
            switch (this.currentFragment.pageName) {
                case "HBWordWrite":
                    this.navController.navigate(R.id.id_huibenwordread, null, null);
                    break;
                case "HBGameLink":
                case "HBWordMain":
                    this.navController.navigate(R.id.id_huibenwordlist, null, null);
                    break;
                case "PDHome":
                case "FindVideo":
                case "GameHome":
                case "VideoUnit":
                case "NotesUnit":
                case "PatternUnit":
                case "WordBook":
                case "WordUnit":
                case "FavoriteList":
                case "PhoneticHome":
                case "AbdcUnit":
                case "SongUnit":
                case "TextbookUnit":
                case "RhymeHome":
                case "ClassUnit":
                case "ExerBook":
                case "ExerUnit":
                case "HBHome":
                    this.navController.navigate(R.id.id_home, null, null);
                    break;
                case "PDMain":
                    this.navController.navigate(R.id.id_pinduhome, null, null);
                    break;
                case "PatternFollow":
                    this.navController.navigate(R.id.id_patternmain, null, null);
                    break;
                case "GameLink":
                case "GameCross":
                    this.navController.navigate(R.id.id_gameunit, null, null);
                    break;
                case "GameUnit":
                    this.navController.navigate(R.id.id_gamehome, null, null);
                    break;
                case "WordWrite":
                case "WordMain":
                case "WordRead":
                case "WordExercise1":
                case "WordExercise2":
                    // A current unit id of -100 sends these word pages back to the word book. Any
                    // other id returns to the word list.
                    if (MainApp.currentBook.currentUnit._id == -100) {
                        this.navController.navigate(R.id.id_wordbook, null, null);
                    } else {
                        this.navController.navigate(R.id.id_wordlist, null, null);
                    }
                    break;
                case "WordFinish":
                    this.navController.navigate(R.id.id_wordlist, null, null);
                    break;
                case "VideoList":
                    this.navController.navigate(R.id.id_videounit, null, null);
                    break;
                case "VideoMain": {
                    // Unit id -300 returns to the find-video page and -200 to the favorites list.
                    // Any other id returns to the video list.
                    int unitId = MainApp.currentBook.currentUnit._id;
                    if (unitId == -300) {
                        this.navController.navigate(R.id.id_findvideo, null, null);
                    } else if (unitId == -200) {
                        this.navController.navigate(R.id.id_favoritelist, null, null);
                    } else {
                        this.navController.navigate(R.id.id_videolist, null, null);
                    }
                    break;
                }
                case "PhoneticSayfast":
                    this.navController.navigate(R.id.id_phoneticexercise, null, null);
                    break;
                case "NotesList":
                    this.navController.navigate(R.id.id_notesunit, null, null);
                    break;
                case "NotesMain": {
                    BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
                    if (unit != null) {
                        ArrayList<HashMap<String, Object>> notesList = unit.m_noteslist;
                        // A unit with exactly one note returns straight to the notes unit page. A
                        // missing unit, a missing list, or more than one note returns to the notes
                        // list.
                        if (notesList != null && notesList.size() == 1) {
                            this.navController.navigate(R.id.id_notesunit, null, null);
                            break;
                        }
                    }
                    this.navController.navigate(R.id.id_noteslist, null, null);
                    break;
                }
                case "ExerFinish":
                case "ExerType1":
                case "ExerType2":
                case "ExerType3":
                case "ExerType4":
                case "ExerType5":
                case "ExerType6":
                case "ExerType7":
                case "ExerType8":
                case "ExerType9":
                case "ExerType11":
                case "ExerType14":
                case "ExerType15":
                case "ExerType16":
                    // A current unit id of -400 sends exercise pages back to the exercise book.
                    // Any other id returns to the exercise start page.
                    if (MainApp.currentBook.currentUnit._id == -400) {
                        this.navController.navigate(R.id.id_exerbook, null, null);
                    } else {
                        this.navController.navigate(R.id.id_exerstart, null, null);
                    }
                    break;
                case "PhoneticFollow":
                    this.navController.navigate(R.id.id_phoneticread, null, null);
                    break;
                case "PhoneticExercise":
                    this.navController.navigate(R.id.id_phoneticfollow, null, null);
                    break;
                case "HBWordRead":
                    this.navController.navigate(R.id.id_huibenwordmain, null, null);
                    break;
                case "HBWordlist":
                    this.navController.navigate(R.id.id_huibenmain, null, null);
                    break;
                case "PatternList":
                    this.navController.navigate(R.id.id_patternunit, null, null);
                    break;
                case "PatternMain":
                    this.navController.navigate(R.id.id_patternlist, null, null);
                    break;
                case "WordList":
                    this.navController.navigate(R.id.id_wordunit, null, null);
                    break;
                case "SelectBook":
                    // Selection pops the back stack instead of going to a fixed page, so the user
                    // returns to whichever page opened it.
                    this.navController.popBackStack();
                    break;
                case "PhoneticYulan":
                case "PhoneticMain":
                    this.navController.navigate(R.id.id_phonetichome, null, null);
                    break;
                case "PhoneticRead":
                    this.navController.navigate(R.id.id_phoneticmain, null, null);
                    break;
                case "ExerStart":
                    this.navController.navigate(R.id.id_exerciseunit, null, null);
                    break;
                case "AbdcMain":
                    this.navController.navigate(R.id.id_abdcunit, null, null);
                    break;
                case "SongList":
                    this.navController.navigate(R.id.id_songunit, null, null);
                    break;
                case "SongMain":
                    this.navController.navigate(R.id.id_songlist, null, null);
                    break;
                case "TextbookMain":
                    this.navController.navigate(R.id.id_textbookunit, null, null);
                    break;
                case "RhymeList":
                    this.navController.navigate(R.id.id_rhymehome, null, null);
                    break;
                case "RhymeMain":
                    this.navController.navigate(R.id.id_rhymelist, null, null);
                    break;
                case "ClassList":
                    this.navController.navigate(R.id.id_classunit, null, null);
                    break;
                case "ClassMain":
                    this.navController.navigate(R.id.id_classlist, null, null);
                    break;
                case "HBMain":
                    this.navController.navigate(R.id.id_huibenhome, null, null);
                    break;
                default:
                    // Only pages not listed above reach the NavigationUI fallback below.
                    handled = false;
                    break;
            }
        }
        if (handled) {
            return true;
        }
        // Unknown page: navigate up through the navigation graph
        return NavigationUI.navigateUp(this.navController, this.appBarConfig) || super.onSupportNavigateUp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
