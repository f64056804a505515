package app.audio;

/**
 * Static helpers of the screens: scores, bitmaps, QR codes, signing.
 */
public class ScoreUtil {

	// ---- market, product information and sharing (AppMarket, productInfo) ----

	/** Names of the regular files in dir (a mutable list; empty when dir is missing). */
	public static java.util.ArrayList<String> listFiles(String dir) {
		java.util.ArrayList<String> names = new java.util.ArrayList<>();
		java.io.File[] files = dir == null ? null : new java.io.File(dir).listFiles();
		if (files != null) {
			for (java.io.File f : files) {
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
		java.util.Random random = new java.security.SecureRandom();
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
	public static String sign(java.util.HashMap<String, String> params, int mode) throws Exception {
		StringBuilder query = new StringBuilder();
		for (String key : new java.util.TreeSet<>(params.keySet())) {
			if (query.length() > 0) {
				query.append('&');
			}
			String value = params.get(key);
			query.append(java.net.URLEncoder.encode(key, "UTF-8")).append('=')
					.append(java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		}
		String secret = com.nordetor.mjxxyytbx.application.MainApp.keyHash;
		byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(
				(query + "&key=" + (secret == null ? "" : secret)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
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
	public static android.graphics.Bitmap createQrCode(String content, int width, int height, String charset,
			String ecLevel, String margin, int fgColor, int bgColor, android.graphics.Bitmap logo, float logoRatio) {
		if (content == null || content.isEmpty() || width <= 0 || height <= 0) {
			return null;
		}
		try {
			java.util.Map<com.google.zxing.EncodeHintType, Object> hints = new java.util.EnumMap<>(com.google.zxing.EncodeHintType.class);
			if (charset != null && !charset.isEmpty()) {
				hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, charset);
			}
			if (ecLevel != null && !ecLevel.isEmpty()) {
				hints.put(com.google.zxing.EncodeHintType.ERROR_CORRECTION,
						com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.valueOf(ecLevel));
			}
			if (margin != null && !margin.isEmpty()) {
				hints.put(com.google.zxing.EncodeHintType.MARGIN, Integer.parseInt(margin));
			}
			com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
					.encode(content, com.google.zxing.BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? fgColor : bgColor;
				}
			}
			android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height,
					android.graphics.Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0 && logoRatio > 0) {
				android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
				float scale = width * logoRatio / logo.getWidth();
				canvas.translate(width / 2f, height / 2f);
				canvas.scale(scale, scale);
				canvas.drawBitmap(logo, -logo.getWidth() / 2f, -logo.getHeight() / 2f, null);
			}
			return bitmap;
		} catch (com.google.zxing.WriterException | IllegalArgumentException e) {
			return null;
		}
	}

	/** The bitmap as PNG bytes (e.g. a WeChat share thumbnail); recycles it when asked. */
	public static byte[] bmpToByteArray(android.graphics.Bitmap bmp, boolean needRecycle) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/** A unique WeChat transaction id: type plus the current time. */
	public static String buildTransaction(String type) {
		return (type == null ? "" : type) + System.currentTimeMillis();
	}
	// ---- end of market, product information and sharing ----

	/**
	 * Shrinks a laid-out button's text, one pixel at a time and not below minTextSp (0: 8sp),
	 * until its text fits on one line of the button's width. Called after layout (posted).
	 */
	public static void adjustView(android.view.View view, int minTextSp) {
		if (!(view instanceof android.widget.TextView)) {
			return;
		}
		android.widget.TextView tv = (android.widget.TextView) view;
		int avail = tv.getWidth() - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight();
		CharSequence text = tv.getText();
		if (avail <= 0 || text == null || text.length() == 0) {
			return;
		}
		float min = (minTextSp > 0 ? minTextSp : 8) * tv.getResources().getDisplayMetrics().scaledDensity;
		android.graphics.Paint paint = new android.graphics.Paint(tv.getPaint());
		float size = tv.getTextSize();
		while (size > min && paint.measureText(text, 0, text.length()) > avail) {
			size -= 1;
			paint.setTextSize(size);
		}
		if (size != tv.getTextSize()) {
			tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	/** WeChat is installed and its version supports payment. */
	public static boolean isWeChatAvailable(com.tencent.mm.opensdk.openapi.IWXAPI api) {
		return api != null && api.isWXAppInstalled()
				&& api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;
	}
}
