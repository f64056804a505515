/*
 * Runs a textbook picker page inside the app's base fragment. onViewCreated requests the category
 * list, and onResponse turns each category into a tab. Selecting a tab lays out book-name tiles in
 * rows of three and clicks a default tile, which requests that name's book list. The reply fills
 * the books list shown by BookAdapter, which loads covers from imageDir or downloads them. Tapping
 * a book opens a confirm dialog; confirming stores the book and restarts at Advert. categories,
 * books, imageDir and bookListRequestKey are shared between these callbacks, and onViewCreated
 * must set them before any reply arrives.
 */
package com.nordetor.mjxxyytbx.columns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.core.main.ConfirmDialog;
import app.util.ImageLoadTask;

import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxxyytbx.Advert;
import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class selectBook extends BaseFragment
{

	/**
	 * One row of the book-list reply, read from columns 0 to 6 in onResponse; priceFen stays -1
	 * when column 6 is absent, and getView then hides the price.
	 */
	public static class BookItem
	{
		/**书籍唯一ID*/
		public int id = 0;
		/**分类*/
		public String series = "";
		/**版本*/
		public String version = "";
		/**封面文件名*/
		public String coverFileName = "";
		/**封面网址*/
		public String coverUrl = "";
		/**书名*/
		public String title = "";
		/**售价（分）*/
		public int priceFen = -1;
	}

	/**课本分类*/
	public static class Category
	{
		/**分类名称*/
		public String title;
		/**书名列表*/
		public List<String> bookNames = new ArrayList<>();

		public Category(String title)
		{
			this.title = title;
		}
	}

	/**
	 * Holds one horizontal LinearLayout per row of tiles; BookTileClickListener casts every child
	 * to LinearLayout, so only such rows may be added here.
	 */
	public LinearLayout categoryLayout;
	public ArrayList<BookItem> books;
	public BookAdapter bookAdapter;
	public LayoutInflater inflater;
	/**
	 * Pixel height of the title area in each grid item, computed once in onViewCreated and applied
	 * in getView.
	 */
	public int itemHeight;
	/**
	 * Filled by onResponse from the category reply; the tab listener reaches each Category through
	 * its tab tag.
	 */
	public List<Category> categories;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_selectbook, container, false);
		// Kept so BookAdapter can inflate grid items later.
		this.inflater = inflater;
		this.pageName = "SelectBook";
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		activity.setBarTitles(MainApp.currentBook.bookName, "选择课本");
		categoryLayout  = rootView.findViewById(R.id.llBase);
		tabLayout = rootView.findViewById(R.id.tlTitle);
		GridView gv = rootView.findViewById(R.id.gvBooks);
		TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// The tag is the Category object attached in onResponse.
				Category category = (Category) tab.getTag();
				if (category != null && categories != null) {
					categoryLayout.removeAllViews();
					LinearLayout ll = null;
					// 去掉书名中的学段前缀
					String[] replaceArray = {"初中英语", "小学英语", "高中英语"};
					int i = 0;
					TextView first = null, def = null, tv;
					LinearLayout.LayoutParams lp;
					BookTileClickListener listener = new BookTileClickListener();
					for (String name : category.bookNames) {
						String short_name = name;
						for (String replace : replaceArray) {
							short_name = short_name.replace(replace, "");
						}
						// A new row starts at tiles 0, 3, 6 and so on; 7 names give rows of 3, 3
						// and 1.
						if (i%3==0) {
							ll = new LinearLayout(activity);
							ll.setOrientation(LinearLayout.HORIZONTAL);
							ll.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT
							));
							categoryLayout.addView(ll);
						}
						i++;
						lp = new LinearLayout.LayoutParams(
								0,
								LinearLayout.LayoutParams.WRAP_CONTENT,
								1.0f
						);
						lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
						tv = new TextView(activity);
						tv.setBackgroundColor(0xFFFFFFFF);
						tv.setGravity(Gravity.CENTER);
						tv.setLayoutParams(lp);
						tv.setPadding(
								getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
								getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
								getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
								getResources().getDimensionPixelSize(R.dimen.App_size_dp4)
						);
						tv.setText(short_name);
						tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
						// The tag keeps the full name with its prefix, and that full name is what
						// the tile click sends as bookname.
						tv.setTag(name);
						tv.setOnClickListener(listener);
						ll.addView(tv);
						// 要选中显示的课本
						if (def == null
								// 非“小学”
								&& (!category.title.contains("小学")
						        // 或者“小学三年级上册”
						        || short_name.contains("三年级上册"))
						) def = tv;
						// With the test above, a tab whose title contains 小学 defaults to its 三年级上册
						// tile, and any other tab to its first tile; first is the fallback when no
						// tile matches.
						if (first == null) {
							first = tv;
						}
					}
					// 每行按3个对齐，当列数小于3时补齐
					int remainder = i%3;
					// With 7 tiles the remainder is 1, so 2 weighted Spaces are added and the last
					// tile stays one third wide instead of stretching across the row.
					if (remainder > 0) {
						for (int j = 0; j < 3 - remainder; j++) {
							Space space = new Space(activity);
							lp = new LinearLayout.LayoutParams(
									0,
									LinearLayout.LayoutParams.WRAP_CONTENT,
									1.0f
							);
							lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
							space.setLayoutParams(lp);
							ll.addView(space);
						}
					}
					// Clicking the default tile in code highlights it and sends its book-list
					// request; an empty category builds no tiles and sends no request, so the grid
					// keeps the previous books.
					if (def == null) def = first;
					if (def != null) {
						listener.onClick(def);
					}
				}
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		};
		tabLayout.addOnTabSelectedListener(tabListener);

		// 书籍列表项高度计算
		Paint paint = new Paint();
		// 书名区域高度为三行文字
		final int item_ratio = 3;
		// 14sp converted to pixels, with 0.5 added before the size is set.
		paint.setTextSize(activity.getResources().getDisplayMetrics().scaledDensity * 14.0F + 0.5F);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// The ceiling is cast to int before multiplying: with ascent -26.4 and descent 7.0,
		// ceil(33.4) gives 34, and three lines make 102 px.
		int item_height = (int)Math.ceil(fm.descent + Math.abs(fm.ascent)) * item_ratio;
		this.itemHeight = item_height;

		String dir = MainApp.filesPath + "/app/";
		File d = new File(imageDir = dir);
		// If the directory is missing and can't be created, the method returns before any request
		// is sent and before the grid gets its adapter, so the page stays empty.
		if (!d.exists()) {
			if (!d.mkdirs()) {
				return;
			}
		}
		// Must exist before the category reply arrives, since onResponse clears and fills it.
		categories = new ArrayList<>();
		// 请求课本分类数据
		ApiRequest request = new ApiRequest(activity);
		HashMap<String, String> params = new HashMap<>();
		params.put("funcid", String.valueOf(61));
		params.put("marketid", "F");
		request.setParams(params);
		request.method = 1;
		request.url = "https://api.textbook.example/v3/bookdata/getbooktype";
		// The reply is handled by the what == 61 branch of onResponse.
		request.executeOnExecutor(ApiRequest.executor, new String[0]);
		books = new ArrayList<>();
		gv.setAdapter(this.bookAdapter = new BookAdapter());
		gv.setOnItemClickListener(new BookClickListener());
	}

	@Override
	public void onResponse(int what, String key, JSONArray result, String message, byte[] raw)
	{
		String lastTitle, title, bookName;
		if (what == 61) {
			categories.clear();
			if (result != null) {
				JSONArray r;
				lastTitle = "";
				Category category = null;
				for (int i = 0; i < result.length(); i++) {
					r = result.optJSONArray(i);
					title = r.optString(0, "");
					bookName = r.optString(1,"");
					// Rows with an empty title are skipped; because lastTitle starts empty, the
					// first kept row always creates a category, so category is non-null at the add
					// below.
					if (title.length() <= 0) continue;
					// Only adjacent rows merge: a title that comes back after another title starts
					// a second Category and a second tab.
					if (!title.equals(lastTitle)) {
						category = new Category(title);
						categories.add(category);
					}
					category.bookNames.add(bookName);
					lastTitle = title;
				}
			}
			TabLayout.Tab t, def = null;
			if (categories != null) {
				for (Category category : categories) {
					t = tabLayout.newTab();
					t.setText(category.title);
					t.setTag(category);
					// The first tab added is selected at once, which fires onTabSelected and a
					// book-list request; def.select() then picks the last title containing 小学 and
					// fires another, and the key check drops the earlier reply.
					tabLayout.addTab(t, tabLayout.getTabCount() == 0);
					if (category.title.contains("小学")) {
						def = t;
					}
				}
				if (def != null) def.select();
			}
		} else if (what == 62) {
			// A reply to an older tile click returns here before books is cleared.
			if (!bookListRequestKey.equals(key)) return;
			books.clear();
			books.trimToSize();
			if (result != null) {
				JSONArray v;
				for (int i = 0; i < result.length(); i++) {
					BookItem book = new BookItem();
					v = result.optJSONArray(i);
					book.id = v.optInt(0, 0);
					book.series = v.optString(1, "");
					book.version = v.optString(2, "");
					book.coverFileName = v.optString(3, "");
					book.coverUrl = v.optString(4, "");
					book.title = v.optString(5, "");
					book.priceFen = v.optInt(6, -1);
					books.add(book);
				}
			}
			bookAdapter.notifyDataSetChanged();
		}
	}

	public TabLayout tabLayout;
	/**
	 * Resets every text tile to white with the default text color, highlights the clicked one, and
	 * requests the book list for the full name in its tag.
	 */
	public class BookTileClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			for (int i = 0; i < categoryLayout.getChildCount(); i++) {
				LinearLayout ll = (LinearLayout) categoryLayout.getChildAt(i);
				for (int j = 0; j < ll.getChildCount(); j++) {
					if (ll.getChildAt(j) instanceof TextView) {
						((TextView) ll.getChildAt(j)).setBackgroundColor(0xFFFFFFFF);
						((TextView) ll.getChildAt(j)).setTextColor(getResources().getColor(R.color.colorAndroidText));
					}
				}
			}
			((TextView)view).setTextColor(0xFFFFFFFF);
			view.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
			String tag = (String)view.getTag();
			// 请求书籍列表数据
			ApiRequest t = new ApiRequest(activity);
			HashMap<String, String> params = new HashMap<>();
			params.put("funcid", String.valueOf(62));
			params.put("marketid", "F");
			params.put("bookname", tag);
			t.setParams(params);
			t.method = 1;
			t.url = "https://api.textbook.example/v3/bookdata/getbooklist";
			t.executeOnExecutor(ApiRequest.executor, new String[0]);
			// Records the key of the newest book-list request so onResponse can ignore replies to
			// earlier clicks.
			bookListRequestKey = t.requestKey;
		}
	}

	public String bookListRequestKey;
	/**
	 * A single instance serves the whole grid, so selectedBook is overwritten on each tap and the
	 * dialog confirms whichever book was tapped last.
	 */
	public class BookClickListener implements AdapterView.OnItemClickListener {
		public BookItem selectedBook;
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedBook = books.get(position);
			new ConfirmDialog(activity,
					new StringBuilder("您选择的是：").append(selectedBook.series).append("，").append(selectedBook.version).toString(),
					"确认课本", null, 8,
					new ConfirmListener()).show();
		}
		public class ConfirmListener implements ConfirmDialog.ConfirmDialogListener {
			@Override
			public void onResult(int button, int flag, String value)
			{
				// 8 is the flag this dialog was opened with; only button 1 with that flag stores
				// the book.
				if (flag == 8
						&& button == 1
				) {
					BookInfo.setCurrentBook(MainApp.instance, selectedBook.id);
					// All open activities are finished before Advert starts, so the new book is
					// read from a fresh start.
					MainApp.instance.finishAllActivities();
					Intent intent = new Intent(MainApp.instance, Advert.class);
					intent.putExtra("hasadv", 0);
					startActivity(intent);
				}
			}
		}
	}

	public class BookAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return books.size();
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
		public View getView(int position, View itemView, ViewGroup parent) {
			ViewHolder holder = null;
			// Holder pattern: a new item view gets its child views looked up once, and a reused
			// view gets them back from its tag.
			if (itemView == null) {
				itemView = inflater.inflate(R.layout.item_bookinfo, parent, false);
				holder = new ViewHolder();
				holder.cover = itemView.findViewById(R.id.ivBook);
				holder.name = itemView.findViewById(R.id.tvBook);
				holder.price = itemView.findViewById(R.id.tvPrice);
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			BookItem book = books.get(position);
			// 书籍封面文件
			String path = imageDir + book.coverFileName;
			File img = new File(path);
			// A missing, non-file or zero-length cover counts as not downloaded and is fetched
			// again.
			boolean needDownload = !(img.exists() && img.isFile() && img.length() > 0);
			// The tile remembers its book's cover, so a download finishing after the tile was
			// reused for another book leaves it alone.
			holder.cover.setTag(path);
			// A cover name that resolves outside imageDir is shown blank and never downloaded.
			if (!isInsideImageDir(img)) {
				holder.cover.setImageBitmap(null);
			} else if (!needDownload) {
				holder.cover.setImageBitmap(BitmapFactory.decodeFile(path));
			} else {
				ImageView imageView = holder.cover;
				String url = book.coverUrl;
				String file = path;
				// The reused tile shows no earlier book's cover while this one downloads.
				imageView.setImageBitmap(null);
				// 图片下载完成后加载到图片控件
				ImageLoadTask t = new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
												@Override
												public void onBitmapLoaded(Bitmap cover)
												{
													// If the tile was reused for book B, its tag now
													// holds B's path, so book A's late download finds no
													// match and leaves the tile alone.
													if (file.equals(imageView.getTag())) {
														imageView.setImageBitmap(cover);
													}
												}
											}, true);
				t.executeOnExecutor(ApiRequest.executor, url, file);
			}
			// The title area is fixed to itemHeight, three lines of 14sp text, placed below the
			// cover.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					itemHeight
			);
			lp.addRule(RelativeLayout.BELOW, R.id.ivBook);
			holder.name.setLayoutParams(lp);
			holder.name.setText(book.title);
			// 1250 fen shows as "￥12.50元"; 0 or -1 hides the price and clears its text.
			if (book.priceFen > 0) {
				holder.price.setVisibility(View.VISIBLE);
				holder.price.setText(String.format(Locale.CHINESE, "￥%.2f元", book.priceFen / 100.0));
			} else {
				holder.price.setVisibility(View.GONE);
				holder.price.setText("");
			}
			return itemView;
		}

		public class ViewHolder
		{
			public ImageView cover;
			public TextView name;
			public TextView price;
		}
	}

	public String imageDir;

	/**
	 * Canonical paths resolve ".." and links before comparing. The appended separator stops a
	 * sibling such as ".../app2/x" from matching the base ".../app". Any IOException counts as
	 * outside.
	 */
	private boolean isInsideImageDir(File file)
	{
		try {
			String base = new File(imageDir).getCanonicalPath();
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
