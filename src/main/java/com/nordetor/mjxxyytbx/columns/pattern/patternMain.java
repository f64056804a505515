/*
 * Shows one sentence pattern from the current unit: the sentence, its translation, a picture and
 * notes. It plays the reference audio and the user's own recording, runs a timed recording and
 * shows a score, and moves between patterns. onViewCreated builds the screen from the item at
 * StudyingIndex, caching audio and pictures in a per-book folder and starting downloads of missing
 * ones, then wires the listeners. The record, play and completion handlers share recordState (0
 * idle, 1 recording, 3 playing), and record and play do nothing unless it is 0. A recording starts
 * after the microphone permission is granted: a TaskRunner is prepared with a PatternRecordTask,
 * and a RecordTimer stops it when its time runs out.
 */
package com.nordetor.mjxxyytbx.columns.pattern;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import app.study.core.columns.pattern.PatternRecordTask;
import app.common.core.model.PatternItem;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.DownloadTask;
import app.util.ImageLoadTask;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

public class patternMain extends BaseFragment {

    /**
     * Captured once when the fragment is built; it holds the pattern list and the StudyingIndex
     * that PrevNextListener changes before re-navigating to this screen.
     */
    public final BookInfo.UnitInfo currentUnit = MainApp.currentBook.currentUnit;
    // 0: idle, 1: recording, 3: playing
    public int recordState;
    /**
     * Id of the view whose playback last started; the completion, stop and failure paths use it to
     * decide which play icon to put back.
     */
    public int selectedViewId;

    public MediaPlayer mediaPlayer;
    public PatternItem currentItem;
    /**
     * Built in onViewCreated and ending with a slash, so file names are appended to it directly.
     */
    public String cacheDir;
    /**
     * Set to true when any playback completes or fails to prepare; this file never sets it back to
     * false.
     */
    public boolean hasRecorded;
    /**
     * Set by ScoreListener; together with hasRecorded, whichever of the score or the end of
     * playback arrives second restores the record prompt.
     */
    public boolean scored;

    public ImageView audioImage;
    public ImageView wordImage;
    public TextView scoreText;
    public TextView commentText;
    public TextView recordText;
    public ImageView recordImage;
    public ImageView playRecordImage;

    public TaskRunner recorder;
    /**
     * Recording length in seconds, derived from the sentence length in onViewCreated.
     */
    public int recordSeconds;
    public RecordTimer recordTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pageName = "PatternMain";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_patternmain, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the player before releasing it; nulling each field makes later callbacks that
        // check for null return early.
        if (null != mediaPlayer) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (null != recorder) {
            recorder.release();
            recorder = null;
        }
        if (null != recordTimer) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvWorden;

        // StudyingIndex must be a valid index into m_patternlist before this screen is shown.
        currentItem = currentUnit.m_patternlist.get(currentUnit.StudyingIndex);
        activity.setBarTitles(currentUnit.unitname, currentItem.sentence);

        // Records the last studied sentence under a key that includes pendingFlag.
        SharedPreferences sharePre = activity.getApplicationContext().
                getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePre.edit();
        editor.putString("ItemStudied" + activity.pendingFlag,
                "您学习了句型 " + currentItem.sentence);
        // apply writes the preference asynchronously, so a crash right after may lose it.
        editor.apply();

