/*
 * STAND-IN for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android is not served here).
 * It has the SDK's shape (PayTask(Activity), payV2(String, boolean) returning the result map with
 * "resultStatus", "result" and "memo") but talks to nobody: every call answers "6001" (the user
 * cancelled), so no payment ever completes through it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/** Called on a worker thread, like the real SDK. Always answers unpaid. */
	public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
		// Ignores both arguments and opens no screen, where the SDK shows its payment page.
		Map<String, String> result = new HashMap<>();
		result.put("resultStatus", "6001");
		result.put("result", "");
		result.put("memo", "用户取消（支付宝SDK替身，不会完成支付）");
		return result;
	}
}
