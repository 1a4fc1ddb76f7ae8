package de.talnolor.android.map;

import android.graphics.Paint;
import android.graphics.Typeface;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.railteam.R;

/**
 * {@link TextStyle} can be used to create text for drawing.
 * 
 * Usually this is done with one of the <code>create[ ... ]</code> methods.
 * 
 * 
 */
public class TextStyle {

	/**
	 * Sizes are read from resources once, at class load, so the activity must exist before first
	 * use.
	 */
	private static float smallSize = BaseMapActivity.activity.getResources().getDimension(R.dimen.small);
	private static float mediumSize = BaseMapActivity.activity.getResources().getDimension(R.dimen.medium);
	private static float largeSize = BaseMapActivity.activity.getResources().getDimension(R.dimen.large);
	private Typeface typeface = null;
	private Paint paint;

	private int family = 0;

	private int styleFlags = 0;

	private int sizeFlag = 0;

	public int getTextSize() {
		// The pixel size is truncated, e.g. 15.75 gives 15.
		return (int) this.paint.getTextSize();
	}

	/**
	 * Creates a TextStyle with Android's default values
	 */
	private TextStyle() {
		this.paint = new Paint();
	}

	/**
	 * Creates a TextStyle with Android's default values
	 * 
	 * @return a new TextStyle instance
	 */
	public static TextStyle createDefault() {
		TextStyle style = new TextStyle();
		{
			style.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			style.sizeFlag = 0;
			style.family = 0;
			style.styleFlags = 0;
		}
		style.paint.setTypeface(style.typeface);
		// Same size as size 0 in create.
		style.paint.setTextSize(mediumSize);
		return style;
	}

	/**
	 * Creates a text style with the specified font, size and style.
	 * 
	 * @param face
	 *            0 (system), 32 (monospace) or 64 (proportional)
	 * @param style
	 *            flags 1 (bold), 2 (italic) or 4 (underlined), or 0 (plain)
	 * @param size
	 *            8 (small), 0 (medium) or 16 (large)
	 * 
	 * @return a new TextStyle instance
	 */
	public static TextStyle create(int face, int style, int size) {
		TextStyle textStyle = new TextStyle();
		Typeface face2;

		// Proportional (64) maps to the same face as system (0); any other value throws.
		if (face == 0) {
			face2 = Typeface.DEFAULT;
		} else if (face == 32) {
			face2 = Typeface.MONOSPACE;
		} else if (face == 64) {
			face2 = Typeface.DEFAULT;
		} else {
			throw new IllegalArgumentException();
		}
		textStyle.family = face;

		// Bit 1 gives bold whatever else is set, so 3 gives bold, not bold italic. Without bit 1,
		// bit 2 gives italic, and anything else gives plain.
		int androidStyle = Typeface.BOLD;
		if ((style & 1) != 1) {
			if ((style & 2) == 2) {
				androidStyle = Typeface.ITALIC;
			} else if ((style & 0) == 0) {
				androidStyle = Typeface.NORMAL;
			} else if ((style & 4) == 4) {
				androidStyle = Typeface.NORMAL;
			} else {
				throw new IllegalArgumentException();
			}
		}
		textStyle.styleFlags = style;

		textStyle.typeface = Typeface.create(face2, androidStyle);

		textStyle.sizeFlag = size;
		textStyle.paint.setTypeface(textStyle.typeface);
		// Any size other than 0, 8 or 16 throws.
		if (size == 16) {
			textStyle.paint.setTextSize(largeSize);
		} else if (size == 0) {
			textStyle.paint.setTextSize(mediumSize);
		} else if (size == 8) {
			textStyle.paint.setTextSize(smallSize);
		} else {
			throw new IllegalArgumentException();
		}
		return textStyle;

	}

	public int getFamily() {
		return this.family;
	}
}
