/*
 * Shows one word card from AppState.wordList at AppState.wordIndex, with text, meaning, phonetic,
 * picture and audio, and moves to the previous card or the reading page. Tapping the audio icon,
 * or the automatic tap when the page opens, can first spell the word. It copies each letter's clip
 * out of Letter.data into a temporary file, hands that file to PlayFileTask, and runs SpellTimer
 * to highlight letters. When that playback completes, the completion listener calls the stored
 * AudioCallback, which plays the word audio from the cache or through the proxy URL. The player is
 * built in onViewCreated and released in onDestroyView.
 */
package com.nordetor.mjxxyytbx.columns.huiben;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.navigation.NavController;

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.ImageLoadTask;
import app.util.LetterOffsets;
import app.ui.huiben.PlayFileTask;
import app.ui.huiben.SettingsDialog;
import app.common.core.model.AppState;
import app.common.core.model.WordItem;

import com.nordetor.mjxxyytbx.application.MainApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class hbWordMain extends BaseFragment {

    /**
     * Read once when the fragment is created, so the list page must set AppState.wordList before
     * navigating here.
     */
    public final ArrayList<WordItem> wordList = AppState.wordList;
    public WordItem currentWord;
    /**
     * False while a spelled-letter clip plays, which makes audio taps do nothing until the
     * callback sets it back to true.
     */
    public boolean audioReady;
    /**
     * Holds the whole content of Letter.data, or null when the file is missing or empty or the
     * read returns nothing; null turns spelling off.
     */
    public byte[] letterData;
    public boolean letterSound;
    public MediaPlayer player;
    public SpellTimer spellTimer;
    public TextView wordText;
    public ImageView audioIcon;
    public ImageView wordImage;
    public Button prevButton;
    public Button nextButton;
    /**
     * Non-null only while spelled letters are pending. The completion listener uses it to know
     * that the word audio must follow.
     */
    public AudioCallback audioCallback;
    public boolean wordAnimate;

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        pageName = "HBWordMain";
        return inflater.inflate(com.nordetor.mjxxyytbx.R.layout.fragment_hbwordmain, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            // The player is released and set to null, so the callbacks that check player != null
            // do nothing after the view is gone.
            player.release();
            player = null;
        }
        if (spellTimer != null) {
            // Stops pending ticks that would otherwise set text on the old word view.
            spellTimer.cancel();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles(AppState.bookTitle, "绘本单词");
        String imageDir = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/img/";
        File gcDir = new File(imageDir);
        // All setup, including the player and click handlers, happens only when the book's image
        // directory exists or can be created.
        if (gcDir.exists() || gcDir.mkdirs()) {
            // An out-of-range index, for example from a shorter list than last time, falls back to
            // the first word.
            if (AppState.wordIndex >= wordList.size() || AppState.wordIndex < 0) {
                AppState.wordIndex = 0;
            }
            audioReady = true;
            SharedPreferences sp = mainActivity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            letterSound = sp.getBoolean("HBLetterSound", true);
            wordAnimate = sp.getBoolean("HBWordAnimate", true);
            player = new MediaPlayer();
            // Level 0 marks playback starting; level 1 is set when playback stops or completes.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioIcon.setImageLevel(0);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Callbacks that arrive after the fragment is destroyed are dropped, so they
                    // never touch released views.
                    if (!destroyed) {
                        if (mp != null && rootView != null) {
                            audioIcon.setImageLevel(1);
                        }
                        // After the spelled letters finish, go on to the word audio
                        if (hbWordMain.this.audioCallback != null) {
                            hbWordMain.this.audioCallback.onPlaybackDone();
                        }
                    }
                }
            });
            TextView tvTitle = rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvTitle);
            wordText = rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvWorden);
            TextView wordCnText = rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvWordcn);
            TextView wordPhoneticText = rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvPhonetic);
            audioIcon = rootView.findViewById(com.nordetor.mjxxyytbx.R.id.ivAudio0);
            wordImage = rootView.findViewById(com.nordetor.mjxxyytbx.R.id.ivWord);
            prevButton = rootView.findViewById(com.nordetor.mjxxyytbx.R.id.btPre);
            nextButton = rootView.findViewById(com.nordetor.mjxxyytbx.R.id.btNxt);
            currentWord = wordList.get(AppState.wordIndex);
            rootView.findViewById(com.nordetor.mjxxyytbx.R.id.ivMenu).setOnClickListener(new MenuClickListener());
            final AudioClickListener clickListener = new AudioClickListener();
            PageNavListener listener = new PageNavListener();
            rootView.findViewById(com.nordetor.mjxxyytbx.R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.playClickSound();
                    mainActivity.navController.navigate(com.nordetor.mjxxyytbx.R.id.id_huibenwordlist, null, null);
                }
            });
            int size = wordList.size();
            // Example: wordIndex 0 in a list of 12 shows positions 1/12.
            tvTitle.setText(String.format(Locale.CHINESE, "趣背单词（第%d/%d个）", AppState.wordIndex + 1, size));
            if (AppState.wordIndex == 0) {
                // Invisible keeps the space, so the other button does not move.
                prevButton.setVisibility(View.INVISIBLE);
            } else {
                prevButton.setVisibility(View.VISIBLE);
            }
            nextButton.setText("继续");
            prevButton.setOnClickListener(listener);
            nextButton.setOnClickListener(listener);
            wordText.setText(currentWord.word);
            // "|" in the meaning becomes <br> and is rendered as HTML, so it shows as a line
            // break.
            wordCnText.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
            wordPhoneticText.setText(currentWord.phonetic);
            if (!TextUtils.isEmpty(currentWord.audioFile)) {
                audioIcon.setImageLevel(1);
                // Without an audio file name the icon stays disabled, and the automatic tap below
                // is skipped.
                audioIcon.setOnClickListener(clickListener);
                audioIcon.setEnabled(true);
            } else {
                audioIcon.setImageLevel(0);
                audioIcon.setEnabled(false);
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wordImage.getLayoutParams();
            // Example: a screen width of 1080 gives (1080 - 40) * 0.56 = 582 pixels of height.
            lp.height = (int) ((MainApp.screenWidth - 40) * 0.56);
            wordImage.setLayoutParams(lp);
            String wdFilePath = imageDir + currentWord.imageFile;
            File wf = new File(wdFilePath);
            // The image is shown or downloaded only when its resolved path stays inside the book's
            // image directory.
            if (isInsideDir(gcDir, wf)) {
                // A non-empty local file is decoded directly; otherwise ImageLoadTask fetches
                // imageUrl on the shared ApiRequest executor, with wdFilePath passed as its second
                // argument.
                if (wf.exists() && wf.length() > 0) {
                    wordImage.setImageBitmap(BitmapFactory.decodeFile(wdFilePath));
                } else {
                    ImageLoadTask task = new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            wordImage.setImageBitmap(bitmap);
                        }
                    }, true);
                    task.executeOnExecutor(ApiRequest.executor, currentWord.imageUrl, wdFilePath);
                }
            }
            byte[] ltrBuf = null;
            // The whole file is read into one buffer sized by available(); any IOException just
            // leaves letterData null.
            File ltrFile = new File(MainApp.filesPath + "/Letter.data");
            if (ltrFile.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(ltrFile);
                    if (fis.getChannel().size() != 0) {
                        byte[] readBuf = new byte[fis.available()];
                        int r = fis.read(readBuf);
                        fis.close();
                        if (r > 0) {
                            ltrBuf = readBuf;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            letterData = ltrBuf;
            nextButton.setText("继续");
            prevButton.setText("上一个");
            wordImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    spinWordImage(hbWordMain.this);
                }
            });
            if (audioIcon.isEnabled()) {
                // Posted so the first playback runs after onViewCreated finishes, using the same
                // path as a user tap.
                audioIcon.post(new Runnable() {
                    @Override
                    public void run() {
                        clickListener.onClick(audioIcon);
                    }
                });
            }
        }
    }

    public class PageNavListener implements View.OnClickListener {

        public PageNavListener() {
        }

        @Override
        public void onClick(View view) {
            NavController navController;
            int res;
            // Previous lowers the index and opens this same destination again, so the card is
            // rebuilt for the earlier word; at index 0 it does nothing.
            if (view == prevButton) {
                if (AppState.wordIndex <= 0) {
                    return;
                }
                mainActivity.playClickSound();
                AppState.wordIndex--;
                navController = mainActivity.navController;
                res = com.nordetor.mjxxyytbx.R.id.id_huibenwordmain;
            } else if (view != nextButton) {
                return;
            } else {
                // Next keeps the index and opens the reading page for the current word.
                mainActivity.playClickSound();
                navController = mainActivity.navController;
                res = com.nordetor.mjxxyytbx.R.id.id_huibenwordread;
            }
            navController.navigate(res, null, null);
        }
    }

    public class MenuClickListener implements View.OnClickListener {

        public MenuClickListener() {
        }

        @Override
        public void onClick(View view) {
            mainActivity.playClickSound();
            // The dialog gets the current letterSound and wordAnimate values. It is shown only
            // when it has a window, and it cannot be dismissed by cancelling.
            SettingsDialog dialog = new SettingsDialog(mainActivity, letterSound, wordAnimate);
            if (dialog.dialog != null && dialog.dialog.getWindow() != null) {
                // The dialog is 88% of the screen width.
                int showWidth = (int) (MainApp.screenWidth * 0.88);
                dialog.dialog.getWindow().setContentView(dialog.contentView);
                dialog.dialog.getWindow().setLayout(showWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.dialog.setCancelable(false);
                dialog.dialog.show();
            }
        }
    }

    public class AudioClickListener implements View.OnClickListener {

        public AudioClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (player != null && audioReady) {
                if (player.isPlaying()) {
                    // A tap during playback stops it and starts again from the beginning.
                    player.stop();
                    audioIcon.setImageLevel(1);
                }
                spinWordImage(hbWordMain.this);
                // One-letter words, letter sound turned off, or no letter clips (Letter.data
                // missing or empty) play the word audio straight away.
                if (letterSound && letterData != null && wordText.getText().toString().length() > 1) {
                    // Set back to true by the callback when the word audio starts, or by the
                    // fallback call if writing the file fails.
                    hbWordMain.this.audioReady = false;
                    String word = wordText.getText().toString();
                    AudioCallback callback = new AudioCallback() {
                        @Override
                        public void onPlaybackDone() {
                            // Clearing the callback first means the word audio's own completion
                            // does not start it again.
                            audioCallback = null;
                            audioReady = true;
                            if (player != null) {
                                try {
                                    String cur;
                                    player.reset();
                                    // A non-empty cached file named bookId_audioFile is used
                                    // first; otherwise the audio URL plus the file name goes
                                    // through the proxy server.
                                    String filepath = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + currentWord.audioFile;
                                    File cacheFile = new File(filepath);
                                    if (cacheFile.exists() && cacheFile.length() > 0) {
                                        cur = filepath;
                                    } else {
                                        cur = MainApp.getProxyServer().getProxyUrl(currentWord.audioUrl + "&filename=" + currentWord.audioFile);
                                    }
                                    player.setDataSource(cur);
                                    player.prepare();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // prepare() is synchronous, so a failure returns before
                                    // start() and the icon keeps its current level.
                                    return;
                                }
                                player.start();
                            }
                        }
                    };
                    // A view with id ivAudio1 spells at 1100 ms per letter; any other view,
                    // including ivAudio0 here, uses 700 ms.
                    int letterMillis = view.getId() == com.nordetor.mjxxyytbx.R.id.ivAudio1 ? 1100 : 700;
                    // Example: "cat" at 700 ms gives a 2200 ms timer that ticks every 700 ms, one
                    // tick per highlighted character.
                    spellTimer = new SpellTimer(((long) ((word.length() * letterMillis) + 100)), (long) letterMillis);
                    audioCallback = callback;
                    // Only ASCII letters get clips, and upper-casing maps each one to 0 to 25 from
                    // 'A'. The timer still counts the full text length.
                    String upperLetters = word.replaceAll("[^a-zA-Z]", "").toUpperCase();
                    byte[] data = new byte[320000];
                    char[] chars = upperLetters.toCharArray();
                    spellTimer.start();
                    int arrIdx = 0;
                    // Join the clip of each letter from Letter.data; the last letter uses its own table row
                    for (int i = 0; i < chars.length; i++) {
                        // The table has four rows of 26 entries. At 1100 ms, row 0 is used for
                        // inner letters and row 1 for the last; at 700 ms, rows 2 and 3.
                        int tbIdx = (i == chars.length - 1) ? letterMillis == 1100 ? 1 : 3 : letterMillis == 1100 ? 0 : 2;
                        char c = chars[i];
                        int[] arr = LetterOffsets.offsets;
                        // A clip runs from a letter's entry to the next entry. Example: 'C' in row
                        // 2 uses entries 54 and 55, and 'Z' reads the first entry of the following
                        // row as its end.
                        int startPos = arr[(tbIdx * 26) + (c - 'A')];
                        int nextIndex = (tbIdx * 26) + ((c - 'A') + 1);
                        int endPos = arr[nextIndex];
                        int len = endPos - startPos;
                        System.arraycopy(letterData, startPos, data, arrIdx, len);
                        arrIdx += len;
                    }
                    try {
                        File dataFile = new File(MainApp.filesPath + "/TempLetter");
                        // The same file path is overwritten on every tap, and deleteOnExit only
                        // asks the JVM to delete it when it exits.
                        dataFile.deleteOnExit();
                        FileOutputStream fs = new FileOutputStream(dataFile);
                        // Only the arrIdx bytes that were filled are written, not the whole
                        // 320000-byte buffer.
                        fs.write(data, 0, arrIdx);
                        fs.close();
                        // Handed to PlayFileTask through a Handler post, with the callback that
                        // must run once the letters finish.
                        new Handler().post(new PlayFileTask(hbWordMain.this, dataFile, callback));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the letter file cannot be written, the word audio plays right away
                        // and audioReady is restored.
                        callback.onPlaybackDone();
                    }
                } else {
                    // Clears any callback left from an earlier spelling, so this word audio's
                    // completion does not trigger a second playback.
                    audioCallback = null;
                    audioReady = true;
                    if (player != null) {
                        try {
                            String cur;
                            player.reset();
                            String filepath = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + currentWord.audioFile;
                            File cacheFile = new File(filepath);
                            if (cacheFile.exists() && cacheFile.length() > 0) {
                                cur = filepath;
                            } else {
                                cur = MainApp.getProxyServer().getProxyUrl(currentWord.audioUrl + "&filename=" + currentWord.audioFile);
                            }
                            player.setDataSource(cur);
                            player.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        player.start();
                    }
                }
            }
        }
    }

    public interface AudioCallback {
        void onPlaybackDone();
    }

    // Highlights one letter of the word per tick while the letters are spelled
    public class SpellTimer extends CountDownTimer {
        /**
         * Position of the character to highlight on the next tick; it starts at 0 because each tap
         * creates a new timer.
         */
        public int charIndex = 0;

        public SpellTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Rebuilds spans from the plain text, so only the current character is green and 1.2
            // times larger, and the earlier highlight is dropped.
            String word = wordText.getText().toString();
            SpannableString spanString = new SpannableString(word);
            for (int i = 0; i < word.length(); i++) {
                if (i == this.charIndex) {
                    spanString.setSpan(new ForegroundColorSpan(Color.GREEN), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanString.setSpan(new RelativeSizeSpan(1.2f), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            wordText.setText(spanString);
            charIndex++;
        }

        @Override
        public void onFinish() {
            if (!destroyed) {
                // Resetting to the plain string removes the last highlight once the timer ends.
                wordText.setText(wordText.getText().toString());
            }
        }
    }

    /**
     * Both paths are canonicalised, so "..", symbolic links and relative parts are resolved before
     * the prefix check. The added separator stops a sibling such as "img2" from matching "img". A
     * failure to resolve returns false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Does nothing when word animation is off in preferences. Otherwise it sets the camera
     * distance and turns the picture a full turn around Y over 2000 ms; it runs on each picture
     * tap and on each audio playback.
     */
    public static void spinWordImage(hbWordMain wordMain) {
        if (wordMain.wordAnimate) {
            wordMain.wordImage.setCameraDistance(60000.0f);
            ObjectAnimator
                    .ofFloat(wordMain.wordImage, "rotationY", 0.0f, 360.0f)
                    .setDuration(2000).start();
        }
    }

}
