/*
 * Lists the videos of MainApp.currentBook.currentUnit from its m_songlist rows and opens videoMain
 * at the tapped position. The unit is read once when the view is created, so it must already be
 * set. Each row's "UserType" both feeds the row's view and decides whether a tap is allowed.
 */
package com.nordetor.mjxxyytbx.columns.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.core.main.PurchaseDialog;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.song.songList;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.util.HashMap;

/**
 * The videos of the unit that songList loaded, each opening videoMain; locked ones open the
 * purchase dialog, as in songList.
 */
public class VideoList extends BaseFragment implements AdapterView.OnItemClickListener {
    public BookInfo.UnitInfo unitInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "VideoList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unitInfo = MainApp.currentBook.currentUnit;
        mainActivity.setBarTitles(getString(R.string.song_videos), unitInfo.unitname);
        // Each row's "UserType" value goes to rlSection, "VideoName" to tvSectionName and
        // "SubName" to tvSubName. songList's binder handles the values, including the number bound
        // to a layout.
        SimpleAdapter adapter = new SimpleAdapter(mainActivity, unitInfo.m_songlist, R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        adapter.setViewBinder(new songList.SongViewBinder());
        ListView list = view.findViewById(R.id.lvSectionlist);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, Object> row = unitInfo.m_songlist.get(position);
        // The value is cast to int, so rows must hold an Integer under "UserType". Zero or less
        // counts as locked.
        if ((int) row.get("UserType") <= 0) {
            new PurchaseDialog(mainActivity).show();
        } else {
            mainActivity.dismissOverlays();
            // videoMain reads StudyingIndex to find its video, and steps on from it at the end of
            // playback.
            unitInfo.StudyingIndex = position;
            mainActivity.navController.navigate(R.id.id_videomain, null, null);
        }
    }
}
