/*
 * Prepares one unit's exercise session behind a non-touchable loading popup. It requests a fresh
 * exercise list (funcid 128) and, when the unit has no list in memory, its last stored list
 * (funcid 127). onResponse turns each response's JSON rows into ExerciseItems and queues downloads
 * of image and audio files not yet known, counting them in loadTotal and loadedCount.
 * finishLoading runs when both lists have arrived and every queued download is done: it removes
 * the popup and enables the buttons. The Start button sends the fresh item ids to the server and
 * opens the first question's screen; Try again resets and reuses the stored list; Check opens the
 * finish screen.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.audio.ScoreUtil;
import app.common.core.model.ExerciseItem;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.DownloadTask;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo.UnitInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerStart extends BaseFragment {
    /**
     * Read once when the fragment is built; the menu later changes
     * MainApp.currentBook.currentUnit, not this field.
     */
    public final UnitInfo unit = MainApp.currentBook.currentUnit;
    public ArrayList<ExerciseItem> exerciseItems ;
    public Button startButton, tryAgainButton, checkButton;
    public ProgressBar progressBar;
    /**
     * File names already in the book folders or already queued, so a name shared by several
     * questions is downloaded at most once.
     */
    public List<String> loadedImages,loadedAudios;
    public String imagePath,audioPath;
    /**
     * loadTotal counts downloads accepted by loadResource and loadedCount counts finished ones;
     * they drive the progress bar and the finish check.
     */
    public int loadTotal,loadedCount;
    /**
     * finishLoading needs both flags true, so neither response alone can end loading.
     */
    public boolean exerListLoaded,lastExerLoaded;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pageName="ExerStart";
        return inflater.inflate(R.layout.fragment_exerstart,container,false);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(popupWindow!=null) {
            popupWindow.dismiss();
            popupWindow=null;
        }
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title pair depends on the unit id.
        if (unit._id == -400)
            activity.setBarTitles("错题本", "开始练习");
        else
            activity.setBarTitles("同步练习", "开始练习");

        // While popupWindow is non-null, loading is in progress; the back and menu handlers test
        // this field and ignore clicks until finishLoading sets it to null.
        popupWindow=new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(false);
        final View contentView = View.inflate(getContext(), R.layout.popwindow_loading, null);
        progressBar = contentView.findViewById(R.id.pbLoading);
        progressBar.setProgress(0);
        popupWindow.setContentView(contentView);
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        exerciseItems=new ArrayList<>();
        // Both paths end in "/" so a bare file name can be appended to them directly.
        imagePath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/img/";
        audioPath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/";
        // The names returned by ScoreUtil.listFiles seed the lists that the download switch checks
        // before it queues a file.
        loadedImages=ScoreUtil.listFiles(imagePath);
        loadedAudios=ScoreUtil.listFiles(audioPath);
        loadTotal=0;loadedCount=0;

        // The last stored list is fetched only when the unit has none in memory; otherwise that
        // half of loading counts as done at once.
        if(unit.m_exerlist==null||unit.m_exerlist.size()==0) {
            lastExerLoaded=false;
            ApiRequest request = new ApiRequest(activity);
            HashMap<String, String> params = new HashMap<>();
            params.put("funcid", String.valueOf(127));
            params.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));
            request.setParams(params);
            request.method = 1;
            request.url = "https://api.learning.example/v3/exerdata/getlastexer";
            request.executeOnExecutor(ApiRequest.executor);
        }else lastExerLoaded=true;

        // The fresh list is always requested, whether or not a stored list exists.
        exerListLoaded=false;
        ApiRequest request = new ApiRequest(activity);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", String.valueOf(128));
        params.put("marketid", "F");
        params.put("bookid", String.valueOf(MainApp.currentBook.bookId));
        params.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));
        params.put("type", "0");
        params.put("typelist", "(1,2,3,4,5,6,7,8,9,11,14,15,16)");
        params.put("count", "20");
        params.put("random", "1");
        request.setParams(params);
        request.method = 1;
        request.url = "https://api.learning.example/v3/exerdata/exerlist";
        request.executeOnExecutor(ApiRequest.executor);

        final TextView title = rootView.findViewById(R.id.tvTitle);
        startButton = rootView.findViewById(R.id.btStart);
        checkButton = rootView.findViewById(R.id.btCheck);
        title.setText(unit.fullName);

        // Records a summary line under a key suffixed with activity.pendingFlag; apply() writes it
        // in the background.
        SharedPreferences settings = activity.getApplicationContext().
                getSharedPreferences("YSMJFiles",android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putString("ItemStudied" + activity.pendingFlag, "您做了 " + unit.fullName + " 的练习。");
        ed.apply();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Back is ignored while the loading popup is still up.
                    if(popupWindow !=null)return;
                    activity.dismissOverlays();
                    activity.navController.navigate(R.id.id_exerciseunit, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        // All three buttons stay disabled until finishLoading enables them.
        startButton.setEnabled(false);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissOverlays();
                // Start discards any stored list and makes the fresh items the unit's list. When
                // that list is empty, the server is still told but no screen opens.
                unit.m_exerlist=exerciseItems;
                startPracticing();
                if(unit.m_exerlist.size()>0) {
                    unit.StudyingIndex = 0;
                    unit.m_Exerstate = 0;
                    unit.m_ExerStarttime = new Date();
                    showFirstExercise(exerStart.this);
                }
            }
        });
        tryAgainButton = rootView.findViewById(R.id.btTryagain);
        tryAgainButton.setEnabled(false);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Try again reuses the stored list. Each item's score and percent go back to -1
                // and its answer to empty, so the next run starts from the first question.
                if(!lastExerLoaded) return;
                activity.dismissOverlays();
                int count = unit.m_exerlist.size();
                if (count>0) {
                    for(ExerciseItem exercise:unit.m_exerlist){
                        exercise.score=-1;
                        exercise.userAnswer="";
                        exercise.percent=-1;
                    }
                    unit.StudyingIndex = 0;
                    unit.m_Exerstate = 0;
                    unit.m_ExerStarttime = new Date();
                    showFirstExercise(exerStart.this);
                }
            }
        });
        checkButton.setEnabled(false);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!lastExerLoaded) return;
                activity.dismissOverlays();
                activity.navController.navigate(R.id.id_exerfinish, null, null);
                // The state is set to 1 after navigating to the finish screen.
                unit.m_Exerstate = 1;
            }
        });
    }
    public class MenuClickListener implements View.OnClickListener {
        /**点击显示弹出菜单*/
        @Override
        public void onClick(View v) {
            // The menu does nothing while loading or when the book has no unit list.
            if(popupWindow !=null||MainApp.currentBook.units==null)return;
            activity.dismissOverlays();// 初始化弹出菜单对象，第2个参数为弹出菜单的依附视图
            PopupMenu popup=new PopupMenu(activity,v);
            Menu menu=popup.getMenu();// 设置弹出菜单项的数据
            MenuItem menuItem ;
            UnitInfo un;
            int i,k=MainApp.currentBook.units.size();
            for(i=0;i<k;i++) {
                un = MainApp.currentBook.units.get(i);
                // Item id is the unit index plus 1 and ordering follows the index. Units with
                // userType of 0 or less are shown but cannot be picked.
                menuItem = menu.add(0, i + 1, i, un.fullName);
                if (un.userType <= 0) menuItem.setEnabled(false);
            }
            // 设置弹出菜单项的监听回调函数
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if(popupWindow !=null)return false;
                    activity.dismissOverlays();
                    // Undoes the +1 from the item ids; for example, id 3 selects units.get(2).
                    int idx=item.getItemId()-1;
                    MainApp.currentBook.currentUnit = MainApp.currentBook.units.get(idx);
                    MainApp.currentBook.unitIndex=idx;
                    activity.navController.navigate(R.id.id_exerstart, null, null);
                    return true;
                }
            });
            //显示弹出菜单
            popup.show();
        }
    }
    @Override
    public void onResponse(int funcid, String key, JSONArray datas, String status, byte [] binbuf){
        // The fresh-list response fills exerciseItems, not unit.m_exerlist.
        if(funcid==128){
            progressBar.setProgress(0);
            int k = 0;
            if (datas != null) {
                String qu,quImg,quImgWeb,right,listensrc,listenWeb,options,optionWords,optionImages;
                ExerciseItem item;
                int i,qid,qt;
                for (i=0;i<datas.length();i++) {
                    // Each row is an array; positions 0 to 10 hold id, type, question, image
                    // names, image URLs, answer, listen file name, listen URL, options, option
                    // words and option images.
                    JSONArray ex = datas.optJSONArray(i);
                    qid=ex.optInt(0,0);
                    qt=ex.optInt(1,0);
                    // Types above 9 are dropped unless they are 11, 13, 14, 15 or 16. So type 10
                    // is skipped and type 13 is kept. Skipped rows do not advance k, so titles
                    // stay consecutive.
                    if(qt>9&&qt!=11&&qt!=13&&qt!=14&&qt!=15&&qt!=16)continue;
                    qu=ex.optString(2,"");
                    quImg=ex.optString(3,"");
                    quImgWeb=ex.optString(4,"");
                    right=ex.optString(5,"");
                    listensrc=ex.optString(6,"");
                    listenWeb=ex.optString(7,"");
                    options=ex.optString(8,"");
                    optionWords=ex.optString(9,"");
                    optionImages=ex.optString(10,"");
                    k++;
                    item=new ExerciseItem();
                    item.id=qid;
                    item.type=qt;
                    item.question=qu;
                    item.image=quImg;
                    item.answer=right;
                    item.audioFile=listensrc;
                    item.title= "第"+k+"题";
                    item.options=options;
                    item.optionWords=optionWords;
                    item.optionImages=optionImages;
                    // recordId is the item's position in exerciseItems.
                    item.recordId=exerciseItems.size();
                    exerciseItems.add(item);

                    // A URL of 2 characters or fewer is treated as absent. The local name is added
                    // to the known list right after queuing, so a second question with the same
                    // file does not queue it again.
                    switch(qt) {
                        case 1:case 15:
                            // Types 1 and 15 save the listen file into the image folder and track
                            // it among the images.
                            if (listenWeb.length() > 2 && !loadedImages.contains(listensrc)) {
                                loadResource(listenWeb, imagePath + listensrc);
                                loadedImages.add(listensrc);
                            }
                            break;
                        case 2:
                            if(!TextUtils.isEmpty(quImg)&&!TextUtils.isEmpty(quImgWeb)) {
                                // Image names and URLs are CRLF-separated lists paired by
                                // position: the nth URL is saved under the nth name.
                                String[]ws1=quImg.split("\r\n");
                                String[]ws2=quImgWeb.split("\r\n");
                                for(int n=0;n<ws2.length;n++)
                                    if(ws2[n].length()>2&&!loadedImages.contains(ws1[n])) {
                                        loadResource(ws2[n],imagePath+ws1[n]);
                                        loadedImages.add(ws1[n]);
                                    }
                            }
                            if (listenWeb.length() > 2&& !loadedAudios.contains(listensrc)) {
                                loadResource(listenWeb, audioPath + listensrc);
                                loadedAudios.add(listensrc);
                            }
                            break;
                        case 3: case 4: case 7: case 8: case 11:
                            if (listenWeb.length() > 2&& !loadedAudios.contains(listensrc)) {
                                loadResource(listenWeb, audioPath + listensrc);
                                loadedAudios.add(listensrc);
                            } break;
                        case 6:
                            // Same pairing as type 2, but only images are downloaded, and blank
                            // strings are caught by trim().
                            if(quImg!=null&&quImg.trim().length()>0&&quImgWeb!=null&&quImgWeb.trim().length()>0) {
                                String[]ws1=quImg.split("\r\n");
                                String[]ws2=quImgWeb.split("\r\n");
                                for(int n=0;n<ws2.length;n++)
                                    if(ws2[n].length()>2&&!loadedImages.contains(ws1[n])) {
                                        loadResource(ws2[n],imagePath+ws1[n]);
                                        loadedImages.add(ws1[n]);
                                    }
                            } break;
                    }
                }
            }
            // Any downloads are already queued at this point, so the progress maximum now covers
            // them.
            exerListLoaded=true;
            progressBar.setMax(loadTotal);
            TextView tv=rootView.findViewById(R.id.tvExerCount);
            // k counts only the rows kept by the type filter.
            tv.setText(String.format(Locale.CHINESE, "    本次测验共%d题。",k));
            unit.m_exerCount=k;
            // If nothing was queued, or everything already finished, no later onDownloaded call
            // will do the finish check, so it is done here.
            if(loadedCount>=loadTotal&&lastExerLoaded) finishLoading();
        }else if(funcid==127) {
            // A null or empty response leaves unit.m_exerlist as it was.
            if (datas != null) {
                int total = datas.length();
                if (total > 0) {
                    unit.m_exerlist = new ArrayList<ExerciseItem>();
                    String qu, quImg, quImgWeb, right, listensrc, listenWeb, options, optionWords, optionImages, wrong;
                    int i, k, qid, qt, state, score;
                    ExerciseItem item;
                    for (i = 0, k = 0; i < total; i++) {
                        JSONArray ex = datas.optJSONArray(i);
                        qid = ex.optInt(0, 0);
                        qt = ex.optInt(1, 0);
                        if (qt > 9 && qt != 11 && qt != 13&&qt!=14&&qt!=15&&qt!=16) continue;
                        qu = ex.optString(2, "");
                        quImg = ex.optString(3, "");
                        quImgWeb = ex.optString(4, "");
                        right = ex.optString(5, "");
                        listensrc = ex.optString(6, "");
                        listenWeb = ex.optString(7, "");
                        options = ex.optString(8, "");
                        optionWords = ex.optString(9, "");
                        optionImages = ex.optString(10, "");
                        // Positions 11 to 13 carry the stored result. They default to -1, 0 and
                        // "-1" and become score, percent and userAnswer.
                        state = ex.optInt(11, -1);
                        score = ex.optInt(12, 0);
                        wrong = ex.optString(13, "-1");
                        k++;
                        item = new ExerciseItem();
                        item.id = qid;
                        item.type = qt;
                        item.question = qu;
                        item.image = quImg;
                        item.answer = right;
                        item.audioFile = listensrc;
                        item.title = "第" + k + "题";
                        item.options = options;
                        item.optionWords = optionWords;
                        item.optionImages = optionImages;
                        item.recordId = exerciseItems.size();
                        item.score = state;
                        item.percent = score;
                        item.userAnswer = wrong;
                        // recordId ends up as the item's position in unit.m_exerlist.
                        item.recordId = unit.m_exerlist.size();
                        unit.m_exerlist.add(item);
                        switch (qt) {
                            case 1: case 15:
                                if (listenWeb.length() > 2 && !loadedImages.contains(listensrc)) {
                                    loadResource(listenWeb, imagePath + listensrc);
                                    loadedImages.add(listensrc);
                                }
                                break;
                            case 2:
                                if (!TextUtils.isEmpty(quImg) && !TextUtils.isEmpty(quImgWeb)) {
                                    String[] ws1 = quImg.split("\r\n");
                                    String[] ws2 = quImgWeb.split("\r\n");
                                    for (int n = 0; n < ws2.length; n++)
                                        if (ws2[n].length() > 2 && !loadedImages.contains(ws1[n])) {
                                            loadResource(ws2[n], imagePath + ws1[n]);
                                            loadedImages.add(ws1[n]);
                                        }
                                }
                                if (listenWeb.length() > 2 && !loadedAudios.contains(listensrc)) {
                                    loadResource(listenWeb, audioPath + listensrc);
                                    loadedAudios.add(listensrc);
                                }
                                break;
                            case 3:
                            case 4:
                            case 7:
                            case 8:
                            case 11:
                                if (listenWeb.length() > 2 && !loadedAudios.contains(listensrc)) {
                                    loadResource(listenWeb, audioPath + listensrc);
                                    loadedAudios.add(listensrc);
                                }
                                break;
                            case 6:
                                if (quImg != null && quImg.trim().length() > 0 && quImgWeb != null && quImgWeb.trim().length() > 0) {
                                    String[] ws1 = quImg.split("\r\n");
                                    String[] ws2 = quImgWeb.split("\r\n");
                                    for (int n = 0; n < ws2.length; n++)
                                        if (ws2[n].length() > 2 && !loadedImages.contains(ws1[n])) {
                                            loadResource(ws2[n], imagePath + ws1[n]);
                                            loadedImages.add(ws1[n]);
                                        }
                                }
                                break;
                        }
                    }
                }
            }
            // Set even when the response was null or empty. Loading can still finish, but then
            // finishLoading finds no stored list and leaves Try again and Check disabled.
            lastExerLoaded=true;
            progressBar.setMax(loadTotal);
            if(loadedCount>=loadTotal&&exerListLoaded) finishLoading();
        }
    }
    /**
     * A path that does not resolve inside the image or audio folder is dropped before loadTotal is
     * raised, so it never holds up finishing. The caller still records the name as known.
     */
    public final void loadResource(String url,String path) {
        if (!isInsideResourceFolder(path)) return;
        loadTotal++;
        new DownloadTask(new DownloadTask.ProgressCallback() {
            @Override
            public void onProgress(Integer... value) {
            }
            @Override
            public void onDownloaded(String result) {
                // The last download to finish triggers finishLoading, but only if both lists have
                // already been parsed.
                loadedCount++;
                progressBar.setProgress(loadedCount);
                if(loadedCount>=loadTotal&&exerListLoaded&&lastExerLoaded) finishLoading();
            }
        }).executeOnExecutor(ApiRequest.executor,
                url, path);
    }
    /**
     * Canonical paths resolve ".." and links before the prefix test. Appending the separator stops
     * a sibling folder such as "img2" from matching "img". For example, ".../book5/img/a.png"
     * passes, while ".../book5/img/../x" resolves to ".../book5/x" and fails. An IOException
     * counts as outside.
     */
    private boolean isInsideResourceFolder(String path) {
        try {
            String target = new File(path).getCanonicalPath();
            for (String base : new String[]{imagePath, audioPath}) {
                String dir = new File(base).getCanonicalPath();
                if (target.startsWith(dir + File.separator)) return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
    /**
     * Setting popupWindow to null here also re-enables the back and menu handlers.
     */
    public final void finishLoading() {
        if(popupWindow !=null) {
            popupWindow.dismiss();
            popupWindow=null;
        }
        // Start is enabled even when no fresh items arrived; its handler then opens no screen.
        startButton.setEnabled(true);
        boolean hasStoredList=unit.m_exerlist!=null&&unit.m_exerlist.size()>0;
        if(hasStoredList) {
            tryAgainButton.setEnabled(true);
            checkButton.setEnabled(true);
        }
    }
    /**
     * Sends the unit id, the item count and item0..itemN-1 holding each fresh item's id. With no
     * items, only size 0 is sent. onResponse ignores funcid 129.
     */
    void startPracticing(){
        HashMap<String, String> params = new HashMap<>();
        params.put("unitid", String.valueOf(unit._id));
        int k=exerciseItems.size();
        params.put("size", String.valueOf(k));
            ExerciseItem ex;
            for (int i = 0; i < k; i++) {
                ex = exerciseItems.get(i);
                params.put("item" + i, String.valueOf(ex.id));
            }
        ApiRequest request=new ApiRequest(activity);
        params.put("funcid", String.valueOf(129));
        request.setParams(params);
        request.method = 1;
        request.url = "https://api.learning.example/v3/exerdata/exerinit";
        request.executeOnExecutor(ApiRequest.executor);
    }
    /** Opens the exercise screen matching the type of the first question. */
    public static void showFirstExercise(exerStart start) {
        // The caller must ensure the list is non-empty. Types 11 and 13 share one screen, and a
        // type with no case here, such as 10, opens nothing.
        switch(start.unit.m_exerlist.get(0).type) {
            case 1:start.activity.navController.navigate(R.id.id_exertype1, null, null);break;
            case 2:start.activity.navController.navigate(R.id.id_exertype2, null, null);break;
            case 3:start.activity.navController.navigate(R.id.id_exertype3, null, null);break;
            case 4:start.activity.navController.navigate(R.id.id_exertype4, null, null);break;
            case 5:start.activity.navController.navigate(R.id.id_exertype5, null, null);break;
            case 6:start.activity.navController.navigate(R.id.id_exertype6, null, null);break;
            case 7:start.activity.navController.navigate(R.id.id_exertype7, null, null);break;
            case 8:start.activity.navController.navigate(R.id.id_exertype8, null, null);break;
            case 9:start.activity.navController.navigate(R.id.id_exertype9, null, null);break;
            case 11: case 13:start.activity.navController.navigate(R.id.id_exertype11, null, null);break;
            case 14:start.activity.navController.navigate(R.id.id_exertype14, null, null);break;
            case 15:start.activity.navController.navigate(R.id.id_exertype15, null, null);break;
            case 16:start.activity.navController.navigate(R.id.id_exertype16, null, null);break;
        }
    }
}
