/*
 * Shows a picture book one page at a time from request 136. onResponse builds the Page list, and
 * showPage shows one page: its picture, from local storage or downloaded, and a RecordAdapter over
 * its sentences. Each row can record a take through TaskRunner with a RecordEvaluateTask and play
 * it back on the fragment's single MediaPlayer. The adapter allows one take at a time and tracks
 * it in recordingItem. Changing pages or leaving ends that take through stopRecording, and leaving
 * also releases the player.
 */
package com.nordetor.mjxxyytbx.columns.huiben;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.core.model.AppState;
import app.common.core.model.RecordItem;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.ui.huiben.HuibenBitmapCallback;
import app.ui.huiben.HuibenNoOpClickListener;
import app.ui.huiben.RecordCompletionListener;
import app.ui.huiben.RecordEvaluateTask;
import app.util.ImageLoadTask;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The picture book AppState.bookId, page by page (request 136): the page's picture and its
 * sentences, each read aloud, scored (RecordEvaluateTask) and played back; then the book's words.
 */
public class hbMain extends BaseFragment {
    /**
     * One page: the picture's file name under the book's img folder, its download URL, and one
     * RecordItem per sentence.
     */
    public static class Page {
        public String imageFile, imageUrl;
        public final ArrayList<RecordItem> items = new ArrayList<>();
    }

