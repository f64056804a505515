/*
 * Handles the refusal button of the install-permission dialog: it tells the user in a short toast
 * that the update cannot be downloaded and closes the settings screen's permission dialog,
 * starting nothing else.
 */
package app.settings.update;

import android.content.DialogInterface;
import android.widget.Toast;

import com.nordetor.mjxxyytbx.columns.settings.sysInfo;

public class UnknownSourcesDenyListener implements DialogInterface.OnClickListener {
    // 引用外部类实例
    public final sysInfo settings;

    /**
     * 构造方法
     */
    public UnknownSourcesDenyListener(sysInfo settings) {
        this.settings = settings;
    }

    /**
     * 响应点击
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 取消在线更新，Toast提示终止更新
        Toast.makeText(settings.hostActivity, "您拒绝了权限申请，无法下载更新。", Toast.LENGTH_SHORT).show();
        settings.permissionDialog.dismiss();

    }
}
