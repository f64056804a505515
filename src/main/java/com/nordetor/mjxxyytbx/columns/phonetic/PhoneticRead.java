/*
 * Shows the follow-along screen for the first word in AppState.wordItems: an optional lesson
 * video, a list of that word's phonetic items whose audio plays on tap, and a continue button. The
 * video and each item's audio come from a cached file under videoCachePath when it is present, and
 * otherwise through the app's proxy server URL. One MediaPlayer field is shared by all rows, and
 * the items' playing flags, tracked through currentItem, decide which row shows the pause icon.
 * Continue shows a waiting popup and sends an exercise request. onResponse then turns the reply
 * rows into ExerciseItems stored on that same word, starts their audio downloads, closes the popup
 * and navigates on.
 */
package com.nordetor.mjxxyytbx.columns.phonetic;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.DownloadTask;
import app.phonetic.player.ReadCompletionListener;
import app.phonetic.player.ReadErrorListener;
import app.phonetic.player.ReadEvaluateCallback;
import app.phonetic.player.ReadPreparedListener;
import app.common.core.model.AppState;
import app.common.core.model.ExerciseItem;
import app.common.core.model.PhoneticItem;
import app.common.core.model.WordItem2;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Plays the lesson video and the per-phonetic audio for the first entry of AppState.wordItems. On
 * "continue" it fetches exercises for that word before moving on.
 */
