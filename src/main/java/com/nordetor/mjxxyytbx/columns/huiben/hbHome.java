/*
 * Shows the picture books of the current book as a grid of covers. On view creation it makes sure
 * the book's image folder exists, then requests the list from the server. onResponse turns each
 * returned JSON row into a BookItem and installs BookAdapter and BookClickListener. The adapter
 * draws each cover from a cached file in bookDir or downloads it into that path, and locks every
 * cell after the first unless the current book is unlocked or ads are disabled. The click listener
 * applies the same rule: it opens a purchase dialog for locked cells and otherwise stores the
 * chosen book in AppState and navigates on.
 */
package com.nordetor.mjxxyytbx.columns.huiben;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.core.main.PurchaseDialog;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.util.ImageLoadTask;
import app.common.core.model.AppState;
import app.common.core.model.BookItem;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class hbHome extends BaseFragment {
    /**
     * Folder for the current book's cover images, ending in a separator so a file name can be
     * appended; bookId 7 gives filesPath + "/book7/img/".
     */
    public String bookDir;
    public GridView bookGrid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "HBHome";
        return inflater.inflate(R.layout.fragment_hbhome, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setBarTitles(MainApp.currentBook.bookName, "绘本故事");

        bookGrid = rootView.findViewById(R.id.gvHBbook);
        bookDir = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/img/";
        File dir = new File(bookDir);
        // If the folder neither exists nor can be created, no request is sent and the grid stays
        // empty.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }

        ApiRequest request = new ApiRequest(activity);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", String.valueOf(134));
        params.put("marketid", "F");
        params.put("bookid", String.valueOf(MainApp.currentBook.bookId));
        params.put("groupid", "1");
        request.setParams(params);
        request.method = 1;
        request.url = "https://app.example/v3/bookdata/bookinbook";
        // The reply arrives in onResponse, which acts only on request code 134 with a non-null
        // array.
        request.executeOnExecutor(ApiRequest.executor);
    }

    @Override
    public void onResponse(int requestCode, String rawResponse, JSONArray responseArray, String optionCode, byte[] rawData) {
        // Each row is a JSON array read by position: 0 id, 1 title, 3 cover file name, 4 cover
        // URL. Missing values become 0 or "".
        if (requestCode == 134 && responseArray != null) {
            ArrayList<BookItem> books = new ArrayList();
            for (int i = 0; i < responseArray.length(); ++i) {
                JSONArray item = responseArray.optJSONArray(i);
                int id = item.optInt(0, 0);
                String title = item.optString(1, "");
                item.optString(2, "");
                String coverFileName = item.optString(3, "");
                String coverUrlBig = item.optString(4, "");
                BookItem book = new BookItem();
                book.id = id;
                book.title = title;
                book.coverFile = coverFileName;
                book.coverUrl = coverUrlBig;
                books.add(book);
            }
            // An empty list shows a notice and leaves the grid without an adapter, so nothing can
            // be clicked.
            if (books.size() > 0) {
                BookAdapter adapter = new BookAdapter(getContext(), books);
                bookGrid.setAdapter(adapter);
                bookGrid.setOnItemClickListener(new BookClickListener());
            } else {
                Toast.makeText(getContext(), "内容整理中...", Toast.LENGTH_LONG).show();
            }
        }
    }

    public class BookAdapter extends BaseAdapter {
        public ArrayList<BookItem> books;
        public LayoutInflater inflater;

        public class BookViewHolder {
            public LinearLayout lockLayout;
            public ImageView cover;
        }

        public BookAdapter(Context context, ArrayList<BookItem> list) {
            this.books = list;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return books.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookViewHolder holder;
            // Inflates a cell only when no view can be reused, keeping its two child views in a
            // holder so later calls skip the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_hbbook, parent, false);
                holder = new BookViewHolder();
                holder.lockLayout = convertView.findViewById(R.id.lock_ll);
                holder.cover = convertView.findViewById(R.id.iv);
                convertView.setTag(holder);
            } else {
                holder = (BookViewHolder) convertView.getTag();
            }

            BookItem item = books.get(position);
            String imagePath = hbHome.this.bookDir + item.coverFile;
            File imageFile = new File(imagePath);
            // The cell may be reused for another book before its download ends; the tag names
            // the cover it shows now.
            holder.cover.setTag(imagePath);
            // A cover name that resolves outside bookDir, such as "../x.png", shows no image and
            // starts no download.
            if (!isInsideBookDir(imageFile)) {
                holder.cover.setImageBitmap(null);
            } else if (imageFile.exists() && imageFile.isFile() && imageFile.length() > 0) {
                holder.cover.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            } else {
                new ImageLoadTask(new ImageLoadTask.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (imagePath.equals(holder.cover.getTag())) {
                            holder.cover.setImageBitmap(bitmap);
                        }
                    }
                }, true).executeOnExecutor(ApiRequest.executor, item.coverUrl, imagePath);
            }

            // The first book is always free; the others show the lock unless the current book is
            // unlocked or ads are disabled.
            if (position > 0 && !MainApp.currentBook.unlocked && !MainApp.adsDisabled) {
                holder.lockLayout.setVisibility(View.VISIBLE);
            } else {
                holder.lockLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the check. The
     * added separator keeps a sibling such as "img2" from passing as inside "img". Any IOException
     * counts as outside.
     */
    private boolean isInsideBookDir(File file) {
        try {
            String base = new File(bookDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public class BookClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookItem selectedBook = (BookItem) parent.getItemAtPosition(position);
            if (selectedBook == null) {
                return;
            }

            // Same rule as the adapter's lock, so the padlock shown and the action taken agree.
            if (position > 0 && !MainApp.currentBook.unlocked && !MainApp.adsDisabled) {
                new PurchaseDialog(activity).show();
            } else {
                activity.dismissOverlays();
                // Later pages read these values; hbGameLink, for one, uses bookTitle as its bar
                // title.
                AppState.bookId = selectedBook.id;
                AppState.bookTitle = selectedBook.title;
                SharedPreferences.Editor prefs = activity.getApplicationContext()
                        .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE)
                        .edit();
                // Records the last studied picture book per bookKey in private preferences.
                prefs.putString("ItemStudied" + activity.pendingFlag, "您学习了绘本 " + selectedBook.title);
                // apply writes in the background, so navigation is not held up by the disk write.
                prefs.apply();
                activity.navController.navigate(R.id.id_huibenmain, null, null);
            }
        }
    }
}
