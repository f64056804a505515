/*
 * Builds a product-information page for the current book, showing the version, cover, book title
 * and a user ID line, plus tappable rows. One MenuClickListener handles every row. The license and
 * policy rows send an ApiRequest with a numeric code, and the reply comes back through onResponse,
 * which passes the returned URL to the matching file loader. A QR image is cached in the app
 * directory: it is loaded from disk when present, or generated once on a background thread.
 */
package com.nordetor.mjxxyytbx.columns.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.ScoreUtil;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.KidsPolicyFileLoader;
import app.util.LicenseFileLoader;
import app.util.PolicyFileLoader;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

public class productInfo extends BaseFragment {
	/**
	 * These are kept as fields because MenuClickListener reads and toggles them after
	 * onViewCreated returns.
	 */
	public TextView policyLink1;
	public TextView policyLink2;
	public ImageView policyArrow;
	/**
	 * The path ends in a slash, so file names such as the cover and QR image are appended
	 * directly.
	 */
	public String appDirectory;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pageName="ProductInfo";
		return inflater.inflate(R.layout.fragment_productinfo,container,false);
	}

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		hostActivity.setBarTitles(MainApp.currentBook.bookName, "产品信息");
		
		LinearLayout llPolicy=rootView.findViewById(R.id.llPolicy);
		LinearLayout llLicense=rootView.findViewById(R.id.llLicense);
		LinearLayout llProduct=rootView.findViewById(R.id.llProduct);
		LinearLayout llRecommend=rootView.findViewById(R.id.llRecommend);
		TextView tvVersion=rootView.findViewById(R.id.tvVersion);
		policyLink1=rootView.findViewById(R.id.tvPolicy_1);
		policyLink2=rootView.findViewById(R.id.tvPolicy_2);
		policyArrow=rootView.findViewById(R.id.ivPolicyArrow);


		appDirectory= MainApp.filesPath + "/app/";
		File appDirFile=new File(appDirectory);
		// If the directory is missing and cannot be created, the method stops here. The page is
		// then left without version text, cover, click listeners or QR image.
		if(!appDirFile.exists()&&!appDirFile.mkdirs()){
			return;
		}
		
		String strVersion="版本：1.0.0(10000000)";
		tvVersion.setText(strVersion);

		// BitmapFactory returns null when decoding fails, and the cover view is then left empty.
		Bitmap bm= BitmapFactory.decodeFile(appDirectory + MainApp.currentBook.coverImage);
		ImageView ivBookCover=rootView.findViewById(R.id.ivBook);
		ivBookCover.setImageBitmap(bm);

		strVersion="当前课本："+ MainApp.currentBook.bookName +" "+ MainApp.currentBook.subtitle;
		TextView tvBookTitle=rootView.findViewById(R.id.tvBook);
		tvBookTitle.setText(strVersion);
		
		// The settings user ID and the book ID are joined: user 42 with book 7 gives F42-B7 after
		// the label.
		strVersion="用户ID：F"+ MainApp.settings.userId +"-B"+ MainApp.currentBook.bookId;
		TextView tvUserId=rootView.findViewById(R.id.tvUser);
		tvUserId.setText(strVersion);

		MenuClickListener menuClickListener=new MenuClickListener();
		llPolicy.setOnClickListener(menuClickListener);
		llLicense.setOnClickListener(menuClickListener);
		policyLink1.setOnClickListener(menuClickListener);
		policyLink2.setOnClickListener(menuClickListener);

		// setFlags replaces every paint flag with the underline flag, which is why anti-aliasing
		// is turned back on right after.
		policyLink1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		policyLink1.getPaint().setAntiAlias(true);
		policyLink2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		policyLink2.getPaint().setAntiAlias(true);
		
		ImageView ivProduct=rootView.findViewById(R.id.ivProduct);
		// Book 137 gets no product image and no click listener on llProduct; the click handler
		// checks the same ID again.
		if(MainApp.currentBook.bookId==137) {
			ivProduct.setVisibility(View.INVISIBLE);
		}else {
			ivProduct.setVisibility(View.VISIBLE);
			llProduct.setOnClickListener(menuClickListener);
		}

		// The row is removed only when ads are disabled and the book does not ask for a
		// recommendation. In every other case it stays and shares on tap.
		if(MainApp.adsDisabled&&!MainApp.currentBook.showRecommend){
			llRecommend.setVisibility(View.GONE);
		}else {
			llRecommend.setOnClickListener(menuClickListener);
		}

		TextView tvAppName =rootView.findViewById(R.id.tvAppname);
		tvAppName.setText(getString(R.string.app_name));

		final ImageView ivQRCode = rootView.findViewById(R.id.ivQRCode);
		ivQRCode.setVisibility(View.INVISIBLE);

		final String qrcodePath = appDirectory + "img_appqcode.jpg";
		final File qrfile = new File(qrcodePath);
		// A worker thread creates the file, renders the QR code, writes it as PNG and posts the
		// bitmap to the view on the UI thread. If createNewFile returns false because the file
		// already exists, nothing is shown on this visit.
		if (!qrfile.exists()) {
			new Thread() {
				public void run() {
					try {
						if (qrfile.createNewFile()) {
							Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
							final Bitmap qrcode = ScoreUtil.createQrCode("https://app.nordetor.cn/v3/Ufiles/wxlink?appid=com.nordetor.mjxxyytbx&source=com.nordetor.mjxxyytbx",
									200, 200, "UTF-8",
									"H", "0",
									getResources().getColor(R.color.colorPrimaryDark), 0,
									logo, 0.2f);

							if (qrcode != null) {
								FileOutputStream out = new FileOutputStream(qrfile);
								qrcode.compress(Bitmap.CompressFormat.PNG, 100, out);
								out.flush();
								out.close();
								ivQRCode.post(new Runnable() {
									@Override
									public void run() {
										ivQRCode.setImageBitmap(qrcode);
										ivQRCode.setVisibility(View.VISIBLE);
									}
								});
							} else {
								// No QR image: the empty file goes, so the next visit generates it again.
								qrfile.delete();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						// An I/O failure also removes the partly written file, so the next visit
						// tries again.
						qrfile.delete();
					}
				}
			}.start();
		} else {
			// The cached file is shown straight from disk without being generated again.
			ivQRCode.setImageURI(Uri.fromFile(new File(qrcodePath)));
			ivQRCode.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResponse(int requestCode, String key, JSONArray data, String status, byte[] bytes) {
		// Each code matches a request sent from MenuClickListener: 102 for the license, 101 for
		// the policy and 108 for the kids file. The first array element is used as the URL and
		// defaults to an empty string. A null array skips the download.
		if (requestCode == 102) {
			if (data != null) {
				String url = data.optString(0, "");
				LicenseFileLoader down_task = new LicenseFileLoader(hostActivity, url);
				down_task.load();
			}
		} else if (requestCode == 101) {
			if (data != null) {
				String url = data.optString(0, "");
				PolicyFileLoader down_task = new PolicyFileLoader(hostActivity, url);
				down_task.load();
			}
		} else if (requestCode == 108) {
			if (data != null) {
				String url = data.optString(0, "");
				KidsPolicyFileLoader down_task = new KidsPolicyFileLoader(hostActivity, url);
				down_task.load();
			}
		}
	}

	public class MenuClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The click plays first, whichever row was tapped.
			hostActivity.playClickSound();
			int viewId = v.getId();
			if (viewId == R.id.llPolicy) {
				// The links collapse only when both are visible. If either one is hidden, both are
				// shown and the arrow points up.
				if (policyLink1.getVisibility()==View.VISIBLE&&policyLink2.getVisibility()==View.VISIBLE){
					policyLink1.setVisibility(View.GONE);
					policyLink2.setVisibility(View.GONE);
					policyArrow.setImageResource(R.drawable.ic_arrow_down);
				}else{
					policyArrow.setImageResource(R.drawable.ic_arrow_up);
					policyLink1.setVisibility(View.VISIBLE);
					policyLink2.setVisibility(View.VISIBLE);
				}
			} else if (viewId == R.id.llLicense) {
				ApiRequest getUfile = new ApiRequest(hostActivity);
				// The file URL arrives later through onResponse with code 102.
				getUfile.request(String.valueOf(102), getString(R.string.license_file));
			} else if (viewId == R.id.llProduct) {
				if(MainApp.currentBook.bookId!=137){
					hostActivity.navController.navigate(R.id.id_selectBook, null, null);
				}
			} else if (viewId == R.id.llRecommend) {
				// Registers the app with MainApp.token as its ID, then sends a webpage message
				// with a 96x96 thumbnail to the session scene.
				IWXAPI wxApi = WXAPIFactory.createWXAPI(hostActivity, MainApp.token, true);
				wxApi.registerApp(MainApp.token);
				WXWebpageObject webpage = new WXWebpageObject();
				String url="https://mp.weixin.qq.com/mp/appmsgalbum?__biz=MzI1MDAzOTIzMQ==&action=getalbum&album_id=3163224474175995904";
				webpage.webpageUrl = url;
				WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
				mediaMessage.title = getString(R.string.app_name)+"App下载链接";
				mediaMessage.description = mediaMessage.title;
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 96, 96, true);
				mediaMessage.thumbData = ScoreUtil.bmpToByteArray(thumbBmp, true);
				// A fresh shareTag with an 8-character random suffix is stored in the shared
				// settings before the request is sent.
				MainApp.settings.shareTag ="Share" + ScoreUtil.randomString(8);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = ScoreUtil.buildTransaction("webpage");
				req.scene = SendMessageToWX.Req.WXSceneSession;
				req.message = mediaMessage;
				wxApi.sendReq(req);
			} else if (viewId == R.id.tvPolicy_1) {
				ApiRequest getUfile = new ApiRequest(hostActivity);
				getUfile.request(String.valueOf(101), getString(R.string.policy_file));
			} else if (viewId == R.id.tvPolicy_2) {
				ApiRequest getUfile = new ApiRequest(hostActivity);
				getUfile.request(String.valueOf(108), getString(R.string.kids_file));
			}
		}
	}
}
