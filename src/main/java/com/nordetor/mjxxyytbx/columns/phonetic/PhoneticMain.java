/*
 * Shows the first three phonetic items of the lesson's first word, the symbol, a word and a
 * sentence, each with its own play icon. onViewCreated checks that there are at least three items
 * and otherwise returns to the phonetic home screen. One MediaPlayer is shared by the three icons
 * and reset on each tap. playingIcon tracks the icon last started, so the previous one can be set
 * back to its idle image, and the player is released when the view goes.
 */
package com.nordetor.mjxxyytbx.columns.phonetic;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.core.model.AppState;
import app.common.core.model.PhoneticItem;
import app.common.core.model.WordItem2;
import app.core.main.base.BaseFragment;
import app.phonetic.player.MainCompletionListener;
import app.phonetic.player.MainErrorListener;
import app.phonetic.player.MainPreparedListener;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A symbol of the lesson (AppState.wordItems.get(0)): its sound, a word and a sentence with it, the
 * first three of its phonetic items, each played through the Main* listeners. Continue reads on.
 */
public class PhoneticMain extends BaseFragment {
    public ImageView symbolPlayIcon, wordPlayIcon, sentencePlayIcon, playingIcon;
    public MediaPlayer mediaPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PhoneticMain";
        return inflater.inflate(R.layout.fragment_phoneticmain, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles("国际音标", "发音");
        ArrayList<WordItem2> words = AppState.wordItems;
        // The three show calls below read items 0, 1 and 2, so fewer than three items cannot fill
        // the screen.
        if (words == null || words.isEmpty() || words.get(0).phoneticItems == null || words.get(0).phoneticItems.size() < 3) {
            Toast.makeText(mainActivity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            mainActivity.navController.navigate(R.id.id_phonetichome, null, null);
            return;
        }
        ArrayList<PhoneticItem> items = words.get(0).phoneticItems;
        symbolPlayIcon = show(R.id.tvSymbol, R.id.ivSymbol, items.get(0));
        wordPlayIcon = show(R.id.tvWord, R.id.ivWord, items.get(1));
        sentencePlayIcon = show(R.id.tvSentence, R.id.ivSentence, items.get(2));
        rootView.findViewById(R.id.continue_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.navController.navigate(R.id.id_phoneticread, null, null);
            }
        });
    }

    /** Shows an item's title and subtitle; its icon plays the item's audio. */
    private ImageView show(int textId, int iconId, final PhoneticItem item) {
        ((TextView) rootView.findViewById(textId)).setText(Html.fromHtml(item.title + "<br><small>" + item.subtitle + "</small>"));
        // Final so that the click listener can pass it to play.
        final ImageView icon = rootView.findViewById(iconId);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(item, icon);
            }
        });
        return icon;
    }

    /** Plays the cached file (videoCachePath + book + "_" + name) or streams it through the proxy. */
    public void play(PhoneticItem item, ImageView icon) {
        // E.g. bookId 12 and audioFileName "s.mp3" give videoCachePath + "12_s.mp3"; a missing or
        // zero-length file means the audio is streamed through the proxy instead.
        String path = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + item.audioFileName;
        File file = new File(path);
        if (!file.exists() || file.length() <= 0) {
            path = MainApp.getProxyServer().getProxyUrl(item.audioUrl + "&filename=" + item.audioFileName);
        }
        // Only the previous icon is reset here; the new one is left to the listeners below.
        if (playingIcon != null) playingIcon.setImageResource(R.drawable.ic_play_accent);
        playingIcon = icon;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            // reset brings a used player back to idle so that it accepts a new data source.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setOnPreparedListener(new MainPreparedListener(this, icon));
            mediaPlayer.setOnCompletionListener(new MainCompletionListener(this, icon));
            mediaPlayer.setOnErrorListener(new MainErrorListener(this));
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A failed setDataSource is only logged and nothing plays.
            e.printStackTrace();
        }
    }
}
