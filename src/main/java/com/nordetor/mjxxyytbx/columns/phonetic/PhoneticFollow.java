/*
 * Follow-reading screen for the lesson's first word, built from those of its exercises whose type
 * is 1. Playing and recording share the fields below: one MediaPlayer that is reset for each new
 * source, currentIndex naming the chosen row, and recorder, which is non-null while a recording
 * runs. The record button toggles: it starts a recording once the microphone permission is
 * granted, and a second tap, the five-second timer or leaving the view stops it through
 * stopRecording. startRecording hands the take to FollowEvaluateTask together with the adapter and
 * the record icon, so the task can update the list and play the take back through playRecord.
 */
package com.nordetor.mjxxyytbx.columns.phonetic;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.core.model.AppState;
import app.common.core.model.ExerciseItem;
import app.common.core.model.WordItem2;
import app.core.main.base.BaseFragment;
import app.phonetic.player.FollowCompletionListener;
import app.phonetic.player.FollowErrorListener;
import app.phonetic.player.FollowEvaluateTask;
import app.phonetic.player.FollowPreparedListener;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Follow-reading: the lesson's type 1 exercises (server type 8). A row plays its audio; the record
 * button records the chosen row for up to five seconds, FollowEvaluateTask scores the take and
 * plays it back. Continue goes on to the exercise.
 */
public class PhoneticFollow extends BaseFragment {
    /**
     * Maximum length of one take: the stopper runnable is posted this many milliseconds after
     * recording starts.
     */
    public static final int RECORD_MS = 5000;
    public ImageView playingIcon, ivPlayRecord;
    public Button btRecord;
    public MediaPlayer mediaPlayer;
    public FollowAdapter adapter;
    /**
     * Rows of the list in order; adapter positions, currentIndex and the list's checked item all
     * index this list.
     */
    public ArrayList<ExerciseItem> items = new ArrayList<>();
    /**
     * Starts at 0, matching the row checked in onViewCreated, so recording or playing back before
     * any tap uses the first item.
     */
    public int currentIndex;
    public TaskRunner recorder;
    /**
     * Bound to the main looper, so the timed stop runs on the UI thread where btRecord is changed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable stopper = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PhoneticFollow";
        return inflater.inflate(R.layout.fragment_phoneticfollow, container, false);
    }

    @Override
    public void onDestroyView() {
        // Stopping first cancels the pending stopper and the recorder while btRecord still exists.
        stopRecording();
        super.onDestroyView();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles("国际音标", "跟读");
        ArrayList<WordItem2> words = AppState.wordItems;
        // Without a word or its exercises there is nothing to follow, so the user is told and sent
        // back to the reading screen.
        if (words == null || words.isEmpty() || words.get(0).exercises == null) {
            Toast.makeText(mainActivity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            mainActivity.navController.navigate(R.id.id_phoneticread, null, null);
            return;
        }
        for (ExerciseItem e : words.get(0).exercises) {
            if (e.type == 1) items.add(e);
        }
        final ListView list = rootView.findViewById(R.id.lvFollow);
        adapter = new FollowAdapter();
        list.setAdapter(adapter);
        list.setItemChecked(0, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                currentIndex = position;
                list.setItemChecked(position, true);
                ExerciseItem item = items.get(position);
                // Prefers the cached copy, e.g. bookId 12 and audioFileName "b1.mp3" give
                // videoCachePath + "12_b1.mp3"; a missing or empty file falls back to the proxy
                // URL built from audioUrl with the file name appended.
                String path = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + item.audioFileName;
                File file = new File(path);
                if (!file.exists() || file.length() <= 0) {
                    path = MainApp.getProxyServer().getProxyUrl(item.audioUrl + "&filename=" + item.audioFileName);
                }
                // The row's own icon is passed so that play can set it back to idle when another
                // source starts.
                play(path, (ImageView) row.findViewById(R.id.hf_iv));
            }
        });
        ivPlayRecord = rootView.findViewById(R.id.ivPlayRecord);
        ivPlayRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays back the chosen row's take, and only once that row has a recordPath.
                if (!items.isEmpty() && items.get(currentIndex).recordPath != null) play(items.get(currentIndex).recordPath, ivPlayRecord);
            }
        });
        btRecord = rootView.findViewById(R.id.btRecord);
        btRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null recorder means a take is running, so the same button stops it.
                if (recorder != null) {
                    stopRecording();
                } else if (!items.isEmpty()) {
                    mainActivity.requestPermission(1, new BaseActivity.PermissionCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, int[] grantResults) {
                            // The permission answer can arrive after the view is gone, when there
                            // is nothing left to record into.
                            if (destroyed) return;
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                startRecording();
                            } else {
                                Toast.makeText(mainActivity, "请允许使用麦克风后再跟读", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, Manifest.permission.RECORD_AUDIO);
                }
            }
        });
        rootView.findViewById(R.id.continue_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.navController.navigate(R.id.id_phoneticexercise, null, null);
            }
        });
    }

    /** Records the chosen item into recordDir/phonetic_<id>_out.pcm; FollowEvaluateTask takes it from there. */
    public void startRecording() {
        // Pauses any example that is still playing before the microphone starts.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        ExerciseItem item = items.get(currentIndex);
        File dir = new File(MainApp.filesPath, "record");
        dir.mkdirs();
        String base = new File(dir, "phonetic_" + item.id).getPath();
        // The evaluator scores the take against text1, the sentence shown in the row.
        item.evalType = item.text1;
        // Makes the row show the recording label when notifyDataSetChanged runs below.
        item.recording = true;
        // A single shared runner; holding it in recorder is what marks this screen as recording.
        recorder = TaskRunner.Holder.INSTANCE;
        // The label joins the user id and the item id with "_", e.g. user 7 and item 5 give "7_5".
        recorder.prepare(base, new FollowEvaluateTask(adapter, base, item, MainApp.settings.userId + "_" + item.id, ivPlayRecord));
        recorder.start(null);
        btRecord.setText("停止");
        // Stops the take after RECORD_MS unless the button stops it first.
        handler.postDelayed(stopper, RECORD_MS);
        adapter.notifyDataSetChanged();
    }

