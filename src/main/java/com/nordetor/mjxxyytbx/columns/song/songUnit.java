/*
 * Lists the current book's units that have song or video content, loading the unit list with
 * request 100 when MainApp.currentBook.units is null or empty and otherwise reusing it.
 * populateUnitList filters the units, fills in each one's display name and access level, stores
 * the filtered list as currentBook.songUnits and binds it through UnitAdapter. UnitAdapter shows
 * each unit's cover from the book's unit folder, downloading it first when the file is not there,
 * and setUnitImage marks locked and free units. Tapping an unlocked unit sets
 * currentBook.currentUnit and unitIndex and opens the song list; a locked one opens the purchase
 * dialog.
 */
package com.nordetor.mjxxyytbx.columns.song;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.ImageLoadTask;
import app.audio.ScoreUtil;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo.UnitInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class songUnit extends BaseFragment {
	public ListView listView;
	public String bookPath;

	public songUnit() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		pageName = "SongUnit";
		return inflater.inflate(R.layout.fragment_dictationunit, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (null != popupWindow) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		hostActivity.setBarTitles(MainApp.currentBook.bookName, "视频学习");
		listView = rootView.findViewById(R.id.lvUnitlist);
		// Covers live at bookPath + unit.photo; if this folder can't be created the page returns
		// with no list and no request.
		bookPath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/unit/";
		File file = new File(bookPath);
		if (!file.exists()) {
			if (!file.mkdirs()) return;
		}
		// Units already loaded by an earlier visit are reused; a null or empty list triggers
		// request 100 behind a waiting popup.
		if (MainApp.currentBook.units != null && MainApp.currentBook.units.size() > 0) {
			populateUnitList();
		} else {
			popupWindow = new PopupWindow();
			popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			View waiting = View.inflate(getContext(), R.layout.popwindow_waiting, null);
			popupWindow.setContentView(waiting);
			popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			ApiRequest apiRequest = new ApiRequest(hostActivity);
			// Request id 100 must match the what_id checked in onResponse.
			apiRequest.request(String.valueOf(100));
		}
	}

	public void onResponse(int what_id, String msg, JSONArray jsonData, String strData, byte[] binData) {
		if (what_id == 100) {       //获取章节列表
			if (jsonData != null) {
				Gson jsonToBean = new Gson();
				// Gson fills UnitInfo fields by matching JSON names, and the result replaces the
				// book's previous unit list.
				MainApp.currentBook.units = jsonToBean.fromJson(jsonData.toString(), new TypeToken<ArrayList<UnitInfo>>() {}.getType());
				populateUnitList();
			}

			// The popup closes even when jsonData is null, leaving the list unbound.
			if (null != popupWindow) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
	}

	public final void populateUnitList() {
		if (MainApp.currentBook.units.size() > 0) {
			ArrayList<UnitInfo> mUnittitlelist = new ArrayList<>();
			for (int i = 0; i < MainApp.currentBook.units.size(); ++i) {
				UnitInfo unit = MainApp.currentBook.units.get(i);
				// _index keeps the position in the full units list. Adapter positions and
				// unitIndex refer to the filtered list.
				unit._index = i;
				if (unit.is_song > 0 || unit.is_video > 0) {//只显示有歌曲或视频内容的单元
					// fullName avoids showing the same text twice: unitname "Unit 1" with
					// unittitle "Unit 1" stays "Unit 1", while unittitle "Colours" gives "Unit 1
					// Colours".
					unit.fullName = unit.unittitle.equals(unit.unitname) ? unit.unitname : unit.unitname + " " + unit.unittitle;
					// Otherwise userType is 2 - is_song: is_song 0 gives 2 and 1 gives 1, both
					// free; is_song 2 gives 0, which is locked, and any larger value is negative
					// and also locked.
					if (MainApp.adsDisabled)            //去广告
						unit.userType = 102;
					else if (MainApp.currentBook.unlocked)
						unit.userType = 101;
					else
						unit.userType = 2 - unit.is_song;
					mUnittitlelist.add(unit);
				}
			}
			//存一个全局变量
			MainApp.currentBook.songUnits = mUnittitlelist;

			//传递数据和界面组件之间的桥梁
			UnitAdapter mAdapter = new UnitAdapter(getContext(), mUnittitlelist);
			//把适配器绑定到ListView组件之上
			listView.setAdapter(mAdapter);
			//为ListView组件添加点击监听器
			listView.setOnItemClickListener(new UnitItemClickListener());
		} else {
			// Only an empty unit list shows this toast; a book whose units all lack song and video
			// content gets an empty list and no message.
			Toast.makeText(getContext(),"没有单元信息。",Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * userType 0 or below draws the lock over the cover; the free mark shows only for 1 to 99, so
	 * 101 and 102 hide it as INVISIBLE, keeping its space.
	 */
	public static void setUnitImage(songUnit fragment, Bitmap bitmap, int userType, ImageView image, LinearLayout layout) {
		int iconSize = fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
		Bitmap bmp = bitmap;
		if(userType <= 0) {     //无权限，在封面上叠加锁定图标
			Bitmap lock = ScoreUtil.decodeResource(fragment.hostActivity, R.drawable.ic_locked, iconSize, iconSize, false);
			Bitmap square = ScoreUtil.decodeResource(fragment.hostActivity, R.drawable.ic_square, iconSize, iconSize, false);
			// Unlocked units show the bitmap as given; locked ones show what
			// ScoreUtil.overlayBitmap returns for the cover with the lock icon.
			bmp = ScoreUtil.overlayBitmap(bitmap, lock, 90, 0.5f);
		}
		image.setImageBitmap(bmp);
		//如果免费
		TextView tvFree = layout.findViewById(R.id.tvFree);
		if(tvFree != null) {
			if (userType > 0 && userType < 100)
				tvFree.setVisibility(View.VISIBLE);
			else
				tvFree.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 自定义的适配器继承自BaseAdapter
	 */
	public class UnitAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		/**
		 * The filtered list that is also stored in currentBook.songUnits, so adapter positions
		 * match that list and not currentBook.units.
		 */
		public ArrayList<UnitInfo> units;

		public UnitAdapter(Context context, ArrayList<UnitInfo> units) {
			//数据源
			this.units = units;
			//通过LayoutInflater加载布局
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return units.size();
		}

		@Override
		public Object getItem(int position) {
			return units.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		//===========================================================
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				//调用inflate(int layoutId,ViewGroup parent);
				//表示此布局文件应用于param2(当前的ListView)组件中
				convertView = inflater.inflate(R.layout.item_smallpicture_unit, parent, false);
				holder = new ViewHolder();
				//通过 findViewById()查找指定component
				holder.layout = (LinearLayout)convertView.findViewById(R.id.llBase);
				holder.image = (ImageView) convertView.findViewById(R.id.ivUnitface);
				holder.textEn = (TextView) convertView.findViewById(R.id.tven);
				holder.textCn = (TextView) convertView.findViewById(R.id.tvcn);
				holder.tvFree = (TextView) convertView.findViewById(R.id.tvFree);
				//给View添加一个Tag，把ViewHolder内的数据存储在tag中
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final UnitInfo unit = units.get(position);
			//设置显示位图
			final String pathname = bookPath + unit.photo;
			File file = new File(pathname);
			// A missing path, a path that is not a regular file, or an empty file all count as not
			// cached, so a zero-byte leftover is fetched again to the same path.
			boolean bLoad = !file.exists() || !file.isFile() || file.length() <= 0;
			// The image is tagged with the cover it shows, so a late download for a recycled row
			// leaves the row alone.
			holder.image.setTag(pathname);
			if (bLoad) {
				// The task runs on ApiRequest.executor with unit.photourl and the target pathname,
				// and the callback draws the cover once the bitmap arrives.
				new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap) {
						if (!pathname.equals(holder.image.getTag())) return;
						setUnitImage(songUnit.this, bitmap, unit.userType, holder.image, holder.layout);
					}
				},true).executeOnExecutor(ApiRequest.executor, unit.photourl, pathname);
			} else {
				// A cached cover is decoded on the calling thread at full size, with no sampling
				// options.
				Bitmap bitmap = BitmapFactory.decodeFile(pathname);
				setUnitImage(songUnit.this, bitmap, unit.userType, holder.image, holder.layout);
			}

			//设置文本内容
			holder.textEn.setText(unit.fullName);
			holder.textCn.setText(unit.namecn);
			return convertView;
		}

		/**
		 * 优化listview item加载，
		 * 避免每次在getView()作大量的findViewById操作
		 * 使用ViewHolder减缓ListView滚动卡顿的提升工作效率
		 */
		public class ViewHolder{//声明5个内部成员
			public LinearLayout layout;
			public ImageView image;//封面图片
			public TextView textEn;//英文名称
			public TextView textCn;//中文名称
			public TextView tvFree;//免费标志
		}
	}

	/**
	 * 为列表的每一项添加点击监听器，
	 * 实现OnItemClickListener接口的onItemClick方法
	 */
	public class UnitItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			//用getItemAtPosition(position)方法获取ListView中的item
			UnitInfo unit = (UnitInfo)parent.getItemAtPosition(position);
			if (unit == null)
				return;

			// userType was set in populateUnitList; 0 or below means the unit is locked.
			int userType = unit.userType;
			if (userType <= 0){     //有权限限制时
				PurchaseDialog dlg = new PurchaseDialog(hostActivity);
				dlg.show();
			}else {             //显示当前单元的视频句子
				hostActivity.dismissOverlays();
				// currentUnit must be set before navigating, because songList reads it into its
				// unitInfo field when it is created; unitIndex is the position in the filtered
				// list, not the unit's _index.
				MainApp.currentBook.currentUnit = unit;
				MainApp.currentBook.unitIndex = position;
				hostActivity.navController.navigate(R.id.id_songlist, null, null);
			}
		}
	}
}
