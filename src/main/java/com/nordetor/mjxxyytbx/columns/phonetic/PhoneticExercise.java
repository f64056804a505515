/*
 * Runs a multiple-choice quiz over the type 4 exercises of the first word in AppState.wordItems.
 * onViewCreated wires the continue and play buttons, collects those exercises into questions and
 * shows the first one through showWord. showWord builds the options, marks the correct one and, on
 * the last question, checks for a type 3 exercise to decide where continue leads. Tapping an
 * option answers the question once, plays a right or wrong sound and redraws OptionAdapter, which
 * shows marks and translations only after an answer. One MediaPlayer serves all questions; it is
 * reset before each play and released in onDestroyView.
 */
package com.nordetor.mjxxyytbx.columns.phonetic;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.core.model.AppState;
import app.common.core.model.ExerciseItem;
import app.common.core.model.OptionItem;
import app.common.core.model.WordItem2;
import app.phonetic.player.PhoneticCompletionListener;
import app.phonetic.player.PhoneticErrorListener;
import app.phonetic.player.PhoneticPreparedListener;
import app.core.main.base.BaseFragment;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhoneticExercise extends BaseFragment {

    /**
     * showWord replaces this with a new adapter for each question. Both the adapter and the click
     * listener read currentWord, so they always follow the question on screen.
     */
    public OptionAdapter  optionAdapter;
    /**
     * The question on screen. The play button, option taps and OptionAdapter all read it, so
     * showWord must set it before any of them run.
     */
    public ExerciseItem currentWord;
    public Button continueButton;
    public ListView optionList;
    public TextView questionText;
    public ImageView playButton;
    /**
     * Created on the first play and reused after that. It is null before the first play and again
     * after onDestroyView.
     */
    public MediaPlayer mediaPlayer;
    public ArrayList<WordItem2> words;
    public ArrayList<ExerciseItem> questions;
    public int currentIndex = 0;
    /**
     * Set only when showWord reaches the last question. It is true when words[0] also has a type 3
     * exercise, which sends continue to id_phoneticsayfast instead of id_phonetichome.
     */
    public boolean hasFollowUp;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PhoneticExercise";
        View rootView = inflater.inflate(R.layout.fragment_phoneticexercise, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping and releasing the player here frees it when the view goes. Clearing the field
        // lets a later play create a new player.
        if(mediaPlayer != null){
            if(mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles("国际音标", "练一练");

        continueButton = rootView.findViewById(R.id.continue_bt);
        optionList = rootView.findViewById(R.id.lvSelectItems);
        questionText = rootView.findViewById(R.id.tvQuestion);
        playButton = rootView.findViewById(R.id.play_iv);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Audio from the current question is paused and the play icon reset before moving
                // on, so the old audio does not keep playing over the next question.
                if(mediaPlayer != null && mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play_accent);
                }
                // Advances until the last question and navigates only from there. With an empty
                // questions list neither branch runs and the button does nothing.
                if(currentIndex < questions.size()-1){
                    showWord(++currentIndex);
                }
                else if(currentIndex == (questions.size()-1)){
                    // showWord set hasFollowUp when it showed the last question, so the value is
                    // current here.
                    mainActivity.navController.navigate(hasFollowUp ? R.id.id_phoneticsayfast : R.id.id_phonetichome, null, null);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The local copy is looked up as videoCachePath + bookId + "_" + audioName. For
                // book 5 and audioName "a.mp3", the file is videoCachePath + "5_a.mp3".
                String playPath = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + currentWord.audioName;
                File targetFile = new File(playPath);
                // fall back to streaming through the cache proxy when no local copy exists
                if(!targetFile.exists() || targetFile.length() <= 0L)
                    playPath = MainApp.getProxyServer().getProxyUrl(currentWord.audioUrl + "&filename=" + currentWord.audioName);

                // reset returns a reused player to its idle state, which MediaPlayer requires
                // before setDataSource can be called again.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    mediaPlayer.reset();
                }
                try {
                    mediaPlayer.setDataSource(playPath);
                    // Preparation is asynchronous, so this call returns before the audio is ready.
                    // The three listeners set next each receive the fragment and the play button.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new PhoneticPreparedListener(PhoneticExercise.this, playButton));
                    mediaPlayer.setOnCompletionListener(new PhoneticCompletionListener(PhoneticExercise.this, playButton));
                    mediaPlayer.setOnErrorListener(new PhoneticErrorListener(PhoneticExercise.this, playButton));
                } catch (IOException e) {
                    // If setting the data source fails, the stack trace is printed, nothing plays
                    // and the play icon stays as it was.
                    e.printStackTrace();
                }
            }
        });

        // words is the list held in AppState itself, and only its first entry is used below.
        words = AppState.wordItems;
        if(words != null && words.size() > 0){
            questions = new ArrayList<>();

            if(words.get(0).exercises != null && words.get(0).exercises.size() > 0){
                for(int i = 0; i < words.get(0).exercises.size(); ++i){
                    // Only type 4 exercises become questions, kept in their original order.
                    if(words.get(0).exercises.get(i).type == 4)questions.add(words.get(0).exercises.get(i));
                }
            }

            // If the first word has no type 4 exercise, the question text and option list keep
            // whatever the layout shows.
            if(questions.size() > 0){
                showWord(0);
            }
        }
        else{
            // Without words the quiz cannot run, so the page shows a toast and navigates to
            // id_phoneticfollow.
            Toast.makeText(mainActivity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            mainActivity.navController.navigate(R.id.id_phoneticfollow, null, null);
        }
    }

    /**
     * Options are split on CRLF, and translations on CRLF or else on "&nbsp;". answer is a
     * zero-based option index and must parse as an int, or parseInt throws.
     */
    public void showWord(int position){
        currentIndex = position;
        currentWord = questions.get(position);
        ArrayList<OptionItem> optionItems = new ArrayList<>();
        questionText.setText(currentWord.question);
        // For example, options "cat\r\ncut", translations "X&nbsp;Y" and answer "1" give two
        // options with "cut" marked correct. A CRLF in the translations takes priority over &nbsp;
        // as the separator.
        String en[] = currentWord.options.split("\r\n");
        String zh[];
        if(currentWord.translations.contains("\r\n")) zh = currentWord.translations.split("\r\n");
        else zh = currentWord.translations.split("&nbsp;");
        OptionItem item;
        for(int i=0; i<en.length; i++){
            item = new OptionItem();
            item.text = en[i];
            // If there are fewer translations than options, the extra options get no translation
            // here.
            if(i<zh.length)item.translation = zh[i];
            // answer is parsed again for each option. A value outside 0 to en.length - 1 leaves no
            // option marked correct.
            if(i  == Integer.parseInt(currentWord.answer)) item.correct=true;
            item.selected = false;
            optionItems.add(item);
        }
        // Questions without an audioName hide the play button, so the play handler never runs for
        // them.
        if(!TextUtils.isEmpty(currentWord.audioName))
            playButton.setVisibility(View.VISIBLE);
        else
            playButton.setVisibility(View.GONE);
        // The follow-up check runs only on the last question. When there is no follow-up, the
        // continue label is changed once; earlier questions keep the layout's label.
        if(currentIndex == questions.size()-1){
            hasFollowUp = false;
            if(words.get(0).exercises != null && words.get(0).exercises.size() > 0){
                for(int i = 0; i < words.get(0).exercises.size(); ++i){
                    if(words.get(0).exercises.get(i).type == 3){
                        hasFollowUp = true;
                        break;
                    }
                }
            }
            if(!hasFollowUp)continueButton.setText("回到主页");
        }

        // The answered flag is kept on the ExerciseItem taken from AppState.wordItems, not in the
        // adapter or in this fragment.
        optionAdapter = new OptionAdapter(mainActivity, optionItems);
        optionList.setAdapter(optionAdapter);
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A question is answered once; later taps change nothing.
                if (currentWord.answered) return;
                OptionItem option = (OptionItem) adapterView.getItemAtPosition(i);
                option.selected = true;
                currentWord.answered = true;
                if(option.correct){
                    mainActivity.playRightSound();
                }
                else{
                    mainActivity.playWrongSound();
                }
                // notifyDataSetChanged redraws every row, so all options switch to their answered
                // look together.
                optionAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Draws the option rows for one question. Each row's mark and translation depend on
     * currentWord.answered and on the item's selected and correct flags.
     */
    public class OptionAdapter extends BaseAdapter{

        public class OptionViewHolder {
            public LinearLayout optionRow;
            public TextView primaryText;
            public TextView secondaryText;
            public ImageView statusIcon;
        }

        public ArrayList<OptionItem> options;
        public LayoutInflater inflater;

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Rows are recycled, so every branch below sets optionRow's visibility explicitly
            // instead of relying on the inflated default.
            OptionViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.item_select_option, parent, false);

                holder = new OptionViewHolder();
                holder.optionRow = view.findViewById(R.id.iv_ll);
                holder.primaryText = view.findViewById(R.id.tvSelect);
                holder.secondaryText = view.findViewById(R.id.tvSelect2);
                holder.statusIcon = view.findViewById(R.id.ivSelect);
                view.setTag(holder);
            } else {
                holder = (OptionViewHolder) view.getTag();
            }

            OptionItem optionItem = options.get(position);

            // Safely set the text with trimmed values to avoid extra spaces
            String primaryText = TextUtils.isEmpty(optionItem.text) ? "" : optionItem.text.trim();
            String secondaryText = TextUtils.isEmpty(optionItem.translation) ? "" : optionItem.translation.trim();
            // Option texts may carry HTML entities such as &nbsp;, so both go through
            // Html.fromHtml.
            holder.primaryText.setText(android.text.Html.fromHtml(primaryText));
            holder.secondaryText.setText(android.text.Html.fromHtml(secondaryText));

            // Handle visibility and image based on selection and correctness
            if (currentWord.answered) {
                holder.secondaryText.setVisibility(View.VISIBLE); // Secondary text visible
                if (optionItem.selected) {
                    // User selected
                    if (optionItem.correct) {
                        holder.statusIcon.setImageResource(R.drawable.word_correct); // Correct answer selected
                    } else {
                        holder.statusIcon.setImageResource(R.drawable.word_error); // Incorrect selection
                    }
                }
                else{
                    // Not selected, show correct option always
                    if (optionItem.correct) {
                        holder.statusIcon.setImageResource(R.drawable.word_correct); // Show correct answer
                    } else {
                        holder.optionRow.setVisibility(View.INVISIBLE); // Hide the mark of non-selected incorrect options
                        return view;
                    }
                }
            } else {
                holder.secondaryText.setVisibility(View.GONE); // Hide secondary text if not answered
                holder.optionRow.setVisibility(View.GONE);
                return view;
            }
            // Only rows that have a mark to show reach this line: the selected option and the
            // correct option.
            holder.optionRow.setVisibility(View.VISIBLE);

            return view;
        }

        /**
         * options is held by reference, so selection changes made by the click listener appear
         * after notifyDataSetChanged.
         */
        public OptionAdapter(Context context, ArrayList<OptionItem> options){
            this.options = options;
            inflater = LayoutInflater.from(context);
        }
    }
}