public class PhoneticRead extends BaseFragment {
    public VideoView videoView;
    public ProgressBar loadingBar;
    public MediaController mediaController;
    /**
     * One player shared by every phonetic row: created on the first playable tap, reset on each
     * later tap, and stopped and released in onDestroyView, which nulls it so a later view builds
     * a new one.
     */
    public MediaPlayer mediaPlayer;
    public WordListAdapter adapter;
    /**
     * The row whose playing flag is set; the tap handler clears the previous row's flag before
     * setting the new one's, and a failed setDataSource clears it again, so this handler leaves at
     * most one row flagged.
     */
    public PhoneticItem currentItem;
    /**
     * Assigned from AppState.wordItems in onViewCreated; only index 0 is ever read, for the video,
     * the rows and the exercise request.
     */
    public List<WordItem2> wordList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PhoneticRead";
        return inflater.inflate(R.layout.fragment_phoneticread, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // stop is called only while playing, then release frees the player; nulling the field
        // makes the next tap handler create a fresh one.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles("国际音标", "跟我读");

        videoView = rootView.findViewById(R.id.video_view);
        Button videoContinueBtn = rootView.findViewById(R.id.continue_bt);
        ListView wordListView = rootView.findViewById(R.id.lvPhonetic);
        FrameLayout flVideo = rootView.findViewById(R.id.flVideo);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        // The listener reads wordList when tapped, not when it is attached, so it sees the value
        // assigned further down.
        videoContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The waiting popup stays up until onResponse dismisses it when the funcid
                // 139 reply arrives.
                popupWindow = new PopupWindow();
                popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setContentView(View.inflate(getContext(), R.layout.popwindow_waiting, null));
                popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                ApiRequest apiRequest = new ApiRequest(mainActivity);
                HashMap<String, String> data = new HashMap<>();
                // Must match the funcId check in onResponse, or the reply is not handled
                // there.
                data.put("funcid", String.valueOf(139));
                data.put("wordid", String.valueOf(wordList.get(0).wordId));
                // Requests exercise types 4, 8 and 17; onResponse renumbers 8 and 17 before
                // storing them.
                data.put("type", "(4,8,17)");
                data.put("count", "0");
                data.put("random", "0");
                apiRequest.setParams(data);
                apiRequest.method = 1;
                apiRequest.url = "https://app.learning.example/v3/exerdata/wordexercises";
                apiRequest.executeOnExecutor(ApiRequest.executor);
            }
        });
        wordList = AppState.wordItems;//获取单词数据
        // Null or empty data shows a toast, navigates back to the phonetic main page and returns
        // before the video and list setup, so adapter and mediaController stay null in that case.
        if (wordList == null || wordList.size() <= 0) {
            Toast.makeText(mainActivity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            mainActivity.navController.navigate(R.id.id_phoneticmain, null, null);
            return;
        }

        // An empty video file name hides the whole video frame. Otherwise the cache file is
        // videoCachePath + bookId + "_" + name: for example, book 12 with "v.mp4" gives
        // videoCachePath + "12_v.mp4". When that file is missing or empty, the video is streamed
        // through the proxy URL built from the remote URL with "&filename=" and the name appended.
        if (!TextUtils.isEmpty(wordList.get(0).videoFileName)) {
            mediaController = new MediaController(mainActivity);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            // The spinner stays up until onPrepared hides it.
            loadingBar.setVisibility(View.VISIBLE);
            String videoFilePath = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + wordList.get(0).videoFileName;
            File videoFile = new File(videoFilePath);
            String videoUrl = videoFilePath;
            if (!videoFile.exists() || videoFile.length() <= 0) {
                videoUrl = MainApp.getProxyServer().getProxyUrl(wordList.get(0).videoUrl + "&filename=" + wordList.get(0).videoFileName);
            }
            videoView.setVideoPath(videoUrl);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    loadingBar.setVisibility(View.GONE);
                    // Starting and at once pausing leaves the video loaded but stopped, so the
                    // user starts it from the controller that is shown next.
                    videoView.start();
                    videoView.requestFocus();
                    videoView.pause();
                    mediaController.show();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 在这里处理视频播放完成事件
                    if (paused) return;
                    // Reached only when the fragment's paused flag is false, so the controller is
                    // not popped up over a paused fragment.
                    mediaController.show();
                }
            });
        } else {
            flVideo.setVisibility(View.GONE);
        }

        // 设置ListView的适配器
        ArrayList<PhoneticItem> ex_list = wordList.get(0).phoneticItems;
        // The adapter holds this same list, so the playing flags set on these items by the tap
        // handler are exactly what getView draws.
        adapter = new WordListAdapter(getContext(), ex_list);
        wordListView.setAdapter(adapter);
        wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    PhoneticItem selectedItem = (PhoneticItem) parent.getItemAtPosition(position);
                                                    if (null == selectedItem) return;
                                                    // The row is skipped unless both its audio name and
                                                    // its URL are longer than three characters, the same
                                                    // test getView uses to hide the play icon.
                                                    if (selectedItem.audioFileName.length() <= 3 || selectedItem.audioUrl.length() <= 3)//必须都有音频
                                                        return;

                                                    ImageView playImagbtn = view.findViewById(R.id.play_iv);
                                                    // The old flag is cleared and the new one set before
                                                    // redrawing, so only one pause icon shows at a time.
                                                    if (currentItem != null) currentItem.playing = false;
                                                    selectedItem.playing = true;
                                                    currentItem = selectedItem;
                                                    adapter.notifyDataSetChanged();
                                                    // Uses the same rule as the video: the cached file
                                                    // is played when it exists and is non-empty,
                                                    // otherwise the proxy URL.
                                                    String sfilePath = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + selectedItem.audioFileName;
                                                    File sfile = new File(sfilePath);
                                                    String dataSource = sfilePath;
                                                    if (!sfile.exists() || sfile.length() <= 0) {
                                                        dataSource = MainApp.getProxyServer().getProxyUrl(selectedItem.audioUrl + "&filename=" + selectedItem.audioFileName);
                                                    }
                                                    // reset puts a reused player back in its idle state,
                                                    // which setDataSource needs after earlier playback.
                                                    if (mediaPlayer == null) {
                                                        mediaPlayer = new MediaPlayer();
                                                    } else {
                                                        mediaPlayer.reset();
                                                    }
                                                    try {
                                                        // prepareAsync returns at once. The listeners set
                                                        // after it are given this fragment and the row's
                                                        // icon, and the completion and error listeners also
                                                        // get the item, so they can act on the row when
                                                        // preparation or playback reports back.
                                                        mediaPlayer.setDataSource(dataSource);
                                                        mediaPlayer.prepareAsync();
                                                        mediaPlayer.setOnPreparedListener(new ReadPreparedListener(PhoneticRead.this, playImagbtn));
                                                        mediaPlayer.setOnCompletionListener(new ReadCompletionListener(PhoneticRead.this, playImagbtn, selectedItem));
                                                        mediaPlayer.setOnErrorListener(new ReadErrorListener(PhoneticRead.this, selectedItem));
                                                    } catch (IOException e) {
                                                        // No listeners are attached after a setDataSource
                                                        // failure, so the row is reset here as on an error.
                                                        e.printStackTrace();
                                                        currentItem = null;
                                                        selectedItem.playing = false;
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
        );

    }

    @Override
    public void onResponse(int funcId, String resultStr, JSONArray ja, String errmsg, byte[] imgdata) {
        // Replies with another funcId are ignored, and a null array only ends the wait (below).
        // Each row is a JSON array read by position, and missing positions fall back to 0 or "".
        if (funcId == 139 && ja != null) {
            ArrayList<ExerciseItem> exercises = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                JSONArray item = ja.optJSONArray(i);
                ExerciseItem ex_item = new ExerciseItem();

                int exerciseId = item.optInt(0, 0);
                int exerciseType = item.optInt(1, 0);
                String text1 = item.optString(3, "");
                String text2 = item.optString(4, "");
                String exerciseFileName = item.optString(6, "");
                String audioFileName = item.optString(7, "");
                String audioUrl = item.optString(8, "");
                String soeUrl = item.optString(9, "");
                // Raw types are renumbered: 8 becomes 1 and 17 becomes 3, the type PhoneticSayfast
                // keeps, while 4 and any other value pass through unchanged. For example, the row
                // [55, 17, ...] yields id 55, type 3.
                if (exerciseType == 8) exerciseType = 1;
                else if (exerciseType == 17) exerciseType = 3;
                ex_item.id = exerciseId;
                ex_item.type = exerciseType;
                ex_item.text1 = text1;
                ex_item.text2 = text2;
                ex_item.exerciseFileName = exerciseFileName;
                ex_item.audioFileName = audioFileName;
                ex_item.audioUrl = audioUrl;
                ex_item.soeUrl = soeUrl;
                // Choice rows (type 4) also carry the question in [2], the options and their
                // translations in [3] and [4] and the right option's index in [5]; their audio is
                // the question's audio that PhoneticExercise plays.
                ex_item.question = item.optString(2, "");
                ex_item.options = text1;
                ex_item.translations = text2;
                ex_item.answer = item.optString(5, "");
                ex_item.audioName = audioFileName;
                //下载文件不阻塞线程
                String filePath = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + audioFileName;
                if (isInsideCacheDir(filePath)) {
                    new DownloadTask(new ReadEvaluateCallback(this)).executeOnExecutor(ApiRequest.executor, audioUrl, filePath);
                }
                exercises.add(ex_item);
            }
            // wordList is the same list object as AppState.wordItems, so the next screens read
            // these exercises from there.
            wordList.get(0).exercises = exercises;
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            // An empty reply list leads back to the main page with a toast instead of to the
            // follow-along page.
            if (exercises.size() > 0) {
                mainActivity.navController.navigate(R.id.id_phoneticfollow, null, null);
            } else {
                Toast.makeText(mainActivity, "数据整理中...", Toast.LENGTH_SHORT).show();
                mainActivity.navController.navigate(R.id.id_phoneticmain, null, null);
            }
        }
        // A failed request (no array) closes the waiting popup, so continue can be tapped again.
        if (funcId == 139 && ja == null && popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Both paths are made canonical, which resolves "." and ".." and symbolic links, and the
     * target's ancestors are walked up to the root. The method returns true only when one of them
     * equals the cache directory, and false when none does or when canonicalizing throws. For
     * example, videoCachePath + "12_a.mp3" has the cache directory as its parent and passes, while
     * a path that resolves out of it fails.
     */
    private static boolean isInsideCacheDir(String path) {
        try {
            File base = new File(MainApp.videoCachePath).getCanonicalFile();
            File parent = new File(path).getCanonicalFile().getParentFile();
            while (parent != null) {
                if (parent.equals(base)) return true;
                parent = parent.getParentFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // 自定义单词列表适配器
    public class WordListAdapter extends BaseAdapter {
        public ArrayList<PhoneticItem> items;
        public LayoutInflater inflater;

        public WordListAdapter(Context context, ArrayList<PhoneticItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled, with the holder made once per inflated view and kept in its
            // tag, so every field below is set on each call to keep a reused row from showing an
            // old row's state.
            WordItemHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_phonetic_read, parent, false);
                holder = new WordItemHolder();
                holder.titleView = convertView.findViewById(R.id.tv1);
                holder.subtitleView = convertView.findViewById(R.id.tv2);
                holder.playIcon = convertView.findViewById(R.id.play_iv);
                convertView.setTag(holder);
            } else {
                holder = (WordItemHolder) convertView.getTag();
            }

            PhoneticItem wordItem = items.get(position);
            // Rows with a subtitle get a white background and an HTML-rendered title and subtitle.
            // Rows without one get the other background, a plain-text title and an INVISIBLE
            // subtitle that still keeps its space.
            if (!TextUtils.isEmpty(wordItem.subtitle)) {
                convertView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(Html.fromHtml(wordItem.title));
                holder.titleView.setTextColor(Color.RED);
                holder.subtitleView.setText(Html.fromHtml(wordItem.subtitle));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryBKLT));
                holder.titleView.setText(wordItem.title);
                holder.titleView.setTextColor(Color.RED);
                holder.subtitleView.setVisibility(View.INVISIBLE);
            }
            if (wordItem.audioFileName.length() > 3 && wordItem.audioUrl.length() > 3)//必须都有音频
                holder.playIcon.setVisibility(View.VISIBLE);
            else
                holder.playIcon.setVisibility(View.GONE);

            if (wordItem.playing) {
                holder.playIcon.setImageResource(R.drawable.ic_pausedd); // 正在播放时显示暂停图标
            } else {
                holder.playIcon.setImageResource(R.drawable.ic_playdd); // 显示播放图标
            }

            return convertView;
        }

        public class WordItemHolder {
            public TextView titleView;
            public TextView subtitleView;
            public ImageView playIcon;
        }
    }

}
