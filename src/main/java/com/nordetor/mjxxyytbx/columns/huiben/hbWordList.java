/*
 * Shows the word list of the current picture book and hands the chosen words to the study and game
 * pages. When the fragment holds no words yet, onViewCreated sends request 135 with the book id.
 * onResponse then turns each reply row into a WordItem and calls setupList, which binds the list
 * to WordListAdapter. The study button, the game button and each row click store the list in
 * AppState.wordList before navigating. The study button and row clicks also set
 * AppState.wordIndex, because the next page reads both values from AppState instead of taking
 * navigation arguments.
 */
package com.nordetor.mjxxyytbx.columns.huiben;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.common.core.model.AppState;
import app.common.core.model.WordItem;

import java.util.ArrayList;

import org.json.JSONArray;

public class hbWordList extends BaseFragment {

    public ListView wordListView;
    /**
     * Stays null until a reply is parsed, and each reply replaces it with a new list. The same
     * list object is put in AppState.wordList, so the next page reads these exact items.
     */
    public ArrayList<WordItem> words;

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        pageName = "HBWordlist";
        return inflater.inflate(com.nordetor.mjxxyytbx.R.layout.fragment_hbword_list, container, false);
    }


    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles(AppState.bookTitle, "绘本单词");
        wordListView = rootView.findViewById(com.nordetor.mjxxyytbx.R.id.lvWordlist);
        TextView tvTitle = rootView.findViewById(com.nordetor.mjxxyytbx.R.id.tvTitle);
        Button btPlay = rootView.findViewById(com.nordetor.mjxxyytbx.R.id.btPlay);
        Button btStudy = rootView.findViewById(com.nordetor.mjxxyytbx.R.id.btStudy);
        tvTitle.setText("单词趣背");
        rootView.findViewById(com.nordetor.mjxxyytbx.R.id.ivBack).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                mainActivity.playClickSound();
                mainActivity.navController.navigate(com.nordetor.mjxxyytbx.R.id.id_huibenmain, null, null);
            }
        });
        btStudy.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                mainActivity.playClickSound();
                // Study always starts from the first word, whatever was opened before.
                AppState.wordIndex = 0;
                AppState.wordList = words;
                mainActivity.navController.navigate(com.nordetor.mjxxyytbx.R.id.id_huibenwordmain, null, null);
            }
        });
        btPlay.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                mainActivity.playClickSound();
                // Only the list is handed over; AppState.wordIndex keeps whatever value it last
                // had.
                AppState.wordList = words;
                mainActivity.navController.navigate(com.nordetor.mjxxyytbx.R.id.id_huibengamelink, null, null);
            }
        });
        // A fragment that already holds items builds the list from them without a new request;
        // otherwise the reply comes back through onResponse.
        if (words == null || words.isEmpty()) {
            new ApiRequest(mainActivity).request(String.valueOf(135), String.valueOf(AppState.bookId), "wd");
        } else {
            setupList();
        }

    }

    @Override
    public void onResponse(int resultCode, String msg, JSONArray data, String extraMsg, byte[] b) {
        // Replies with any other result code are ignored, so this fragment only reacts to its own
        // word request.
        if (resultCode == 135) {
            if (data != null) {
                // Built fresh on each reply, so a repeated reply replaces the words instead of
                // appending duplicates.
                words = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONArray wd = data.optJSONArray(i);
                    // Each row is a JSON array read by position: 2 id, 4 word, 5 meaning, 6
                    // phonetic, 7 audio file, 8 picture file, 11 audio URL, 12 picture URL. A
                    // missing position gives 0 or an empty string, not an exception.
                    int hbid = wd.optInt(0, 0);
                    int bkid = wd.optInt(1, 0);
                    int id = wd.optInt(2, 0);
                    String word = wd.optString(4, "");
                    String str_chn = wd.optString(5, "");
                    String str_p = wd.optString(6, "");
                    String audio_file = wd.optString(7, "");
                    String pic_file = wd.optString(8, "");
                    String url_audio_word = wd.optString(11, "");
                    String url_pic = wd.optString(12, "");
                    // Example: "#n.<i>x</i><br>y" becomes "n.x  y". Any "|" is left in place, and
                    // the word page later turns it into a line break.
                    str_chn = str_chn.replace("#", "").replace("<br>", "  ").replace("<i>", "").replace("</i>", "");

                    WordItem wt = new WordItem();
                    wt.id = id;
                    wt.word = word;
                    wt.meaning = str_chn;
                    wt.phonetic = str_p;
                    wt.imageUrl = url_pic;
                    wt.imageFile = pic_file;
                    wt.audioFile = audio_file;
                    wt.audioUrl = url_audio_word;
                    words.add(wt);
                }
                // An empty array gives an empty list: a toast is shown and the old adapter, if
                // any, is not replaced.
                if (words.size() > 0) {
                    setupList();
                } else {
                    Toast.makeText(mainActivity, "内容整理中...", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mainActivity, "未获取到单词！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Needs wordListView, which onViewCreated sets. It is called from there and from onResponse,
     * and each call installs a new adapter over the current words.
     */
    public final void setupList() {
        WordListAdapter adapter = new WordListAdapter(mainActivity, words);
        wordListView.setAdapter(adapter);
        wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int pos, long id) {
                mainActivity.playClickSound();
                // The adapter shows words in order with no filtering, so the row position is also
                // the index into words.
                AppState.wordIndex = pos;
                AppState.wordList = words;
                mainActivity.navController.navigate(com.nordetor.mjxxyytbx.R.id.id_huibenwordmain, null, null);
            }
        });
    }

    public static class WordViewHolder {

        public TextView wordText;
        public TextView phoneticText;
        public TextView meaningText;
    }

    public static class WordListAdapter extends BaseAdapter {
        /**
         * Shares the list given by the fragment and does not copy it, so rows show the items held
         * in words.
         */
        public final ArrayList<WordItem> items;
        public LayoutInflater inflater;

        public WordListAdapter(Context context, ArrayList<WordItem> wordItems) {
            this.items = wordItems;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list shows as zero rows instead of throwing.
            return this.items != null ? this.items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is just the position, so it matches the onItemClick pos.
            return (long) i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WordViewHolder holder;
            // A recycled row already carries its WordViewHolder in its tag, so only new rows
            // inflate the layout and look up the three text views.
            if (convertView == null) {
                convertView = this.inflater.inflate(com.nordetor.mjxxyytbx.R.layout.item_wordlist_simple, parent, false);
                holder = new WordViewHolder();
                holder.wordText = (TextView) convertView.findViewById(com.nordetor.mjxxyytbx.R.id.tv);
                holder.phoneticText = (TextView) convertView.findViewById(com.nordetor.mjxxyytbx.R.id.tv2);
                holder.meaningText = (TextView) convertView.findViewById(com.nordetor.mjxxyytbx.R.id.tv3);
                convertView.setTag(holder);
            } else {
                holder = (WordViewHolder) convertView.getTag();
            }
            WordItem item = this.items.get(position);
            holder.wordText.setText(item.word);
            holder.phoneticText.setText(item.phonetic);
            holder.meaningText.setText(item.meaning);
            return convertView;
        }
    }

}
