/*
 * Stand-in for the phone that hosts the app: under Robolectric it starts the app from its
 * launcher as a user would, delivers a user's input (tap by text, content description or id,
 * back, typing, a sound file for the microphone), lets replies and timers run, and reads the
 * screen (page name, visible texts, a PNG). It holds no app logic.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxxyytbx.Advert;
import com.nordetor.mjxxyytbx.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    private AppHost() {
    }

    /** Points the app at the server and stores the book a user chose earlier (0: none). */
    public static void prepare(String serverUrl, int savedBook) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit()
                .putString("ServerUrl", serverUrl).putInt("BookID", savedBook).commit();
        // Every sound the app plays is reported as 1000 ms long and ready at once, whatever the
        // file holds, where a phone's player takes the length from the file and needs time to
        // prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The user allowed the microphone when the app first asked (a test may deny it again).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        hear(new double[0], 1);
    }

    /** Starts the launcher and follows it to the activity it opens. */
    public static MainActivity launch() {
        running.clear();
        toastsRead = 0;
        return (MainActivity) start(Robolectric.buildActivity(Advert.class));
    }

    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** Creates and shows an activity, after closing those that finished (as the system does). */
    private static Activity open(Class<? extends Activity> type, android.content.Intent intent) {
        if (closeFinished(null) != null) {
            // The activity below stops and its window is no longer shown, as on a phone.
            ActivityController<? extends Activity> below = running.get(running.size() - 1);
            below.pause().stop();
            below.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        running.add(controller);
        return controller.setup().get();
    }

    /** Runs the launcher until it finishes, removes it, and starts the activity it opened. */
    private static Activity start(ActivityController<Advert> launcher) {
        Advert advert = launcher.setup().get();
        waitFor(advert::isFinishing);
        launcher.pause().stop().destroy();
        try {
            android.content.Intent next = shadowOf(advert).getNextStartedActivity();
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return open(type, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the activities that finished, as the system does; returns the one now in front. */
    private static Activity closeFinished(Activity current) {
        Activity finished = null;
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            if (c.get().isFinishing()) {
                finished = c.get();
                c.pause().stop().destroy();
                running.remove(c);
            }
        }
        if (running.isEmpty()) {
            return current;
        }
        ActivityController<? extends Activity> front = running.get(running.size() - 1);
        View window = front.get().getWindow().getDecorView();
        boolean stopped = window.getVisibility() != View.VISIBLE;
        if (stopped) {
            front.restart();
        }
        if (finished != null) {
            try {
                // the result of the closed activity, when the front one started it for one
                shadowOf(front.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without a request code: nothing to hand back
            }
        }
        if (stopped) {
            front.resume();
            window.setVisibility(View.VISIBLE);
        }
        return front.get();
    }

    /** Texts of the toasts shown since the last call. */
    public static List<String> toasts() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        List<String> out = new ArrayList<>();
        for (Toast t : shown.subList(Math.min(toastsRead, shown.size()), shown.size())) {
            out.add(String.valueOf(ReflectionHelpers.<Object>getField(Shadow.extract(t), "text")));
        }
        toastsRead = shown.size();
        return out;
    }

    private static int toastsRead;

    /**
     * Follows an activity start (a restart through the launcher, a payment screen): the started
     * activity of this app is created and returned; otherwise the one in front after closing those
     * that finished (a payment screen's back) is returned.
     */
    public static Activity follow(Activity current) {
        android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return closeFinished(current);
        }
        if (next.getComponent().getClassName().equals(Advert.class.getName())) {
            Activity started = start(Robolectric.buildActivity(Advert.class, next));
            settle();
            return started;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = open(type, next);
            settle();
            return started;
        } catch (ClassNotFoundException e) {
            return closeFinished(current);
        }
    }

    /** Runs the UI thread until the condition holds (replies come from worker threads). */
    public static void waitFor(BooleanSupplier condition) {
        // This throws after 15 s of wall-clock time, where a phone would keep waiting; the main
        // looper's clock does not advance here, so only work already due, or posted by other
        // threads, runs.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep();
        }
    }

    /**
     * Lets pending replies, downloads, animations and short timers run (0.8 s on both clocks),
     * drawing the screen each frame as a phone does (scrolling drawers settle while drawn).
     */
    public static void settle() {
        // The app's clock moves only here, in 20 ms steps for 0.8 s per call, and each step draws
        // one frame through render, where a phone's clock and frames run on their own.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            render();
            sleep();
        }
    }

    /** The user waits: the app runs for about that many seconds (a recording, a countdown). */
    public static void pause(double seconds) {
        // Time is rounded up to whole 0.8 s settles: pause(1) runs two, so the app sees 1.6 s, and
        // pause(0) runs none.
        for (double done = 0; done < seconds; done += 0.8) {
            settle();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The root views of every window, bottom first (activity, dialogs, popups). */
    public static List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.isShown()) {
                roots.add(v);
            }
        }
        // Activities below dialogs below popups, whatever order they were added in.
        roots.sort(java.util.Comparator.comparingInt(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type));
        return roots;
    }

    /** Visible texts of all windows, in drawing order. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : windows()) {
            collect(root, out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * The topmost visible view whose text, content description or id name is the target;
     * "<target>@<n>" is the n-th such view (from 1) in reading order, e.g. the first picture of a grid.
     */
    public static View find(String target) {
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)@(\\d+)").matcher(target);
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View hit = find(roots.get(i), target);
            if (hit != null) {
                return hit;
            }
            List<View> all = new ArrayList<>();
            if (nth.matches()) {
                findAll(roots.get(i), nth.group(1), all);
            }
            int n = all.isEmpty() ? 0 : Integer.parseInt(nth.group(2));
            if (n >= 1 && n <= all.size()) {
                return all.get(n - 1);
            }
        }
        return null;
    }

    private static void findAll(View v, String target, List<View> out) {
        if (v.isShown() && names(v, target)) {
            out.add(v);
        }
        for (int i = 0; v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            findAll(((ViewGroup) v).getChildAt(i), target, out);
        }
    }

    private static View find(View v, String target) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View hit = find(((ViewGroup) v).getChildAt(i), target);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return names(v, target) ? v : null;
    }

    /** Whether the view's text, content description or id name is the target. */
    private static boolean names(View v, String target) {
        boolean text = v instanceof TextView && target.equals(((TextView) v).getText().toString());
        boolean desc = target.equals(String.valueOf(v.getContentDescription()));
        boolean id = false;
        if (v.getId() != View.NO_ID && target.startsWith("id:")) {
            try {
                id = target.substring(3).equals(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                id = false;
            }
        }
        return text || desc || id;
    }

    /**
     * Taps a view as a finger would: a view that handles touches itself (a key or an option
     * drawn by code; in a container found by id, its first such view) gets the touch, else the
     * item of a list or grid, else the nearest clickable view.
     */
    public static void tap(String target) {
        View v = find(target);
        if (v == null) {
            throw new AssertionError("nothing to tap: " + target);
        }
        if (touchedAbove(v)) {
            return;
        }
        View touched = touchTarget(v, !v.isClickable());
        if (touched != null) {
            touch(touched);
            settle();
            return;
        }
        // A view with no touch listener of its own gets performClick or performItemClick instead
        // of touch events, so its parents' touch handling and pressed states are skipped, unlike a
        // real tap.
        for (View c = v; c != null && c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                settle();
                return;
            }
            if (c.isClickable() && c.isEnabled()) {
                c.performClick();
                settle();
                return;
            }
        }
        v.performClick();
        settle();
    }

    /** A finger's press and release at the middle of a view (keys and options that read touches). */
    public static void touch(View v) {
        touch(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    private static void touch(View v, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events carry the same time with no move between them, so the press lasts no time at
        // all, unlike a finger's, and never counts as a long press.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * As on a phone, the topmost window that takes focus and touches (a dialog, a focusable popup)
     * gets every touch: when the view lies in a window below it, the finger lands on that window at
     * the view's place (outside it, that closes a popup or cancels a dialog) and nothing else is touched.
     */
    private static boolean touchedAbove(View v) {
        List<View> roots = windows();
        View top = topWindow(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if (top == null || roots.indexOf(top) <= roots.indexOf(v.getRootView())) {
            return false;
        }
        int[] at = new int[2], from = place(v.getRootView(), roots.get(0)), to = place(top, roots.get(0));
        v.getLocationInWindow(at);
        touch(top, from[0] + at[0] - to[0] + v.getWidth() / 2f, from[1] + at[1] - to[1] + v.getHeight() / 2f);
        settle();
        return true;
    }

    /** The topmost shown window whose flags hold none of these, or null. */
    private static View topWindow(int without) {
        View top = null;
        for (View root : windows()) {
            if ((((WindowManager.LayoutParams) root.getLayoutParams()).flags & without) == 0) {
                top = root;
            }
        }
        return top;
    }

    /** The view, or (with descend) its first shown descendant, that has its own touch listener. */
    private static View touchTarget(View v, boolean descend) {
        try {
            Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object listeners = info.get(v);
            if (listeners != null) {
                Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
                touch.setAccessible(true);
                if (touch.get(listeners) != null) {
                    return v;
                }
            }
        } catch (ReflectiveOperationException e) {
            return null;
        }
        for (int i = 0; descend && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            View hit = child.isShown() ? touchTarget(child, true) : null;
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    public static void type(String target, String text) {
        View v = find(target);
        if (!(v instanceof EditText)) {
            throw new AssertionError("no field: " + target);
        }
        if (touchedAbove(v)) {
            return;
        }
        ((EditText) v).setText(text);
        // The text was set in one call, replacing what the field held, with no key events, focus
        // or input method involved, where a phone's keyboard enters it piece by piece.
        settle();
    }

    /** The back key: a window over the activity that takes keys (a dialog) gets it first, as on a phone. */
    public static void back(Activity activity) {
        View top = topWindow(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (top == null || top == activity.getWindow().getDecorView()) {
            // The activity gets onBackPressed directly, without a key event, so its own key
            // handling such as onKeyDown does not run, as it would on a phone.
            activity.onBackPressed();
        } else {
            for (int action : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
                top.dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
            }
        }
        settle();
    }

    /**
     * The microphone's next recordings hear this WAV file, each from its start, then silence (null:
     * silence only). Like a phone's, each recording gets 16-bit mono samples at the rate it asks
     * for, no faster than they are spoken: the file's 8- or 16-bit samples, its channels mixed, are
     * converted to that rate.
     */
    public static void microphone(File sound) throws Exception {
        double[] heard = new double[0];
        int soundRate = 1;
        if (sound != null) {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(Files.readAllBytes(sound.toPath()))
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int channels = 1, bits = 16;
            for (int at = 12; at + 8 <= b.limit(); at += 8 + b.getInt(at + 4) + (b.getInt(at + 4) & 1)) {
                String chunk = new String(b.array(), at, 4, java.nio.charset.StandardCharsets.US_ASCII);
                if (chunk.equals("fmt ")) {
                    channels = b.getShort(at + 10);
                    soundRate = b.getInt(at + 12);
                    bits = b.getShort(at + 22);
                } else if (chunk.equals("data")) {
                    int width = bits / 8, frames = Math.min(b.getInt(at + 4), b.limit() - at - 8) / (width * channels);
                    heard = new double[frames];
                    for (int f = 0; f < frames; f++) {
                        for (int c = 0; c < channels; c++) {
                            int pos = at + 8 + (f * channels + c) * width;
                            heard[f] += (width == 1 ? ((b.get(pos) & 0xff) - 128) << 8 : b.getShort(pos)) / (double) channels;
                        }
                    }
                }
            }
        }
        hear(heard, soundRate);
    }

    /** Each recording from now on hears these samples (at their rate), then silence. */
    private static void hear(double[] samples, int rate) {
        java.util.Map<Object, ShadowAudioRecord.AudioRecordSource> sources =
                java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            final long start = System.nanoTime();
            final int recordRate = record.getSampleRate();
            long sent;

            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                len -= len % 2;
                long due = start + (sent + len / 2) * 1_000_000_000L / recordRate;
                for (long wait; (wait = due - System.nanoTime()) > 0; ) {
                    java.util.concurrent.locks.LockSupport.parkNanos(wait);
                }
                for (int i = 0; i < len / 2; i++, sent++) {
                    double at = (double) sent * rate / recordRate;
                    int k = (int) at;
                    double v = k + 1 < samples.length ? samples[k] + (samples[k + 1] - samples[k]) * (at - k)
                            : k < samples.length ? samples[k] : 0;
                    short s = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
                    buf[off + 2 * i] = (byte) s;
                    buf[off + 2 * i + 1] = (byte) (s >> 8);
                }
                return len;
            }
        }));
    }

    /** Where a window lies on the screen: placed by its gravity and offsets, as a phone's window manager does. */
    private static int[] place(View root, View screen) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        android.graphics.Rect at = new android.graphics.Rect();
        android.view.Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(),
                new android.graphics.Rect(0, 0, screen.getWidth(), screen.getHeight()), lp.x, lp.y, at);
        return new int[]{at.left, at.top};
    }

    /** Draws every window, at its place on the screen, into a PNG. */
    public static void snapshot(File png) throws Exception {
        Bitmap bitmap = render();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Bitmap render() {
        List<View> roots = windows();
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Only the windows themselves are drawn over white: no dimming behind a dialog and no
        // status or navigation bar, which a phone's screen shows.
        for (View root : roots) {
            int[] at = place(root, base);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
