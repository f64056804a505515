/*
 * Shows the "say it fast" list: the type-3 exercises taken from the first word in
 * AppState.wordItems, each row showing its first text, with a tapped row playing its audio. Those
 * exercises are the ones PhoneticRead's onResponse stored there, after it turned raw type 17 into
 * 3. One MediaPlayer is reused across taps and released in onDestroyView, and playingIcon holds an
 * icon that the next tap resets to a play image. The button leads back to the phonetic home page.
 */
package com.nordetor.mjxxyytbx.columns.phonetic;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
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

import app.core.main.base.BaseFragment;
import app.phonetic.player.SayfastCompletionListener;
import app.phonetic.player.SayfastErrorListener;
import app.phonetic.player.SayfastPreparedListener;
import app.common.core.model.AppState;
import app.common.core.model.ExerciseItem;
import app.common.core.model.WordItem2;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the type-3 exercises stored on the first word of AppState.wordItems and plays an item's
 * audio when it is tapped.
 */
public class PhoneticSayfast extends BaseFragment {

    /**
     * Created on the first tap and reset on later ones; stopped if playing, released and nulled
     * when the view is destroyed.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Read and cleared by the tap handler, which first puts this icon back to a play image before
     * starting a new item.
     */
    public ImageView playingIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PhoneticSayfast";
        return inflater.inflate(R.layout.fragment_phoneticsayfast, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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

        mainActivity.setBarTitles("国际音标", "看谁说的快");

        Button sf_button = (Button) rootView.findViewById(R.id.continue_bt);
        ListView listView = rootView.findViewById(R.id.listview);

        //获取单词数据并初始化
        ArrayList<WordItem2> wordlist = AppState.wordItems;
        // With no words, a toast is shown and the app navigates to the exercise page; the button
        // setup below runs in both branches.
        if (wordlist != null && wordlist.size() > 0) {
            ArrayList<ExerciseItem> sf_list = new ArrayList<>();
            // Only type 3 is kept, in reply order; with no exercises the list is empty and shows
            // no rows.
            if (wordlist.get(0).exercises != null && wordlist.get(0).exercises.size() > 0) {//只保留类型为3的练习
                for (int i = 0; i < wordlist.get(0).exercises.size(); i++) {
                    if (wordlist.get(0).exercises.get(i).type == 3)
                        sf_list.add(wordlist.get(0).exercises.get(i));
                }
            }
            SayfastAdapter adapter = new SayfastAdapter(mainActivity, sf_list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ExerciseItem selectedItem = (ExerciseItem) parent.getItemAtPosition(position);

                    // The cached file videoCachePath + bookId + "_" + audio name is played when
                    // present and non-empty, otherwise the proxy URL of the audio URL with
                    // "&filename=" appended. This is the same scheme PhoneticRead downloads to.
                    String filePath = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + selectedItem.audioFileName;
                    File file = new File(filePath);
                    String dataSource = filePath;
                    if (!file.exists() || file.length() <= 0) {
                        dataSource = MainApp.getProxyServer().getProxyUrl(selectedItem.audioUrl + "&filename=" + selectedItem.audioFileName);
                    }

                    ImageView playingImage = view.findViewById(R.id.play_iv);

                    // The previous icon gets ic_playdd when its id is hf_iv and ic_play_accent
                    // otherwise, and is then forgotten.
                    if (playingIcon != null) {
                        playingIcon.setImageResource(playingIcon.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
                        playingIcon = null;
                    }
                    // reset puts a reused player back in its idle state so a new data source can
                    // be set.
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    } else {
                        mediaPlayer.reset();
                    }

                    try {
                        mediaPlayer.setDataSource(dataSource);
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setOnPreparedListener(new SayfastPreparedListener(PhoneticSayfast.this, playingImage));

                        mediaPlayer.setOnCompletionListener(new SayfastCompletionListener(PhoneticSayfast.this, playingImage));

                        mediaPlayer.setOnErrorListener(new SayfastErrorListener(PhoneticSayfast.this));
                    } catch (IOException e) {
                        // When setDataSource throws, prepareAsync and the listeners after it are
                        // skipped, so nothing plays for this tap.
                        e.printStackTrace();
                    }

                }
            });

        } else {
            // 数据检查失败
            Toast.makeText(mainActivity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            mainActivity.navController.navigate(R.id.id_phoneticexercise, null, null);
        }
        // Relabels the continue button, which here leads to the phonetic home page.
        sf_button.setText("回到主页");
        sf_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.navController.navigate(R.id.id_phonetichome, null, null);
            }
        });
    }

    /**
     * Static, so it holds no fragment reference; each row shows only text1, drawn into a recycled
     * view whose holder is kept in its tag.
     */
    public static class SayfastAdapter extends BaseAdapter {
        public ArrayList<ExerciseItem> items;
        public LayoutInflater inflater;

        public SayfastAdapter(Context context, ArrayList<ExerciseItem> items) {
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
            SayfastItemHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_sayfast, parent, false);
                holder = new SayfastItemHolder();
                holder.textView = convertView.findViewById(R.id.tv);
                ImageView playIv = (ImageView) convertView.findViewById(R.id.play_iv);

                convertView.setTag(holder);
            } else {
                holder = (SayfastItemHolder) convertView.getTag();
            }

            ExerciseItem wordItem = items.get(position);
            holder.textView.setText(wordItem.text1);

            return convertView;
        }

        public static class SayfastItemHolder {
            public TextView textView;
        }
    }
}
