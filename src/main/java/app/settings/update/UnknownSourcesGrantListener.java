/*
 * Handles the grant button of the install-permission dialog by opening the system page where the
 * user lets this package install APKs, then closing that dialog.
 */
package app.settings.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;


import com.nordetor.mjxxyytbx.columns.settings.sysInfo;

public class UnknownSourcesGrantListener implements DialogInterface.OnClickListener {
    // 引用外部类实例
    public final sysInfo settings;

    /**
     * 构造方法
     */
    public UnknownSourcesGrantListener(sysInfo settings) {
        this.settings = settings;
    }

    /**
     * 响应点击
     * 若要打开允许当前App添加apk类型的requestCode为3
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 打开允许当前App添加apk的设置页面
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + settings.hostActivity.getPackageName()));
        // Started through the settings screen rather than its activity, so the result comes back
        // to that screen under REQUEST_INSTALL_PERMISSION.
        settings.startActivityForResult(intent, sysInfo.REQUEST_INSTALL_PERMISSION);

        settings.permissionDialog.dismiss();
    }
}
