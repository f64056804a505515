/*
 * Builds the home screen for the current book: a banner pager of locally cached images that
 * advances every 5 seconds, a grid of study functions chosen from the book's feature flags, and
 * toolbar shortcuts to exercises, games, word book and dictionary. onViewCreated finds the views,
 * creates the grid adapter, asks for unit data with request code 100 when the book has no units,
 * builds banner pages from the settings, then calls refreshFunctionList. onResponse stores the
 * units from that code-100 reply and rebuilds the grid. The functionItems list is shared by
 * FunctionAdapter and ItemClickListener, so a grid position indexes the same item in both. Book
 * and settings state is read from static fields on MainApp.
 */
package com.nordetor.mjxxyytbx.columns;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.core.main.config.AppConfig;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.PagerIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class HomeFragment extends BaseFragment {
    /**
     * Eleven backgrounds cycled by grid position in getView; for example, position 13 uses index
     * 13 % 11 = 2, the third drawable.
     */
    public static final int[] ITEM_BACKGROUNDS = {
            R.drawable.img_bg_item01, R.drawable.img_bg_item02, R.drawable.img_bg_item03,
            R.drawable.img_bg_item04, R.drawable.img_bg_item05, R.drawable.img_bg_item06,
            R.drawable.img_bg_item07, R.drawable.img_bg_item08, R.drawable.img_bg_item09,
            R.drawable.img_bg_item10, R.drawable.img_bg_item11
    };

    // 轮播图相关变量
    public ViewPager bannerPager;
    /**
     * Its count is set once from the number of banners, and its position and offset are updated by
     * PageChangeListener as the pager moves.
     */
    public PagerIndicator indicator;
    public List<ImageView> bannerViews;
    /**
     * handler and autoScrollTask stay null when no banner image exists, which is why onPause and
     * onResume check handler before using them.
     */
    public Handler handler;
    public Runnable autoScrollTask;
    /**
     * Kept from onCreateView so FunctionAdapter.getView can inflate grid cells later.
     */
    public LayoutInflater inflater;

    public LinearLayout toolbarLayout;
    public RelativeLayout bannerLayout;
    public LinearLayout exerBookLayout;
    public LinearLayout gamesLayout;
    public LinearLayout wordBookLayout;
    public LinearLayout dictionaryLayout;

    // 数据结构和适配器变量
    public ArrayList<FunctionItem> functionItems;
    /**
     * Both the list and the adapter are created in onViewCreated only when rootView is non-null;
     * refreshFunctionList and the click listener use them without null checks.
     */
    public FunctionAdapter functionAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.inflater = inflater;
        pageName = "HOME";
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onPause(){
        super.onPause();
        paused = true;
        if (handler != null) {
            handler.removeCallbacks(autoScrollTask); // 页面隐藏时停止自动滚动
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if (handler != null) {
            // 页面重新显示时恢复自动滚动（先移除，避免重复滚动）
            handler.removeCallbacks(autoScrollTask);
            // The delay matches the interval in autoScrollTask.run, so after a resume the next
            // slide comes a full 5 seconds later.
            handler.postDelayed(autoScrollTask, 5000);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // MainApp.currentBook is dereferenced here and throughout, so it must be non-null before
        // this view is created.
        activity.setBarTitles(MainApp.currentBook.bookName, MainApp.currentBook.subtitle);
        GridView gridView;

        // Only this block assigns the layout fields, but later code (toolbar listeners, the banner
        // pager lookup, refreshFunctionList) uses rootView and these fields unguarded.
        if (rootView != null) {
            toolbarLayout = rootView.findViewById(R.id.llToolbar);
            exerBookLayout = rootView.findViewById(R.id.llExerBook);
            gamesLayout = rootView.findViewById(R.id.llGames);
            wordBookLayout = rootView.findViewById(R.id.llWordBook);
            dictionaryLayout = rootView.findViewById(R.id.llDictionary);
            bannerLayout = rootView.findViewById(R.id.rladvs);
            gridView = rootView.findViewById(R.id.gvFunctions);

            // 初始化适配器
            functionItems = new ArrayList<>();
            functionAdapter = new FunctionAdapter();
            gridView.setAdapter(functionAdapter);

            // 设置点击监听
            gridView.setOnItemClickListener(new ItemClickListener());
        }

        // 如果没有单元信息，尝试加载
        if(MainApp.currentBook.units == null || MainApp.currentBook.units.size() <= 0)
            new ApiRequest(activity).request(String.valueOf(100));

        // 初始化轮播图数据
        bannerViews = new ArrayList<>();
        // 为每张轮播图创建ImageView
        if(MainApp.settings.advItems != null){
            // Banner pages follow the order of advItems; entries that fail the checks below leave
            // no gap, so page index is not the advItems index.
            for(final AppConfig.AdvItem item: MainApp.settings.advItems){
                // Only entries with placement above 100 whose file already exists under
                // filesPath/advs become banner pages. The rest are skipped silently.
                if(item.placement > 100){
                    String advPath = MainApp.filesPath + "/advs/" + item.fileName;
                    File advFile = new File(advPath);
                    if(advFile.exists()){
                        ImageView imageView = new ImageView(activity);
                        // Each banner fills the whole pager page.
                        imageView.setLayoutParams(new ConstraintLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        ));
                        // FIT_XY stretches the image to the page size, ignoring its aspect ratio.
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageURI(Uri.fromFile(advFile));
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The limit is read at click time, so a change to the settings
                                // takes effect without rebuilding the banners.
                                String adNum = MainApp.settings.values.get("LogTimes");
                                // A click acts only when clicks are not disabled and either no
                                // "LogTimes" setting exists or logCount has reached it. A
                                // non-numeric "LogTimes" makes Integer.parseInt throw
                                // NumberFormatException.
                                if(!MainApp.adsDisabled && (adNum == null || MainApp.settings.logCount >= Integer.parseInt(adNum))){
                                    // actionType 0 opens target as a URI through ACTION_VIEW; 1
                                    // passes target as "packagename" to the app market
                                    // destination; any other value does nothing. In both handled
                                    // cases target must have more than three characters.
                                    if(item.actionType == 0){
                                        if(item.target.length() > 3){
                                            Uri uri = Uri.parse(item.target);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(intent);
                                        }
                                    }else if(item.actionType == 1){
                                        if(item.target.length() > 3){
                                            Bundle args = new Bundle();
                                            args.putString("packagename", item.target);
                                            activity.navController.navigate(R.id.id_AppMarket, args, null);
                                        }
                                    }
                                }
                            }
                        });
                        bannerViews.add(imageView);
                    }
                }
            }
        }

        // Final so the Runnable below can capture it; the banner count is fixed at this point and
        // later settings changes do not add pages.
        final int size = bannerViews.size();
        if (size > 0) {
            // 初始化ViewPager
            bannerPager = rootView.findViewById(R.id.vpBanner);
            bannerPager.setAdapter(new BannerAdapter());
            bannerPager.addOnPageChangeListener(new PageChangeListener());
            bannerPager.setCurrentItem(0);  // 设置起始显示的页面（第一页）
            // 设置指示器
            indicator = view.findViewById(R.id.piBanner);
            // dotSize is set directly, and invalidate makes the indicator redraw with the new
            // count.
            indicator.count = size;
            indicator.dotSize = 30;
            indicator.invalidate();
            // 自动滚动设置
            handler = new Handler();
            autoScrollTask = new Runnable() {
                @Override
                public void run() {
                    // Advances one page and wraps; with 3 banners the sequence is 0, 1, 2, 0, 1, …
                    int currentItem = bannerPager.getCurrentItem() + 1;
                    if (currentItem >= size) {
                        currentItem = 0;
                    }
                    bannerPager.setCurrentItem(currentItem);
                    // The task reposts itself, so the loop keeps running until onPause removes it.
                    handler.postDelayed(this, 5000); // 每5秒滚动一次
                }
            };
            // onResume runs after this and removes then reposts the same task, so only one copy is
            // queued.
            handler.postDelayed(autoScrollTask, 5000);
        } else {
            // With no banners the whole block is hidden and bannerPager and indicator stay null.
            bannerLayout.setVisibility(View.GONE);
        }

        // 填充功能列表
        refreshFunctionList();

        // A positive bookId means a book is selected; with bookId 0 the toolbar is hidden and grid
        // clicks open the purchase dialog instead.
        if(MainApp.currentBook.bookId > 0){
            if(MainApp.currentBook.exerciseFlag > 0){
                exerBookLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        activity.dismissOverlays();
                        // currentUnit is switched before navigating so the target page reads the
                        // exercise book source.
                        MainApp.currentBook.currentUnit = MainApp.currentBook.exerBookSource;
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    }
                });
            }else{
                exerBookLayout.setVisibility(View.GONE);
            }

            // Games and word book are both controlled by wordFlag, so they are always shown or
            // hidden together.
            if(MainApp.currentBook.wordFlag > 0){
                gamesLayout.setVisibility(View.VISIBLE);
                gamesLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        activity.dismissOverlays();
                        activity.navController.navigate(R.id.id_gamehome, null, null);
                    }
                });
            }else{
                gamesLayout.setVisibility(View.GONE);
            }

            if(MainApp.currentBook.wordFlag > 0){
                wordBookLayout.setVisibility(View.VISIBLE);
                wordBookLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        activity.dismissOverlays();
                        // Unlike the exercise book, which sets currentUnit, the word book sets
                        // currentSource before navigating.
                        MainApp.currentBook.currentSource = MainApp.currentBook.wordBookSource;
                        activity.navController.navigate(R.id.id_wordbook, null, null);
                    }
                });
            }else{
                wordBookLayout.setVisibility(View.GONE);
            }

            // Unlike the other shortcuts, this one navigates without calling dismissOverlays.
            dictionaryLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    activity.navController.navigate(R.id.id_dictionary, null, null);
                }
            });

            toolbarLayout.setVisibility(View.VISIBLE);
        }else{
            toolbarLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResponse(int code, String key, JSONArray data, String status, byte[] bytes){
        // Only the reply to request code 100 with data is handled; other codes and null data are
        // ignored. The JSON array is parsed by Gson into an ArrayList of UnitInfo, using an
        // anonymous TypeToken subclass to keep the generic element type.
        if(code == 100 && data != null){
            Gson gson = new Gson();
            MainApp.currentBook.units = gson.fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());
            // Rebuilds the grid and the select-book button after the unit data arrives.
            refreshFunctionList();
        }
    }

    public final void refreshFunctionList(){
        // Looked up on every call, since this method runs both from onViewCreated and from
        // onResponse.
        Button btGoSelectBook = (Button)rootView.findViewById(R.id.btGoSelectBook);
        // The button appears only when no book is selected and a user id is present. Its click
        // checks userId again; if it is no longer positive, it shows a toast and exits the app
        // instead of navigating.
        if(MainApp.currentBook.bookId == 0 && MainApp.settings.userId > 0){
            btGoSelectBook.setVisibility(View.VISIBLE);
            btGoSelectBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    if(MainApp.settings.userId > 0)
                        activity.navController.navigate(R.id.id_selectBook, null, null);
                    else{
                        Toast.makeText(activity, "用户信息丢失，请重新打开App。", Toast.LENGTH_LONG).show();
                        MainApp.exitApp();
                    }
                }
            });
        }else{
            btGoSelectBook.setVisibility(View.GONE);
        }

        // The list is emptied in place because the adapter and click listener hold references to
        // this same list object.
        functionItems.clear();
        functionItems.trimToSize();

        // 读取本地保存的学习进度
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);

        // Each item reads the key "ItemStudied" plus the list size before it is added, which is
        // its grid position. For example, if classFlag is 0 and textbookFlag is 1, the textbook
        // item reads "ItemStudied0". Which flags are set therefore shifts the keys. Some flags are
        // tested with != 0 and others with > 0, so a negative value enables only the former.
        if(MainApp.currentBook.classFlag != 0){
            FunctionItem item = new FunctionItem();
            item.title = "干货课堂";
            item.subtitle = "提炼单元知识点，稳固提高";
            item.studyText = prefs.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
            item.targetId = R.id.id_classunit;
            functionItems.add(item);
        }

        if(MainApp.currentBook.textbookFlag > 0){
            FunctionItem item = new FunctionItem();
            item.title = "课文详解";
            item.subtitle = "课文读音跟读，口语测评";
            item.studyText = prefs.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
            item.targetId = R.id.id_textbookunit;
            functionItems.add(item);
        }

        if(MainApp.currentBook.notesFlag != 0){
            FunctionItem item = new FunctionItem();
            item.title = "学霸笔记";
            item.subtitle = "详细重点难点，学霸记录";
            item.studyText = prefs.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
            item.targetId = R.id.id_notesunit;
            functionItems.add(item);
        }

        // Either video flag alone adds the single video entry.
        if(MainApp.currentBook.textVideoFlag != 0 || MainApp.currentBook.songVideoFlag != 0){
            FunctionItem item = new FunctionItem();
            item.title = "视频学习";
            item.subtitle = "课文歌曲视频，边看边学";
            item.studyText = prefs.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
            item.targetId = R.id.id_songunit;
            functionItems.add(item);
        }

        if(MainApp.currentBook.patternFlag != 0){
            FunctionItem item = new FunctionItem();
            item.title = "重点句型";
            item.subtitle = "常用经典句型，举一反三";
            item.studyText = prefs.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
            item.targetId = R.id.id_patternunit;
            functionItems.add(item);
        }

        // MainApp.instance.currentBook names the same static field as MainApp.currentBook, since a
        // static field accessed through an instance resolves to the class field.
        if(MainApp.instance.currentBook.exerciseFlag > 0){
            FunctionItem item = new FunctionItem();
            item.title = "同步练习";
            item.subtitle = "单元同步习题，海量题库";
            item.studyText = prefs.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
            item.targetId = R.id.id_exerciseunit;
            functionItems.add(item);
        }

        if(MainApp.currentBook.pictureBookFlag > 0){
            FunctionItem item = new FunctionItem();
            item.title = "绘本故事";
            item.subtitle = "精美图画故事，拓展阅读";
            item.studyText = prefs.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
            item.targetId = R.id.id_huibenhome;
            functionItems.add(item);
        }

        if(MainApp.currentBook.phonicsFlag > 0){
            FunctionItem item = new FunctionItem();
            item.title = "自然拼读";
            item.subtitle = "字母联系发音，看就能读";
            item.studyText = prefs.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
            item.targetId = R.id.id_pinduhome;
            functionItems.add(item);
        }

        if(MainApp.currentBook.phoneticFlag > 0){
            FunctionItem item = new FunctionItem();
            item.title = "国际音标";
            item.subtitle = "标准音标，掌握发音基础";
            item.studyText = prefs.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
            item.targetId = R.id.id_phonetichome;
            functionItems.add(item);
        }

        if(MainApp.currentBook.rhymeFlag > 0){
            FunctionItem item = new FunctionItem();
            item.title = "经典童谣";
            item.subtitle = "经典儿歌童谣，边学边唱";
            item.studyText = prefs.getString("ItemStudied" + functionItems.size(), "您还没开始学习。");
            item.targetId = R.id.id_rhymehome;
            functionItems.add(item);
        }

        // The adapter is notified only when at least one item was added.
        if(functionItems.size() > 0)
            functionAdapter.notifyDataSetChanged();
    }

    // 功能项数据类
    public static class FunctionItem {
        public String title;
        public String subtitle;
        public String studyText;
        /**
         * A navigation destination id passed to navController.navigate when the cell is clicked.
         */
        public int targetId;
    }

    // GridView适配器
    public class FunctionAdapter extends BaseAdapter {
        /**
         * Reads the shared list, so the grid size changes as soon as refreshFunctionList rebuilds
         * it and notifies.
         */
        @Override public int getCount() {
            return functionItems.size();
        }

        /**
         * Returns null for every position; ItemClickListener reads functionItems directly instead
         * of going through this method.
         */
        @Override public Object getItem(int position) {
            return null;
        }

        /**
         * The position doubles as the item id, so ids are not stable across rebuilds.
         */
        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated only when no recycled view is offered; its text views are
            // cached in a ViewHolder stored as the view's tag, so a recycled cell skips the
            // findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_function, parent, false);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tvTitle);
                holder.subtitleView = convertView.findViewById(R.id.tvSubtitle);
                holder.studyView = convertView.findViewById(R.id.tvStudy);
                ImageView itemIcon = convertView.findViewById(R.id.ivIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FunctionItem item = functionItems.get(position);
            holder.titleView.setText(item.title);
            holder.subtitleView.setText(item.subtitle);
            holder.studyView.setText(item.studyText);

            // 设置背景图（循环使用背景图数组）
            int colorIndex = position % ITEM_BACKGROUNDS.length;
            holder.titleView.setBackgroundResource(ITEM_BACKGROUNDS[colorIndex]);
            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public TextView studyView;
        }
    }
    //选择项单击事件监听器
    public class ItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long itemid){
            // The position indexes the same list the adapter displayed, so it matches the item the
            // user tapped.
            FunctionItem item = functionItems.get(position);
            if(item == null) return;

            // With no book selected, every function opens the purchase dialog.
            if(MainApp.currentBook.bookId == 0){
                PurchaseDialog pd = new PurchaseDialog(activity);
                pd.show();
            }else{
                // pendingFlag carries the grid position, so it matches the "ItemStudied" index
                // used when the list was built. It is set before dismissOverlays and navigate
                // run.
                activity.pendingFlag = position;
                activity.dismissOverlays();
                activity.navController.navigate(item.targetId, null, null);
            }
        }
    }

    // ************** 以下为轮播图辅助类 *****************
    public class BannerAdapter extends PagerAdapter {
        /**
         * The prebuilt ImageViews serve as both pages and page keys: instantiateItem adds the view
         * and returns it, isViewFromObject compares by identity, and destroyItem removes the same
         * view so it can be re-added when the user swipes back.
         */
        @Override public int getCount() { return bannerViews.size(); }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            container.addView(bannerViews.get(position));
            return bannerViews.get(position);
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(bannerViews.get(position));
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override public void onPageScrollStateChanged(int state) { /* 空实现 */ }

        /**
         * On a settled page, offset is reset to 0 so the indicator dot sits exactly on that page.
         */
        @Override public void onPageSelected(int position) {
            indicator.position = position;
            indicator.offset = 0;
            indicator.invalidate();
        }

        /**
         * Passes the scroll fraction so the dot moves smoothly; halfway from page 1 to page 2
         * gives position 1 and offset 0.5.
         */
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            indicator.position = position;
            indicator.offset = positionOffset;
            indicator.invalidate();
        }
    }
}