    public final ArrayList<Page> pages = new ArrayList<>();
    /**
     * Always clamped by showPage to a valid page.
     */
    public int pageIndex;
    public ImageView pageImage;
    public TextView titleText;
    public ListView sentenceList;
    public Button prevButton, nextButton;
    public RecordAdapter adapter;
    public MediaPlayer player;
    /**
     * Only the reply with this key is used, so a reply for an earlier book is dropped.
     */
    public String requestKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "HBMain";
        return inflater.inflate(R.layout.fragment_hbmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles(AppState.bookTitle, "绘本故事");
        titleText = rootView.findViewById(R.id.tvTitle);
        pageImage = rootView.findViewById(R.id.ivPage);
        pageImage.setOnClickListener(new HuibenNoOpClickListener(this));
        sentenceList = rootView.findViewById(R.id.lvSentence);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        player = new MediaPlayer();
        View.OnClickListener nav = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.playClickSound();
                // Previous and next step by one page and rely on the clamp in showPage. The other
                // views go to the word list (btWords) or back to the picture book home.
                if (v == prevButton || v == nextButton) {
                    showPage(pageIndex + (v == nextButton ? 1 : -1));
                } else {
                    mainActivity.navController.navigate(v.getId() == R.id.btWords ? R.id.id_huibenwordlist : R.id.id_huibenhome, null, null);
                }
            }
        };
        prevButton.setOnClickListener(nav);
        nextButton.setOnClickListener(nav);
        rootView.findViewById(R.id.btWords).setOnClickListener(nav);
        rootView.findViewById(R.id.ivBack).setOnClickListener(nav);
        // Both arrows stay hidden until the first page is shown.
        prevButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        requestKey = new ApiRequest(mainActivity).request("136", String.valueOf(AppState.bookId));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopRecording();
        player.release();
    }

    @Override
    public void onResponse(int code, String key, JSONArray data, String status, byte[] bytes) {
        // Replies to other codes or earlier requests are ignored. A null or empty list gets a
        // toast and keeps the current pages.
        if (code != 136 || !key.equals(requestKey)) return;
        if (data == null || data.length() == 0) {
            Toast.makeText(mainActivity, data == null ? "未获取到绘本内容！" : "内容整理中...", Toast.LENGTH_SHORT).show();
            return;
        }
        // Rows: page number, image file, image URL, the page's sentences.
        pages.clear();
        // Column 0, the page number, is not read; pages keep the order of the rows. A page with no
        // sentence array gets an empty list.
        for (int i = 0; i < data.length(); i++) {
            JSONArray row = data.optJSONArray(i);
            Page page = new Page();
            page.imageFile = row.optString(1);
            page.imageUrl = row.optString(2);
            JSONArray sentences = row.optJSONArray(3);
            for (int j = 0; sentences != null && j < sentences.length(); j++) {
                RecordItem item = new RecordItem();
                item.text = sentences.optString(j);
                page.items.add(item);
            }
            pages.add(page);
        }
        showPage(0);
    }

    public void showPage(int index) {
        // Any take and any playback end before the page changes, because the adapter and its items
        // are about to be replaced.
        stopRecording();
        if (player.isPlaying()) player.stop();
        // Out-of-range indexes are clamped: with 5 pages, 5 becomes 4 and -1 becomes 0.
        pageIndex = Math.max(0, Math.min(index, pages.size() - 1));
        Page page = pages.get(pageIndex);
        titleText.setText(String.format(Locale.CHINESE, "第%d/%d页", pageIndex + 1, pages.size()));
        prevButton.setVisibility(pageIndex > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(pageIndex < pages.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        File dir = new File(MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/img/");
        File image = new File(dir, page.imageFile);
        // The previous page's picture is cleared, so it does not stay while the new one loads.
        pageImage.setImageBitmap(null);
        // A non-empty local file is decoded directly. A file name with a directory part fails the
        // parent test, and then nothing is shown or downloaded.
        if (image.length() > 0 && image.getParentFile().equals(dir)) {
            pageImage.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        } else if (image.getParentFile().equals(dir) && (dir.exists() || dir.mkdirs())) {
            new ImageLoadTask(new HuibenBitmapCallback(this, pageImage), true)
                    .executeOnExecutor(ApiRequest.executor, page.imageUrl, image.getPath());
        }
        // A new adapter per page, so recordingItem always refers to the sentences on screen.
        adapter = new RecordAdapter(this, page.items);
        sentenceList.setAdapter(adapter);
    }

    /** Ends a take still running, without scoring it. */
    public void stopRecording() {
        // TaskRunner is released without stop, and the item loses its recording flag, so no score
        // follows.
        if (adapter != null && adapter.recordingItem != null) {
            TaskRunner.Holder.INSTANCE.release();
            adapter.recordingItem.recording = false;
            adapter.recordingItem = null;
        }
    }

    /** The sentences of one page, each with its record and play-back buttons and its score. */
    public static class RecordAdapter extends BaseAdapter {
        /**
         * Both fields hold the same fragment. owner is read for destroyed and main for the
         * activity and player.
         */
        public final hbMain main, owner;
        public final ArrayList<RecordItem> items;
        /**
         * The item whose take is running, or null. Only one take runs at a time.
         */
        public RecordItem recordingItem;

        public RecordAdapter(hbMain main, ArrayList<RecordItem> items) {
            this.main = this.owner = main;
            this.items = items;
        }

        /** A take has been written and sent for scoring: its row shows it can be played back. */
        public static void onRecordFinished(RecordAdapter adapter) {
            // Redrawing the rows re-enables playback, since no take is running any longer.
            adapter.notifyDataSetChanged();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hbsentence, parent, false);
            }
            final RecordItem item = items.get(position);
            ((TextView) convertView.findViewById(R.id.tvSentence)).setText(item.text);
            ((TextView) convertView.findViewById(R.id.tvScore)).setText(item.scored ? item.score + "分" : "");
            // The record button shows stop while this row's take is running.
            Button record = convertView.findViewById(R.id.btRecord);
            record.setText(item.recording ? R.string.hb_stop : R.string.hb_record);
            record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    record(item, position);
                }
            });
            Button play = convertView.findViewById(R.id.btPlayRecord);
            // Playback is possible only for a sentence with a recording and while no take is
            // running.
            play.setEnabled(item.hasRecord && recordingItem == null);
            play.setText(item.playing ? R.string.hb_playing : R.string.hb_play_record);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playBack(item);
                }
            });
            return convertView;
        }

        /** Starts a take of the sentence (once the microphone is allowed), or ends the running one. */
        public void record(final RecordItem item, final int position) {
            // A second tap ends the running take. An IllegalStateException from stop means the
            // take had already ended and is ignored.
            if (item.recording) {
                item.recording = false;
                recordingItem = null;
                try {
                    TaskRunner.Holder.INSTANCE.stop();
                } catch (IllegalStateException ignored) {
                    // the take had already ended
                }
                notifyDataSetChanged();
                return;
            }
            // While another sentence is recording, the tap is ignored.
            if (recordingItem != null) return;
            main.mainActivity.requestPermission(1, new BaseActivity.PermissionCallback() {
                @Override
                public void onPermissionResult(int requestCode, int[] grantResults) {
                    // The fragment may have been destroyed, or another take started, while the
                    // permission request was open.
                    if (owner.destroyed || recordingItem != null) return;
                    if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(main.mainActivity, "没有录音权限，无法跟读。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (main.player.isPlaying()) main.player.stop();
                    // Each sentence has its own file base. For example, book 7, page index 2,
                    // sentence 3 gives record/hb7_2_3 under the files path.
                    String base = MainApp.filesPath + "/record/hb" + AppState.bookId + "_" + main.pageIndex + "_" + position;
                    new File(base).getParentFile().mkdirs();
                    TaskRunner.Holder.INSTANCE.prepare(base, new RecordEvaluateTask(RecordAdapter.this, base, item,
                            MainApp.settings.userId + "_" + AppState.bookId));
                    TaskRunner.Holder.INSTANCE.start(null);
                    // The flags are set after start. Clearing scored blanks the old score until
                    // the new take is scored.
                    item.recording = true;
                    item.scored = false;
                    recordingItem = item;
                    notifyDataSetChanged();
                }
            }, Manifest.permission.RECORD_AUDIO);
        }

        public void playBack(RecordItem item) {
            // This is the fragment's shared player, so a new playback stops the previous one,
            // whether a take or not.
            MediaPlayer player = main.player;
            if (player.isPlaying()) player.stop();
            player.reset();
            try {
                player.setDataSource(item.recordPath);
                player.setOnCompletionListener(new RecordCompletionListener(this, item));
                player.prepare();
                player.start();
                item.playing = true;
            } catch (IOException | RuntimeException e) {
                Toast.makeText(main.mainActivity, "无法播放录音。", Toast.LENGTH_SHORT).show();
            }
            // The rows are redrawn whether or not playback started, so the playing label follows
            // item.playing.
            notifyDataSetChanged();
        }
    }
}
