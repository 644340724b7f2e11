package com.jalvaro.taoshu;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a box blur: a horizontal then a vertical pass, each averaging the pixels
 * within radius on either side.
 */
public class FastBlurUtil {

	public static Bitmap toBlur(Bitmap src, int radius) {
		int w = src.getWidth();
		int h = src.getHeight();
		// One int per pixel in each buffer. A 1000x1000 image takes two 4 MB arrays.
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// The row pass walks pixels 1 apart and rows w apart. The column pass swaps len with lines
		// and step with lineStep.
		blurPass(pixels, tmp, w, h, radius, 1, w);
		blurPass(tmp, pixels, h, w, radius, w, 1);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	/**
	 * Averages along lines of length len; step moves along a line, lineStep to the next line.
	 */
	private static void blurPass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the edges. With radius 2, index 0 averages 3 pixels and
				// a middle one 5. Radius 0 copies, and radius must not be negative or n stays 0.
				for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
					int c = in[base + k * step];
					// >>> keeps alpha in 0..255 whatever the sign bit.
					a += (c >>> 24);
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				// Channels are averaged separately with integer division. Alphas 255 and 0 give
				// 127.
				out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}
}
