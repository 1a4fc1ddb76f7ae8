package de.talnolor.android;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.railteam.R;
import de.talnolor.j2me.Talnolor;
import de.talnolor.j2me.SelectableTextRow;

/**
 * This class provides static methods that create Android specific controls from
 * either given values or ResourceIDs for any purpose like dialogs.
 * 
 */
public class ViewFactory {
	
	/**
	 * Factory method to create a TextView with the default color.
	 * @param value
	 * @param layout
	 * @param wrap
	 * @return
	 */
	public static TextView createTextView(String value, String layout, boolean wrap) {
		// Uses color TA_DEF, not italic, and the default alignment.
		return createTextView(value, layout, wrap, R.color.TA_DEF, false);
	}
	
	/**
	 * Factory method to create a TextView with the default alignment.
	 * @param value
	 * @param layout
	 * @param wrap
	 * @param color
	 * @param italic
	 * @return
	 */
	public static TextView createTextView(String value, String layout, boolean wrap,
			int color, boolean italic) {
		return createTextView(value, layout, wrap, color, italic, BaseMapActivity.activity.getResources().getInteger(R.alignText.DEFAULT));
	}

	/**
	 * Factory method to create a TextView.
	 * @param value
	 * @param layout
	 * @param wrap
	 * @param color
	 * @param italic
	 * @param align
	 * @return
	 */
	public static TextView createTextView(String value, String layout, boolean wrap,
			int color, boolean italic, int align) {
		TextView tv = new TextView(BaseMapActivity.activity);
		tv.setHorizontallyScrolling(!wrap);
		tv.setText(value);
		Paint p = new Paint();
		// Bold when "B" is among the first two characters or the layout is empty; a null layout
		// gives normal text.
		if (layout != null && (layout.length() > 0 && layout.indexOf("B") >= 0 && layout.indexOf("B") < 2
				|| layout.length() == 0))
		{
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			p.setTypeface(Typeface.DEFAULT_BOLD);
		}
		else
		{
			tv.setTypeface(Typeface.DEFAULT);				
			p.setTypeface(Typeface.DEFAULT);
		}
		// check explicit alignment settings
		if (layout != null && layout.length() > 0 && layout.indexOf("R") >= 0 && layout.indexOf("R") < 2)
			tv.setGravity(Gravity.RIGHT);
		else if (layout != null && layout.length() > 0 && layout.indexOf("C") >= 0 && layout.indexOf("C") < 2)
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		else if (layout != null && layout.length() > 0 && layout.indexOf("L") >= 0 && layout.indexOf("L") < 2)
			tv.setGravity(Gravity.LEFT);
		else
		{
			// no alignment in the layout, use the given one
			switch (align)
			{
				// Only 0, 1 and 4 are handled; any other value keeps the view's current gravity.
				case 0:
					tv.setGravity(Gravity.LEFT);
					break;
				case 1:
					tv.setGravity(Gravity.RIGHT);
					break;
				case 4:
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					break;
				default:
					break;
			}
		}
		tv.setGravity(tv.getGravity() + Gravity.CENTER_VERTICAL);
		float fontSize = SelectableTextRow.getFontScale();
		// shrink to 80% of normal size
		if (italic) {
			// Shrinks by 0.8; for example, a scale of 15 becomes 12.
			fontSize = fontSize * 8f / 10f;
		}
		tv.setTextSize(fontSize);
		p.setTextSize(fontSize);
		// set minimum width from the width template following the layout prefix
		if (layout != null) {
			// The first two characters of the layout are flags; the text after them is measured
			// only as a width template. For example, "BRXXXX" measures "XXXX".
			String s = stripPrefix(layout);
			if (s.length() > 0) {
				DisplayMetrics dm = BaseMapActivity.activity.getResources().getDisplayMetrics();
				// The extra 4 covers the 2-pixel padding set on each side below.
				tv.setMinimumWidth((int) ((p.measureText(s) * dm.density))+4); 
			}
		}
		tv.setPadding(2, 0, 2, 0);
		//apply color if not none
		tv.setTextColor(android.graphics.Color.alpha(color)==0 ? color|0xFF000000 : color);
		return tv;
	}

	private static String stripPrefix(String s) {
		// Guards substring(2), which would throw on a one-character string; two characters give
		// "".
		if (s.length() > 1)
			return s.substring(2);
		return "";
	}

	/**
	 * Factory method to create an edit control by layout params.
	 * @param value
	 * @param layout
	 * @return
	 */
	public static EditText createEditText(String value, String layout) {
		return createEditText(value, layout, 0);
	}

	/**
	 * Factory method to create an edit control by layout params.
	 * @param value value to set for control
	 */
	public static EditText createEditText(String value, String layout, int inputtype) {
		return createEditText(value, layout, inputtype, -1);
	}

	/**
	 * Factory method to create an edit control by layout params.
	 * @param value initial value to set for control
	 * @param layout hint shown in the empty control
	 * @param inputtype 2 for numeric input, 65536 for passwords
	 * @param maxLen maximum length of value in control
	 * @return
	 */
	public static EditText createEditText(String value, String layout, int inputtype, int maxLen) {
		EditText et = new EditText(BaseMapActivity.activity);
		et.setBackgroundResource(R.drawable.TA_EDIT);
		et.setTextColor(BaseMapActivity.activity.getResources().getInteger(R.color.TA_EDIT));
		et.setHintTextColor(BaseMapActivity.activity.getResources().getInteger(R.color.TA_EDIT));
		et.setHorizontallyScrolling(true);
		et.setSingleLine();
		if (maxLen > 0)
			et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
		// Only inputtype 2 gives numeric input; all other values, including 65536, give text
		// input.
		et.setInputType(inputtype == 2 ? 65538
				: 65537);
		if (inputtype == 65536)
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		if (value != null)
			et.setText(value);
		if (layout != null)
			et.setHint(layout);
		et.setTextSize(SelectableTextRow.getFontScale());
		et.setTypeface(Typeface.DEFAULT);
		return et;
	}	

