/*
 * Shows one note of the current unit, chosen by StudyingIndex, as HTML in a web view, with its
 * title in a text view and the bar. Before loading, showNote points image sources at files cached
 * under the book's Notes folder; images that are not cached are handed to ImageLoadTask along with
 * their local path. It also stores a studied-item message in shared preferences. When the unit has
 * several notes, the buttons step through that unit's notes. With a single note, they step between
 * units, which go back through the list screen. The list and index must already be filled by the
 * list screen.
 */
package com.nordetor.mjxxyytbx.columns.notes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.ImageLoadTask;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.MyWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class notesMain extends BaseFragment {
    public final BookInfo.UnitInfo unitInfo;
    public MyWebView webView;
    public TextView titleView;
    public String notePath;

    public notesMain()
    {
        // The unit is captured once, so the unit menu and unit buttons switch units by updating
        // MainApp.currentBook and navigating, not by changing this field.
        unitInfo=MainApp.currentBook.currentUnit;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        pageName="NotesMain";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notesmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setBarTitles("学霸笔记",unitInfo.unitname);

        webView=rootView.findViewById(R.id.wvText);
        titleView=rootView.findViewById(R.id.tvTitle);

        File parent;
        // One cache folder per book, for example filesPath + "/book7/Notes/" when bookId is 7;
        // images are looked up and saved under this path.
        notePath=MainApp.filesPath+"/book"+MainApp.currentBook.bookId+"/Notes/";
        parent=new File(notePath);
        if(!parent.exists()) {
            // If the folder cannot be created, nothing is shown and no buttons are wired.
            if(!parent.mkdirs()) return;
        }
        showNote();
    }

    public void showNote()
    {
        // StudyingIndex must be a valid index into m_noteslist; the list screen and the buttons
        // below keep it in range.
        HashMap<String,Object> n=unitInfo.m_noteslist.get(unitInfo.StudyingIndex);
        String title=(String)n.get("NoteTitle");
        String data=(String)n.get("NoteData");
        activity.setBarTitles(unitInfo.unitname,title);
        // With no HTML, only the bar title changes; the page is not loaded and the buttons keep
        // their earlier listeners.
        if(data==null) return;
        String p,img;
        if(data.contains("<img")) {
            // The first piece is the text before any image tag, so only pieces after it are
            // treated as tags.
            String[] imgs=data.split("<img");
            int i=0;
            for(String s:imgs) {
                if(i++>0) {
                    img = s;
                    int j=img.indexOf("/>");
                    if(j>0) {
                        img=img.substring(0,j);
                        // Takes the first double-quoted value in the tag. Example: img/b.png?v=2
                        // gives the name b.png after the last slash and the query are removed, and
                        // the path notePath + "b.png".
                        Matcher matcher = Pattern.compile("(?<=\").*?(?=\")").matcher(img);
                        if(matcher.find()) {
                            img=matcher.group();
                            p=img.substring(img.lastIndexOf('/')+1);
                            // 去掉查询参数
                            int q=p.indexOf('?');
                            if(q>=0)
                                p=p.substring(0, q);
                            p=notePath+p;
                            File f = new File(p);
                            // Only a non-empty existing file replaces the address in the HTML;
                            // otherwise the page keeps the remote address for now, and the task is
                            // given that address and the local path.
                            if (f.exists() && f.isFile() && f.length() > 0) {
                                // 文件已存在，直接填充内容。
                                data=data.replace(img,"file:///"+p);
                            } else // 文件不存在，从网上下载。
                                new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap) {
                                    }// 这里不需要加显示任何内容。
                                }, true).executeOnExecutor(ApiRequest.executor, img, p);
                        }
                    }
                }
            }
        }
        titleView.setText(Html.fromHtml(title));
        // Every image gets a style that caps its width at the page width and keeps its
        // proportions.
        data=data.replace("<img","<img style=\"max-width:100%;height:auto\"");
        // A file: base URL lets the page read the cached images by their file: addresses.
        webView.loadDataWithBaseURL("file://"+notePath,data,"text/html",StandardCharsets.UTF_8.name(),null);
        // Each shown note overwrites the ItemStudied entry for the activity's pendingFlag, so only
        // the latest note is kept.
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = sp.edit();
        edt.putString("ItemStudied" + activity.pendingFlag,
                "您学习了笔记“" + title + "”");
        edt.apply();

        // Several notes means the controls move between notes; otherwise they move between units.
        // Listeners are set again on each showNote call, which replaces the earlier ones.
        if(unitInfo.m_noteslist.size()>1) {
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(popupWindow!=null)//弹出窗口可见，不响应。
                        return;
                    activity.dismissOverlays();
                    activity.navController.navigate(R.id.id_noteslist, null, null);
                }
            });

            Button btPre=rootView.findViewById(R.id.btPre);
            // On the first note the previous button becomes a way back to the list, and its click
            // handler below follows the same rule.
            if (unitInfo.StudyingIndex == 0)
                btPre.setText("返回笔记列表");
            else
                btPre.setText("上一篇笔记");
            btPre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.dismissOverlays();
                    // An index below 1 returns to the list; otherwise the index goes down and the
                    // same fragment redraws without navigating.
                    if (unitInfo.m_noteslist==null||unitInfo.StudyingIndex < 1)
                        activity.navController.navigate(R.id.id_noteslist,null,null);
                    else {
                        activity.dismissOverlays();
                        unitInfo.StudyingIndex--;
                        showNote();
                    }
                }
            });

            Button btNext=rootView.findViewById(R.id.btNext);
            // On the last note the next button returns to the list. Example: with three notes,
            // index 2 is last.
            if (unitInfo.StudyingIndex == unitInfo.m_noteslist.size() - 1)
                btNext.setText("返回笔记列表");
            else
                btNext.setText("下一篇笔记");
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.dismissOverlays();
                    if (unitInfo.m_noteslist == null || unitInfo.StudyingIndex >= unitInfo.m_noteslist.size() - 1)
                        activity.navController.navigate(R.id.id_noteslist,null,null);
                    else {
                        activity.dismissOverlays();
                        unitInfo.StudyingIndex++;
                        showNote();
                    }
                }
            });

            rootView.findViewById(R.id.ivMenu).setOnClickListener(new NoteMenuClickListener());
        }else{
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(popupWindow!=null)
                        return;
                    activity.dismissOverlays();
                    activity.navController.navigate(R.id.id_notesunit,null,null);
                }
            });

            Button btPre=rootView.findViewById(R.id.btPre);
            if(MainApp.currentBook.unitIndex==0)
                btPre.setText("返回单元列表");
            else
                btPre.setText("上一单元笔记");
            btPre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.dismissOverlays();
                    // With no unit list, or on the first unit, the button leads back to the unit
                    // list.
                    if(MainApp.currentBook.units==null||MainApp.currentBook.unitIndex<1)
                        activity.navController.navigate(R.id.id_notesunit,null,null);
                    else{
                        BookInfo.UnitInfo unitInfo=MainApp.currentBook.units.get(MainApp.currentBook.unitIndex-1);
                        // A unit whose userType is zero or below opens the purchase dialog, and
                        // the current unit stays selected.
                        if(unitInfo.userType<=0)
                            new PurchaseDialog(activity).show();
                        else{
                            // Both unitIndex and currentUnit are updated before navigating, so the
                            // list screen builds with the new unit.
                            MainApp.currentBook.unitIndex--;
                            MainApp.currentBook.currentUnit=unitInfo;
                            activity.navController.navigate(R.id.id_noteslist,null,null);
                        }
                    }
                }
            });

            Button btNext=rootView.findViewById(R.id.btNext);
            if(MainApp.currentBook.unitIndex==MainApp.currentBook.units.size()-1)
                btNext.setText("返回单元列表");
            else
                btNext.setText("下一单元笔记");
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.dismissOverlays();
                    if(MainApp.currentBook.units==null||MainApp.currentBook.unitIndex>=MainApp.currentBook.units.size()-1)
                        activity.navController.navigate(R.id.id_notesunit,null,null);
                    else{
                        BookInfo.UnitInfo unitInfo=MainApp.currentBook.units.get(MainApp.currentBook.unitIndex+1);
                        if(unitInfo.userType<=0)
                            new PurchaseDialog(activity).show();
                        else{
                            MainApp.currentBook.unitIndex++;
                            MainApp.currentBook.currentUnit=unitInfo;
                            activity.navController.navigate(R.id.id_noteslist,null,null);
                        }
                    }
                }
            });

            rootView.findViewById(R.id.ivMenu).setOnClickListener(new UnitMenuClickListener());
        }
    }

    public class NoteMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (unitInfo.m_noteslist == null)
                return;
            activity.dismissOverlays();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();
            int gi = 0;
            // Item ids start at 1 while menu order starts at 0. Example: the third note gets id 3,
            // and the click handler maps that back to index 2.
            for (int mi = 0, mc = unitInfo.m_noteslist.size(); mi < mc; mi++) {    // 增加菜单项
                String title = (String) unitInfo.m_noteslist.get(mi).get("NoteTitle");
                gi++;
                menu.add(0, gi, mi, title);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.dismissOverlays();
                    unitInfo.StudyingIndex = menuItem.getItemId() - 1;
                    showNote();
                    return true;
                }
            });
            popupMenu.show(); // 显示菜单
            return;
        }
    }

    public class UnitMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view)
        {
            if(MainApp.currentBook.units==null)
                return;
            activity.dismissOverlays();
            PopupMenu popupMenu=new PopupMenu(activity,view);
            Menu menu=popupMenu.getMenu();
            int gi=0;
            for(int mi=0,mc=MainApp.currentBook.units.size();mi<mc;mi++){    // 增加菜单项
                BookInfo.UnitInfo ui=MainApp.currentBook.units.get(mi);
                String title=ui.unitname;
                String ut=ui.unittitle;
                // When the name and title differ, both are shown, separated by a space; when they
                // match, the name is shown once.
                if(title==null||(!title.equals(ut)))
                    title= title+" "+ut;
                // gi+++1 parses as (gi++) + 1, so ids again run from 1 and units with userType of
                // zero or below appear disabled.
                MenuItem mit=menu.add(0,gi+++1,mi,title);
                if(ui.userType<=0)
                    mit.setEnabled(false);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.dismissOverlays();
                    int i=menuItem.getItemId();
                    // The id minus one is the unit's position in units, and it becomes both the
                    // new unitIndex and currentUnit.
                    BookInfo.UnitInfo unitInfo=MainApp.currentBook.units.get(i-1);
                    MainApp.currentBook.unitIndex=i-1;
                    MainApp.currentBook.currentUnit=unitInfo;
                    activity.navController.navigate(R.id.id_noteslist,null,null);
                    return true;
                }
            });
            popupMenu.show();// 显示菜单
        }
    }
}
