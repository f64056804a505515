/*
 * Shows a price and a QR code for it. onCreate reads the "saleprice" extra and writes it through
 * yuan into the price label. It renders "saleprice=" plus the extra as a square black-on-white
 * bitmap, and the back button only finishes the activity.
 */
package com.nordetor.mjxxyytbx.qcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetor.mjxxyytbx.R;

import java.util.Locale;

import app.audio.ScoreUtil;

/**
 * QR payment: extra "saleprice" is the price in fen. Shows it in yuan and a QR code of the pay
 * text "saleprice=<fen>" to scan with another phone. Payment completes on the server; this
 * screen never changes the purchase state.
 */
public class Qcodepay extends Activity {

	public static String yuan(String fen) {
		try {
			// Any failure falls to the dash, including null, blank or non-numeric input. For
			// example "1990" parses to 1990, divides to 19.9 and prints as ￥19.90.
			return String.format(Locale.CHINESE, "￥%.2f", Integer.parseInt(fen.trim()) / 100.0);
		} catch (Exception e) {
			return "—";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qcodepay);
		setTitle(R.string.qcode_title);
		String fen = getIntent().getStringExtra("saleprice");
		// A missing extra becomes empty, so the label shows the dash and the code carries nothing
		// after "saleprice=".
		if (fen == null) fen = "";
		((TextView) findViewById(R.id.tvQcodePrice)).setText("支付金额：" + yuan(fen));
		// 240 dp in pixels, e.g. 480 at density 2.0.
		int size = (int) (240 * getResources().getDisplayMetrics().density);
		Bitmap qr = ScoreUtil.createQrCode("saleprice=" + fen, size, size, "UTF-8", "H", "1",
				Color.BLACK, Color.WHITE, null, 0f);
		((ImageView) findViewById(R.id.ivQcode)).setImageBitmap(qr);
		findViewById(R.id.btQcodeBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
