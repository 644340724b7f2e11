/*
 * Image spans are centred on the middle of the text line, which is the midpoint of the paint's
 * ascent and descent, and the line is grown when the image is taller than the text.
 */
package com.jalvaro.taoshu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An ImageSpan drawn centred on the text line instead of sitting on the baseline.
 */
public class VerticalImageSpan extends ImageSpan {

	public VerticalImageSpan(Drawable drawable, int verticalAlignment) {
		super(drawable, verticalAlignment);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Rect rect = getDrawable().getBounds();
		if (fm != null) {
			Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
			// Example: ascent -20, descent 6 and an image 30 high give centerY -7 and half 15, so
			// ascent becomes -22 and descent 8.
			int centerY = (pfm.ascent + pfm.descent) / 2;
			int half = (rect.bottom - rect.top) / 2;
			fm.ascent = Math.min(pfm.ascent, centerY - half);
			fm.top = Math.min(pfm.top, fm.ascent);
			fm.descent = Math.max(pfm.descent, centerY + half);
			fm.bottom = Math.max(pfm.bottom, fm.descent);
		}
		return rect.right;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		Drawable d = getDrawable();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// The image's top sits half its height above the text centre, measured from the baseline
		// y.
		int transY = y + (fm.ascent + fm.descent) / 2 - (d.getBounds().bottom - d.getBounds().top) / 2;
		canvas.save();
		canvas.translate(x, transY);
		d.draw(canvas);
		canvas.restore();
	}
}
