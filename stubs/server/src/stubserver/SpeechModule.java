// A stand-in for the outside speech scoring service (not the real service): it scores a recording
// from the sound itself, by its loudness and the share of frames that carry a voice. It knows no
// words; the reference text is not checked.
package stubserver;

import java.util.Base64;
import java.util.Map;

class SpeechModule implements StubServer.Module {
    static final String PATH = "/v3/speech/evaluate";
    private static final int FRAME = 320;          // 20 ms of 16 kHz samples
    private static final double VOICED_RMS = 500;  // about -36 dBFS

    private final StubServer server;

    SpeechModule(StubServer server) {
        this.server = server;
    }

    @Override
    public String reply(String funcid, String path, Map<String, String> p) {
        if (!PATH.equals(path)) return null;
        byte[] audio;
        try {
            audio = Base64.getDecoder().decode(p.getOrDefault("audio", ""));
        } catch (IllegalArgumentException e) {
            return server.fail("bad audio");
        }
        double score = score(samples(audio));
        return server.ok(StubServer.row(score, stars(score), comment(score)));
    }

    /** The 0-5 stars of a 0-100 score: one per 20 points. */
    static int stars(double score) {
        return (int) Math.min(5, Math.floor((score + 0.05) / 20));
    }

    /** The 16-bit little-endian samples of a WAV's data chunk, or of raw PCM. */
    static short[] samples(byte[] b) {
        int start = 0, end = b.length;
        if (b.length >= 12 && new String(b, 0, 4).equals("RIFF") && new String(b, 8, 4).equals("WAVE")) {
            start = end;
            for (int i = 12; i + 8 <= b.length; ) {
                int size = (b[i + 4] & 0xff) | (b[i + 5] & 0xff) << 8 | (b[i + 6] & 0xff) << 16 | (b[i + 7] & 0xff) << 24;
                if (new String(b, i, 4).equals("data")) {
                    start = i + 8;
                    end = size < 0 ? b.length : (int) Math.min(b.length, (long) start + size);
                    break;
                }
                i += 8 + Math.max(0, size) + (size & 1);
            }
        }
        short[] s = new short[Math.max(0, (end - start) / 2)];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((b[start + 2 * i] & 0xff) | b[start + 2 * i + 1] << 8);
        }
        return s;
    }

    /**
     * 0-100 with one decimal: 60 points for the share of voiced 20 ms frames (half of the take
     * voiced or more gives all 60) and 40 for their loudness (-40 dBFS gives 0, -10 dBFS or
     * louder all 40). Silence and an empty take score 0.
     */
    static double score(short[] s) {
        int frames = s.length / FRAME, voiced = 0;
        double energy = 0;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = f * FRAME; i < (f + 1) * FRAME; i++) sum += (double) s[i] * s[i];
            if (Math.sqrt(sum / FRAME) >= VOICED_RMS) {
                voiced++;
                energy += sum;
            }
        }
        if (voiced == 0) return 0;
        double share = Math.min(1, voiced / (frames * 0.5));
        double db = 20 * Math.log10(Math.sqrt(energy / ((double) voiced * FRAME)) / 32768);
        double loud = Math.max(0, Math.min(1, (db + 40) / 30));
        return Math.round((60 * share + 40 * loud) * 10) / 10.0;
    }

    static String comment(double score) {
        if (score >= 90) return "发音清晰响亮，太棒了！";
        if (score >= 75) return "读得很好，继续保持！";
        if (score >= 60) return "读得不错，声音再响亮些。";
        if (score > 0) return "声音太小或太短，请大声跟读。";
        return "没有听到声音，请对着话筒大声读。";
    }
}
