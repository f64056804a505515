/*
 * Result screen shown after an Alipay payment. onCreate fills tvPayResult with the message that
 * resultText builds from the "RESULT" extra, and the back button closes the screen.
 */
package com.nordetor.mjxxyytbx.aliapi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nordetor.mjxxyytbx.R;

/**
 * Shows the outcome of an Alipay payment, from the SDK's resultStatus in extra "RESULT":
 * 9000 paid, 6001 cancelled, anything else (or none) failed. It only reports: whether the book
 * is bought is decided by the server, which the app asks again on its next start.
 */
public class Alipayresult extends Activity {

	public static String resultText(String status) {
		if ("9000".equals(status)) return "支付成功，课本将在服务器确认后激活。";
		if ("6001".equals(status)) return "您已取消支付。";
		// Other codes are shown in the message: "4000" gives "支付失败（4000）。", and a missing extra
		// gives "支付失败。".
		return "支付失败" + (status == null ? "。" : "（" + status + "）。");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipayresult);
		setTitle(R.string.alipay_result_title);
		TextView result = findViewById(R.id.tvPayResult);
		result.setText(resultText(getIntent().getStringExtra("RESULT")));
		findViewById(R.id.btPayBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
