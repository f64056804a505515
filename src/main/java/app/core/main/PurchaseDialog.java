/*
 * Shows the title-less dialog_purchase layout stretched to the window's width. Its context decides
 * what it offers: the buy button needs a MainActivity host, since it closes the host's overlays
 * and navigates its navController, and the login button needs any BaseActivity, since the
 * ApiRequest reports back to that activity. When the context is of the wrong kind the button is
 * hidden and its click also checks the type, so it does nothing. Every button dismisses the dialog
 * first.
 */
package app.core.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.nordetor.mjxxyytbx.MainActivity;
import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;

import app.core.main.base.ApiRequest;

/**
 * Offers the purchase of the current book: 购买课本 opens the activation page (goBuy) of the
 * MainActivity it was shown on; 微信扫码登录 sends request 95, whose reply MainActivity turns into
 * the ScanLoginDialog (and 96 into WechatLoginTask); 关闭 closes it.
 */
public class PurchaseDialog extends Dialog {

    private final Context context;

    public PurchaseDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_purchase);
        if (getWindow() != null) {
            // Set after setContentView so the window fills the screen's width and wraps its
            // content's height.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        View buy = findViewById(R.id.btPurchaseBuy);
        if (!(context instanceof MainActivity)) {
            buy.setVisibility(View.GONE);
        }
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog goes away before the host switches pages.
                dismiss();
                if (context instanceof MainActivity) {
                    MainActivity host = (MainActivity) context;
                    // The host's own overlays are closed before the activation page opens.
                    host.dismissOverlays();
                    host.navController.navigate(R.id.id_goBuy, null, null);
                }
            }
        });
        View login = findViewById(R.id.btPurchaseLogin);
        if (!(context instanceof BaseActivity)) {
            login.setVisibility(View.GONE);
        }
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (context instanceof BaseActivity) {
                    // A new ApiRequest each time, since an AsyncTask runs only once; reply 95
                    // reaches this activity's onServerResult.
                    new ApiRequest((BaseActivity) context).request("95");
                }
            }
        });
        findViewById(R.id.btPurchaseClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
