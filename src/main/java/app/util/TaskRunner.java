/*
 * Records microphone audio on its own worker thread into basePath + "_out.pcm". Calls must go
 * prepare, then start, then stop or release. start throws unless the recorder is armed and idle,
 * and stop throws unless it is recording. Both stop and release disarm the recorder, so each take
 * needs a new prepare. Shared fields are guarded by the object's lock, and recording is volatile
 * so the worker sees the stop.
 */
package app.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's one microphone recorder. A screen arms it with a base path and a callback
 * (prepare), starts it, and stops it from a timer or a second tap: the take, raw 16 kHz mono
 * 16-bit PCM, is in basePath + "_out.pcm", and the callback's onTaskDone runs on the UI thread.
 */
public class TaskRunner {
    public static final int SAMPLE_RATE = 16000;
    /** Bytes of PCM per millisecond (16 kHz, 16-bit, mono). */
    private static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;

    /** Told once a stopped take has been written. */
    public interface TaskCallback {
        void onTaskDone();
    }

    public static class Holder {
        /**
         * Created once, by class initialization, when Holder is first used.
         */
        public static final TaskRunner INSTANCE = new TaskRunner();
    }

    private String basePath;
    private TaskCallback callback;
    private Handler handler;
    private volatile boolean recording;
    private Thread worker;

    /** Arms the recorder for one take; a take still running ends first, without its callback. */
    public synchronized void prepare(String basePath, TaskCallback callback) {
        release();
        this.basePath = basePath;
        this.callback = callback;
    }

    /**
     * Starts recording the armed take. The callback is delivered through handler (null: the
     * UI thread).
     */
    public synchronized void start(Handler handler) {
        if (basePath == null || recording) {
            throw new IllegalStateException(recording ? "already recording" : "not prepared");
        }
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        final File pcm = new File(basePath + "_out.pcm");
        recording = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                record(pcm);
            }
        }, "TaskRunner");
        worker.start();
    }

    /** Ends the take; its callback follows once the file is complete. */
    public void stop() {
        TaskCallback done;
        Handler target;
        synchronized (this) {
            if (!recording) {
                throw new IllegalStateException("not recording");
            }
            // finish runs under the lock, so a concurrent prepare or release waits for it; the
            // callback is posted outside the lock.
            finish();
            done = callback;
            target = handler;
            // Disarming here means the next start throws until prepare is called again.
            basePath = null;
            callback = null;
        }
        // The callback is posted even when the worker ended early, for example when the microphone
        // could not be initialized, because recording stays true until stop or release.
        if (done != null) {
            final TaskCallback cb = done;
            target.post(new Runnable() {
                @Override
                public void run() {
                    cb.onTaskDone();
                }
            });
        }
    }

    /** Ends any take without its callback and disarms; the recorder can be armed again. */
    public synchronized void release() {
        if (recording) {
            finish();
        }
        basePath = null;
        callback = null;
    }

    private void finish() {
        recording = false;
        try {
            // The worker leaves its loop after the read in progress, which covers at most 20 ms of
            // audio; the join waits up to 2 s and then goes on either way.
            worker.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        worker = null;
    }

    /** Reads the microphone into the file until stopped; a read blocks until its samples come. */
    private void record(File pcm) {
        AudioRecord rec = null;
        File dir = pcm.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(pcm)) {
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least 16000 bytes, which is 500 ms at 32 bytes per ms.
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, SAMPLE_RATE));
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                return;
            }
            rec.startRecording();
            // Each read covers 20 ms: 20 * 32 = 640 bytes.
            byte[] buf = new byte[20 * BYTES_PER_MS];
            while (recording) {
                int n = rec.read(buf, 0, buf.length);
                // A negative count is an AudioRecord error code; it ends the take, and the file
                // keeps what was already written.
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (rec != null) {
                if (rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    rec.stop();
                }
                rec.release();
            }
        }
    }
}
