/*
 * Settings page that shows the version and the current settings, links to the sound settings and
 * checks for updates. checkUpdate first asks canInstall. Without the install permission it shows
 * permissionDialog, whose positive button sends the user to the system page with request code 3.
 * onActivityResult checks again for that code, so granting the permission leads straight into
 * checkUpdate, and refusing shows a toast.
 */
package com.nordetor.mjxxyytbx.columns.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.core.main.base.BaseFragment;
import app.settings.update.UnknownSourcesDenyListener;
import app.settings.update.UnknownSourcesGrantListener;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.util.Locale;

/**
 * System settings (drawer 系统设置): version and the current settings, the way to SoundSetting,
 * and the update check. Downloading an update needs the install-unknown-apps permission: when it
 * is missing, permissionDialog asks for it (UnknownSourcesGrantListener opens the system page
 * with request code 3, UnknownSourcesDenyListener gives up).
 */
public class sysInfo extends BaseFragment {
	/**
	 * onActivityResult reacts only to this code, so it must match the one the system page is
	 * opened with.
	 */
	public static final int REQUEST_INSTALL_PERMISSION = 3;

	public Dialog permissionDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pageName = "SysInfo";
		return inflater.inflate(R.layout.fragment_sysinfo, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		BookInfo book = MainApp.currentBook;
		hostActivity.setBarTitles(book.bookName, "系统设置");

		TextView tvVersion = rootView.findViewById(R.id.tvSysVersion);
		tvVersion.setText("版本：1.0.0(" + MainApp.appVersion + ")");
		TextView tvSettings = rootView.findViewById(R.id.tvSysSettings);
		// Locale.CHINESE fixes the number formatting; the user id line joins user and book, e.g.
		// user 7 and book 12 give "F7-B12".
		tvSettings.setText(String.format(Locale.CHINESE,
				"用户ID：F%d-B%d\n当前课本：%s %s\n按键声音：%s\n字母读音：%s\n自动下一个：%s\n读音间隔：%d秒\n重复次数：%d次",
				MainApp.settings.userId, book.bookId, book.bookName, book.subtitle,
				onOff(MainApp.settings.openAudio), onOff(MainApp.settings.letterSound),
				onOff(MainApp.settings.autoNext), MainApp.settings.autoNextInterval,
				MainApp.settings.autoNextRepeat));

		rootView.findViewById(R.id.llSoundSetting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hostActivity.playClickSound();
				hostActivity.navController.navigate(R.id.id_soundSetting, null, null);
			}
		});
		rootView.findViewById(R.id.llUpdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hostActivity.playClickSound();
				checkUpdate();
			}
		});
	}

	private static String onOff(boolean on) {
		// Shows a boolean setting as 开 for true and 关 for false.
		return on ? "开" : "关";
	}

	/** Throws SecurityException (taken as no) unless the manifest declares REQUEST_INSTALL_PACKAGES. */
	public boolean canInstall() {
		try {
			// Before Android O there is no per-app install permission, so installing counts as
			// allowed.
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
					|| hostActivity.getPackageManager().canRequestPackageInstalls();
		} catch (SecurityException e) {
			return false;
		}
	}

	/** Asks for the install permission first; the server offers no newer version to download. */
	public void checkUpdate() {
		if (!canInstall()) {
			permissionDialog = new AlertDialog.Builder(hostActivity)
					.setTitle("需要安装权限")
					.setMessage("下载安装更新需要允许本应用安装未知来源应用，是否前往设置？")
					.setPositiveButton("去设置", new UnknownSourcesGrantListener(this))
					.setNegativeButton("取消", new UnknownSourcesDenyListener(this))
					.create();
			permissionDialog.show();
			return;
		}
		// Reached only with the permission; nothing is downloaded here, only the up-to-date notice
		// is shown.
		Toast.makeText(hostActivity, "当前已是最新版本。", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_INSTALL_PERMISSION) {
			// Checked again because the user may come back from the system page without granting
			// it.
			if (canInstall()) {
				checkUpdate();
			} else {
				Toast.makeText(hostActivity, "您拒绝了权限申请，无法下载更新。", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