    public void stopRecording() {
        // Returns at once when nothing is recording, so the timer, the button and onDestroyView
        // can all call it.
        if (recorder == null) return;
        handler.removeCallbacks(stopper);
        try {
            recorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        recorder = null;
        btRecord.setText(R.string.phonetic_record);
    }

    /** Plays a file or URL; the icon shows pause while it plays (Follow* listeners). */
    public void play(String path, ImageView icon) {
        if (playingIcon != null) {
            // The previous icon gets its idle image back: row icons (hf_iv) use ic_playdd, and the
            // record play icon uses ic_play_accent.
            playingIcon.setImageResource(playingIcon.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
            playingIcon = null;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            // reset returns a used player to the idle state, which setDataSource requires before a
            // new source.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setOnPreparedListener(new FollowPreparedListener(this, icon));
            mediaPlayer.setOnCompletionListener(new FollowCompletionListener(this, icon));
            mediaPlayer.setOnErrorListener(new FollowErrorListener(this));
            mediaPlayer.setDataSource(path);
            // Preparation is asynchronous; the listeners set above act on the icon once the source
            // is ready or finished.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // If setDataSource fails, the error is only logged and nothing plays.
            e.printStackTrace();
        }
    }

    /** Plays a take back (FollowEvaluateTask, once the take is a WAV). */
    public static void playRecord(PhoneticFollow follow, String wavPath, ImageView icon) {
        follow.play(wavPath, icon);
    }

    public class FollowAdapter extends BaseAdapter {
        public final PhoneticFollow outer = PhoneticFollow.this;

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
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_phonetic_follow, parent, false);
            ExerciseItem item = items.get(position);
            ((TextView) row.findViewById(R.id.tvText)).setText(item.text1);
            ((TextView) row.findViewById(R.id.tvTrans)).setText(item.text2);
            ((TextView) row.findViewById(R.id.tvScore)).setText(item.recording ? "录音中" : item.score >= 0 ? item.score + "分" : "");
            return row;
        }
    }
}
