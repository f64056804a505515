/*
 * Shows the videos of the unit held in MainApp.currentBook.currentUnit as a list, loading them
 * once and keeping them in that unit's m_songlist. onViewCreated either binds the stored list at
 * once or shows a waiting popup and sends request 149. onResponse turns each returned row into a
 * map of fields, appends it, binds the list and closes the popup. SongViewBinder draws the lock,
 * background colour and free mark from each row's UserType, and SongItemClickListener uses the
 * same value to choose between the purchase dialog and opening the song page.
 */
package com.nordetor.mjxxyytbx.columns.song;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.audio.ScoreUtil;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class songList extends BaseFragment {
	public ListView listView;

	/**
	 * Read once when the fragment is created, so songUnit's click handler must set currentUnit
	 * before navigating here; a later reassignment of currentUnit does not reach this instance.
	 */
	public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		pageName = "SongList";
		return inflater.inflate(R.layout.fragment_videolist, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes a waiting popup that is still showing when the view goes away, for example when
		// the user leaves before request 149 answers.
		if (null != popupWindow) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// A missing unit only shows a toast and returns before super.onViewCreated, so no title or list is
		// set up.
		if(unitInfo == null) {
			Toast.makeText(getContext(), "单元信息出错。", Toast.LENGTH_LONG).show();
			return;
		}
		super.onViewCreated(view, savedInstanceState);
		hostActivity.setBarTitles("视频学习", unitInfo.unitname);

		listView = rootView.findViewById(R.id.lvSectionlist);

		// An empty list counts as not loaded, so a unit whose earlier request returned nothing is
		// requested again on the next visit.
		if (unitInfo.m_songlist != null && unitInfo.m_songlist.size() > 0)
			populateSongList();
		else {
			popupWindow = new PopupWindow();
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			View waiting = View.inflate(getContext(), R.layout.popwindow_waiting, null);
			popupWindow.setContentView(waiting);
			popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

			if (unitInfo.m_songlist != null){
				unitInfo.m_songlist.clear();
				unitInfo.m_songlist.trimToSize();
				unitInfo.m_songlist = null;
			}

			// A fresh empty list must exist before the request, because onResponse appends to it
			// without a null check.
			unitInfo.m_songlist = new ArrayList<>();

			ApiRequest apiRequest = new ApiRequest(hostActivity);
			// Request id 149 must match the what_id checked in onResponse.
			apiRequest.request(String.valueOf(149),
					String.valueOf(MainApp.currentBook.bookId),
					String.valueOf(unitInfo._id));
		}
	}

	@Override
	public void onResponse(int what_id, String msg, JSONArray jsonData, String strData, byte[] binData) {
		if (what_id == 149) {       //获取视频目录列表
			if (jsonData != null) {
				// Each row is a positional array: id, name, file name, URL, media type, script,
				// part index, sub name, video type; a missing cell falls back to 0 or an empty
				// string.
				for (int i = 0; i < jsonData.length(); ++i) {
					JSONArray row = jsonData.optJSONArray(i);
					int nvid = row.optInt(0, 0);
					String svideoname = row.optString(1, "");
					String sfilename = row.optString(2, "");
					String sfileurl = row.optString(3, "");
					int nmediatype = row.optInt(4, 0);
					String sscript = row.optString(5, "");
					int nindex = row.optInt(6, 0);
					String ssubname = row.optString(7, "");
					int nvideotype = row.optInt(8, 0);

					int userType;
					// With ads disabled every row gets 102 and with an unlocked book 101;
					// otherwise the first freecount rows get 1 (free) and the rest 0 (locked),
					// e.g. freecount 2 over four rows gives 1, 1, 0, 0.
					if (MainApp.adsDisabled)		//去广告
						userType = 102;
					else if (MainApp.currentBook.unlocked)
						userType = 101;
					else
						userType = i < unitInfo.freecount ? 1 : 0;

					HashMap<String, Object> sectionInfo = new HashMap<>();
					sectionInfo.put("VideoID", nvid);           //视频句子ID
					sectionInfo.put("VideoName", svideoname);   //视频名称
					sectionInfo.put("SubName", ssubname);       //视频子名称
					sectionInfo.put("FileName", sfilename);     //视频文件名
					sectionInfo.put("FileURL", sfileurl);       //下载地址
					sectionInfo.put("MediaType", nmediatype);   //媒体类型
					sectionInfo.put("VideoType", nvideotype);   //视频类型
					sectionInfo.put("UserType", userType);      //用户类型
					sectionInfo.put("Script", sscript);         //视频文本
					sectionInfo.put("Part", nindex);
					unitInfo.m_songlist.add(sectionInfo);
				}

				populateSongList();
			}

			// The popup closes even when jsonData is null, which leaves m_songlist empty so the
			// next visit asks again.
			if (null != popupWindow) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
	}

	/**
	 * Binds m_songlist to the ListView: UserType goes to the row layout rlSection, and VideoName
	 * and SubName go to the two text views, all drawn through SongViewBinder.
	 */
	public final void populateSongList() {
		//上下文, ListData, 视图类型, Map的key, 视图
		SimpleAdapter adapter = new SimpleAdapter(hostActivity, unitInfo.m_songlist, R.layout.item_videosection,
				new String[]{"UserType", "VideoName", "SubName"},
				new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
		adapter.setViewBinder(new SongViewBinder());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new SongItemClickListener());
	}

	public static class SongViewBinder implements SimpleAdapter.ViewBinder {
		/**
		 * Returning true marks the view as handled here; false lets SimpleAdapter bind it its own
		 * way.
		 */
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			if((view instanceof TextView) & (data instanceof String)) {
				((TextView) view).setText((String)data);
				return true;
			}
			else if(view instanceof RelativeLayout && data instanceof Integer) {
				RelativeLayout rLayout = (RelativeLayout) view;
				int iUserType = (int)data;
				ImageView ivLock = rLayout.findViewById(R.id.ivLock);
				TextView tvFree = rLayout.findViewById(R.id.tvFree);
				// 0 gives the dark background with the lock and no free mark; 1 to 99 gives the
				// normal background with the free mark; 100 and above (101, 102) shows neither
				// lock nor free mark.
				if (iUserType == 0) {
					rLayout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
					ivLock.setVisibility(View.VISIBLE);
				} else {
					rLayout.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
					ivLock.setVisibility(View.GONE);
					if (iUserType < 100) {
						tvFree.setVisibility(View.VISIBLE);
						return true;
					}
				}
				tvFree.setVisibility(View.GONE);
				return true;
			}
			return false;
		}
	}

	public class SongItemClickListener implements AdapterView.OnItemClickListener {
		public SongItemClickListener(){}

		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			//用getItemAtPosition(position)方法获取ListView中的item
			HashMap<String, Object> songInfo = (HashMap<String, Object>)parent.getItemAtPosition(position);
			if (songInfo == null)
				return;

			// UserType is read back through its string form, passing 0 as the fallback value; 0 or
			// below opens the purchase dialog.
			int userType = ScoreUtil.toInt(String.valueOf(songInfo.get("UserType")), 0);
			if (userType <= 0){     //有权限限制时
				PurchaseDialog dlg = new PurchaseDialog(hostActivity);
				dlg.show();
			}else {                 //学习当前视频
				hostActivity.dismissOverlays();
				// Records the tapped row's position in m_songlist before navigating to the song
				// page.
				unitInfo.StudyingIndex = position;
				hostActivity.navController.navigate(R.id.id_songmain, null, null);
			}
		}
	}
}
