/*
 * Shows one word of the current unit as a study page: its text, meaning, phonetic, star record,
 * two word-audio buttons, an optional picture or video, and sections for examples, synonyms and
 * other notes that are built in code. The word is picked by the unit's StudyingIndex in the unit's
 * word list. The previous and next buttons and the auto-play task change that index and navigate
 * to this screen again, so each word gets a freshly built page. One MediaPlayer serves the word
 * buttons, the example speakers, the letter-spelling path and PlaybackTask; currentAudioViewId and
 * completionCallback tie a started clip to its icon reset and to any follow-up clip. Server
 * answers for word-book changes, similar-word analysis and word groups come back through
 * onResponse, told apart by funcid.
 */
package com.nordetor.mjxxyytbx.columns.word;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.common.core.model.WordItem2;
import app.word.playback.AudioPlaybackTask;
import app.word.playback.WordSettingsDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.core.main.ConfirmDialog;
import app.util.ImageLoadTask;
import app.util.LetterOffsets;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fragment for a single word. onCreateView only inflates the layout; onViewCreated fills
 * everything in. onPause and onResume keep the video position, and onDestroyView stops the
 * auto-play task and releases the player.
 */
public class WordMain extends BaseFragment {
    /**
     * Read when the instance is created, so this fragment stays bound to the unit that was current
     * at that moment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * The same list object the unit holds, so StudyingIndex indexes straight into it.
     */
    public final ArrayList<WordItem2> wordList = unitInfo.m_wordlist;
    public ProgressBar loadingBar;
    public CustomVideoView videoView;
    public ImageView wordImage;
    public TextView wordText;
    public TextView playVideoText;
    /**
     * Assigned in onViewCreated whenever the word names a first audio file, even if that file is
     * missing. PlaybackTask picks between this path and secondAudioPath.
     */
    public String firstAudioPath;
    public String secondAudioPath;
    public WordItem2 currentWord;
    public MediaPlayer mediaPlayer;
    /**
     * Non-null only while letter spelling is running. The player's completion listener calls it,
     * so the word clip follows the spelled letters; null means a clip ends with nothing after it.
     */
    public CompletionCallback completionCallback;
    /**
     * Id of the view whose clip was started last, used to find that view's icon on prepare, on
     * completion and when the clip is stopped. Example TextViews built here are never given an id.
     */
    public int currentAudioViewId;
    /**
     * Cleared while letter spelling runs so that further taps are ignored; the completion callback
     * sets it again.
     */
    public boolean audioEnabled;
    public Handler playbackHandler;
    public PlaybackTask playbackTask;
    /**
     * Whole contents of Letter.data, or null when the file is missing, empty or unreadable; letter
     * spelling is skipped when null.
     */
    public byte[] letterData;
    /**
     * Number of clips PlaybackTask has started for this word. Even counts play the first audio and
     * odd counts play the second, and the total decides when to move on.
     */
    public int playRepeatCount;
    /**
     * Index of the tapped word-group row. onResponse uses it to pick the matching "##" segment
     * from the group answer.
     */
    public int selectedGroupIndex;
    public Button prevButton;
    public Button nextButton;
    /**
     * 1 while auto-play is paused by the previous button, 0 otherwise. PlaybackTask only
     * reschedules itself while it is non-zero.
     */
    public int pauseState;
    /**
     * Video position taken in onPause; 0 means onResume has nothing to resume.
     */
    public int savedPosition;
    /**
     * Value returned by the word-book request. onResponse drops any answer for code 72 whose key
     * differs, so only the latest tap produces a toast.
     */
    public String pendingRequestTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Set before inflating so the base fragment has the page name from the start.
        this.pageName = "WordMain";
        return inflater.inflate(R.layout.fragment_wordmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int i, noFile;
        TextView textView;
        File pFile;

        // Per-book picture folder, e.g. files path + "/book7/img/" for book 7. If it neither
        // exists nor can be created, the method returns before any player, listener or content is
        // set up.
        final String pathString = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/img/";
        pFile = new File(pathString);
        if (!pFile.exists() && !pFile.mkdirs()) return;
        // Keeps the index inside the list: with five words, an index of 5 falls back to 0 before
        // get() reads it.
        if (MainApp.currentBook.currentUnit.StudyingIndex >= this.wordList.size())  {
            MainApp.currentBook.currentUnit.StudyingIndex = 0;
        }

        // Starts at 0 so onResume seeks only after a real pause has stored a position.
        this.savedPosition = 0;

        // 音频是否可以播放
        this.audioEnabled = true;
        // One player per view, released in onDestroyView(). Every tap resets and prepares it again.
        this.mediaPlayer = new MediaPlayer();
        // Once the player is prepared, the icon of the view that started the clip is set to level
        // 0. Views that are not ImageViews are left alone.
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                final View v = WordMain.this.rootView.findViewById(currentAudioViewId);
                if (v instanceof ImageView) {
                    ((ImageView) v).setImageLevel(0);
                }
            }
        });
        // Runs after every clip. It returns at once if the fragment is marked destroyed, passes
        // the icon of the finished clip to resetIcon, and then runs the pending follow-up, which
        // in the spelling case plays the word itself.
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (WordMain.this.destroyed) return;
                if (mp != null && WordMain.this.rootView != null) {
                    final View v = WordMain.this.rootView.findViewById(currentAudioViewId);
                    if (v instanceof ImageView) {
                        resetIcon((ImageView) v);
                    }
                }
                if (completionCallback != null) {
                    completionCallback.onComplete();
                }
            }
        });

        final TextView titleTextView = (TextView) rootView.findViewById(R.id.tvTitle);
        this.wordText = (TextView) rootView.findViewById(R.id.tvWorden);
        final TextView wordFromText = (TextView) rootView.findViewById(R.id.tvWordfrom);
        final TextView wordCnText = (TextView) rootView.findViewById(R.id.tvWordcn);
        final TextView phoneticText = (TextView) rootView.findViewById(R.id.tvPhonetic);
        final ImageView audioBtn0 = (ImageView) rootView.findViewById(R.id.ivAudio0);
        final ImageView audioBtn1 = (ImageView) rootView.findViewById(R.id.ivAudio1);
        this.videoView = (CustomVideoView) rootView.findViewById(R.id.vvWord);
        this.wordImage = (ImageView) rootView.findViewById(R.id.ivWord);
        Button addWordBtn = (Button) rootView.findViewById(R.id.btAddword);
        View backBtn = rootView.findViewById(R.id.ivBack);
        View menuBtn = rootView.findViewById(R.id.ivMenu);
        this.prevButton = (Button) rootView.findViewById(R.id.btPre);
        this.nextButton = (Button) rootView.findViewById(R.id.btNxt);
        final LinearLayout exampleLayout = (LinearLayout) rootView.findViewById(R.id.llExample);
        final LinearLayout antonymLayout = (LinearLayout) rootView.findViewById(R.id.llAntonym);
        final LinearLayout synonymLayout = (LinearLayout) rootView.findViewById(R.id.llSynonym);
        final LinearLayout collocationLayout = (LinearLayout) rootView.findViewById(R.id.llCollocation);
        final LinearLayout spellingLayout = (LinearLayout) rootView.findViewById(R.id.llSpelling);
        final LinearLayout formsLayout = (LinearLayout) rootView.findViewById(R.id.llForms);
        final LinearLayout noteLayout = (LinearLayout) rootView.findViewById(R.id.llNote);
        final LinearLayout differLayout = (LinearLayout) rootView.findViewById(R.id.llDiffer);
        final LinearLayout wordGroupLayout = (LinearLayout) rootView.findViewById(R.id.llWordgroup);
        final LinearLayout derivedLayout = (LinearLayout) rootView.findViewById(R.id.llDerived);
        final LinearLayout wordFunLayout = (LinearLayout) rootView.findViewById(R.id.llWordFun);
        final LinearLayout wordRootLayout = (LinearLayout) rootView.findViewById(R.id.llWordRoot);
        this.playVideoText = (TextView) rootView.findViewById(R.id.tvPlayvideo);
        this.loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        final LinearLayout starLayout = (LinearLayout) rootView.findViewById(R.id.llStar);
        final ImageView starEnImg = (ImageView) rootView.findViewById(R.id.ivStar1);
        final ImageView starToEnImg = (ImageView) rootView.findViewById(R.id.ivStar2);
        final ImageView starAllImg = (ImageView) rootView.findViewById(R.id.ivStar3);

        this.loadingBar.setVisibility(View.GONE);
        // Uses the index after the clamp above, so get() is in range unless the list is empty.
        this.currentWord = this.wordList.get(this.unitInfo.StudyingIndex);
        baseActivity.setBarTitles(unitInfo.unitname, currentWord.word);

        {
            // One instance of each listener is shared by all views. AudioClickListener tells
            // sources apart by the view's id and tag; NavClickListener tells them apart by
            // comparing the view with the two buttons.
            final AudioClickListener audioClickListener = new AudioClickListener();
            final NavClickListener navClickListener = new NavClickListener();

            // 加入单词本，移除单词本
            if (this.unitInfo._id == -100) {
                addWordBtn.setText("移出单词本");
                final Drawable drawable2 = (getResources().getDrawable(R.drawable.ic_remove_word));
                drawable2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                addWordBtn.setCompoundDrawables(null, drawable2, null, null);
            } else {
                addWordBtn.setText("加入单词本");
                final Drawable drawable2 = (getResources().getDrawable(R.drawable.ic_add_word));
                drawable2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                addWordBtn.setCompoundDrawables(null, drawable2, null, null);
            }
            addWordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Words without a positive id are not sent. The stored tag lets
                    // onResponse ignore results of earlier requests.
                    if (currentWord.wordId > 0) {
                        WordMain.this.pendingRequestTag = new ApiRequest(WordMain.this.baseActivity).request(String.valueOf(72), "0", String.valueOf(currentWord.wordId), String.valueOf(MainApp.currentBook.currentUnit._id), String.valueOf(MainApp.currentBook.bookId));
                    }
                }
            });

            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    baseActivity.dismissOverlays();
                    // Back leads to the word-book destination when this is the -100 unit, and to
                    // the word list otherwise.
                    baseActivity.navController.navigate((unitInfo._id == -100) ? R.id.id_wordbook : R.id.id_wordlist, null, null);
                }
            });

            menuBtn.setOnClickListener(new MenuClickListener());
            // 单词计数
            final int cnt = unitInfo.wordcount;
            // Position is StudyingIndex + 1 over the unit's wordcount field; index 0 in a unit of
            // 20 reads as 第1/20个.
            titleTextView.setText(String.format(Locale.CHINESE, (unitInfo._id == -100) ? "单词本（第%d/%d个）" : "单词（第%d/%d个）", unitInfo.StudyingIndex + 1, cnt));

            // Hidden on the first word because there is nothing before it. Auto-play in play mode
            // 3 later makes it visible again as the pause button.
            this.prevButton.setVisibility((this.unitInfo.StudyingIndex == 0) ? View.INVISIBLE : View.VISIBLE);
            this.nextButton.setText("继续");
            this.prevButton.setOnClickListener(navClickListener);
            this.nextButton.setOnClickListener(navClickListener);

            // 单词内容
            this.wordText.setText(this.currentWord.word);
            // 单词本包含多个单元的单词，显示单词来源字段。
            // 普通单词仅属于当前单元，不用显示来源单元。
            if (this.unitInfo._id == -100) {
                wordFromText.setVisibility(View.VISIBLE);
                wordFromText.setText("(来自：" + this.currentWord.source + "）");
            } else {
                wordFromText.setVisibility(View.GONE);
            }
            // Meanings are stored pipe-separated; turning "|" into <br> shows them one per line,
            // e.g. "n. A|v. B" becomes two lines.
            wordCnText.setText(Html.fromHtml(this.currentWord.meaning.replace("|", "<br>")));
            phoneticText.setText(this.currentWord.phonetic);

            // 单词本单词不显示星级记录，普通单词显示星级记录
            if (this.unitInfo._id == -100) {
                starLayout.setVisibility(View.GONE);
            } else {
                starLayout.setVisibility(View.VISIBLE);
                // The first star is lit by read stars of 3 or more, the second by write stars of 3
                // or more.
                if (this.currentWord.readStars >= 3)
                    starEnImg.setImageResource(R.drawable.ic_star_on);
                else
                    starEnImg.setImageResource(R.drawable.ic_star_off);
                if (this.currentWord.writeStars >= 3)
                    starToEnImg.setImageResource(R.drawable.ic_star_on);
                else
                    starToEnImg.setImageResource(R.drawable.ic_star_off);
                // Third star: when both use levels are negative it needs read and write stars of 3
                // or more. Otherwise any level from 0 to 2 turns it off and it is lit in every
                // other case, e.g. useLevel1 = 4 with useLevel2 = -1 is on, while useLevel1 = -1
                // with useLevel2 = 2 is off.
                if (this.currentWord.useLevel1 < 0 && this.currentWord.useLevel2 < 0) {
                    if (this.currentWord.readStars >= 3 && this.currentWord.writeStars >= 3) {
                        starAllImg.setImageResource(R.drawable.ic_star_on);
                    } else {
                        starAllImg.setImageResource(R.drawable.ic_star_off);
                    }
                } else if (this.currentWord.useLevel1 >= 0 && this.currentWord.useLevel1 < 3) {
                    starAllImg.setImageResource(R.drawable.ic_star_off);
                } else if (this.currentWord.useLevel2 >= 0 && this.currentWord.useLevel2 < 3) {
                    starAllImg.setImageResource(R.drawable.ic_star_off);
                } else {
                    starAllImg.setImageResource(R.drawable.ic_star_on);
                }
            }

            // noFile serves as a flag: 0 once the file exists and is non-empty. That flag decides
            // whether the button is enabled, which in turn decides what plays automatically at the
            // end of this method.
            noFile = 1;
            // The path is stored before the existence check. The button gets its tag, icon level 1
            // and click listener only when the file exists and is non-empty, so a disabled button
            // also has no listener.
            if (!TextUtils.isEmpty(this.currentWord.firstAudioFile)) {
                this.firstAudioPath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + this.currentWord.firstAudioFile;
                File f = new File(this.firstAudioPath);
                if (f.exists() && f.isFile() && f.length() > 0) {
                    audioBtn0.setTag(this.firstAudioPath);
                    audioBtn0.setImageLevel(1);
                    audioBtn0.setOnClickListener(audioClickListener);
                    noFile = 0;
                } else audioBtn0.setImageLevel(0);
            } else audioBtn0.setImageLevel(0);
            audioBtn0.setEnabled(noFile == 0);
            noFile = 1;
            // Same check for the second audio button, using a fresh noFile flag so the first
            // button's result does not carry over.
            if (!TextUtils.isEmpty(this.currentWord.secondAudioFile)) {
                this.secondAudioPath = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + this.currentWord.secondAudioFile;
                File f = new File(this.secondAudioPath);
                if (f.exists() && f.isFile() && f.length() > 0) {
                    audioBtn1.setTag(this.secondAudioPath);
                    audioBtn1.setImageLevel(1);
                    audioBtn1.setOnClickListener(audioClickListener);
                    noFile = 0;
                } else audioBtn1.setImageLevel(0);
            } else audioBtn1.setImageLevel(0);
            audioBtn1.setEnabled(noFile == 0);
            // Prepared before the size and listeners are set, and also in play mode 3, where the
            // video branch below is skipped.
            this.videoView.initPlayer();

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
            // Height is 56 percent of the screen width less 40, e.g. 1080 gives (1080 - 40) * 0.56
            // = 582.4, cut to 582. The same params object is then given to both the video and the
            // picture, so they share one size.
            layoutParams.height = (int)((MainApp.screenWidth - 40) * 0.56);
            videoView.setVideoSize(layoutParams.width, layoutParams.height);
            videoView.setLayoutParams(layoutParams);
            wordImage.setLayoutParams(layoutParams);
            videoView.setVisibility(View.GONE);
            this.playVideoText.setVisibility(View.GONE);
            // Video is offered only outside play mode 3 and only when the video file name is
            // longer than two characters.
            if (MainApp.settings.playMode != 3 && this.currentWord.videoFile != null && this.currentWord.videoFile.length() > 2) {
                // 如果是视频播放，视频播完后回到图片上。
                this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Restores the play label and icon and shows the picture again; it skips
                        // all of this once the fragment is marked destroyed.
                        if (destroyed) return;
                        final Drawable drawable = getResources().getDrawable(R.drawable.ic_play_video);
                        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        playVideoText.setCompoundDrawables(drawable, null, null, null);
                        playVideoText.setText("播放视频");
                        wordImage.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                    }
                });
                this.videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Each prepare turns looping off and scales the video to fit the view,
                        // then sets the info listener that hides the picture on the first frame.
                        mediaPlayer.setLooping(false);
                        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                                // The image is hidden only once the first frame shows, so no blank
                                // area appears while loading.
                                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                    wordImage.setVisibility(View.GONE);
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                });
                // On a playback error the file at the video view's path is deleted if it is a
                // file. The next visit then finds no cached copy and uses the proxy URL.
                this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        File f = new File(videoView.videoPath);
                        if (f.isFile() && f.exists()) {
                            f.delete();
                        }
                        mediaPlayer.reset();
                        return false;
                    }
                });
                // Cache name is the cache path, the book id, "_" and the video file name, e.g.
                // book 12 with "w1.mp4" gives cache path + "12_w1.mp4". A non-empty cached copy
                // plays directly.
                String fullPath = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + this.currentWord.videoFile;
                File f = new File(fullPath);
                if (f.exists() && f.isFile() && f.length() > 0) {
                    this.playVideoText.setVisibility(View.VISIBLE);
                    this.videoView.setVideoPath(fullPath);
                } else {
                    // Without a cached copy the video streams through the proxy built from the URL
                    // code plus "&filename=" and the name. If either part is empty, no path is set
                    // and the play label stays hidden.
                    String fileCode = this.currentWord.videoUrl;
                    String fileName = this.currentWord.videoFile;
                    if (!TextUtils.isEmpty(fileCode) && !TextUtils.isEmpty(fileName)) {
                        String proxyUrl = MainApp.getProxyServer().getProxyUrl(fileCode + "&filename=" + fileName);
                        this.playVideoText.setVisibility(View.VISIBLE);
                        this.videoView.setVideoPath(proxyUrl);
                    }
                }

                // The label text itself records the state: while it reads 播放视频 a tap shows and
                // starts the video, and any other text switches back to the picture and pauses.
                this.playVideoText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String buttonText = playVideoText.getText().toString();
                        if (buttonText.equals("播放视频")) {
                            videoView.setViewVisibility(loadingBar, View.VISIBLE);
                            final Drawable drawable = getResources().getDrawable(R.drawable.ic_play_picture);
                            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                            playVideoText.setCompoundDrawables(drawable, null, null, null);
                            playVideoText.setText("回到图片");
                            wordImage.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);
                            videoView.start();
                        } else {
                            final Drawable drawable = getResources().getDrawable(R.drawable.ic_play_video);
                            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                            playVideoText.setCompoundDrawables(drawable, null, null, null);
                            playVideoText.setText("播放视频");
                            wordImage.setVisibility(View.VISIBLE);
                            videoView.setVisibility(View.GONE);
                            videoView.pause();
                        }
                    }
                });
            }

            // A picture needs both a file name and a URL. A missing or empty local file is
            // downloaded on ApiRequest.executor to the same path under the book's img folder and
            // shown when loaded; an existing file is decoded directly.
            if (!TextUtils.isEmpty(this.currentWord.imageFile) && !TextUtils.isEmpty(this.currentWord.imageUrl)) {
                final String fullPath = pathString + this.currentWord.imageFile;
                final File f = new File(fullPath);
                // 如果图片文件存在且有效，直接加载图片文件。否则从网络下载图片文件
                noFile = (f.exists() && f.isFile() && f.length() > 0) ? 0 : 1;
                // 如果文件不存在、下载单词图片文件并现实
                if (noFile != 0) {
                    final ImageLoadTask imageLoadTask = new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            wordImage.setImageBitmap(bitmap);
                        }
                    }, true);
                    imageLoadTask.executeOnExecutor(ApiRequest.executor, this.currentWord.imageUrl, fullPath);
                } else {
                    // 图片以文件的形式直接显示在 wordImage 中
                    wordImage.setImageBitmap(BitmapFactory.decodeFile(fullPath));
                }
            } else {
                // 如果没有单词图片，尝试使用微课替代。
                // 如果没有微课播放，隐藏单词图片布局
                if (!(this.currentWord.videoFile != null && this.currentWord.videoFile.length() > 2)) {
                    (rootView.findViewById(R.id.flVideo)).setVisibility(View.GONE);
                }
            }

            // 单词意思
            String[] wordCnList = this.currentWord.meaning.split("\\|");
            // 例句列表
            String[] wordMajor = this.currentWord.exampleLines.split("\\|");
            // 例句音频
            String[] wordMajorAudio = this.currentWord.exampleAudios.split("##");
            // 近义词列表
            String[] synonymsCn = this.currentWord.synonymLines.split("\\|");
            // 近义词音频
            String[] synonymsAudio = this.currentWord.synonymAudios.split("##");

            // 音频序号在所有中文解释之间连续计数
            int itemPos = 0;
            // Counts entries used from the synonym audio list, kept apart from itemPos. contentCnt
            // becomes 1 once any example or synonym line longer than three characters is seen.
            int synItemPos = 0;
            int contentCnt = 0;

            // Meanings, example segments and synonym segments line up by position; a meaning with
            // no matching segment gets "". String.split drops trailing empty segments, so these
            // arrays can be shorter than wordCnList, which the bounds checks allow for.
            for (int meaningIndex = 0; meaningIndex < wordCnList.length; meaningIndex++) {

                // Line breaks are removed before the empty check. A meaning that is empty after
                // that gets no heading, no lines and no divider, and uses no audio entries.
                String itemCN = wordCnList[meaningIndex].replace("\r\n", "");
                if (itemCN.length() <= 0) {
                    continue;
                }
                String itemMajor = "";
                if (meaningIndex < wordMajor.length) {
                    itemMajor = wordMajor[meaningIndex];
                }
                String itemSyn = "";
                if (meaningIndex < synonymsCn.length) {
                    itemSyn = synonymsCn[meaningIndex];
                }

                // Headings are only needed to tell meanings apart, so a word with a single meaning
                // shows its lines without one.
                if (wordCnList.length > 1) {
                    textView = new TextView(baseActivity);
                    // 有多个中文解释时，显示每项中文解释文字
                    final LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams1.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setLayoutParams(layoutParams1);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                    textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    textView.setText(Html.fromHtml(itemCN));
                    textView.setTextColor(this.getResources().getColor(R.color.colorLightBlack));
                    exampleLayout.addView(textView);
                }

                /* 处理每项中文解释对应的例句 */
                if (itemMajor.length() > 0) {
                    // Each line of the segment is one example. Lines of three characters or fewer
                    // are ignored and use no audio entry. Every longer line, even a "\"
                    // placeholder, uses the next entry, which keeps the audio list aligned with
                    // the lines; blank entries count as having no audio.
                    final String[] majorCon = itemMajor.split("\r\n");
                    for (final String itemContent : majorCon) {
                        if (itemContent.length() > 3) {
                            String audio = "\\";
                            if (itemPos < wordMajorAudio.length) {
                                audio = wordMajorAudio[itemPos];
                                if (audio.trim().length() == 0) {
                                    audio = "\\";
                                }
                                itemPos++;
                            }
                            if (!itemContent.trim().equals("\\")) {
                                // "##" separates the English line from its translation, e.g. "I
                                // <u>run</u>.##我跑。" gives "I <u>run</u>." and "我跑。". The
                                // underlined words are then wrapped in a colored font.
                                final int pos = itemContent.indexOf("##");
                                String cn = "";
                                String str = itemContent;
                                if (pos >= 0) {
                                    str = itemContent.substring(0, pos);
                                    cn = itemContent.substring(pos + 2);
                                }
                                str = str.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                                // startX is the left edge of the English text, used as the start
                                // margin of the translation so it lines up underneath: 8dp without
                                // a speaker, 8 + 24 + 2 = 34dp with one, and 0 when there is no
                                // English part.
                                int startX;
                                if (str.length() > 0) {
                                    textView = new TextView(baseActivity);
                                    startX = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                                    final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutParams2.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                    textView.setLayoutParams(layoutParams2);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                                    textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                    textView.setText(Html.fromHtml(str));
                                    textView.setTextColor(this.getResources().getColor(R.color.colorLightBlack));
                                    // 有例句，则显示例句文字，并可播放例句音频。
                                    if (!audio.trim().equals("\\")) {
                                        final String audioFile = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + audio;
                                        final File audio_f = new File(audioFile);
                                        // 例句音频文件存在，且文件长度大于 0
                                        if (audio_f.exists() && audio_f.isFile() && audio_f.length() > 0L) {
                                            // 例句文字显示在喇叭icon之后
                                            startX += getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                                            final Drawable drawable2 = ContextCompat.getDrawable(baseActivity, R.drawable.ic_icon_indicator);
                                            if (drawable2 != null)
                                                drawable2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                            textView.setCompoundDrawables(drawable2, null, null, null);
                                            // 喇叭icon与例句文字的间距
                                            startX += (getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                            textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                            // The tag carries the clip path to AudioClickListener.
                                            // These views have no id, so the listener treats them
                                            // as example speakers and plays them alone.
                                            textView.setTag(audioFile);
                                            textView.setOnClickListener(audioClickListener);
                                        }
                                    }
                                    exampleLayout.addView(textView);
                                } else {
                                    startX = 0;
                                }
                                if (cn.length() > 0) {
                                    textView = new TextView(baseActivity);
                                    final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutParams3.setMarginStart(startX);
                                    textView.setLayoutParams(layoutParams3);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                                    textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                                    textView.setText(Html.fromHtml(cn));
                                    exampleLayout.addView(textView);
                                }
                            }
                            // 有例句则显示例句
                            contentCnt = 1;
                        }
                    }
                }

                /* 处理每项中文解释对应的近义词 */
                if (itemSyn.length() > 0) {
                    // Synonym lines follow the same rules as examples but use synItemPos and the
                    // synonym audio list. They go into the same example container, directly after
                    // that meaning's examples.
                    final String[] synCon = itemSyn.split("\r\n");

                    for (final String itemContent : synCon) {
                        if (itemContent.length() > 3) {
                            String audioFileName = "\\";
                            if (synItemPos < synonymsAudio.length) {
                                audioFileName = synonymsAudio[synItemPos];
                                if (audioFileName.trim().length() == 0) {
                                    audioFileName = "\\";
                                }
                                synItemPos++;
                            }
                            if (!itemContent.trim().equals("\\")) {
                                final int pos = itemContent.indexOf("##");
                                String cn = "";
                                String str = itemContent;
                                if (pos >= 0) {
                                    str = itemContent.substring(0, pos);
                                    cn = itemContent.substring(pos + 2);
                                }
                                str = str.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                                int startX;
                                if (str.length() > 0) {
                                    textView = new TextView(baseActivity);
                                    startX = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                                    final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutParams2.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                    textView.setLayoutParams(layoutParams2);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                                    textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                    textView.setText(Html.fromHtml(str));
                                    textView.setTextColor(this.getResources().getColor(R.color.colorLightBlack));
                                    // 有例句，则显示例句文字，并可播放例句音频。
                                    if (!audioFileName.trim().equals("\\")) {
                                        final String audioFile = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/audio/" + audioFileName;
                                        final File audio_f = new File(audioFile);
                                        // 例句音频文件存在，且文件长度大于 0
                                        if (audio_f.exists() && audio_f.isFile() && audio_f.length() > 0L) {
                                            // 例句文字显示在喇叭icon之后
                                            startX += getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                                            final Drawable drawable2 = ContextCompat.getDrawable(baseActivity, R.drawable.ic_icon_indicator);
                                            if (drawable2 != null)
                                                drawable2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                            textView.setCompoundDrawables(drawable2, null, null, null);
                                            // 喇叭icon与例句文字的间距
                                            startX += (getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                            textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                            textView.setTag(audioFile);
                                            textView.setOnClickListener(audioClickListener);
                                        }
                                    }
                                    exampleLayout.addView(textView);
                                } else {
                                    startX = 0;
                                }
                                if (cn.length() > 0) {
                                    textView = new TextView(baseActivity);
                                    final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutParams3.setMarginStart(startX);
                                    textView.setLayoutParams(layoutParams3);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                                    textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                                    textView.setText(Html.fromHtml(cn));
                                    exampleLayout.addView(textView);
                                }
                            }
                            // Marks the section as having content, as for example lines.
                            contentCnt = 1;
                        }
                    }
                }

                // 一项中文内容展示完成，分隔线分隔
                if (meaningIndex < wordCnList.length - 1) {
                    final View view2 = new View(baseActivity);
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    params.setMargins(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                    view2.setLayoutParams(params);
                    view2.setBackgroundColor(this.getResources().getColor(R.color.colorLTGray));
                    exampleLayout.addView(view2);
                }
            }
            // 没有例句，则隐藏例句组件
            if (contentCnt == 0) {
                exampleLayout.setVisibility(View.GONE);
            }

            /* versionType 为 1 时不显示反义、同义和搭配 */
            if (MainApp.currentBook.versionType != 1) {
                // 反义
                if (this.currentWord.antonym.length() > 0) {
                    antonymLayout.setVisibility(View.VISIBLE);
                    textView = new TextView(baseActivity);
                    final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params2.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setLayoutParams(params2);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                    textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                    textView.setText(Html.fromHtml(this.currentWord.antonym));
                    antonymLayout.addView(textView);
                } else {
                    antonymLayout.setVisibility(View.GONE);
                }

                // 同义
                if (this.currentWord.synonym.length() > 0 || this.currentWord.similarId > 0) {
                    synonymLayout.setVisibility(View.VISIBLE);
                    textView = new TextView(baseActivity);
                    final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params2.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setLayoutParams(params2);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                    textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                    if (this.currentWord.similarId > 0) {
                        textView.setText(Html.fromHtml(this.currentWord.synonym + "<u><font color=\"#303F9F\">(查看辨析)</font></u>"));
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ApiRequest request = new ApiRequest(baseActivity);
                                HashMap<String, String> params = new HashMap<>();
                                params.put("funcid", String.valueOf(73));
                                params.put("similarid", String.valueOf(currentWord.similarId));
                                request.params = params;
                                request.method = 1;
                                request.url = "https://app.studyapp.example/v3/bookdata/wordsimilar";
                                request.executeOnExecutor(ApiRequest.executor);
                            }
                        });
                    }
                    else {
                        textView.setText(Html.fromHtml(this.currentWord.synonym));
                    }
                    synonymLayout.addView(textView);
                } else {
                    synonymLayout.setVisibility(View.GONE);
                }

                // 搭配
                if (this.currentWord.collocation.length() > 0) {
                    collocationLayout.setVisibility(View.VISIBLE);
                    textView = new TextView(baseActivity);
                    final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params2.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setLayoutParams(params2);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                    textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                    textView.setText(Html.fromHtml(this.currentWord.collocation));
                    collocationLayout.addView(textView);
                } else {
                    collocationLayout.setVisibility(View.GONE);
                }
            } else {
                antonymLayout.setVisibility(View.GONE);
                synonymLayout.setVisibility(View.GONE);
                collocationLayout.setVisibility(View.GONE);
            }

            // 拼写
            if (this.currentWord.spelling.length() > 0) {
                // Spelling, forms, note, derived words and the word-fun text each get one HTML
                // text line when non-empty and are hidden when empty.
                spellingLayout.setVisibility(View.VISIBLE);
                textView = new TextView(baseActivity);
                final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                textView.setLayoutParams(params2);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                textView.setText(Html.fromHtml(this.currentWord.spelling));
                spellingLayout.addView(textView);
            } else {
                spellingLayout.setVisibility(View.GONE);
            }
            // 词形变化
            if (this.currentWord.forms.length() > 0) {
                formsLayout.setVisibility(View.VISIBLE);
                textView = new TextView(baseActivity);
                final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                textView.setLayoutParams(params2);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                textView.setText(Html.fromHtml(this.currentWord.forms));
                formsLayout.addView(textView);
            } else {
                formsLayout.setVisibility(View.GONE);
            }
            // 注释
            if (this.currentWord.note.length() > 0) {
                noteLayout.setVisibility(View.VISIBLE);
                textView = new TextView(baseActivity);
                final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                textView.setLayoutParams(params2);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                textView.setText(Html.fromHtml(this.currentWord.note));
                noteLayout.addView(textView);
            } else {
                noteLayout.setVisibility(View.GONE);
            }

            // 近义词比较
            if (MainApp.currentBook.versionType != 1 && this.currentWord.differ.length() > 0) {
                differLayout.setVisibility(View.VISIBLE);
                textView = new TextView(baseActivity);
                final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                textView.setLayoutParams(params2);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                textView.setText(Html.fromHtml(this.currentWord.differ));
                differLayout.addView(textView);
            } else {
                differLayout.setVisibility(View.GONE);
            }

            // 常用词组
            if (MainApp.currentBook.versionType != 1 && this.currentWord.wordGroups.length() > 0 && this.currentWord.groupId > 0) {
                wordGroupLayout.setVisibility(View.VISIBLE);
                final String[] contents = this.currentWord.wordGroups.split("##");
                // Uses the method-level i; each listener captures its own copy through index.
                for (i = 0; i < contents.length; ++i) {
                    String txt = contents[i] + "<u><font color=\"#303F9F\">(点击查看)</font></u>";
                    textView = new TextView(baseActivity);
                    final LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams4.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setLayoutParams(layoutParams4);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                    textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                    textView.setText(Html.fromHtml(txt));
                    final int index = i;
                    final TextView finalTextView = textView;
                    finalTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedGroupIndex = index;
                            ApiRequest request = new ApiRequest(baseActivity);
                            HashMap<String, String> params = new HashMap<>();
                            params.put("funcid", String.valueOf(74));
                            params.put("groupid", String.valueOf(currentWord.groupId));
                            request.params = params;
                            request.method = 1;
                            request.url = "https://app.studyapp.example/v3/bookdata/wordgroup";
                            request.executeOnExecutor(ApiRequest.executor);
                        }
                    });
                    wordGroupLayout.addView(textView);
                }
            } else {
                wordGroupLayout.setVisibility(View.GONE);
            }
            // 派生词
            if (this.currentWord.derived.length() > 0) {
                derivedLayout.setVisibility(View.VISIBLE);
                textView = new TextView(baseActivity);
                final LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams6.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                textView.setLayoutParams(layoutParams6);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                textView.setText(Html.fromHtml(this.currentWord.derived));
                derivedLayout.addView(textView);
            }
            else {
                derivedLayout.setVisibility(View.GONE);
            }

            if (this.currentWord.wordFun.length() > 0) {
                wordFunLayout.setVisibility(View.VISIBLE);
                textView = new TextView(baseActivity);
                final LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams5.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                textView.setLayoutParams(layoutParams5);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                textView.setText(Html.fromHtml(this.currentWord.wordFun));
                wordFunLayout.addView(textView);
            } else {
                wordFunLayout.setVisibility(View.GONE);
            }
            // 词根词缀
            if (this.currentWord.root.length() > 0 || this.currentWord.prefix.length() > 0 || this.currentWord.suffix.length() > 0) {
                wordRootLayout.setVisibility(View.VISIBLE);
                textView = new TextView(baseActivity);
                final LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams7.setMarginStart(this.getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                textView.setLayoutParams(layoutParams7);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                textView.setTextColor(this.getResources().getColor(R.color.colorAndroidText));
                String txt = "";

                if (this.currentWord.root.length() > 0) {
                    txt = "[词根]" + this.currentWord.root + "<br>";
                }
                if (this.currentWord.prefix.length() > 0) {
                    txt = txt + "[前缀]" + this.currentWord.prefix + "<br>";
                }
                if (this.currentWord.suffix.length() > 0) {
                    txt = txt + "[后缀]" + this.currentWord.suffix + "<br>";
                }

                textView.setText(Html.fromHtml(txt));
                wordRootLayout.addView(textView);
            } else {
                wordRootLayout.setVisibility(View.GONE);
            }

            // 按字母读单词
            this.letterData = readFileBytes(MainApp.filesPath + "/Letter.data");

            // Only units with a positive id, so not the word book, record the last word studied,
            // stored in the YSMJFiles preferences under "ItemStudied" plus the activity's
            // pendingFlag.
            if (this.unitInfo._id > 0) {
                SharedPreferences.Editor fileWriter = baseActivity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
                // 存一个单词的信息
                fileWriter.putString("ItemStudied" + baseActivity.pendingFlag, "您学习了单词 " + this.currentWord.word);
                fileWriter.apply();
            }

            // In play mode 3 the next button moves between words, and it reads 结束 on the last one,
            // e.g. with wordcount 10 at index 9. The check uses wordcount, while the navigation
            // code checks wordList.size().
            if (MainApp.settings.playMode == 3) {
                // 到了最后一个，“下一个”按钮显示“结束”字样
                this.nextButton.setText(this.unitInfo.StudyingIndex == cnt - 1 ? "结束" : "下一个");
                // 如果是自动播放
                if (MainApp.settings.autoNext) {
                    // Auto-play starts from zero repeats and unpaused, and turns the previous
                    // button into the pause switch. The first tick is posted with no delay on the
                    // main looper, so the first clip starts right after setup.
                    this.playRepeatCount = 0;
                    this.pauseState = 0;
                    this.prevButton.setText("暂停");
                    this.prevButton.setVisibility(View.VISIBLE);

                    if (this.playbackHandler == null) {
                        this.playbackHandler = new Handler(Looper.getMainLooper());
                    }
                    if (this.playbackTask == null) {
                        this.playbackTask = new PlaybackTask();
                    }
                    this.playbackHandler.postDelayed(this.playbackTask, 0);
                } else {
                    // Without auto-next the first available word clip plays once, preferring
                    // button 0. It is called directly, which is why the buttons' enabled state was
                    // set above.
                    this.prevButton.setText("上一个");
                    if (audioBtn0.isEnabled())
                        audioClickListener.onClick(audioBtn0);
                    else if (audioBtn1.isEnabled())
                        audioClickListener.onClick(audioBtn1);
                }
            } else {
                // Outside play mode 3 the next button leads on to the reading step, and the page
                // still plays the first available word clip once.
                this.nextButton.setText("继续");
                this.prevButton.setText("上一个");
                if (audioBtn0.isEnabled())
                    audioClickListener.onClick(audioBtn0);
                else if (audioBtn1.isEnabled())
                    audioClickListener.onClick(audioBtn1);
            }
        }
    }

    /**
     * Pauses the video and keeps its position for onResume() to resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 停止播放视频
        this.videoView.pause();
        // Read after pausing, so onResume can seek back to where playback stopped.
        this.savedPosition = this.videoView.getCurrentPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a non-zero saved position restarts the video, so a page whose video never advanced
        // is not started on resume.
        if (this.savedPosition != 0) {
            this.videoView.seekTo(this.savedPosition);
            this.videoView.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queued tick is removed and both fields are nulled before the player is released. A
        // tick that still runs then meets its null checks and does not reschedule.
        if (this.playbackHandler != null)  {
            if (this.playbackTask != null) {
                this.playbackHandler.removeCallbacks(this.playbackTask);
                this.playbackTask = null;
            }
            this.playbackHandler = null;
        }

        // Releasing and nulling the player makes later taps return at the null check in
        // AudioClickListener.
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * Handles both navigation buttons. Going back or forward changes the unit's StudyingIndex and
     * navigates to this screen again, which rebuilds the page for the new word.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                // In play mode 3 the previous button's label is its state: 暂停 pauses auto-play, 继续
                // resumes it, and only 上一个 goes back. Any other label does nothing, and index 0
                // never goes back.
                if (MainApp.settings.playMode == 3) {
                    if (prevButton.getText() == "暂停") {
                        pauseState = 1;
                        prevButton.setText("继续");
                        return;
                    }
                    if (prevButton.getText() == "继续") {
                        pauseState = 0;
                        prevButton.setText("暂停");
                        return;
                    }
                    else if (prevButton.getText() != "上一个") {
                        return;
                    }

                    if (unitInfo.StudyingIndex <= 0) {
                        return;
                    }
                }
                else {
                    if (unitInfo.StudyingIndex <= 0) {
                        return;
                    }
                }
                baseActivity.dismissOverlays();
                unitInfo.StudyingIndex--;
                baseActivity.navController.navigate(R.id.id_wordmain, null, null);
            }
            else if (view == nextButton) {
                // In play mode 3, 结束 returns to the word book or word list and 下一个 advances unless
                // this is the last word in the list. Outside play mode 3 the button goes to the
                // reading step without changing the index.
                if (MainApp.settings.playMode == 3) {
                    if (nextButton.getText() == "结束") {
                        baseActivity.navController.navigate((unitInfo._id == -100) ? R.id.id_wordbook : R.id.id_wordlist, null, null);
                    } else if (nextButton.getText() == "下一个") {
                        if (unitInfo.StudyingIndex >= wordList.size() - 1) {
                            return;
                        }
                        baseActivity.dismissOverlays();
                        unitInfo.StudyingIndex++;
                        baseActivity.navController.navigate(R.id.id_wordmain, null, null);
                    }
                }
                else {
                    baseActivity.dismissOverlays();
                    baseActivity.navController.navigate(R.id.id_wordread, null, null);
                }
            }
        }
    }

    /**
     * Plays the clip whose path is in the tapped view's tag. Word buttons may first spell the word
     * letter by letter; example speakers always play alone.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mediaPlayer == null) {
                return;
            }

            // 如果单词朗读按钮禁用，则停止此次播放
            if (!audioEnabled) {
                return;
            }

            // 如果音频正在播放中，将音频播放停止。将停止的音频喇叭改变
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                final View v = rootView.findViewById(currentAudioViewId);
                if (v instanceof ImageView) {
                    resetIcon((ImageView)v);
                }
            }
            currentAudioViewId = view.getId();
            final String path = (String)view.getTag();
            // Paths shorter than three characters, or views without a tag, play nothing, though
            // the id has already been recorded.
            if (path != null && path.length() >= 3) {
                // 例句音频的ID非以下两个则为例句喇叭
                if (view.getId() != R.id.ivAudio1 && view.getId() != R.id.ivAudio0) {
                    // 例句要单独读，无论是否有下一个。
                    completionCallback = null;
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                else {
                    // 先按字母拼读单词，拼读完成后再播放单词音频
                    if (MainApp.settings.letterSound && wordText.getText().toString().length() > 1) {
                        // Button ivAudio1 spells with accent 0 and ivAudio0 with accent 1. The
                        // value picks which half of the letter-offset table is used.
                        final int accent = view.getId() == R.id.ivAudio1 ? 0 : 1;
                        audioEnabled = false;
                        final String word = wordText.getText().toString();

                        completionCallback = new CompletionCallback() {
                            @Override
                            public void onComplete() {
                                // Clears itself first so that the word clip's own completion does
                                // not run it again, then re-enables taps and plays the word clip.
                                completionCallback = null;
                                // 恢复播放
                                audioEnabled = true;
                                if (mediaPlayer != null) {
                                    try {
                                        mediaPlayer.reset();
                                        mediaPlayer.setDataSource(path);
                                        mediaPlayer.prepare();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    mediaPlayer.start();
                                }
                            }
                        };
                        // Without the letter clips (Letter.data missing or empty) the word plays
                        // at once.
                        if (letterData == null) {
                            completionCallback.onComplete();
                            return;
                        }

                        // Only letters are spelled, in upper case: "Ice-cream" becomes "ICECREAM",
                        // eight clips.
                        final String simpleWord = word.replaceAll("[^a-zA-Z]", "").toUpperCase();
                        int pos = 0;
                        final byte[] letterBytes = new byte[320000];

                        final char[] chArray = simpleWord.toCharArray();
                        for (int k = 0; k < chArray.length; ++k) {
                            // 最后一个字母使用结尾读音
                            final int type = accent * 2 + ((k == chArray.length - 1) ? 1 : 0);
                            final int start = LetterOffsets.offsets[type * 26 + chArray[k] - 65];
                            final int end = LetterOffsets.offsets[type * 26 + chArray[k] - 65 + 1];
                            System.arraycopy(letterData, start, letterBytes, pos, end - start);
                            pos += end - start;
                        }

                        try {
                            // The joined clips, pos bytes long, overwrite TempLetter on each tap
                            // and are passed with the callback to AudioPlaybackTask. The return
                            // skips the mediaPlayer.start at the end of this method.
                            final File pcmFile = new File(MainApp.filesPath + "/TempLetter");
                            pcmFile.deleteOnExit();
                            final FileOutputStream fo = new FileOutputStream(pcmFile);
                            fo.write(letterBytes, 0, pos);
                            fo.close();

                            // 播放转换得到的语音文件
                            new Handler().post(new AudioPlaybackTask(WordMain.this, pcmFile, completionCallback));
                            return;
                        } catch (FileNotFoundException e) {
                            // If the file cannot be written, the callback plays the word clip
                            // straight away so the tap still gives sound.
                            e.printStackTrace();
                            // 拼读失败，直接播放单词音频
                            completionCallback.onComplete();
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // 拼读失败，直接播放单词音频
                            completionCallback.onComplete();
                            return;
                        }
                    }
                    else {
                        // Plain playback also clears any callback left over and re-enables taps
                        // before loading the clip.
                        completionCallback = null;
                        // 恢复播放
                        audioEnabled = true;
                        if (mediaPlayer == null) {
                            return;
                        }

                        try {
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(path);
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                // Reached by example speakers and by plain word playback after a successful
                // prepare.
                mediaPlayer.start();
            }
        }
    }

    /**
     * Opens the word settings dialog after dismissing overlays; nothing happens if there is no
     * word list.
     */
    public class MenuClickListener implements View.OnClickListener {
        public MenuClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (wordList == null) {
                return;
            }
            baseActivity.dismissOverlays();
            final WordSettingsDialog settingsDialog = new WordSettingsDialog(baseActivity);
            settingsDialog.show();
        }
    }

    /**
     * Auto-play loop for play mode 3, run on the main looper every 100 ms. It repeats the word's
     * clips with a pause between them and then moves to the next word. waitedMs counts idle time
     * in 100 ms steps, waiting marks that an idle stretch has begun, and firstRun makes the first
     * tick play without waiting.
     */
    public class PlaybackTask implements Runnable {
        public int waitedMs;
        public boolean waiting = false;
        public boolean firstRun = true;

        @Override
        public void run() {
            // When getContext() returns null, the task unregisters itself and ends without rescheduling.
            if (getContext() == null && playbackHandler != null && playbackTask != null) {
                playbackHandler.removeCallbacks(playbackTask);
                playbackTask = null;
                return;
            }
            // onDestroyView() nulls both fields, so a tick already queued returns here without rescheduling.
            if (playbackHandler == null || playbackTask == null) {
                return;
            }

            // While paused, neither waitedMs nor the repeat count changes, so idle time only
            // builds up while unpaused.
            if (pauseState != 0) {
                playbackHandler.postDelayed(this, 100);
                return;
            }
            boolean stopThis = false;
            final boolean firstPlay = firstRun;
            if (mediaPlayer != null) {
                // Worked case with repeat 2 and interval 1 s: the first tick plays the first clip
                // (count 1). After it ends, the first idle tick sets waitedMs to 0, and ten ticks
                // later 1000 starts the second clip (count 2). After that one ends, 1000 ms of
                // idle sets stopThis.
                if (!mediaPlayer.isPlaying()) {
                    // 多次播放停顿时间比较的是累加
                    if (waiting) {
                        waitedMs += 100;
                    } else {
                        waiting = true;
                        waitedMs = 0;
                    }
                    // firstPlay is excluded, so at least one clip plays even when the repeat
                    // setting is 0.
                    if (!firstPlay && playRepeatCount >= MainApp.settings.autoNextRepeat) {
                        // 已播放足够次数，停顿结束后进入下一个单词
                        stopThis = waitedMs >= MainApp.settings.autoNextInterval * 1000;
                    } else if (firstPlay || waitedMs >= MainApp.settings.autoNextInterval * 1000) {
                        // Even counts prefer the first path and odd counts the second, each
                        // falling back to the other when empty. If both are empty nothing plays,
                        // but the count still rises.
                        String audioFile = (playRepeatCount % 2 == 0) ? (TextUtils.isEmpty(firstAudioPath) ? secondAudioPath : firstAudioPath)
                                : (TextUtils.isEmpty(secondAudioPath) ? firstAudioPath : secondAudioPath);
                        if (!TextUtils.isEmpty(audioFile)) {
                            try {
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(audioFile);
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        playRepeatCount += 1;
                    }
                } else {
                    waiting = false;
                }
            } else {
                // 播放已停止，停止处理
                stopThis = true;
            }

            // Ends the loop. If another word follows, the index moves forward and this screen
            // opens again, which starts a new task there; on the last word the page simply stays.
            if (stopThis) {
                playbackHandler.removeCallbacks(playbackTask);
                playbackTask = null;
                if (unitInfo.StudyingIndex < wordList.size() - 1) {
                    unitInfo.StudyingIndex += 1;
                    baseActivity.navController.navigate(R.id.id_wordmain, null, null);
                }
                return;
            }

            firstRun = false;
            playbackHandler.postDelayed(this, 100);
        }
    }

    /**
     * Returns the file's bytes, or null when the file is missing or empty, when no byte was read,
     * or when reading fails. The buffer is sized from available().
     */
    public final byte[] readFileBytes(String fullName) {
        final File filename = new File(fullName);
        if (!filename.exists()) {
            return null;
        }
        try {
            final FileInputStream fin = new FileInputStream(filename);
            final FileChannel channel = fin.getChannel();
            if (channel.size() == 0L) {
                fin.close();
                return null;
            }
            int n, len = fin.available();
            byte[] bytes = new byte[len];
            n = fin.read(bytes);
            fin.close();
            if (n > 0) {
                return bytes;
            }
        }
        catch (IOException e)  {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Answers for codes 72, 73 and 74 sent from this page; any other funcid is ignored.
     */
    @Override
    public void onResponse(int funcid, String key, JSONArray jsonArray, String resultStr, byte[] binData) {
        String message;
        if (funcid == 72) {
            // Answers whose key is not the latest word-book tag are dropped. An "OK" result marks
            // the book's word book as changed, and every accepted answer gives a short toast built
            // from the escaped text and the word.
            if (!key.equals(pendingRequestTag)) return;
            final String strAdd = unitInfo._id == -100 ? "\u79fb\u51fa" : "\u6dfb\u52a0";
            final String str = currentWord.word;

            if (resultStr.equals("OK")) {
                MainApp.currentBook.wordbookChanged = true;
                message = strAdd + "\u5355\u8bcd\u201c" + str + "\u201d\u6210\u529f\u3002";
            } else {
                message = new StringBuilder().append("\u672a\u80fd\u6b63\u786e").append(strAdd)
                        .append("\u5355\u8bcd\u201c").append(str).append("\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002").toString();
            }
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
        }
        else if (funcid == 73) {
            // The first element is the analysis text and the second is the dialog title.
            String content = jsonArray.optString(0, "");
            String title = jsonArray.optString(1, "");
            content = "近义词辨析:" + content;
            ConfirmDialog confirmDialog = new ConfirmDialog(baseActivity, title, content, null, 12, null);
            confirmDialog.show();
        }
        else if (funcid == 74) {
            // The answer's first element is split on "##", and the tapped row's segment is split
            // at its first "|". The part before becomes the dialog message and the part after goes
            // where code 73 puts the title, e.g. "take off|起飞" gives message "take off".
            String datStr = jsonArray.optString(0, "");
            final String[] wordArray = datStr.split("##");
            datStr = wordArray[selectedGroupIndex];
            final int p = datStr.indexOf("|");
            message = datStr.substring(0, p);
            datStr = datStr.substring(p + 1);
            // 用ConfirmDialog显示结果
            ConfirmDialog confirmDialog = new ConfirmDialog(baseActivity, datStr, message, null, 12, null);
            confirmDialog.show();
        }
    }

    /**
     * Follow-up run after a clip finishes. AudioClickListener sets it for letter spelling, the
     * player's completion listener calls it, and it is also passed to AudioPlaybackTask.
     */
    public interface CompletionCallback {
        void onComplete();
    }
}
