/*
 * Shows the summary screen of the current unit's wrong-question book ("错题本"). When the view is
 * created it either reuses the unit's cached exercise list, or, if the book is flagged as changed
 * or the list is null, empties the list and requests it from the server. onResponse then fills the
 * list, counts the items by type and queues file downloads. onResponse, downloadResource and its
 * onDownloaded callback share the downloadTotal and downloadDone counters, and finishLoading runs
 * once done reaches total: it sets loaded, dismisses the loading popup and enables both buttons.
 * The start button opens the screen picked by the first item's type, and the check button opens
 * the finish screen.
 */
package com.nordetor.mjxxyytbx.columns.exercise;

import android.os.Bundle;
import android.widget.ProgressBar;

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.DownloadTask;
import app.common.core.model.ExerciseItem;
import app.audio.ScoreUtil;

import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.util.List;

public class exerBook extends BaseFragment
{
    public String imageBaseUrl;//存放用到的图片文件的路径
    public String audioBaseUrl;//存放用到的音频文件的路径
    public List<String> downloadedImages;//已经下载的文件列表
    public List<String> downloadedAudios;//已经下载的文件列表
    /**
     * Number of downloads queued by downloadResource since the last response. onResponse resets
     * it, and onDownloaded compares downloadDone against it.
     */
    public int downloadTotal;
    /**
     * Number of download callbacks received. It drives the progress bar, and reaching
     * downloadTotal triggers finishLoading.
     */
    public int downloadDone;

    /**
     * Gates the start and check click handlers. Only finishLoading sets it true, and the reload
     * branch sets it false before the request.
     */
    public boolean loaded;

    /**
     * This is read once when the fragment is created. If MainApp.currentBook.currentUnit is replaced
     * later, this fragment keeps the old object.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    /**
     * Assigned only in the reload branch, when the loading popup is built. onResponse and
     * onDownloaded update it.
     */
    public ProgressBar progressBar;

    /**
     * Both buttons are disabled while a reload is pending and enabled again by finishLoading.
     */
    public android.widget.Button startButton;
    public android.widget.Button checkButton;

