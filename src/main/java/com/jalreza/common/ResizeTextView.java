/*
 * Shrinks its text after each layout until an estimate of the wrapped text height fits the view
 * height, with a floor of 10 px. resize measures the text as one line, and getLines estimates how
 * many wrapped lines that is by splitting on newlines and sharing the measured width out by byte
 * count.
 */
package com.jalreza.common;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.nio.charset.Charset;

public class ResizeTextView extends TextView {

	public ResizeTextView(Context context) {
		super(context);
	}

	public ResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after super.onLayout so that getHeight and getWidth hold the final size.
		resize();
	}

	private void resize() {
		int viewHeight = this.getHeight();
		float textSize = this.getTextSize();
		Paint p = new Paint();
		p.setTextSize(textSize);
		Paint.FontMetrics metrics = p.getFontMetrics();
		// Line height is taken as the size of the ascent to top plus the descent.
		float height = Math.abs(metrics.top) + Math.abs(metrics.descent);
		float textWidth = p.measureText(getText().toString());
		float textHeight = height
				* this.getLines(getText().toString(), "\n", textWidth);

		// Each pass is 1 px smaller until the text fits or reaches 10. A size already at or below
		// 10 that does not fit is set to 10, which can make it larger.
		while (viewHeight < textHeight) {
			if (10 < textSize) {
				textSize--;
			} else {
				textSize = 10;
				break;
			}
			p.setTextSize(textSize);
			metrics = p.getFontMetrics();
			height = Math.abs(metrics.top) + Math.abs(metrics.descent);
			textHeight = height
					* this.getLines(getText().toString(), "\n", textWidth);
			// The width is measured after the height, so each pass counts lines using the width
			// from the previous size.
			textWidth = p.measureText(getText().toString());
		}

		// ピクセル単位でサイズを指定する
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	/**
	 * 指定したサイズに収める行数を返す
	 *
	 * @param src
	 *            元文字列
	 * @param regex
	 *            区切り
	 * @param matchWidth
	 *            さきほど、計測したWidth
	 * @return 該当する行数
	 */
	int getLines(String src, String regex, float matchWidth) {
		// Each line gets the share of matchWidth that matches its share of the bytes. If total
		// width is 300, with lines of 10 and 20 bytes and a view width of 100, the widths are 100
		// and 200, the first counts 1 and the second 1 + round(2) = 3, so the total is 4.
		// Multibyte characters weigh more.
		int line = 0;
		// 折りたたまれた文字列
		String[] lines = src.split(regex);
		// 　バイトサイズ
		int byteCount = 0;
		for (String l : lines) {
			byteCount += l.getBytes(Charset.defaultCharset()).length;
		}
		for (String l : lines) {
			float colWidth = l.getBytes(Charset.defaultCharset()).length
					* (matchWidth / byteCount);

			// 横幅がオーバーしているとき
			if (colWidth > getWidth()) {
				line += Math.round(colWidth / getWidth());
			}
			line++;
		}
		return line;
	}
}
