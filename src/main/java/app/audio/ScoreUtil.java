/*
 * Static helpers that the screens call directly, sharing no state but the fixed alphabet of
 * randomString. Scores become levels through scoreToLevel, which toStarScore caps and getComment
 * bands. Recordings go from raw PCM to WAV through pcmToWav and the little-endian writers putText,
 * putInt and putShort. Bitmaps come from resources, dimmed overlays and ZXing QR encoding, and
 * sign builds the sorted, hashed query sent to the server. adjustView reads a view's laid-out
 * width, so it must run on the UI thread after layout.
 */
package app.audio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import app.util.TaskRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

/**
 * Static helpers of the screens: scores, recordings, bitmaps, QR codes, signing.
 */
public class ScoreUtil {

	/**
	 * The level of a 0-100 score, 0-5: one per 20 points (scores rounded to one decimal), so
	 * 60 (a right answer) gives 3 and 40 (a wrong answer with every bonus) gives 2. Levels of 3
	 * and more count as right: exercise results, shields and stars.
	 */
	public static int scoreToLevel(double score) {
		// Adding 0.05 before dividing lifts scores that one-decimal rounding would carry to the
		// next step: 59.95 gives 60/20 = 3, while 59.9 gives 59.95/20 = 2.9975, floored to 2. For
		// 100 it is 5.0025, floored to 5, and the clamp keeps negatives at 0 and anything above
		// 100 at 5.
		return (int) Math.max(0, Math.min(5, Math.floor((score + 0.05) / 20)));
	}

	/** The 0-3 stars of a 0-100 score: the level, at most 3 (60 points and more give all 3). */
	public static int toStarScore(double score) {
		return Math.min(3, scoreToLevel(score));
	}

	/** The comment shown beside a 0-100 score. */
	public static String getComment(double score) {
		// The bands are tested from high to low and the first match wins, so 74.9 falls through to
		// the 60 band.
		if (score >= 90) {
			return "太棒了，继续保持！";
		}
		if (score >= 75) {
			return "很好，再接再厉！";
		}
		if (score >= 60) {
			return "不错，还可以更好。";
		}
		if (score >= 40) {
			return "加油，再练习一次吧。";
		}
		return "要多多练习哦。";
	}

	/** s as an int ("null", empty or non-numeric text gives def). */
	public static int toInt(String s, int def) {
		try {
			// trim lets padded text such as " 12 " parse; null never reaches parseInt, and any
			// other unparsable text, "null" and "" included, ends in the catch.
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The area that the two rectangles share (0 when they do not overlap). */
	public static double overlapArea(Rect a, Rect b) {
		// Each axis overlap is the smaller far edge minus the larger near edge; for a =
		// (0,0,10,10) and b = (5,5,20,20) that is 5 by 5, so 25. A zero or negative width or
		// height means the rectangles miss or only touch.
		double w = Math.min(a.right, b.right) - Math.max(a.left, b.left);
		double h = Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top);
		return w > 0 && h > 0 ? w * h : 0;
	}

	/**
	 * Writes the raw recording pcm (16 kHz mono 16-bit, as TaskRunner records it) as the WAV
	 * file wav, and deletes pcm after when deletePcm. Without pcm there is no WAV: wav is removed.
	 */
	public static void pcmToWav(String pcm, String wav, boolean deletePcm) {
		File in = new File(pcm);
		File out = new File(wav);
		// A missing source also removes any older WAV at wav, so no earlier recording is left
		// under that name.
		if (!in.isFile()) {
			out.delete();
			return;
		}
		// The PCM file's length is the data size; the header's two size fields are 36 + length
		// (the RIFF chunk after its first 8 bytes) and length itself, both cast to int.
		long length = in.length();
		int rate = TaskRunner.SAMPLE_RATE, channels = 1, bits = 16;
		// For 16-bit mono the byte rate is the sample rate times 2, e.g. 32000 bytes per second at
		// 16000 Hz, and the block align written at offset 32 is 2.
		int byteRate = rate * channels * bits / 8;
		// The 44 bytes follow the canonical RIFF/WAVE layout: the RIFF tag, a 16-byte fmt chunk
		// with format 1 (PCM), then the data chunk header, every number little-endian.
		byte[] header = new byte[44];
		putText(header, 0, "RIFF");
		putInt(header, 4, (int) (36 + length));
		putText(header, 8, "WAVEfmt ");
		putInt(header, 16, 16);
		putShort(header, 20, 1);
		putShort(header, 22, channels);
		putInt(header, 24, rate);
		putInt(header, 28, byteRate);
		putShort(header, 32, channels * bits / 8);
		putShort(header, 34, bits);
		putText(header, 36, "data");
		putInt(header, 40, (int) length);
		// Header and samples are copied in 8 KB chunks; on any I/O error the partial WAV is
		// deleted and pcm is kept, even when deletePcm is set.
		try (InputStream src = new FileInputStream(in); OutputStream dst = new FileOutputStream(out)) {
			dst.write(header);
			byte[] buf = new byte[8192];
			for (int n; (n = src.read(buf)) > 0; ) {
				dst.write(buf, 0, n);
			}
		} catch (IOException e) {
			out.delete();
			return;
		}
		// pcm is removed only after a complete copy.
		if (deletePcm) {
			in.delete();
		}
	}

	/**
	 * Writes each char as one byte, so only ASCII tags such as "RIFF" come through unchanged.
	 */
	private static void putText(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[at + i] = (byte) s.charAt(i);
		}
	}