    /**
     * Shows the total line. The type lines below are only ever switched to VISIBLE by this class,
     * and only when their count is above zero.
     */
    public android.widget.TextView exerCountText;
    public android.widget.TextView type1CountText;//选择
    public android.widget.TextView type2CountText;//选图
    public android.widget.TextView type3CountText;//排序
    public android.widget.TextView type4CountText;//听力选择
    public android.widget.TextView type5CountText;//匹配
    public android.widget.TextView type6CountText;//图片匹配
    public android.widget.TextView type7CountText;//填空
    public android.widget.TextView type8CountText;//语音测评
    public android.widget.TextView type9CountText;//提示填空
    public android.widget.TextView type14CountText;//单词填空
    public android.widget.TextView type15CountText;//阅读理解
    public android.widget.TextView type16CountText;//完形填空

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater layoutInflater, android.view.ViewGroup viewGroup, Bundle bundle)
    {
        pageName="ExerBook";
        return layoutInflater.inflate(com.nordetor.mjxxyytbx.R.layout.fragment_exerbook,viewGroup,false);
    }

    @Override
    public void onDestroyView()
    {
        // The destroyed flag is set before super.onDestroyView. The popup is then dismissed and
        // cleared, so the loading overlay does not outlive the view.
        destroyed=true;
        super.onDestroyView();
        if(popupWindow!=null)
        {
            popupWindow.dismiss();
            popupWindow=null;
        }
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle bundle)
    {
        super.onViewCreated(view,bundle);

        // The bar title uses the book name and the fixed label for the wrong-question book.
        mainActivity.setBarTitles(MainApp.currentBook.bookName,"错题本");

        startButton=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.btStart);
        checkButton=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.btCheck);
        ((android.widget.TextView)rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvTitle)).setText("错题本");

        exerCountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvExerCount);
        type1CountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvType1Count);
        type2CountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvType2Count);
        type3CountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvType3Count);
        type4CountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvType4Count);
        type5CountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvType5Count);
        type6CountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvType6Count);
        type7CountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvType7Count);
        type8CountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvType8Count);
        type9CountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvType9Count);
        type14CountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvType14Count);
        type15CountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvType15Count);
        type16CountText=rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvType16Count);

        // Each book id has its own image and audio folders under filesPath.
        imageBaseUrl=MainApp.filesPath+"/book"+MainApp.currentBook.bookId+"/img/";
        audioBaseUrl=MainApp.filesPath+"/book"+MainApp.currentBook.bookId+"/audio/";

        // These lists hold the names already present on disk. onResponse skips any name found here
        // and adds each name it queues, so within one list a name is fetched at most once per
        // view.
        downloadedImages=ScoreUtil.listFiles(imageBaseUrl);
        downloadedAudios=ScoreUtil.listFiles(audioBaseUrl);

        BookInfo book=MainApp.currentBook;
        // A reload happens when another part of the app has flagged the book as changed, or when
        // the unit has no list yet. The flag is cleared at once, so a later view reuses the list
        // unless the flag is set again.
        if(book.exerBookChanged || unitInfo.m_exerlist==null)
        {
            //从服务器重新加载错题本
            book.exerBookChanged=false;
            // Both buttons stay disabled until finishLoading runs after the response and its
            // downloads.
            startButton.setEnabled(false);
            checkButton.setEnabled(false);

            // The loading popup is neither focusable nor touchable. While popupWindow is non-null,
            // the back icon handler returns early, which blocks leaving during a load.
            popupWindow=new android.widget.PopupWindow();
            popupWindow.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);
            android.view.View contentView= android.view.View.inflate(getContext(), com.nordetor.mjxxyytbx.R.layout.popwindow_loading,null);
            progressBar=contentView.findViewById(com.nordetor.mjxxyytbx.R.id.pbLoading);
            progressBar.setProgress(0);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), android.view.Gravity.CENTER,0,0);

            // The list is replaced with an empty one before the request. Items are then appended
            // in onResponse, so each item's index equals its position in this list.
            unitInfo.m_exerlist=new java.util.ArrayList<>();
            // Keeps the start and check handlers inert until finishLoading, even though the
            // buttons are also disabled.
            loaded=false;

            ApiRequest task=new ApiRequest(mainActivity);
            // This must match the funcid checked in onResponse, or the response is ignored.
            String funcid=String.valueOf(133);
            java.util.HashMap<String, String> params = new java.util.HashMap<>();
            params.put("funcid", funcid);
            task.setParams(params);
            task.method=1;
            task.url = "https://app.learning.example/v3/exerdata/getexerbook";
            task.executeOnExecutor(ApiRequest.executor);
        }
        else
        {
            // Cached branch: no request is made, and the totals are computed straight from the
            // existing list.
            int exerCount=unitInfo.m_exerlist.size();
            if(exerCount>0)
            {
                int type1Count=0;
                int type2Count=0;
                int type3Count=0;
                int type4Count=0;
                int type5Count=0;
                int type6Count=0;
                int type7Count=0;
                int type8Count=0;
                int type9Count=0;
                int type14Count=0;
                int type15Count=0;
                int type16Count=0;
                // Example: item types 1, 11, 9 and 4 give type1Count=1, type9Count=2 and
                // type4Count=1 with exerCount=4. Types 9, 11 and 13 share one line. A type not
                // listed, such as 10, adds to exerCount but to no type line.
                for(int i=0;i<exerCount;++i)
                {
                    switch (unitInfo.m_exerlist.get(i).type)
                    {
                        case 1:
                            type1Count++;
                            break;
                        case 2:
                            type2Count++;
                            break;
                        case 3:
                            type3Count++;
                            break;
                        case 4:
                            type4Count++;
                            break;
                        case 5:
                            type5Count++;
                            break;
                        case 6:
                            type6Count++;
                            break;
                        case 7:
                            type7Count++;
                            break;
                        case 8:
                            type8Count++;
                            break;
                        case 9:
                        case 11:
                        case 13:
                            type9Count++;
                            break;
                        case 14:
                            type14Count++;
                            break;
                        case 15:
                            type15Count++;
                            break;
                        case 16:
                            type16Count++;
                            break;
                    }
                }

                // The total count is formatted with Locale.CHINESE.
                exerCountText.setText(String.format(java.util.Locale.CHINESE,"您的错题本共%d题。其中：",exerCount));
                if(type1Count>0)
                {
                    type1CountText.setText("    选择题"+type1Count+"题；");
                    type1CountText.setVisibility(android.view.View.VISIBLE);
                }
                if(type2Count>0)
                {
                    type2CountText.setText("    选图题"+type2Count+"题；");
                    type2CountText.setVisibility(android.view.View.VISIBLE);
                }
                if(type3Count>0)
                {
                    type3CountText.setText("    排序题"+type3Count+"题；");
                    type3CountText.setVisibility(android.view.View.VISIBLE);
                }
                if(type4Count>0)
                {
                    type4CountText.setText("    听力选择题"+type4Count+"题；");
                    type4CountText.setVisibility(android.view.View.VISIBLE);
                }
                if(type5Count>0)
                {
                    type5CountText.setText("    匹配题"+type5Count+"题；");
                    type5CountText.setVisibility(android.view.View.VISIBLE);
                }
                if(type6Count>0)
                {
                    type6CountText.setText("    图片匹配题"+type6Count+"题；");
                    type6CountText.setVisibility(android.view.View.VISIBLE);
                }
                if(type7Count>0)
                {
                    type7CountText.setText("    填空题"+type7Count+"题；");
                    type7CountText.setVisibility(android.view.View.VISIBLE);
                }
                if(type8Count>0)
                {
                    type8CountText.setText("    语音测评题"+type8Count+"题；");
                    type8CountText.setVisibility(android.view.View.VISIBLE);
                }
                if(type9Count>0)
                {
                    type9CountText.setText("    提示填空题"+type9Count+"题；");
                    type9CountText.setVisibility(android.view.View.VISIBLE);
                }
                if(type14Count>0)
                {
                    type14CountText.setText("    单词填空题"+type14Count+"题；");
                    type14CountText.setVisibility(android.view.View.VISIBLE);
                }
                if(type15Count>0)
                {
                    type15CountText.setText("    阅读理解题"+type15Count+"题；");
                    type15CountText.setVisibility(android.view.View.VISIBLE);
                }
                if(type16Count>0)
                {
                    type16CountText.setText("    完形填空题"+type16Count+"题；");
                    type16CountText.setVisibility(android.view.View.VISIBLE);
                }
                // With a cached non-empty list nothing is downloaded, so loading finishes here.
                // With an empty list finishLoading is skipped, loaded stays false and both buttons
                // do nothing.
                finishLoading();
            }
            else
            {
                // The empty case shows only this line, and every type line keeps its layout
                // visibility.
                exerCountText.setText("您的错题本中还没有记录。");
            }
        }

        rootView.findViewById(com.nordetor.mjxxyytbx.R.id.ivBack).setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(android.view.View view)
            {
                // Navigation back is refused while the loading popup is still open.
                if(popupWindow!=null)return;
                mainActivity.dismissOverlays();
                mainActivity.navController.navigate(com.nordetor.mjxxyytbx.R.id.id_home,null,null);
            }
        });

        startButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(android.view.View view)
            {
                // The handler ignores clicks before loading has finished and when the list is
                // empty, so get(0) below always has an item.
                if(!loaded)return;
                if(unitInfo.m_exerlist.size()<=0)return;

                mainActivity.dismissOverlays();

                // Resets the study position to the first item and sets the state to 0. The check
                // button sets the state to 1 instead.
                unitInfo.StudyingIndex=0;
                unitInfo.m_Exerstate=0;

                androidx.navigation.NavController controller=mainActivity.navController;
                // Only the first item's type picks the opening screen. Here 11 and 13 share
                // id_exertype11 while 9 has its own screen, unlike the counting above. For an
                // unlisted type nothing is navigated, although dismissOverlays has already run and
                // the indexes are reset.
                switch (unitInfo.m_exerlist.get(0).type)
                {
                    case 1:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype1,null,null);
                        break;
                    case 2:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype2,null,null);
                        break;
                    case 3:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype3,null,null);
                        break;
                    case 4:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype4,null,null);
                        break;
                    case 5:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype5,null,null);
                        break;
                    case 6:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype6,null,null);
                        break;
                    case 7:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype7,null,null);
                        break;
                    case 8:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype8,null,null);
                        break;
                    case 9:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype9,null,null);
                        break;
                    case 11:
                    case 13:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype11,null,null);
                        break;
                    case 14:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype14,null,null);
                        break;
                    case 15:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype15,null,null);
                        break;
                    case 16:
                        controller.navigate(com.nordetor.mjxxyytbx.R.id.id_exertype16,null,null);
                        break;
                }
            }
        });

        checkButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(android.view.View view)
            {
                if(!loaded)return;
                if(unitInfo.m_exerlist.size()<=0)return;

                mainActivity.dismissOverlays();

                // The state is set to 1 after the navigate call returns.
                mainActivity.navController.navigate(com.nordetor.mjxxyytbx.R.id.id_exerfinish,null,null);
                unitInfo.m_Exerstate=1;
            }
        });
    }

    @Override
    public void onResponse(int funcid, String key, org.json.JSONArray data,String status, byte[] buffer)
    {
        // Only the exercise-book request, funcid 133, is handled. Other funcids reaching this
        // fragment are ignored.
        if(funcid==133)
        {
            // The counters and progress restart for each response, so totals reflect only the
            // downloads this response queues.
            downloadTotal=0;
            downloadDone=0;
            progressBar.setProgress(0);
            int exerCount=0;
            int type1Count=0;
            int type2Count=0;
            int type3Count=0;
            int type4Count=0;
            int type5Count=0;
            int type6Count=0;
            int type7Count=0;
            int type8Count=0;
            int type9Count=0;
            int type14Count=0;
            int type15Count=0;
            int type16Count=0;
            // With null data no items are added: the empty text is shown, downloadTotal stays 0,
            // and the final check calls finishLoading at once.
            if(data!=null)
            {
                int count=data.length();
                for(int i=0;i<count;++i)
                {
                    // Each row is a positional JSON array: column 0 holds the id, 1 the type, 2
                    // the question, 3 and 4 the CRLF-separated image names and URLs, 5 the answer,
                    // 6 a file name, 7 a URL, 8 to 10 the option fields, 11 the score, 12 the
                    // percent and 13 the user answer.
                    org.json.JSONArray info = data.optJSONArray(i);
                    int exerid=info.optInt(0,0);
                    int type=info.optInt(1,0);

                    // Keeps types up to 9 (including 0, given when the type is missing) plus 11,
                    // 13, 14, 15 and 16. For example, a row of type 12 is dropped before exerCount
                    // rises, so it takes no title number and no list slot.
                    if(type>9 && type!=11 && type!=13 && type!=14 && type!=15 && type!=16 ) continue;//不是要显示的题目

                    String question=info.optString(2,"");
                    String imageNames=info.optString(3,"");
                    String imageUrls=info.optString(4,"");
                    String answer=info.optString(5,"");
                    String audio=info.optString(6,"");
                    String url=info.optString(7,"");
                    String options=info.optString(8,"");
                    String optionWords=info.optString(9,"");
                    String optionImages=info.optString(10,"");
                    // A missing score becomes -1 and missing userAnswer becomes "-1". Other text
                    // columns default to "".
                    int score=info.optInt(11,-1);
                    int percent=info.optInt(12,0);
                    String userAnswer=info.optString(13,"-1");

                    exerCount++;

                    ExerciseItem mExer=new ExerciseItem();
                    mExer.id=exerid;
                    mExer.type=type;
                    mExer.question=question;
                    mExer.image=imageNames;
                    mExer.answer=answer;
                    mExer.audioFile=audio;
                    // The title uses the count after the increment, so the first kept item is
                    // "第1题" and skipped rows leave no gaps in the numbering.
                    mExer.title="第"+exerCount+"题";
                    mExer.options=options;
                    mExer.optionWords=optionWords;
                    mExer.optionImages=optionImages;
                    mExer.score=score;
                    mExer.percent=percent;
                    mExer.userAnswer=userAnswer;

                    switch (type)
                    {
                        case 1:
                            type1Count++;
                            break;
                        case 2:
                            type2Count++;
                            break;
                        case 3:
                            type3Count++;
                            break;
                        case 4:
                            type4Count++;
                            break;
                        case 5:
                            type5Count++;
                            break;
                        case 6:
                            type6Count++;
                            break;
                        case 7:
                            type7Count++;
                            break;
                        case 8:
                            type8Count++;
                            break;
                        case 9:
                        case 11:
                        case 13:
                            type9Count++;
                            break;
                        case 14:
                            type14Count++;
                            break;
                        case 15:
                            type15Count++;
                            break;
                        case 16:
                            type16Count++;
                            break;
                    }

                    mExer.recordId=unitInfo.m_exerlist.size();

                    unitInfo.m_exerlist.add(mExer);

                    //下载资源
                    switch (type)
                    {
                        // For types 1 and 15, the URL in column 7 is saved into the image folder
                        // under the name from column 6. It is fetched only when the URL is longer
                        // than two characters, the name is not yet listed and the name resolves
                        // inside that folder.
                        case 1:
                        case 15:
                            if(url.length()>2 && !downloadedImages.contains(audio) && isInsideFolder(imageBaseUrl,audio))
                            {
                                downloadResource(url,imageBaseUrl+audio);
                                downloadedImages.add(audio);
                            }
                            break;
                        case 2:
                            if(imageNames.trim().length()>0 && imageUrls.trim().length()>0)
                            {
                                // Image names and URLs are CRLF-separated lists paired by index,
                                // and the loop walks the URLs. For example, names "a.png\r\nb.png"
                                // with two URLs queue two downloads, to img/a.png and img/b.png.
                                String[] imgs=imageNames.split("\r\n");
                                String[] urls=imageUrls.split("\r\n");
                                for(int ie=0;ie<urls.length;++ie)
                                {
                                    if(urls[ie].length()>2 && !downloadedImages.contains(imgs[ie]) && isInsideFolder(imageBaseUrl,imgs[ie]))
                                    {
                                        downloadResource(urls[ie],imageBaseUrl+imgs[ie]);
                                        downloadedImages.add(imgs[ie]);
                                    }
                                }
                            }
                            // Type 2 also fetches its single audio file besides the images, under
                            // the same three conditions.
                            if(url.length()>2 && !downloadedAudios.contains(audio) && isInsideFolder(audioBaseUrl,audio))
                            {
                                downloadResource(url,audioBaseUrl+ audio);
                                downloadedAudios.add(audio);
                            }
                            break;
                        case 3:
                        case 4:
                        case 7:
                        case 8:
                        case 11:
                            // For these types only the audio in columns 6 and 7 is fetched. Types
                            // 5, 9, 13, 14 and 16 queue nothing.
                            if(url.length()>2 && !downloadedAudios.contains(audio) && isInsideFolder(audioBaseUrl,audio))
                            {
                                downloadResource(url,audioBaseUrl+ audio);
                                downloadedAudios.add(audio);
                            }
                            break;
                        case 6:
                            if(imageNames!=null && imageNames.trim().length()>0 && imageUrls!=null && imageUrls.trim().length()>0)
                            {
                                String[] imgs=imageNames.split("\r\n");
                                String[] urls=imageUrls.split("\r\n");
                                for(int ie=0;ie<urls.length;++ie)
                                {
                                    if(urls[ie].length()>2 && !downloadedImages.contains(imgs[ie]) && isInsideFolder(imageBaseUrl,imgs[ie]))
                                    {
                                        downloadResource(urls[ie],imageBaseUrl+imgs[ie]);
                                        downloadedImages.add(imgs[ie]);
                                    }
                                }
                            }
                            break;
                    }
                }
            }
            // The maximum is set only after every download of this response has been queued, so it
            // equals the final downloadTotal.
            progressBar.setMax(downloadTotal);

            if(exerCount>0)
            {
                // The type lines below are updated even when exerCount is 0. Every count is then
                // 0, so none of them change.
                exerCountText.setText(String.format(java.util.Locale.CHINESE,"您的错题本共%d题。其中：",exerCount));
            }
            else
            {
                exerCountText.setText("您的错题本中还没有记录。");
            }
            if(type1Count>0)
            {
                type1CountText.setText("    选择题"+type1Count+"题；");
                type1CountText.setVisibility(android.view.View.VISIBLE);
            }
            if(type2Count>0)
            {
                type2CountText.setText("    选图题"+type2Count+"题；");
                type2CountText.setVisibility(android.view.View.VISIBLE);
            }
            if(type3Count>0)
            {
                type3CountText.setText("    排序题"+type3Count+"题；");
                type3CountText.setVisibility(android.view.View.VISIBLE);
            }
            if(type4Count>0)
            {
                type4CountText.setText("    听力选择题"+type4Count+"题；");
                type4CountText.setVisibility(android.view.View.VISIBLE);
            }
            if(type5Count>0)
            {
                type5CountText.setText("    匹配题"+type5Count+"题；");
                type5CountText.setVisibility(android.view.View.VISIBLE);
            }
            if(type6Count>0)
            {
                type6CountText.setText("    图片匹配题"+type6Count+"题；");
                type6CountText.setVisibility(android.view.View.VISIBLE);
            }
            if(type7Count>0)
            {
                type7CountText.setText("    填空题"+type7Count+"题；");
                type7CountText.setVisibility(android.view.View.VISIBLE);
            }
            if(type8Count>0)
            {
                type8CountText.setText("    语音测评题"+type8Count+"题；");
                type8CountText.setVisibility(android.view.View.VISIBLE);
            }
            if(type9Count>0)
            {
                type9CountText.setText("    提示填空题"+type9Count+"题；");
                type9CountText.setVisibility(android.view.View.VISIBLE);
            }
            if(type14Count>0)
            {
                type14CountText.setText("    单词填空题"+type14Count+"题；");
                type14CountText.setVisibility(android.view.View.VISIBLE);
            }
            if(type15Count>0)
            {
                type15CountText.setText("    阅读理解题"+type15Count+"题；");
                type15CountText.setVisibility(android.view.View.VISIBLE);
            }
            if(type16Count>0)
            {
                type16CountText.setText("    完形填空题"+type16Count+"题；");
                type16CountText.setVisibility(android.view.View.VISIBLE);
            }

            // When nothing was queued, 0>=0 holds and loading finishes here. Otherwise the
            // onDownloaded of the last download calls finishLoading.
            if(downloadDone>=downloadTotal)
            {
                finishLoading();
            }
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." segments and links, then requires the
     * file's path to begin with the folder's path plus a separator. Example: name "a.png" under
     * ".../img" passes, while "../x.png" resolves outside and fails. An empty name resolves to the
     * folder itself and fails because it lacks the trailing separator. An IOException during
     * resolution also yields false.
     */
    private static boolean isInsideFolder(String base, String name)
    {
        try
        {
            java.io.File dir=new java.io.File(base).getCanonicalFile();
            java.io.File file=new java.io.File(dir,name).getCanonicalFile();
            return file.getPath().startsWith(dir.getPath()+java.io.File.separator);
        }
        catch(java.io.IOException e)
        {
            return false;
        }
    }

    public final void downloadResource(String url,String path)
    {
        // The total is raised before the task starts, so the done>=total test in onDownloaded always
        // compares against a total that includes this download.
        downloadTotal++;
        // The task runs on the shared ApiRequest executor, with the URL and the target path as its
        // two parameters.
        new DownloadTask(new DownloadTask.ProgressCallback()
        {
            @Override
            public void onProgress(Integer... i)
            {

            }

            @Override
            public void onDownloaded(String result)
            {
                // Every callback counts as done, since the result string is not examined. Example:
                // with three queued downloads, the third callback makes 3>=3 and calls
                // finishLoading.
                downloadDone++;
                progressBar.setProgress(downloadDone);
                if(downloadDone>=downloadTotal)
                {
                    finishLoading();
                }
            }
        }).executeOnExecutor(ApiRequest.executor,url,path);
    }

    /**
     * Repeated calls only set the same state again, because the popup is dismissed only while it
     * is non-null and then cleared.
     */
    public final void finishLoading()
    {
        loaded=true;
        if(popupWindow!=null)
        {
            popupWindow.dismiss();
            popupWindow=null;
        }
        // Enabling the buttons here pairs with disabling them in the reload branch. In the cached
        // branch they were never disabled.
        startButton.setEnabled(true);
        checkButton.setEnabled(true);
    }
}