	public static EditText createAutoCompleteText(String value, String layout) {
		return createAutoCompleteText(value, layout, 0, -1);
	}

	/**
	 * Factory method to create an autocompleting view
	 * @param value initial value to set for control
	 * @param layout hint shown in the empty control
	 * @param inputtype 65536 for passwords
	 * @param maxLen maximum length of value in control
	 * @return
	 */
	public static AutoCompleteTextView createAutoCompleteText(String value, String layout, int inputtype, int maxLen) {
		AutoCompleteTextView et = Talnolor.getSdkVersion() < 8 ?
				new DelayedCompletionView(BaseMapActivity.activity) : new AutoCompleteTextView(BaseMapActivity.activity); 
		et.setBackgroundResource(R.drawable.TA_EDIT);
		et.setTextColor(BaseMapActivity.activity.getResources().getInteger(R.color.TA_EDIT));
		et.setHintTextColor(BaseMapActivity.activity.getResources().getInteger(R.color.TA_INPUT));
		et.setHorizontallyScrolling(true);
		et.setSingleLine();
		if (maxLen > 0)
			et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
		// Always text input here; inputtype only decides whether the text is masked.
		et.setInputType(65537);
		if (inputtype == 65536)
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		if (value != null)
			et.setText(value);
		if (layout != null)
			et.setHint(layout);
		et.setTextSize(SelectableTextRow.getFontScale());
		et.setTypeface(Typeface.DEFAULT);
		return et;
	}

	/**
	 * Factory method to create a button by layout params.
	 * @param layout
	 * @return
	 */
	public static Button createButton(String layout) {
		Button b = new Button(BaseMapActivity.activity);
		b.setText(layout);

		b.setTextSize(SelectableTextRow.getFontScale());
		b.setTypeface(Typeface.DEFAULT);
		return b;
	}

	/**
	 * Factory method to create a radio button by layout params.
	 * @param layout
	 * @return
	 */
	public static RadioButton createRadioButton(String layout) {
		RadioButton b = new RadioButton(BaseMapActivity.activity);
		b.setText(layout);
		b.setTextSize(SelectableTextRow.getFontScale());
		b.setTypeface(Typeface.DEFAULT);
		return b;
	}

	/**
	 * Factory method to create a check box by layout params.
	 * @param layout
	 * @return
	 */
	public static CheckBox createCheckBox(String layout) {
		CheckBox b = new CheckBox(BaseMapActivity.activity);
		b.setText(layout);
		b.setTextSize(SelectableTextRow.getFontScale());
		b.setTypeface(Typeface.DEFAULT);
		return b;
	}

	/**
	 * Create a horizontal progress bar  
	 * @return
	 */
	public static ProgressBar createHorizontalProgressBar() {
		ProgressBar pgb; 
		pgb = new ProgressBar(BaseMapActivity.activity, null,
				android.R.attr.progressBarStyleHorizontal);
		pgb.setFocusable(false);
		pgb.setIndeterminate(BaseMapActivity.activity.getResources().getBoolean(R.mode.progressbarHorizontalIndeterminate));
		return pgb;
	}

	/**
	 * Create a small circular progress bar  
	 * @return
	 */
	public static ProgressBar createSmallProgressBar() {
		return createProgressBar(android.R.attr.progressBarStyleSmall);
	}
	
	/**
	 * Create a circular progress bar
	 * @param style android.R.attr.progressBarStyleSmall, android.R.attr.progressBarStyleLarge
	 * @return
	 */
	public static ProgressBar createProgressBar(int style) {
		ProgressBar pgb; 
		pgb = new ProgressBar(BaseMapActivity.activity, null, style);
		pgb.setFocusable(false);
		pgb.setIndeterminate(BaseMapActivity.activity.getResources().getBoolean(R.mode.progressbarSmallIndeterminate));
		return pgb;
	}

	/**
	 * Create a transparent web view showing the given strings as paragraphs  
	 * @return
	 */
	public static WebView createWebView(String title, String[] strings, int textColor) {
		WebView wv = new WebView(BaseMapActivity.activity);
		wv.setBackgroundColor(0);
		String content = "<html><head><title>" + title + "</title></head><body style='margin:2;font-size:"+ SelectableTextRow.getFontScale() + "px;color:" + toHexColor(textColor) + ";'>";
		// A single string gets a paragraph with no margin or padding and an explicit font size.
		if (strings.length == 1) {
			content += "<p style='margin:0;padding:0;font-size:"+ SelectableTextRow.getFontScale() + "px;'>" + strings[0] + "</p>";
		} else {
			for (int i = 0; strings != null && i < strings.length; i++) {
				content += "<p>" + strings[i] + "</p>";
			}
		}
		content += "</body></html>";
		wv.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		return wv;
	}

	public static String toHexColor(int color) {
		// For example, 0xFF336699 gives "#336699" once the alpha digits are removed.
		String colRet = Integer.toHexString(color).toUpperCase();
		if (colRet.length() > 6)
			colRet = colRet.substring(2); // remove alpha value
		return "#" + colRet;
	}
}
