/*
 * Makes short verification codes and draws them as bitmaps, all through one shared instance and
 * its Random. createCode picks four characters from CHARS. createCodeBitmap spaces a given code's
 * characters evenly over a white bitmap in dark random colors, then draws four random lines across
 * them.
 */
package tw.com.belnonex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Verification codes: a random code and its picture, the characters drawn over noise lines.
 */
public class SecurityCodeUtil {

	private static final char[] CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
	private static final int CODE_LENGTH = 4;

	private static SecurityCodeUtil instance;

	private final Random random = new Random();

	/**
	 * Created lazily under the class lock, so threads calling this at the same time get the same
	 * instance.
	 */
	public static synchronized SecurityCodeUtil getInstance() {
		if (instance == null) {
			instance = new SecurityCodeUtil();
		}
		return instance;
	}

	public String createCode() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			sb.append(CHARS[random.nextInt(CHARS.length)]);
		}
		return sb.toString();
	}

	/**
	 * A view not laid out yet gives 0: the picture is then drawn at 240x96 for the view to scale.
	 */
	public Bitmap createCodeBitmap(String code, int width, int height) {
		width = width > 0 ? width : 240;
		height = height > 0 ? height : 96;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Glyphs are 60% of the bitmap height.
		paint.setTextSize(height * 0.6f);
		paint.setFakeBoldText(true);
		// The width is split into length+1 steps and character i starts at step*(i+0.5): width 240
		// with four characters gives step 48 and x = 24, 72, 120, 168, on a baseline at 0.7 of the
		// height (67.2 for 96).
		float step = width / (float) (code.length() + 1);
		for (int i = 0; i < code.length(); i++) {
			// Each channel stays below 150, so the characters are dark against the white
			// background.
			paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
			canvas.drawText(String.valueOf(code.charAt(i)), step * (i + 0.5f), height * 0.7f, paint);
		}
		// Lines use the full colour range and any endpoints, and come after the text so they cross
		// it.
		for (int i = 0; i < 4; i++) {
			paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
			canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height), paint);
		}
		return bitmap;
	}
}
