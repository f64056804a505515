/*
 * Shows a purchase page for the current book, takes payment through WeChat, Alipay or a QR-code
 * screen, and lists the user's past orders. onViewCreated sends a book-detail request (funcid 5)
 * and wires the tabs and buttons; the buttons send WeChat (funcid 6) or Alipay (funcid 10) order
 * requests. Every server reply comes back through onResponse, which branches on funcid to fill the
 * page, hand an order to a payment SDK, or fill the order list. The shared field price holds the
 * sale price from the funcid 5 reply, in hundredths of a yuan, and both payment requests send it.
 * Alipay runs on a worker thread and reports back through PayHandler.
 */
package com.nordetor.mjxxyytbx.columns;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.aliapi.Alipayresult;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.qcode.Qcodepay;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.audio.ScoreUtil;
import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.ImageLoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class goBuy extends BaseFragment {
	
	/**
	 * Hidden by the history tab and shown again by the purchase tab, always opposite to
	 * orderListView.
	 */
	public ScrollView buyScrollView;							//整个购买页面的滚动视图，在切换到订单列表时整体隐藏
	public TableLayout contentTable;							//书的目录
	public TextView  bookDetail;								//书籍的简介
	public TextView  oldPriceView;								//书籍的原价
	public Button    wxPayButton;								//书籍的微信支付按钮
	public Button    aliPayButton;								//书籍的支付宝支付按钮
	public Button    codePayButton;							//扫码支付或是评论
	
	/**
	 * Formatted original-price text such as "原价：19.90", built from the funcid 5 reply and shown
	 * again by onResume on every return to the page while the book is locked.
	 */
	public String    priceText;
	/**
	 * Sale price in hundredths of a yuan, set from the funcid 5 reply; until that reply arrives it
	 * keeps the int default 0, and that 0 is what the pay buttons would send.
	 */
	public int       price;
	
	/**
	 * Created in onResponse just before the Alipay worker thread starts, so the thread always has
	 * a handler to post its result to.
	 */
	public Handler payHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pageName = "GoBuy";
		return	inflater.inflate(R.layout.fragment_gobuy, container, false);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}
	
	/**
	 * Runs after onViewCreated has found the views, and again on every return to the fragment, so
	 * the page reflects the book's current unlocked state; after a successful payment the buttons
	 * change without a reload.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (MainApp.currentBook.unlocked) {
			// Clears the strike-through so the purchased notice does not look like a cancelled
			// price.
			oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			oldPriceView.setText("本书您已购买");
			wxPayButton.setVisibility(View.INVISIBLE);
			aliPayButton.setVisibility(View.INVISIBLE);
			codePayButton.setVisibility(View.VISIBLE);
			codePayButton.setText("打分支持");
		}
		else {
			oldPriceView.getPaint().setFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			oldPriceView.setText(priceText);
			wxPayButton.setVisibility(View.VISIBLE);
			aliPayButton.setVisibility(View.VISIBLE);
			codePayButton.setVisibility(View.VISIBLE);
			codePayButton.setText("扫码支付");
		}
		// Each adjustment is queued with post, so it runs after this method returns and sees the
		// text and visibility set above.
		wxPayButton.post(new Runnable() {
			@Override
			public void run() {
				ScoreUtil.adjustView(wxPayButton, 0);
			}
		});
		aliPayButton.post(new Runnable() {
			@Override
			public void run() {
				ScoreUtil.adjustView(aliPayButton, 0);
			}
		});
		codePayButton.post(new Runnable() {
			@Override
			public void run() {
				ScoreUtil.adjustView(codePayButton, 0);
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The book-detail request goes out first; its reply arrives later in onResponse under
		// funcid 5 and fills the views found below.
		activity.setBarTitles(MainApp.currentBook.bookName, "激活使用");
		ApiRequest request = new ApiRequest(activity);
		HashMap<String, String> params = new HashMap<>();
		params.put("funcid", String.valueOf(5));
		params.put("bookid",String.valueOf(MainApp.currentBook.bookId));
		request.setParams(params);
		request.method = 1;
		request.url = "https://api.bookstore.example/v3/bookdata/bookdetail";
		request.executeOnExecutor(ApiRequest.executor, new String[] {});
		contentTable = rootView.findViewById(R.id.tbContentlist);
		bookDetail = rootView.findViewById(R.id.tvBookDetail);
		buyScrollView = rootView.findViewById(R.id.svBuy);
		orderListView = rootView.findViewById(R.id.lvOrderlist);
		// The list is hidden here directly, so the page starts in the purchase state whether or
		// not selecting the first tab below fires the listener.
		orderListView.setVisibility(View.GONE);
		//页面Tab布局控件，切换付款购买和历史订单列表
		TabLayout tabLayout = rootView.findViewById(R.id.tbLayout);
		final TabLayout.Tab buyTab = tabLayout.getTabAt(0);
		final TabLayout.Tab historyTab = tabLayout.getTabAt(1);
		if (buyTab != null) {
			buyTab.setText("付费购买");
		}
		if (historyTab != null) {
			historyTab.setText("历史订单");
		}
		TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				CharSequence t;

				t = tab.getText();
				String tabText = "";
				if (t != null)
					tabText = t.toString();
				// Tabs are told apart by their visible text, so the two labels set above must
				// match these strings exactly.
				if (tabText.equals("付费购买"))
				{
					buyScrollView.setVisibility(View.VISIBLE);
					orderListView.setVisibility(View.GONE);
				}
				else
				{
					// A waiting popup covers the screen until the funcid 7 reply dismisses it.
					// Each switch to history sends a fresh order-history request.
					popupWindow = new PopupWindow();
					popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
					popupWindow.setFocusable(true);
					View view = View.inflate(goBuy.this.getContext(),R.layout.popwindow_waiting,null);
					popupWindow.setContentView(view);
					//设置popwindow出现位置  root根布局view   Gravity.CENTER 居中
					popupWindow.showAtLocation(goBuy.this.getActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
					ApiRequest request = new ApiRequest(activity);
					HashMap<String, String> params = new HashMap<>();
					params.put("funcid", String.valueOf(7));
					request.setParams(params);
					request.method = 1;
					request.url = "https://api.bookstore.example/v3/userdata/getpays";
					request.executeOnExecutor(ApiRequest.executor, new String[] {});
					buyScrollView.setVisibility(View.GONE);
					orderListView.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		};
		tabLayout.addOnTabSelectedListener(tabListener);
		TabLayout.Tab tabf = tabLayout.getTabAt(0);
		if (tabf != null)
			tabf.select();

		// 加载和显示封面
		if (MainApp.currentBook.coverImage.length() > 0) {
			// The cover is read from the app's private files under "/app/", and only when the book
			// names a cover file.
			Bitmap bitmap = BitmapFactory.decodeFile(MainApp.filesPath + "/app/" + MainApp.currentBook.coverImage);   
			ImageView bookFace = rootView.findViewById(R.id.ivBookface);
			bookFace.setImageBitmap(bitmap);
		}
		TextView bookTitle = rootView.findViewById(R.id.tvBuybook);
		bookTitle.setText(MainApp.currentBook.bookName);
		bookTitle = rootView.findViewById(R.id.tvBuybooksub);
		bookTitle.setText(MainApp.currentBook.subtitle);

		priceText = "";
		oldPriceView = rootView.findViewById(R.id.tvOldprice);
		// The original price starts struck through; the funcid 5 reply and onResume later decide
		// its text and whether the strike stays.
		oldPriceView.getPaint().setFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		wxPayButton = rootView.findViewById(R.id.btWXBuy);
		aliPayButton = rootView.findViewById(R.id.btAliBuy);
		codePayButton = rootView.findViewById(R.id.btCodePay);
		wxPayButton.setText("微信支付");
		wxPayButton.setOnClickListener(new WxPayListener());
		aliPayButton.setText("支付宝支付");
		aliPayButton.setOnClickListener(new AliPayListener());
		codePayButton.setText("扫码支付");
		codePayButton.setOnClickListener(new CodePayListener());
	}
	
	@SuppressLint("RtlHardcoded")
	@Override
	public void onResponse(int funcid, String requrl, JSONArray params, String errmsg, byte[] data) {
		int execres;
		String bookdetails;					//本书的详细简介
		String bookcontents;				//书的目录信息
		int    oldprice;					//原价
		int    paidprice;					//已付价格
		String paidtime;					//支付时间
		String validtime;					//有效日期
		
		if (funcid == 5) {
			// Reply layout for funcid 5: 0 result, 1 original price, 2 sale price, 3 HTML
			// description, 4 contents lines, 5 paid price, 6 paid time, 7 validity date. Prices
			// are in hundredths and default to 9999 when missing.
			execres = params.optInt(0, 0);
			if (execres == 0) {
				// When the result is 0, the purchase dialog opens and navigation goes home, but
				// the method does not return, so the fields below are still parsed and shown.
				new PurchaseDialog(activity).show();
				activity.navController.navigate(R.id.id_home, null, null);
			}
			oldprice = params.optInt(1, 9999);			//原价
			price = params.optInt(2, 9999);				//售价
			bookdetails = params.optString(3, "");
			bookcontents = params.optString(4, "");
			paidprice = params.optInt(5, -1);
			paidtime = params.optString(6, "");
			validtime = params.optString(7, "");
			bookDetail.setText(Html.fromHtml(bookdetails));
			// 如果oldprice>=100，显示两位小数的元为单位的字串，如果小于100，显示为0.xx的字串
			String pricePrefix;
			// Two-digit split: 1990 gives "1990", then "原价：19." plus "90" = "原价：19.90". For 5,
			// adding 100 gives "105", whose last two digits make "原价：0.05".
			if (oldprice >= 100) {
				priceText = String.valueOf(oldprice);
				pricePrefix = "原价：" + priceText.substring(0, priceText.length() - 2) + ".";
			} else {
				priceText = String.valueOf(oldprice + 100);
				pricePrefix = "原价：0.";
			}
			priceText = pricePrefix + priceText.substring(priceText.length() - 2);
			TextView newPriceText = rootView.findViewById(R.id.tvNewprice);		//书籍的新价
			// For an owned book the payment record replaces the contents list: three rows go into
			// contentTable, then the method returns before the contents are drawn.
			if (MainApp.currentBook.unlocked) {
				oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				oldPriceView.setText("本书您已购买");
				newPriceText.setVisibility(View.INVISIBLE);
				String formatPrice;
				// Same two-digit formatting as above, plus one more case: a missing paid price
				// keeps its default of -1 and shows "￥0.00".
				if (paidprice >= 100) {
					String staticPrice = String.valueOf(paidprice);
					formatPrice = "￥" + staticPrice.substring(0, staticPrice.length() - 2) + "." + staticPrice.substring(staticPrice.length() - 2);
				} else {
					if (paidprice >= 0) {
						String staticPrice = String.valueOf(paidprice + 100);
						formatPrice = "￥0." + staticPrice.substring(staticPrice.length() - 2);
					} else {
						formatPrice = "￥0.00";
					}
				}
				String[] priceInfoText = new String[3];
				priceInfoText[0] = "支付金额：" + formatPrice;
				priceInfoText[1] = "支付时间：" + paidtime;
				priceInfoText[2] = "有效日期：" + validtime;
				for (String aPriceInfoText : priceInfoText)
				{
					if (aPriceInfoText.length() > 0)
					{
						TableRow tablerow = new TableRow(activity);
						TextView textView = new TextView(activity);
						textView.setLineSpacing(0, 1.2f);
						textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
						textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
						textView.setText(aPriceInfoText);
						textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
						@SuppressLint("UseCompatLoadingForDrawables") Drawable drawable = getResources().getDrawable(R.drawable.ic_icon_indicator);
						drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp28), getResources().getDimensionPixelSize(R.dimen.App_size_dp28));
						textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
						textView.setCompoundDrawables(drawable, null, null, null);
						tablerow.addView(textView);
						contentTable.addView(tablerow);
					}
				}
				return;
			} else {
				// The struck original price appears only when it beats the sale price by more than
				// 50. Old 1990 with sale 1900 shows it (1990 > 1950); with sale 1950 it is hidden
				// (1990 > 2000 is false).
				if (oldprice > price + 50) {
					oldPriceView.getPaint().setFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					oldPriceView.setText(priceText);
					oldPriceView.setVisibility(View.VISIBLE);
				} else {
					oldPriceView.setVisibility(View.GONE);
				}
				newPriceText.setVisibility(View.VISIBLE);
			}
			//设置价格显示的文字
			String staticPrice;
			if (price >= 100) {
				staticPrice = String.valueOf(price);
				staticPrice = "￥" + staticPrice.substring(0, staticPrice.length() - 2) + "." + staticPrice.substring(staticPrice.length() - 2);
			} else {
				staticPrice = String.valueOf(price + 100);
				staticPrice = "￥0." + staticPrice.substring(staticPrice.length() - 2);
			}
			newPriceText.setText(staticPrice);
			// Contents arrive as one string with CRLF line breaks. Each non-empty line becomes a
			// table row with a 28dp indicator icon on the left.
			String[] bookcontent = bookcontents.split("\r\n");
			// 配置缩进和各种属性
			for (String content : bookcontent) {
				if (content.length() > 0) {
					TableRow tablerow = new TableRow(activity);
					TextView textView = new TextView(activity);
					textView.setLineSpacing(0, 1.2f);
					textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
					textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					textView.setText(content);
					textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
					@SuppressLint("UseCompatLoadingForDrawables") Drawable drawable = getResources().getDrawable(R.drawable.ic_icon_indicator);
					drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp28), getResources().getDimensionPixelSize(R.dimen.App_size_dp28));
					textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
					textView.setCompoundDrawables(drawable, null, null, null);
					tablerow.addView(textView);
					contentTable.addView(tablerow);
				}
			}
		}
		else if (funcid == 6 || funcid == 8) {
			// WeChat order reply: 0 result, 1 must be "success", 2 trade number, 3 the prepay
			// object. A missing return_code or result_code counts as SUCCESS.
			execres = params.optInt(0, -1);
			String execmsg = params.optString(1, "");
			if (execres == 0 && execmsg.equals("success")) {
				// The trade number is stored in the shared settings before the SDK is called, so
				// it is kept even if WeChat is unavailable below.
				MainApp.settings.tradeNo = params.optString(2, "");		//当前订单号
				JSONObject results = params.optJSONObject(3);
				String errordes;
				if (results != null) {
					if (results.optString("return_code", "SUCCESS").equals("SUCCESS")) {
						if (results.optString("result_code", "SUCCESS").equals("SUCCESS")) {
							String appid = results.optString("appid");
							String noncestr = results.optString("noncestr");
							String packages = results.optString("package");
							String partnerid = results.optString("partnerid");
							String prepayid = results.optString("prepayid");
							String timestamp = results.optString("timestamp");
							String sign = results.optString("sign");
							IWXAPI api = WXAPIFactory.createWXAPI(activity, appid);
							api.registerApp(appid);
							// If WeChat is not available the method returns with no toast. A
							// failed reply, or one with no prepay object, also ends without a
							// message.
							if (!ScoreUtil.isWeChatAvailable(api)) {
								return;
							}
							// The request fields are copied from the server's signed prepay object
							// as they arrived; the SDK pay screen opens from sendReq.
							PayReq reqbuy = new PayReq();
							reqbuy.appId = appid;
							reqbuy.nonceStr = noncestr;
							reqbuy.packageValue = packages;
							reqbuy.partnerId = partnerid;
							reqbuy.prepayId = prepayid;
							reqbuy.timeStamp = timestamp;
							reqbuy.sign = sign;
							api.sendReq(reqbuy);
							return;
						} else {
							errordes = results.optString("err_code_des", "微信支付失败。");
							Toast.makeText(activity, errordes, Toast.LENGTH_LONG).show();
						}
					} else {
						errordes = results.optString("return_msg", "微信支付调用返回错误。");
						Toast.makeText(activity, errordes, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		else if (funcid == 7) {
			try {
				ArrayList<OrderItem> orderItemlist = new ArrayList<>();
				// Each element is an 11-field array for one order. An order is listed only if its
				// cover folder "/book<id>/face/" exists or can be created; OrderAdapter later
				// reads covers from that same folder.
				if (params != null) {
					for (int i = 0; i < params.length(); i++) {
						JSONArray itemParams = params.getJSONArray(i);
						String bookItemName = itemParams.optString(0, "");
						String bookItemSubName = itemParams.optString(1, "");
						String bookItemFaceFile = itemParams.optString(2, "");
						String bookItemSinNumber = itemParams.optString(3, "");
						String bookItemSinDate = itemParams.optString(4, "");
						String bookItemValiDate = itemParams.optString(5, "");
						int bookItemSalePrice = itemParams.optInt(6, -1);
						int bookItemGetScore = itemParams.optInt(7, 0);
						int bookItemPayType = itemParams.optInt(8, 0);
						int bookItemId = itemParams.optInt(9, 0);
						String bookItemImageUrl = itemParams.optString(10, "");
						String bookitemfacepath;
						bookitemfacepath = MainApp.filesPath + "/book" + bookItemId + "/face/";
						File faceDir = new File(bookitemfacepath);
						boolean faceDirReady;
						if (!faceDir.exists()) {
							faceDirReady = faceDir.mkdirs();
						} else {
							faceDirReady = true;
						}
						if (faceDirReady) {
							OrderItem orderitem = new OrderItem();
							orderitem.bookTitle = bookItemName + " " + bookItemSubName;
							orderitem.faceFile = bookItemFaceFile;
							orderitem.tradeNo = bookItemSinNumber;
							orderitem.payDate = bookItemSinDate;
							orderitem.validDate = bookItemValiDate;
							String strPayType;
							// Maps the server's pay-type code to its label; any code not listed
							// shows as unknown.
							if (bookItemPayType == 0)
								strPayType = "微信支付";
							else if (bookItemPayType == 1)
								strPayType = "支付宝支付";
							else if (bookItemPayType == 2)
								strPayType = "微信扫码";
							else if (bookItemPayType == 3)
								strPayType = "支付宝扫码";
							else if (bookItemPayType == 99)
								strPayType = "客服手动生成";
							else if (bookItemPayType == 101)
								strPayType = "验证码";
							else
								strPayType = "未知";
							orderitem.payType = strPayType;
							orderitem.bookId = bookItemId;
							orderitem.imageUrl = bookItemImageUrl;
							orderItemlist.add(orderitem);
						}
					}
				}
				// An empty result only shows a toast and leaves the list's current adapter in
				// place.
				if (orderItemlist.size() > 0) {
					OrderAdapter orderAdapter = new OrderAdapter(getContext(), orderItemlist);
					orderListView.setAdapter(orderAdapter);
				}
				else
					Toast.makeText(activity, "您没有任何历史订单。", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This sits after the try block, so the waiting popup is dismissed whether parsing
			// succeeded or threw.
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
		else if (funcid == 10 || funcid == 11) {
			payHandler = new PayHandler();
			// Index 0 is stored as the current trade number, and index 1 is the order string given
			// to PayTask; "FAIL", or a missing index 1, means no payment is started.
			String payinfo = params.optString(0, "");
			String tradeno = params.optString(1, "FAIL");
			if (!tradeno.equals("FAIL")) {
				MainApp.settings.tradeNo = payinfo;	//当前订单号
				// payV2 blocks until the Alipay flow ends, so it runs on its own thread. The
				// result map goes to payHandler as message 1.
				Runnable payRunnable = new Runnable() {

					@Override
					public void run() {
						// 构造PayTask 对象
						PayTask alipay = new PayTask(activity);
						// 调用支付接口，获取支付结果
						Map<String, String> result = alipay.payV2(tradeno, true);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						payHandler.sendMessage(msg);
					}
				};
				Thread payThread = new Thread(payRunnable);
				payThread.start();
			}
		}
	}
	
	/**
	 * One row of the order history, built from the funcid 7 reply.
	 */
	public static class OrderItem {
		public int bookId;
		public String bookTitle;
		public String faceFile;
		public String tradeNo;
		public String payDate;
		public String validDate;
		public String payType;
		public String imageUrl;
	}

	public ListView orderListView;			//历史订单列表，在选择历史订单页面时显示

	/**
	 * Feeds orderListView. Rows are recycled through a ViewHolder kept in the row's tag, and each
	 * row's cover comes from local storage or is downloaded.
	 */
	public static class OrderAdapter extends BaseAdapter {
		public ArrayList<OrderItem> items;
		public LayoutInflater inflater;

		public OrderAdapter(Context context, ArrayList<OrderItem> items) {
			this.items = items;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_orderlist, parent, false);
				holder = new ViewHolder();
				holder.image = convertView.findViewById(R.id.imgBook);
				holder.bookName = convertView.findViewById(R.id.tvBookname);
				holder.payDate = convertView.findViewById(R.id.tvPaydate);
				holder.validDate = convertView.findViewById(R.id.tvValiddate);
				holder.tradeNo = convertView.findViewById(R.id.tvTradeno);
				holder.userType = convertView.findViewById(R.id.tvUsertype);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final OrderItem item = items.get(position);
			// The cover path matches the folder created while parsing funcid 7. A missing,
			// non-file or empty file triggers a download from the order's image URL into that
			// path.
			String ispath = MainApp.filesPath + "/book" + item.bookId + "/face/" + item.faceFile;
			File bookfile = new File(ispath);
			boolean isdownload = !bookfile.exists() || !bookfile.isFile() || bookfile.length() <= 0;
			final ViewHolder finalHolder = holder;
			// The row remembers its order's cover, so a download finishing after the row was
			// reused for another order leaves it alone.
			holder.image.setTag(ispath);
			if (isdownload) {
				// The reused row shows no earlier order's cover while this one downloads.
				holder.image.setImageBitmap(null);
				ImageLoadTask task = new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap) {
						if (ispath.equals(finalHolder.image.getTag())) {
							finalHolder.image.setImageBitmap(bitmap);
						}
					}
				},true);
				// The task gets the image URL and the local path to fill; its callback runs only
				// while the row still shows this order.
				task.executeOnExecutor(ApiRequest.executor, item.imageUrl, ispath);

			}
			else {
				// An existing cover is decoded straight from disk while the row is being built.
				holder.image.setImageBitmap(BitmapFactory.decodeFile(ispath));
			}
			holder.bookName.setText(item.bookTitle);
			holder.payDate.setText("付款时间：" + item.payDate);
			holder.validDate.setText("有效期：" + item.validDate);
			holder.tradeNo.setText("单号：" + item.tradeNo);
			holder.userType.setText("支付方式：" + item.payType);
			return convertView;
		}

		public static class ViewHolder {
			public ImageView image;
			public TextView bookName;
			public TextView payDate;
			public TextView validDate;
			public TextView tradeNo;
			public TextView userType;
		}
	}

	/**
	 * Refuses an owned book; otherwise asks the server for a WeChat order. The reply is handled in
	 * onResponse under funcid 6.
	 */
	public class WxPayListener implements View.OnClickListener  {
		@Override
		public void onClick(View v) {
			if (MainApp.currentBook.unlocked) {
				Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。",Toast.LENGTH_SHORT).show();
				return;
			}
			ApiRequest request = new ApiRequest(activity);
			String sfuncid = String.valueOf(6);
			String price = String.valueOf(goBuy.this.price);
			HashMap<String,String> params = new HashMap<>();
			params.put("funcid", sfuncid);
			params.put("marketid", "F");
			params.put("bookid", String.valueOf(MainApp.currentBook.bookId));
			params.put("saleprice", price);
			// The session value is sent as the device id. The sale price comes from the funcid 5
			// reply.
			params.put("deviceid", MainApp.session);
			request.setParams(params);
			request.method = 1;
			request.url = "https://api.bookstore.example/v3/WXpay/wxreqpay";
			request.executeOnExecutor(ApiRequest.executor, new String[] {});
		}
	}

	/**
	 * Same request shape as the WeChat listener, but with funcid 10 and the Alipay endpoint; the
	 * reply starts PayTask in onResponse.
	 */
	public class AliPayListener implements View.OnClickListener  {
		@Override
		public void onClick(View v) {
			if (MainApp.currentBook.unlocked) {
				Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
				return;
			}
			ApiRequest request = new ApiRequest(activity);
			String sfuncid = String.valueOf(10);
			String price = String.valueOf(goBuy.this.price);
			HashMap<String,String> params = new HashMap<>();
			params.put("funcid", sfuncid);
			params.put("marketid", "F");
			params.put("bookid", String.valueOf(MainApp.currentBook.bookId));
			params.put("saleprice", price);
			params.put("deviceid", MainApp.session);
			request.setParams(params);
			request.method = 1;
			request.url = "https://api.bookstore.example/v3/ALIpay/alireqpay";
			request.executeOnExecutor(ApiRequest.executor, new String[] {});
		}
	}

	/**
	 * Acts on the button's current label, set by onResume and onViewCreated: the QR-code label
	 * opens the QR payment screen with the sale price, and the rating label used for owned books
	 * opens the app market page.
	 */
	public class CodePayListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if ("扫码支付".equals(codePayButton.getText().toString())) {
				Intent intent = new Intent(activity, Qcodepay.class);
				intent.putExtra("saleprice", String.valueOf(price));
				startActivity(intent);
			}
			else {
				try {
					Uri uri = Uri.parse("market://details?id=" + "com.nordetor.mjxxyytbx");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
				} catch (Exception e) {
					Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Receives the Alipay result map from the worker thread and opens the result screen with its
	 * resultStatus value.
	 */
	@SuppressLint("HandlerLeak")
	public class PayHandler extends Handler {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void handleMessage(Message msg) {
			String resultStatus = null;
			switch (msg.what) {
				case 1:
					Map result = (Map) msg.obj;
					if (result != null) {
						for (Object key : result.keySet()) {
							if (TextUtils.equals((CharSequence) key, "resultStatus")) {
								resultStatus = (String) result.get(key);
							} else if (TextUtils.equals((CharSequence) key, "result") || TextUtils.equals((CharSequence) key, "memo")) {
								@SuppressLint("ShowToast") String str = (String) result.get(key);
							}
						}
					}
					// The result screen opens even when the map is null or has no resultStatus;
					// RESULT is then null.
					Intent intent = new Intent(activity, Alipayresult.class);
					intent.putExtra("RESULT", resultStatus);
					startActivity(intent);
					break;
				default:
					break;
			}
		}
	}
}
