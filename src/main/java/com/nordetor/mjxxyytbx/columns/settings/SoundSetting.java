/*
 * Shows and edits the shared playback settings in MainApp.settings through three switches and two
 * seek bars. The controls are first filled from the in-memory settings, and listeners are attached
 * after that. Each listener writes its new value to MainApp.settings and to the private
 * "YSMJFiles" SharedPreferences, so the running app and later launches read the same value.
 */
package com.nordetor.mjxxyytbx.columns.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.util.Locale;

public class SoundSetting extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pageName="SoundSetting";
		return inflater.inflate(R.layout.fragment_soundsetting,container,false);
	}
	
	@Override
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		hostActivity.setBarTitles("系统设置", "使用设置");
		
		// rootView is read only after super.onViewCreated has run.
		Switch swSound=rootView.findViewById(R.id.swSound);
		Switch swLetterSound=rootView.findViewById(R.id.swLetterSound);
		Switch swAutonext=rootView.findViewById(R.id.swAutonext);
		SeekBar sbInterval=rootView.findViewById(R.id.sbInterval);
		SeekBar sbRepeat=rootView.findViewById(R.id.sbRepeat);
		final TextView tvInterval=rootView.findViewById(R.id.tvInterval);
		final TextView tvRepeat=rootView.findViewById(R.id.tvRepeat);

		// Checked states and progress are set before any listener is attached, so filling the
		// controls neither writes preferences nor plays a click.
		swSound.setChecked(MainApp.settings.openAudio);
		swLetterSound.setChecked(MainApp.settings.letterSound);
		swAutonext.setChecked(MainApp.settings.autoNext);
		// Interval progress maps one to one onto 0 to 8 seconds. Repeat progress runs 0 to 4 and
		// is shown and stored as 1 to 5 times.
		sbInterval.setMax(8);
		sbRepeat.setMax(4);
		
		sbInterval.setProgress(MainApp.settings.autoNextInterval);
		tvInterval.setText(String.format(Locale.CHINESE,"读音间隔：%d秒",MainApp.settings.autoNextInterval));
		// The repeat count is stored one-based, so the bar gets it minus one: a stored 3 puts the
		// thumb at progress 2.
		sbRepeat.setProgress(MainApp.settings.autoNextRepeat-1);
		tvRepeat.setText(String.format(Locale.CHINESE,"重复次数：%d次",MainApp.settings.autoNextRepeat));

		swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The setting is saved first, and the click plays only when sound is being
					// turned on, so switching sound off is silent.
					MainApp.settings.openAudio=isChecked;
					SharedPreferences.Editor editor=hostActivity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
					editor.putBoolean("OpenAudio",isChecked);
					editor.apply();
					if (isChecked)
						hostActivity.playClickSound();
			}});

		swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				hostActivity.playClickSound();
					MainApp.settings.letterSound=isChecked;
					SharedPreferences.Editor editor=hostActivity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
					editor.putBoolean("LetterSound",isChecked);
					editor.apply();
			}});

		swAutonext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				hostActivity.playClickSound();
					MainApp.settings.autoNext=isChecked;
					SharedPreferences.Editor editor=hostActivity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
					editor.putBoolean("AutoNext",isChecked);
					editor.apply();
			}});

		sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String str=String.format(Locale.CHINESE,"读音间隔：%d秒",progress);
				tvInterval.setText(str);
					// This runs on every progress step, including during a drag. apply() queues
					// each write instead of blocking the UI thread.
					MainApp.settings.autoNextInterval=progress;
					SharedPreferences.Editor editor=hostActivity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
					editor.putInt("AutoNextInterval",progress);
					editor.apply();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Converts the zero-based position back to a count, so progress 2 becomes 3 times,
				// and the shifted value is both shown and saved.
				progress+=1;
				String str=String.format(Locale.CHINESE,"重复次数：%d次",progress);
				tvRepeat.setText(str);
					MainApp.settings.autoNextRepeat=progress;
					SharedPreferences.Editor editor=hostActivity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
					editor.putInt("AutoNextRepeat",progress);
					editor.apply();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
}
