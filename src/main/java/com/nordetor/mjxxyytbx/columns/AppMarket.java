/*
 * Shows a list of apps fetched from a server, each row with an image carousel, buttons that open a
 * download link, a share link or an app store page, and a QR code. onViewCreated shows a waiting
 * popup, sends the request and binds an empty list to AppListAdapter. onResponse fills appList
 * from the JSON rows, filtered by an optional package argument, and starts a download for each
 * image not already under imageDir. The popup closes and the list refreshes once finished
 * downloads match started ones, and getView then builds each row from the files on disk and a
 * signed QR address.
 */
package com.nordetor.mjxxyytbx.columns;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.core.main.callback.DownloadCallback;
import app.util.DownloadTask;
import app.audio.ScoreUtil;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.utilitis.PagerIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

@SuppressLint("SetTextI18n")
public class AppMarket extends BaseFragment {
    /**
     * Kept so the adapter's getView can inflate rows.
     */
    public LayoutInflater inflater;

    /**
     * Image downloads started by the latest response and downloads finished; the list refresh in
     * onResponse waits until the second reaches the first.
     */
    public int startedDownloads, finishedDownloads;
    /**
     * Package id from the arguments; null or a value of three characters or fewer lets every app
     * through.
     */
    public String packageFilter;
    /**
     * Image file names present in imageDir, read at view creation and extended as downloads start,
     * so a name already on disk or already queued is not fetched again.
     */
    public ArrayList<String> downloadedFiles;
    public ArrayList<AppInfo> appList;
    public AppListAdapter adapter;
    public String imageDir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        pageName = "AppMarket";
        return inflater.inflate(R.layout.fragment_market, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requires MainApp.currentBook to be set before this fragment is shown.
        activity.setBarTitles(MainApp.currentBook.bookName, "应用市场");

        Bundle args = getArguments();
        if(args != null) {
            // An absent key gives "", and with no arguments the filter stays null; both show every
            // app.
            packageFilter = args.getString("packagename", "");
        }

        // The waiting popup is shown before the request starts. It is dismissed either in onDestroyView() or
        // once the response and all its image downloads are accounted for.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);

        @SuppressLint("InflateParams")
        View popContent = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(popContent);

        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // The reply is handled in onResponse under api 34, the same value sent here as funcid.
        ApiRequest request = new ApiRequest(activity);
        String api = String.valueOf(34);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", api);
        request.setParams(params);
        request.method = 1;
        request.url = "https://app.vendor.example/v3/Ufiles/marketapp";
        request.executeOnExecutor(ApiRequest.executor);

        TextView titleView = rootView.findViewById(R.id.tvTitle);
        ListView listView = rootView.findViewById(R.id.lvApps);

        titleView.setText("示例应用市场");

        imageDir = MainApp.filesPath + "/app/";
        // Read before any response arrives so the download loop in onResponse can skip files that
        // are already saved.
        downloadedFiles = ScoreUtil.listFiles(imageDir);

        appList = new ArrayList<>();
        // The adapter holds this same list object, so rows added in onResponse appear after
        // notifyDataSetChanged.
        adapter = new AppListAdapter(appList, null);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ItemClickListener(null));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResponse(int api, String key, JSONArray jsonArray, String status, byte[] raw) {
        switch(api) {
            case 34: {
                // Counts and rows are reset on each response, so a repeated reply replaces the
                // list rather than appending to it.
                startedDownloads = 0;
                finishedDownloads = 0;
                appList.clear();
                appList.trimToSize();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each row is an array: column 0 id, 1 title, 4 icon file name used for
                        // the QR signature, 5 download link, 6 image names and 7 image URLs, both
                        // of the last two joined by "##".
                        JSONArray array = jsonArray.optJSONArray(i);
                        String id = array.optString(0, "");
                        // Example: a filter of "com.a.b" keeps only the row whose id equals it,
                        // while "" or "abc" keeps every row.
                        if(packageFilter == null || packageFilter.length() <= 3 || packageFilter.equals(id)) {
                            AppInfo info = new AppInfo();
                            info.appId = id;
                            info.title = array.optString(1, "");
                            info.shareUrl = "https://app.vendor.example/v3/Ufiles/wxlink?appid=" + id + "&source=com.example.app";
                            info.imageFileName = array.optString(4, "");
                            info.downloadUrl = array.optString(5, "");

                            String tmpString = array.optString(6, "");
                            // Names and URLs pair up by index: names "a.png##b.png" with URLs
                            // "u1##u2" fetch u1 into imageDir/a.png and u2 into imageDir/b.png.
                            info.imageNames = tmpString.split("##");
                            tmpString = array.optString(7, "");
                            if (tmpString.trim().length() > 0) {
                                String[] imgUrls = tmpString.split("##");
                                // URLs past the last image name have no file and are skipped.
                                for (int j = 0; j < imgUrls.length && j < info.imageNames.length; j++) {
                                    // A URL is fetched only if it is longer than two characters,
                                    // its file name is not yet known and the name resolves to a
                                    // path inside imageDir.
                                    if (imgUrls[j].length() > 2 && !downloadedFiles.contains(info.imageNames[j])
                                            && isInsideImageDir(info.imageNames[j])) {
                                        String address = imgUrls[j];
                                        String filePath = imageDir + info.imageNames[j];
                                        startedDownloads += 1;
                                        DownloadTask task = new DownloadTask(new DownloadCallback(this));
                                        task.executeOnExecutor(ApiRequest.executor, address, filePath);
                                        // Recorded as soon as the download starts, so the same
                                        // name in a later row does not start a second download.
                                        downloadedFiles.add(info.imageNames[j]);
                                    }
                                }
                            }
                            appList.add(info);
                        }
                    }
                }

                // When no download started, both counts are zero and the popup closes and the list
                // shows at once.
                if (finishedDownloads >= startedDownloads) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Compares canonical paths, so names such as "../x" or absolute paths that lead out of
     * imageDir return false. The separator suffix also rejects a name that resolves to imageDir
     * itself. An I/O error while resolving returns false as well.
     */
    private boolean isInsideImageDir(String name) {
        try {
            String base = new File(imageDir).getCanonicalPath();
            String target = new File(imageDir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One app row. Text fields start empty; imageNames stays null until onResponse sets it from
     * the split, which always yields at least one element.
     */
    public static class AppInfo {
        public String appId;
        public String title;
        public String shareUrl;
        public String imageFileName;
        public String downloadUrl;
        public String[] imageNames;

        public AppInfo() {
            this.appId = "";
            this.title = "";
            this.shareUrl = "";
            this.imageFileName = "";
            this.downloadUrl = "";
        }
    }

    public static class ItemClickListener implements AdapterView.OnItemClickListener {
        public ItemClickListener(DownloadCallback callback) {

        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        }
    }

    public class AppListAdapter extends BaseAdapter {
        public final ArrayList<AppInfo> apps;

        public AppListAdapter(ArrayList<AppInfo> apps, DownloadCallback callback) {
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_marketapp, viewGroup, false);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tvAppTitle);
                holder.imagePager = convertView.findViewById(R.id.vpAppImg);
                holder.pageIndicator = convertView.findViewById(R.id.piAppImg);
                holder.browserButton = convertView.findViewById(R.id.btBrowser);
                holder.localButton = convertView.findViewById(R.id.btLocal);
                holder.marketButton = convertView.findViewById(R.id.btMarket);
                holder.qrView = convertView.findViewById(R.id.tvQcode);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AppInfo info = apps.get(i);

            // Fresh image views are built on every bind and decoded from the files in imageDir; a
            // file that is not downloaded yet decodes to null and its page shows nothing.
            ArrayList<ImageView> images = new ArrayList<>();
            for (String s : info.imageNames) {
                ImageView imgView = new ImageView(activity);
                imgView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                imgView.setImageBitmap(BitmapFactory.decodeFile(imageDir + s));
                images.add(imgView);
            }
            holder.imagePager.setAdapter(new ImagePagerAdapter(images));
            // A recycled row drops the listener of its earlier bind.
            holder.imagePager.clearOnPageChangeListeners();
            holder.imagePager.addOnPageChangeListener(new PageChangeListener(holder.pageIndicator));
            holder.imagePager.setCurrentItem(0);
            // One dot per image name, redrawn now so a recycled row does not keep the previous
            // count.
            holder.pageIndicator.count = info.imageNames.length;
            holder.pageIndicator.dotSize = 30;
            holder.pageIndicator.invalidate();

            holder.titleView.setText(info.title);

            // One listener serves both the download and the share buttons, because each click
            // reads the URL from the tag of the button pressed.
            BrowserClickListener browserClickListener = new BrowserClickListener(null);
            holder.localButton.setTag(info.downloadUrl);
            holder.localButton.setOnClickListener(browserClickListener);

            holder.marketButton.setTag(info.appId);
            holder.marketButton.setOnClickListener(new MarketClickListener(null));

            holder.browserButton.setTag(info.shareUrl);
            holder.browserButton.setOnClickListener(browserClickListener);

            holder.qrView.setText("扫码下载（点击放大）");
            // A new nonce and the current time in seconds go into the signed parameters, so each
            // bind computes a fresh signature. If signing throws, sign stays empty and the QR code
            // encodes only the base address.
            String nonce = ScoreUtil.randomString(6);
            HashMap<String, String> signParams = new HashMap<>();
            signParams.put("appid", "com.example.app");
            signParams.put("userid", String.valueOf(MainApp.settings.userId));
            signParams.put("filename", info.imageFileName);
            signParams.put("nonce", nonce);
            signParams.put("appversion", MainApp.appVersion);
            signParams.put("api", "3");
            int time = (int) (System.currentTimeMillis() / 1000L);
            signParams.put("time", String.valueOf(time));
            signParams.put("funcid", String.valueOf(97));

            String sign = "";
            try {
                sign = ScoreUtil.sign(signParams, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bitmap customIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_boy);

            // The signature result is appended directly to the address. The code is drawn 400 by
            // 400 pixels in colorPrimaryDark on a transparent background with the boy icon bitmap
            // passed in.
            Bitmap qrCode = ScoreUtil.createQrCode("https://app.vendor.example/v3/Ufiles/download" + sign,
                    400, 400, "UTF-8",
                    "H", "1",
                    getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(android.R.color.transparent),
                    customIcon, 0.2F);
            Drawable qrDrawable = new BitmapDrawable(getResources(), qrCode);
            // The row shows the code at the dp72 size below the text.
            qrDrawable.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp72),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
            holder.qrView.setCompoundDrawables(null, null, null, qrDrawable);
            // The click enlarges the same drawable in a popup sized to 70% of the shorter screen
            // side, for example 756 px on a 1080 by 1920 screen. The ImageView resizes the shared
            // drawable's bounds, so the dismiss listener restores the dp72 size used by the row.
            holder.qrView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.dismissOverlays();
                    PopupWindow popup = new PopupWindow();
                    int popSize = (int) (Math.min(MainApp.screenWidth, MainApp.screenHeight) * 0.7);
                    popup.setHeight(popSize);
                    popup.setWidth(popSize);
                    popup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorWhite)));
                    popup.setFocusable(true);
                    @SuppressLint("InflateParams") View popContent = View.inflate(activity, R.layout.popwindow_bigimg, null);
                    ImageView bigImg = popContent.findViewById(R.id.ivBigimg);
                    bigImg.setImageDrawable(qrDrawable);
                    popup.setContentView(popContent);
                    popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            qrDrawable.setBounds(0, 0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp72),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
                        }
                    });
                }
            });

            return convertView;
        }

        public class ViewHolder {
            public TextView titleView, qrView;
            public ViewPager imagePager;
            public PagerIndicator pageIndicator;
            public Button browserButton, localButton, marketButton;
        }

        /**
         * Pages are the image views built in getView; destroyItem removes the view at the given
         * position from the pager.
         */
        public class ImagePagerAdapter extends PagerAdapter {
            public final List<ImageView> images;

            public ImagePagerAdapter(ArrayList<ImageView> data) {
                this.images = data;
            }

            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView(images.get(position));
            }

            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Pages are the prebuilt image views themselves, so the identity check in isViewFromObject()
                // matches a view to its page.
                container.addView(images.get(position));
                return images.get(position);
            }
        }

        /**
         * Passes the page index and fractional scroll offset to the indicator; a selection snaps
         * the offset to zero so the indicator rests on the chosen dot.
         */
        public class PageChangeListener implements ViewPager.OnPageChangeListener {
            public final PagerIndicator indicator;

            public PageChangeListener(PagerIndicator indicator) {
                this.indicator = indicator;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.position = position;
                indicator.offset = positionOffset;
                indicator.invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                indicator.position = position;
                indicator.offset = 0.0F;
                indicator.invalidate();
            }
        }

        @SuppressLint("QueryPermissionsNeeded")
        public class BrowserClickListener implements View.OnClickListener {

            public BrowserClickListener(DownloadCallback callback) {

            }

            @Override
            public void onClick(View view) {
                String url = (String) view.getTag();
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        }

        /**
         * Opens the store details page for the app id held in the clicked view's tag; any
         * exception while starting it is shown as a toast instead of being passed on.
         */
        public class MarketClickListener implements View.OnClickListener {

            public MarketClickListener(DownloadCallback callback) {

            }

            @Override
            public void onClick(View view) {
                String appId = (String) view.getTag();
                Uri uri;
                try {
                    uri = Uri.parse("market://details?id=" + appId);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // 跳转转任务栈入口
                    startActivity(it);
                } catch (Exception e) {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }
}