        cacheDir = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/pattern/";
        // The do-while(false) lets the break skip all setup when the cache folder cannot be
        // created, leaving the views unwired and the view fields null.
        do {
            File folder = new File(cacheDir);
            if (!folder.exists()) {
                if (!folder.mkdirs()) break;
            }
            tvWorden = rootView.findViewById(R.id.tvWorden);
            TextView tvWordcn = rootView.findViewById(R.id.tvWordcn);
            audioImage = rootView.findViewById(R.id.ivAudio0);
            wordImage = rootView.findViewById(R.id.ivWord);
            TextView tvNotes = rootView.findViewById(R.id.tvnotes);
            scoreText = rootView.findViewById(R.id.tvScore);
            commentText = rootView.findViewById(R.id.tvComment);

            RelativeLayout layoutRecord = rootView.findViewById(R.id.rlRecord);
            recordImage = rootView.findViewById(R.id.ivRecord);
            recordText = rootView.findViewById(R.id.tvRecordText);
            RelativeLayout layoutPlayRecord = rootView.findViewById(R.id.rlPlayRecord);
            playRecordImage = rootView.findViewById(R.id.ivPlayrecord);

            Button btPre = rootView.findViewById(R.id.btPre);
            Button btNxt = rootView.findViewById(R.id.btNxt);

            // Integer division, so a 30-character sentence gives 30 / 12 + 2 = 4 seconds, and any
            // sentence under 12 characters gives 2.
            recordSeconds = currentItem.sentence.length() / 12 + 2;
            String tip = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
            recordText.setText(tip);
            recordState = 0;

            // One player per view creation; onDestroyView releases it.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Ignores completions that arrive after the view has been destroyed.
                    if (destroyed) return;
                    if (null != mediaPlayer) {
                        // Reset returns the player to its idle state so the next setDataSource
                        // works, and state 0 lets record and play respond to taps again.
                        mediaPlayer.reset();
                        recordState = 0;
                        recordImage.setImageResource(R.drawable.ic_record);
                        if (selectedViewId == R.id.ivAudio0)
                            audioImage.setImageResource(R.drawable.ic_playdd);
                        else if (selectedViewId == R.id.ivPlayrecord ||
                                selectedViewId == R.id.rlPlayRecord ||
                                selectedViewId == R.id.tvPlayrecordText)
                            resetIcon(playRecordImage);
                        // Set after any playback, of the reference audio as well as the user's
                        // recording.
                        hasRecorded = true;
                        if (scored) recordText.setText(tip);
                    }
                }
            });

            tvWorden.setText(currentItem.sentence);
            tvWordcn.setText(currentItem.translation);

            View.OnClickListener playAudioListener = new PlayClickListener();

            // If a non-empty cached audio file exists, its path becomes the tag and plays at once.
            // Otherwise the tag holds the URL until the download finishes, so a tap in the
            // meantime hands the URL to the player.
            if (!TextUtils.isEmpty(currentItem.audioFile)) {
                audioImage.setImageResource(R.drawable.ic_playdd);
                audioImage.setOnClickListener(playAudioListener);
                audioImage.setEnabled(true);
                String fn = cacheDir + currentItem.audioFile;
                File file = new File(fn);
                if (file.exists() && file.length() > 0) {
                    audioImage.setTag(fn);
                    playAudioListener.onClick(audioImage);
                } else {
                    audioImage.setTag(currentItem.audioUrl);
                    new DownloadTask(new DownloadTask.ProgressCallback() {
                        @Override
                        public void onDownloaded(String filePath) {
                            // Only a download that finished at the expected cache path switches
                            // the tag and starts playback.
                            if (filePath.equals(fn)) {
                                audioImage.setTag(fn);
                                playAudioListener.onClick(audioImage);
                            }
                        }

                        @Override
                        public void onProgress(Integer... values) {
                        }
                    }).executeOnExecutor(ApiRequest.executor,
                            currentItem.audioUrl, fn);
                }
            } else {
                audioImage.setImageResource(R.drawable.ic_playdd_u);
                audioImage.setEnabled(false);
            }

            String fn = cacheDir + currentItem.imageFile;
            File file = new File(fn);
            // A missing or zero-length cached picture is fetched from imageUrl and saved at fn.
            if (file.exists() && file.length() > 0) {
                wordImage.setImageBitmap(BitmapFactory.decodeFile(fn));
            } else {
                new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bm) {
                        wordImage.setImageBitmap(bm);
                    }
                }, true).executeOnExecutor(ApiRequest.executor,
                        currentItem.imageUrl, fn);
            }

            if (!TextUtils.isEmpty(currentItem.videoFile)) {
                // The video is only prefetched into the shared video cache under a bookId prefix;
                // both download callbacks ignore the result.
                fn = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + currentItem.videoFile;
                File videoFile = new File(fn);
                if (!videoFile.exists() || videoFile.length() <= 0) {
                    new DownloadTask(new DownloadTask.ProgressCallback() {
                        @Override
                        public void onDownloaded(String filePath) {
                        }

                        @Override
                        public void onProgress(Integer... values) {
                        }
                    }).executeOnExecutor(ApiRequest.executor,
                            currentItem.videoUrl, fn);
                }
            }

            if (TextUtils.isEmpty(currentItem.notes)) {
                tvNotes.setVisibility(View.GONE);
            } else {
                tvNotes.setVisibility(View.VISIBLE);
                tvNotes.setText(Html.fromHtml(currentItem.notes));
            }

            // The user's take is expected at userId_itemId.wav in cacheDir; level 1 on the play
            // icon marks that a non-empty recording exists.
            String recordPath = cacheDir + MainApp.settings.userId + "_" + currentItem.id + ".wav";
            File recordFile = new File(recordPath);
            if (recordFile.exists() && recordFile.isFile() && recordFile.length() > 0) {
                playRecordImage.setImageLevel(1);
            } else {
                playRecordImage.setImageLevel(0);
            }
            // The layout is the click target and passes itself to the listener, so its tag must
            // carry the recording path.
            layoutPlayRecord.setTag(recordPath);
            playRecordImage.setTag(recordPath);
            layoutPlayRecord.setOnClickListener(playAudioListener);

            layoutRecord.setOnClickListener(new RecordClickListener());
            // Tapping the picture replays the reference audio through the same guards as the audio
            // icon.
            wordImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudioListener.onClick(audioImage);
                }
            });

            // Hidden on the first pattern; PrevNextListener also ignores Prev at index 0.
            if (currentUnit.StudyingIndex == 0)
                btPre.setVisibility(View.INVISIBLE);
            else
                btPre.setVisibility(View.VISIBLE);

            // The label follows the destination PrevNextListener picks: the follow screen when the
            // item has a video file and URL, the list at the last item, otherwise the next
            // pattern.
            if (!TextUtils.isEmpty(currentItem.videoFile) &&
                    !TextUtils.isEmpty(currentItem.videoUrl)) {
                btNxt.setText("继续");
            } else {
                if (currentUnit.StudyingIndex == currentUnit.m_patternlist.size() - 1) {
                    btNxt.setText("返回列表");
                } else {
                    btNxt.setText("下一个");
                }
            }

            View.OnClickListener btListener = new PrevNextListener();
            btPre.setOnClickListener(btListener);
            btNxt.setOnClickListener(btListener);

        } while (false);
    }

    public class RecordClickListener extends RecordListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // State 1 is set before the permission request, so taps while it is pending are
            // ignored; a denial sets it back to 0.
            if (recordState != 0) return;
            recordState = 1;
            activity.requestPermission(
                    9,
                    new RecordPermissionCallback(),
                    Manifest.permission.RECORD_AUDIO
            );
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @SuppressLint("SetTextI18n")
            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                // Only answers request code 9, the code used in onClick.
                if (requestCode == 9) {
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Level 0 hides the marker for an existing recording while a new take is
                        // being made.
                        getOuter().playRecordImage.setImageLevel(0);
                        getOuter().recordImage.setImageResource(R.drawable.ic_record_u);
                        String takeName = MainApp.settings.userId +
                                "_" +
                                getOuter().currentItem.id;
                        String tokenFileName = getOuter().cacheDir + takeName;
                        // Falls back to the shared TaskRunner instance whenever the field is null;
                        // RecordTimer.onFinish nulls it after stopping, so each take fetches it
                        // again.
                        if (null == getOuter().recorder)
                            getOuter().recorder = TaskRunner.Holder.INSTANCE;
                        // The token path has no extension; the PatternRecordTask gets this
                        // listener as its owner plus the path and take name.
                        getOuter().recorder.prepare(
                                tokenFileName,
                                new PatternRecordTask(
                                        RecordClickListener.this,
                                        tokenFileName,
                                        takeName
                                ));
                        // The timer runs recordSeconds × 1000 ms and ticks each second; it is
                        // started before the recorder, and its onFinish is what stops the
                        // recording.
                        getOuter().recordTimer =
                                getOuter().new RecordTimer(
                                        getOuter().recordSeconds * 1000, 1000
                                );
                        getOuter().recordTimer.start();
                        getOuter().recorder.start(null);
                    } else {
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Lets the nested callback reach the fragment's fields explicitly.
         */
        final patternMain getOuter() {
            return patternMain.this;
        }
    }

    public class RecordTimer extends CountDownTimer {
        public final int seconds;

        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the duration, used as the upper bound for the countdown shown in
            // onTick.
            seconds = (int) (millisInFuture / 1000);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long l) {
            // A null recorder means the take has already been stopped or the view released, so the
            // countdown text is left alone.
            if (activity.isFinishing() || destroyed || null == recorder) return;
            if (recordState == 1) {
                // Truncates the remaining time, so 3999 ms left shows 3.
                int n = (int) (l / 1000);
                if (n >= 0 && n <= this.seconds) {
                    recordText.setText(String.format(Locale.CHINESE, "%d秒后结束", n));
                }
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || destroyed) return;
            // Stops the recorder, logging an IllegalStateException instead of throwing it, then
            // drops the reference. recordState is not changed here.
            if (null != recorder) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    public class PrevNextListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // dismissOverlays runs before the index changes. Navigating to the same destination
            // reloads this screen for the new index.
            if (v.getId() == R.id.btPre && currentUnit.StudyingIndex > 0) {
                activity.dismissOverlays();
                currentUnit.StudyingIndex--;
                activity.navController.navigate(R.id.id_patternmain, null, null);
            }
            if (v.getId() == R.id.btNxt) {
                activity.dismissOverlays();
                // A pattern with a video moves on to the follow screen without changing
                // StudyingIndex.
                if (!TextUtils.isEmpty(currentItem.videoFile) &&
                        !TextUtils.isEmpty(currentItem.videoUrl)) {
                    activity.navController.navigate(R.id.id_patternfollow, null, null);
                    return;
                }
                // At the last pattern Next returns to the list; otherwise it advances the index
                // and reloads this screen.
                if (currentUnit.StudyingIndex == currentUnit.m_patternlist.size() - 1) {
                    activity.navController.navigate(R.id.id_patternlist, null, null);
                } else {
                    currentUnit.StudyingIndex++;
                    activity.navController.navigate(R.id.id_patternmain, null, null);
                }
            }
        }
    }

    public class PlayClickListener implements View.OnClickListener {
        @SuppressLint("SetTextI18n")
        @Override
        public void onClick(View v) {

            // Does nothing after release, while recording or playing, or when the view has no path
            // or URL tag.
            if (null == mediaPlayer) return;
            if (recordState != 0) return;

            String filePath = (String) v.getTag();
            if (null == filePath) return;

            // Marks playing before prepare; the failure branch below puts it back to 0.
            recordState = 3;

            do {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    if (selectedViewId == R.id.ivAudio0)
                        audioImage.setImageResource(R.drawable.ic_playdd);
                    else if (selectedViewId == R.id.ivPlayrecord ||
                            selectedViewId == R.id.rlPlayRecord ||
                            selectedViewId == R.id.tvPlayrecordText)
                        resetIcon(playRecordImage);
                }
                try {
                    // reset, setDataSource and prepare run synchronously on the calling thread.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    recordImage.setImageResource(R.drawable.ic_record);
                    if (selectedViewId == R.id.ivAudio0)
                        audioImage.setImageResource(R.drawable.ic_playdd);
                    else if (selectedViewId == R.id.ivPlayrecord ||
                            selectedViewId == R.id.rlPlayRecord ||
                            selectedViewId == R.id.tvPlayrecordText)
                        resetIcon(playRecordImage);
                    hasRecorded = true;
                    recordState = 0;
                    recordText.setText(String.format(Locale.CHINESE,
                            "点击录音，%d秒后自动结束", recordSeconds));
                    break;
                }
                // Recorded only after prepare succeeds, so the failure branch still uses the id of
                // the previous playback.
                selectedViewId = v.getId();
                if (selectedViewId == R.id.ivAudio0) {
                    // The picture does a 2-second flip around its vertical axis each time the
                    // reference audio starts; the large camera distance limits perspective
                    // distortion.
                    wordImage.setCameraDistance(60000F);
                    ObjectAnimator anim = ObjectAnimator.ofFloat(wordImage, "rotationY", 0f, 360f);
                    anim.setDuration(2000);
                    anim.start();

                    audioImage.setImageResource(R.drawable.ic_pausedd);
                    resetIcon(playRecordImage);
                } else if (selectedViewId == R.id.ivPlayrecord ||
                        selectedViewId == R.id.rlPlayRecord ||
                        selectedViewId == R.id.tvPlayrecordText) {
                    // Level 0 clears the recording marker on the play icon while the user's take
                    // plays.
                    playRecordImage.setImageLevel(0);
                    audioImage.setImageResource(R.drawable.ic_playdd);
                }
                mediaPlayer.start();
            } while (false);
        }
    }

    public class ScoreListener implements SpeechEvaluator.EvaluateCallback {
        @SuppressLint("SetTextI18n")
        @Override
        public void onResult(int resultCode, String totalScore, int errorCount,
                            String resultDetail) {
            // Ignores results that arrive after the activity begins finishing or the view is
            // destroyed.
            if (activity.isFinishing() || destroyed) return;
            String tip = String.format(Locale.CHINESE, "得分：%s", totalScore);
            scoreText.setText(tip);
            commentText.setText(resultDetail);
            scored = true;
            // Restores the record prompt and icons only if playback has already completed or
            // failed; otherwise the completion listener restores the prompt later because scored
            // is now true.
            if (hasRecorded) {
                tip = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(tip);
                recordImage.setImageResource(R.drawable.ic_record);
                resetIcon(playRecordImage);
            }
        }
    }

    /** The owner that PatternRecordTask reports to (the record button's listener). */
    public class RecordListener {
        /**
         * Gives PatternRecordTask a handle to the fragment that owns this listener.
         */
        public final patternMain outer = patternMain.this;
    }

    /** The score of a recording; the index is the follow screen's and unused here. */
    public class ScoreCallback extends ScoreListener {
        /**
         * The index argument is ignored; the result handling is the same as ScoreListener's.
         */
        public ScoreCallback(Integer index) {
        }
    }
}
