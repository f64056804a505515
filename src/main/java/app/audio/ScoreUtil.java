package app.audio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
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
 * Static helpers of the screens: scores, bitmaps, QR codes, signing.
 */
public class ScoreUtil {

	/** Names of the regular files in dir (a mutable list; empty when dir is missing). */
	public static ArrayList<String> listFiles(String dir) {
		ArrayList<String> names = new ArrayList<>();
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

	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/** length random letters and digits. */
	public static String randomString(int length) {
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
		for (String key : new TreeSet<>(params.keySet())) {
			if (query.length() > 0) {
				query.append('&');
			}
			String value = params.get(key);
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		}
		String secret = MainApp.keyHash;
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(
				(query + "&key=" + (secret == null ? "" : secret)).getBytes(StandardCharsets.UTF_8));
		StringBuilder sign = new StringBuilder();
		for (byte b : digest) {
			sign.append(String.format("%02X", b & 0xFF));
		}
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
				hints.put(EncodeHintType.ERROR_CORRECTION,
						ErrorCorrectionLevel.valueOf(ecLevel));
			}
			if (margin != null && !margin.isEmpty()) {
				hints.put(EncodeHintType.MARGIN, Integer.parseInt(margin));
			}
			BitMatrix matrix = new QRCodeWriter()
					.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? fgColor : bgColor;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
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
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/** A unique WeChat transaction id: type plus the current time. */
	public static String buildTransaction(String type) {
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
		int avail = tv.getWidth() - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight();
		CharSequence text = tv.getText();
		if (avail <= 0 || text == null || text.length() == 0) {
			return;
		}
		float min = (minTextSp > 0 ? minTextSp : 8) * tv.getResources().getDisplayMetrics().scaledDensity;
		Paint paint = new Paint(tv.getPaint());
		float size = tv.getTextSize();
		while (size > min && paint.measureText(text, 0, text.length()) > avail) {
			size -= 1;
			paint.setTextSize(size);
		}
		if (size != tv.getTextSize()) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	/** WeChat is installed and its version supports payment. */
	public static boolean isWeChatAvailable(IWXAPI api) {
		return api != null && api.isWXAppInstalled()
				&& api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
	}
}
