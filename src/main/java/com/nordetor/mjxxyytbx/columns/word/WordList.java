/*
 * Shows a unit's words and starts their study. onViewCreated takes the unit from studyUnit, stores
 * it as currentUnit, and either lists the cached words or sends request 71. onResponse parses the
 * words, counts the questions and starts one download per missing file; pendingFiles counts the
 * downloads in flight. showWords and startStudy both wait until pendingFiles is back at 0, and
 * each finished download calls showWords, so the last one fills the list. The learn mode is kept
 * in MainApp.settings.playMode, which startStudy reads to pick the first page.
 */
package com.nordetor.mjxxyytbx.columns.word;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.common.core.model.ExerciseItem;
import app.common.core.model.WordItem2;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.DownloadTask;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Words of the current unit. They come with their exercises from request 71 (p1 the unit id; the
 * reply is [words, base URL of their files]) when the unit has none yet; the audio and pictures
 * the word pages play and show are then fetched into book<id>/audio and book<id>/img. A learn mode
 * button or a tapped word starts the study: mode 0 runs WordMain, WordRead, WordWrite and the
 * exercises per word, 3 only WordMain, 1 only WordRead, 2 only WordWrite.
 */
public class WordList extends BaseFragment {
    public BookInfo.UnitInfo unit;
    public ListView wordList;
    public TextView emptyText;
    /**
     * Raised for each download started and lowered for each one finished. While it is above 0, the
     * list is not drawn and study cannot start.
     */
    public int pendingFiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "WordList";
        return inflater.inflate(R.layout.fragment_wordlist, container, false);
    }

    /** The unit whose words this page studies. */
    public BookInfo.UnitInfo studyUnit() {
        return MainApp.currentBook.currentUnit;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unit = studyUnit();
        // Written back so a unit a subclass builds, such as WordBook's, becomes the one the study
        // pages see.
        MainApp.currentBook.currentUnit = unit;
        mainActivity.setBarTitles(MainApp.currentBook.bookName, unit.fullName);
        emptyText = rootView.findViewById(R.id.tvEmpty);
        wordList = rootView.findViewById(R.id.lvWordlist);
        wordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                startStudy(position);
            }
        });
        // The array order sets the mode numbers: btModeAll 0, btModeRead 1, btModeWrite 2,
        // btModeLearn 3.
        int[] buttons = {R.id.btModeAll, R.id.btModeRead, R.id.btModeWrite, R.id.btModeLearn};
        for (int mode = 0; mode < buttons.length; mode++) {
            final int chosen = mode;
            rootView.findViewById(buttons[mode]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainApp.settings.playMode = chosen;
                    startStudy(0);
                }
            });
        }
        // null means the words were never loaded. An empty list counts as loaded and is shown
        // without a request.
        if (unit.m_wordlist == null) {
            new ApiRequest(mainActivity).request("71", String.valueOf(unit._id));
        } else {
            showWords();
        }
    }

    @Override
    public void onResponse(int code, String key, JSONArray data, String status, byte[] bytes) {
        if (code != 71) {
            return;
        }
        if (data == null) {
            // With no data, the status text is shown in the empty view and no list is set.
            emptyText.setText(status);
            return;
        }
        unit.m_wordlist = new Gson().fromJson(data.optJSONArray(0).toString(), new TypeToken<ArrayList<WordItem2>>() {
        }.getType());
        // Each word is read, spelled and then answers its exercises: the questions that the word
        // pages count in their totals.
        unit.wordcount = unit.m_wordlist.size();
        unit.m_questionCount = 0;
        for (WordItem2 word : unit.m_wordlist) {
            // A word with 3 exercises adds 5; two words with 3 and 1 exercises give 5 + 4 = 9.
            unit.m_questionCount += word.exercises.size() + 2;
            fetch(data.optString(1), word);
        }
        // If any download started in the loop, this returns early, and the last onDownloaded call
        // draws the list instead.
        showWords();
    }

    /** Downloads the word's audio and exercise pictures that are not on the device yet. */
    public void fetch(String baseUrl, WordItem2 word) {
        // The audio names come first and the image names after; one index loop then walks both
        // lists.
        ArrayList<String> audio = new ArrayList<>(Arrays.asList(word.firstAudioFile, word.secondAudioFile));
        // Names in these fields are joined by "##", so "a.mp3##b.mp3" adds two names. Type 2
        // options list image names, one per CRLF-separated line.
        audio.addAll(Arrays.asList(word.exampleAudios.split("##")));
        audio.addAll(Arrays.asList(word.synonymAudios.split("##")));
        ArrayList<String> images = new ArrayList<>();
        for (ExerciseItem exercise : word.exercises) {
            audio.add(exercise.audioName);
            images.add(exercise.image);
            if (exercise.type == 2) {
                images.addAll(Arrays.asList(exercise.options.split("\r\n")));
            }
        }
        String book = MainApp.filesPath + "/book" + MainApp.currentBook.bookId;
        // With 4 audio names and 2 images, i runs 0–3 over the audio and 4–5 over images.get(i -
        // 4).
        for (int i = 0; i < audio.size() + images.size(); i++) {
            String name = i < audio.size() ? audio.get(i) : images.get(i - audio.size());
            String path = book + (i < audio.size() ? "/audio/" : "/img/") + name;
            // Short entries and "\" stand for no file.
            if (name == null || name.trim().length() < 3 || new File(path).exists()) {
                continue;
            }
            // Counted before the task starts, so showWords stays blocked until this file's
            // callback arrives.
            pendingFiles++;
            new DownloadTask(new DownloadTask.ProgressCallback() {
                @Override
                public void onProgress(Integer... values) {
                }

                @Override
                public void onDownloaded(String filePath) {
                    // After destruction the count still drops, but the list is not drawn.
                    pendingFiles--;
                    if (!destroyed) {
                        showWords();
                    }
                }
            }).executeOnExecutor(ApiRequest.executor, baseUrl + name, path);
        }
    }

    /** Lists the words once their files are in place. */
    public void showWords() {
        if (pendingFiles > 0) {
            return;
        }
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (WordItem2 word : unit.m_wordlist) {
            HashMap<String, String> row = new HashMap<>();
            row.put("word", word.word);
            // Meanings are separated by "|"; they are shown joined with a full-width semicolon.
            row.put("meaning", word.meaning.replace("|", "；"));
            rows.add(row);
        }
        // Restores the empty-list text that a failed reply may have replaced with the status, and
        // shows it only when there are no words.
        emptyText.setText(R.string.word_empty);
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        wordList.setAdapter(new SimpleAdapter(mainActivity, rows, R.layout.item_word, new String[]{"word", "meaning"}, new int[]{R.id.tvItem, R.id.tvInfo}));
    }

    /** Opens the first page of the learn mode at the given word. */
    public void startStudy(int index) {
        // Taps and mode buttons do nothing until the words are loaded, the list is not empty and
        // no download is pending.
        if (unit.m_wordlist == null || unit.m_wordlist.isEmpty() || pendingFiles > 0) {
            return;
        }
        unit.StudyingIndex = index;
        int mode = MainApp.settings.playMode;
        mainActivity.dismissOverlays();
        // Mode 1 opens WordRead, mode 2 WordWrite, and modes 0 and 3 WordMain.
        mainActivity.navController.navigate(mode == 1 ? R.id.id_wordread : mode == 2 ? R.id.id_wordwrite : R.id.id_wordmain, null, null);
    }
}