	/**
	 * Low 16 bits first, then the high 16 bits; e.g. 36 + 1000 = 1036 becomes the bytes 0C 04 00
	 * 00.
	 */
	private static void putInt(byte[] b, int at, int v) {
		putShort(b, at, v);
		putShort(b, at + 2, v >>> 16);
	}

	/**
	 * The byte casts drop all higher bits, so putInt can pass v >>> 16 without masking.
	 */
	private static void putShort(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}

	/**
	 * The drawable resource resId as a width x height bitmap (filter: smooth scaling); its own
	 * size when width or height is 0. Null when the resource cannot be drawn.
	 */
	public static Bitmap decodeResource(Context context, int resId, int width, int height, boolean filter) {
		try {
			// BitmapFactory decodes raster images only; for vector or XML drawables it gives null,
			// and those fall through to be rendered onto a canvas.
			Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);
			if (src != null) {
				// src is returned unscaled when either dimension is 0 or less, even if the other
				// one is given.
				return width > 0 && height > 0 ? Bitmap.createScaledBitmap(src, width, height, filter) : src;
			}
			Drawable d = context.getDrawable(resId);
			if (d == null) {
				return null;
			}
			// Drawables without an intrinsic size report -1, so at least 1 pixel keeps
			// createBitmap from rejecting the size.
			int w = width > 0 ? width : Math.max(1, d.getIntrinsicWidth());
			int h = height > 0 ? height : Math.max(1, d.getIntrinsicHeight());
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(bitmap));
			return bitmap;
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/**
	 * A copy of base (a unit's cover) dimmed by a black layer of the given alpha (0-255) with
	 * icon (the lock) centred on it at ratio of base's shorter side. Without base, the icon.
	 */
	public static Bitmap overlayBitmap(Bitmap base, Bitmap icon, int alpha, float ratio) {
		if (base == null) {
			return icon;
		}
		// copy leaves base untouched; the mutable copy is what the canvas draws into.
		Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(out);
		// alpha is clamped to 0-255; e.g. 128 lays a half-opaque black over the whole cover.
		canvas.drawColor(Color.argb(Math.max(0, Math.min(255, alpha)), 0, 0, 0));
		if (icon != null && icon.getWidth() > 0 && icon.getHeight() > 0) {
			// The icon's longer side is scaled to ratio of the cover's shorter side: a 200x100
			// cover with ratio 0.4 gives side 40, so a 64x32 icon becomes 40x20, drawn at (80,
			// 40).
			float side = Math.min(out.getWidth(), out.getHeight()) * ratio;
			float scale = side / Math.max(icon.getWidth(), icon.getHeight());
			float w = icon.getWidth() * scale, h = icon.getHeight() * scale;
			float left = (out.getWidth() - w) / 2, top = (out.getHeight() - h) / 2;
			canvas.drawBitmap(icon, null, new RectF(left, top, left + w, top + h),
					new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		return out;
	}

	/** Names of the regular files in dir (a mutable list; empty when dir is missing). */
	public static ArrayList<String> listFiles(String dir) {
		ArrayList<String> names = new ArrayList<>();
		// listFiles gives null for a missing path or a non-directory, which the null check turns
		// into an empty list; the order is whatever the file system returns.
		File[] files = dir == null ? null : new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					names.add(f.getName());
				}
			}
		}
		return names;
	}

	/**
	 * 62 letters and digits, each equally likely in randomString.
	 */
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/** length random letters and digits. */
	public static String randomString(int length) {
		// A length of 0 or less gives an empty string.
		Random random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Signs params: the pairs sorted by key and URL-encoded as "k=v&...", then "sign" = upper-hex
	 * SHA-1 of that text plus "&key=" and the app's key hash. mode 1 returns the whole query
	 * ("?k=v&...&sign=..."), to append to a URL; any other mode returns the signature alone.
	 */
	public static String sign(HashMap<String, String> params, int mode) throws Exception {
		StringBuilder query = new StringBuilder();
		// TreeSet sorts the keys in natural String order, so the same map always yields the same
		// text whatever its iteration order.
		for (String key : new TreeSet<>(params.keySet())) {
			if (query.length() > 0) {
				query.append('&');
			}
			// A null value is sent as an empty value, "key=".
			String value = params.get(key);
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		}
		// A null key hash adds nothing after "&key=".
		String secret = MainApp.keyHash;
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(
				(query + "&key=" + (secret == null ? "" : secret)).getBytes(StandardCharsets.UTF_8));
		StringBuilder sign = new StringBuilder();
		for (byte b : digest) {
			// Each of SHA-1's 20 bytes becomes two uppercase hex digits, so the sign is always 40
			// characters.
			sign.append(String.format("%02X", b & 0xFF));
		}
		// With mode 1 and params {b=2, a=1} the result is "?a=1&b=2&sign=" plus the 40 digits; the
		// "&key=..." part is only hashed, never returned.
		return mode == 1 ? "?" + query + "&sign=" + sign : sign.toString();
	}

	/**
	 * A width x height QR code of content (ZXing) in fgColor on bgColor, with logo (may be null)
	 * centred at logoRatio of the code's width. charset e.g. "UTF-8", ecLevel "L"/"M"/"Q"/"H",
	 * margin the quiet zone in modules. Null when content is empty or cannot be encoded.
	 */
	public static Bitmap createQrCode(String content, int width, int height, String charset,
			String ecLevel, String margin, int fgColor, int bgColor, Bitmap logo, float logoRatio) {
		if (content == null || content.isEmpty() || width <= 0 || height <= 0) {
			return null;
		}
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
			if (charset != null && !charset.isEmpty()) {
				hints.put(EncodeHintType.CHARACTER_SET, charset);
			}
			if (ecLevel != null && !ecLevel.isEmpty()) {
				// valueOf needs an exact enum name; other text throws IllegalArgumentException,
				// caught below as a null result.
				hints.put(EncodeHintType.ERROR_CORRECTION,
						ErrorCorrectionLevel.valueOf(ecLevel));
			}
			if (margin != null && !margin.isEmpty()) {
				// A non-numeric margin throws NumberFormatException, an IllegalArgumentException,
				// so it also yields null.
				hints.put(EncodeHintType.MARGIN, Integer.parseInt(margin));
			}
			BitMatrix matrix = new QRCodeWriter()
					.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			// Every pixel of a set module takes fgColor, every other pixel bgColor.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? fgColor : bgColor;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			// The logo is scaled so its width is logoRatio of the code's width, e.g. 0.2 of 300
			// gives a 60-pixel-wide logo; the canvas is moved to the centre and scaled, so drawing
			// at minus half the logo's size centres it.
			if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0 && logoRatio > 0) {
				Canvas canvas = new Canvas(bitmap);
				float scale = width * logoRatio / logo.getWidth();
				canvas.translate(width / 2f, height / 2f);
				canvas.scale(scale, scale);
				canvas.drawBitmap(logo, -logo.getWidth() / 2f, -logo.getHeight() / 2f, null);
			}
			return bitmap;
		} catch (WriterException | IllegalArgumentException e) {
			return null;
		}
	}

	/** The bitmap as PNG bytes (e.g. a WeChat share thumbnail); recycles it when asked. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG ignores the quality value; the bitmap is recycled only after its bytes are written.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/** A unique WeChat transaction id: type plus the current time. */
	public static String buildTransaction(String type) {
		// A null type gives the bare millisecond time.
		return (type == null ? "" : type) + System.currentTimeMillis();
	}

	/**
	 * Shrinks a laid-out button's text, one pixel at a time and not below minTextSp (0: 8sp),
	 * until its text fits on one line of the button's width. Called after layout (posted).
	 */
	public static void adjustView(View view, int minTextSp) {
		if (!(view instanceof TextView)) {
			return;
		}
		TextView tv = (TextView) view;
		// Compound paddings include any drawables beside the text, so avail is the width left for
		// the text itself; a view not yet laid out has width 0 and returns here.
		int avail = tv.getWidth() - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight();
		CharSequence text = tv.getText();
		if (avail <= 0 || text == null || text.length() == 0) {
			return;
		}
		// minTextSp becomes pixels through scaledDensity, so the floor follows the user's font
		// scale; at scaledDensity 3 the 8sp default is 24 px.
		float min = (minTextSp > 0 ? minTextSp : 8) * tv.getResources().getDisplayMetrics().scaledDensity;
		// A copy of the view's paint is measured, so the view changes only through the setTextSize
		// below.
		Paint paint = new Paint(tv.getPaint());
		float size = tv.getTextSize();
		// The whole text is measured as one line; e.g. starting at 48 px with a 40 px floor, the
		// loop stops at 40 even if the text is still too wide.
		while (size > min && paint.measureText(text, 0, text.length()) > avail) {
			size -= 1;
			paint.setTextSize(size);
		}
		// setTextSize is called only when the size changed, sparing a needless relayout.
		if (size != tv.getTextSize()) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	/** WeChat is installed and its version supports payment. */
	public static boolean isWeChatAvailable(IWXAPI api) {
		// A null api counts as unavailable; otherwise the installed WeChat's API level must reach
		// the SDK's payment threshold.
		return api != null && api.isWXAppInstalled()
				&& api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
	}
}
