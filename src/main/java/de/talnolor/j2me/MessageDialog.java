/*
 * Shows a message as an Android AlertDialog and returns to a parent screen when it is closed. The
 * constructor posts an HtmlDialogTask to the UI thread and passes this object as the screen and as
 * every listener. Clicking or cancelling the dialog both go through onCommand with the back
 * command, which makes the parent current. The static helpers turn plain text into HTML,
 * converting line breaks to <br> and wrapping likely phone numbers in tel: links, and return the
 * result as one web-mode row.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.Vector;

public class MessageDialog extends de.talnolor.android.map.ViewScreen implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, de.talnolor.android.map.CommandListener {
    private de.talnolor.android.map.Screen parentScreen;
    private String message;
    private String title;
    private String extra;
    private de.talnolor.android.map.Image image;
    protected final de.talnolor.android.map.Command backCommand;
    AlertDialog dialog;

    public MessageDialog(String title, String message, String extra, de.talnolor.android.map.Screen parent, de.talnolor.android.map.Image image, boolean continueMode) {
        parentScreen = null;
        dialog = null;
        backCommand = new de.talnolor.android.map.Command(LocalizedTexts.translate("CMD_BACK"), de.talnolor.android.map.Command.TYPE_BACK, 1);
        this.title = title;
        this.message = message;
        parentScreen = parent;
        this.image = image;
        this.extra = extra;
        // All fields are assigned before the task is posted, so they are already in place when it
        // runs on the UI thread.
        de.talnolor.android.app.BaseMapActivity.activity.runOnUiThread(new HtmlDialogTask(this, this, continueMode, this, this));
    }

    final String getTitle() {
        return title;
    }

    final String getExtra() {
        return extra;
    }

    final String getMessage() {
        return message;
    }

    final de.talnolor.android.map.Image getImage() {
        return image;
    }

    /**
     * Patterns are replaced in array order, so "\r\n" becomes one <br> rather than two.
     * "a\r\nb\tc" becomes "a<br>b c".
     */
    final String replaceLineBreaks(String original) {
        String result = new String(original);
        int count = Math.min(LINE_BREAKS.length, LINE_REPLACEMENTS.length);
        for (int i = 0; i < count; i++) {
            int pos;
            while ((pos = result.indexOf(LINE_BREAKS[i])) >= 0) {
                result = result.substring(0, pos) + LINE_REPLACEMENTS[i] + (pos + LINE_BREAKS[i].length() < result.length() ? result.substring(pos + LINE_BREAKS[i].length()) : "");
            }
        }
        return result;
    }

    public MessageDialog(String title, String message, de.talnolor.android.map.Screen parent, de.talnolor.android.map.Image image, boolean continueMode) {
        this(title, message, null, parent, image, continueMode);
    }

    public MessageDialog(String title, String message, de.talnolor.android.map.Screen parent) {
        this(title, message, parent, null, false);
    }

    public MessageDialog(String title, String message, String extra, de.talnolor.android.map.Screen parent) {
        this(title, message, extra, parent, null, false);
    }

    public MessageDialog(String title, String message, de.talnolor.android.map.Screen parent, de.talnolor.android.map.Image image) {
        this(title, message, parent, image, false);
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public void onCommand(de.talnolor.android.map.Command cmd, de.talnolor.android.map.Screen screen) {
        if (cmd == backCommand) {
            de.talnolor.android.map.Navigator nav = de.talnolor.android.map.Navigator.getInstance((de.talnolor.android.app.BaseMapActivity) null);
            nav.setCurrent(parentScreen);
        }
    }

    public void setParentScreen(de.talnolor.android.map.Screen parent) {
        parentScreen = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        onCommand(backCommand, this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onCommand(backCommand, this);
    }

    private static int findWordEnd(String text, int start) {
        int i = start;
        // A word ends at whitespace, at a control character, or at '<', so a following <br> tag
        // also ends a number.
        for (; i < text.length() && text.charAt(i) > ' ' && text.charAt(i) != '<'; i++) {
        }
        return i;
    }

    private static int skipSpaces(String text, int start) {
        int i = start;
        for (; i < text.length() && text.charAt(i) <= ' '; i++) {
        }
        return i;
    }

    /**
     * The end is pushed past runs of digits and the separators "- /()*", but only when a digit
     * follows within the next one or two characters. For "0211 123456 x" from 0, the first word
     * ends at 4; '1' at position 5 extends the end to 11, and 'x' stops it, giving "0211 123456".
     * The span is then cut at its first ',' or, failing that, its first '.', so "0211,5" yields
     * "0211".
     */
    private static int findNumberEnd(String text, int start) {
        int end = findWordEnd(text, start);
        if (end != text.length() - 1) {
            for (; end + 1 < text.length() &&
                    (Character.isDigit(text.charAt(end + 1)) || "- /()*".indexOf(text.charAt(end + 1)) != -1) &&
                    ("- /()*".indexOf(text.charAt(end + 1)) == -1 || end + 2 >= text.length() ||
                    Character.isDigit(text.charAt(end + 2)) || end + 3 >= text.length() ||
                    Character.isDigit(text.charAt(end + 3))); end = findWordEnd(text, end)) {
                end++;
            }
            if (text.substring(start, end).indexOf(',') != -1) {
                end = text.substring(start, end).indexOf(',') + start;
            } else if (text.substring(start, end).indexOf('.') != -1) {
                end = text.substring(start, end).indexOf('.') + start;
            }
        }
        return end;
    }

    private static boolean isPhoneNumberAt(String text, int start) {
        boolean valid = false;
        boolean flag = true;
        // A start right after a digit is rejected, so the '0' in "10123456" does not begin a new
        // number.
        if (start == 0 || !Character.isDigit(text.charAt(start - 1))) {
            String number = text.substring(start, findNumberEnd(text, start));
            int digits = 0;
            // '+' may appear only first and '*' only last. Separators may not appear in the first
            // three positions, and any other character rejects the whole candidate. At least six
            // digits are required, so "+49 211 123" passes with eight digits.
            for (int k = 0; flag && k < number.length(); k++) {
                char ch = number.charAt(k);
                if (Character.isDigit(ch)) {
                    digits++;
                } else if ("- /()*".indexOf(ch) != -1 || ch == '+') {
                    if ((ch == '+' && k != 0) || (ch == '*' && k != number.length() - 1)) {
                        flag = false;
                    } else if (k < 3 && !Character.isDigit(ch) && ch != '+') {
                        flag = false;
                    }
                } else {
                    flag = false;
                }
            }
            if (digits >= 6) {
                valid = flag;
            }
        }
        return valid;
    }

    private static String buildTelLink(String number) {
        return "<a href='tel:" + number + "'>" + number + "</a>";
    }

    private static final String[] LINE_BREAKS = { "\r\n", "\r", "\n", "\t" };
    private static final String[] LINE_REPLACEMENTS = { "<br>", "<br>", "<br>", " " };

    /**
     * Unlike replaceLineBreaks, tabs also become <br> here; the alternation tries "\r\n" first so
     * it counts as one break.
     */
    private static String convertNewlinesToBr(String text) {
        return text.replaceAll("\r\n|\r|\n|\t", "<br>");
    }

    public static Vector linkifyPhones(String text) {
        return linkifyPhones(text, false);
    }

    // wraps phone numbers in tel: links and returns the text as a single web view row
    public static Vector linkifyPhones(String text, boolean skipConversion) {
        Vector result = new Vector();
        String html;
        if (!skipConversion) {
            html = convertNewlinesToBr(text);
        } else {
            html = text;
        }
        // A null text is only tolerated when skipConversion is true, because conversion calls a
        // method on it. Null or blank text yields an empty vector.
        if (html != null && html.trim().length() > 0) {
            int pos = skipSpaces(html, 0);
            do {
                // Every non-space position starting with '+' or '0' is tested, not just word
                // starts; isPhoneNumberAt's preceding-digit check keeps these tests from splitting
                // a longer number.
                if (html.startsWith("+", pos) || html.startsWith("0", pos)) {
                    if (isPhoneNumberAt(html, pos)) {
                        int end = findNumberEnd(html, pos);
                        String number = html.substring(pos, end);
                        String linked = buildTelLink(number);
                        html = (pos > 0 ? html.substring(0, pos) : "") + linked +
                               (end < html.length() ? html.substring(end) : "");
                        // The cursor jumps past the inserted anchor, so the number inside the href
                        // is not scanned and linked a second time.
                        pos = linked.length() + pos;
                    } else {
                        pos++;
                    }
                    pos = skipSpaces(html, pos);
                } else {
                    pos++;
                    pos = skipSpaces(html, pos);
                }
            } while (pos < html.length());
            SelectableTextRow row = new SelectableTextRow(html);
            row.setWebMode(true);
            row.setSelectMode("no select");
            row.setGroup("TA_WEBVIEW");
            result.add(row);
        }
        return result;
    }

    /**
     * Reports false for every item.
     */
    public static boolean isInteractive(SelectableTextRow item) {
        return false;
    }

    public static SelectableTextRow firstLinkItem(String text) {
        return firstLinkItem(text, false);
    }

    /**
     * Returns the single row built by linkifyPhones, or null when the text gives no row.
     */
    public static SelectableTextRow firstLinkItem(String text, boolean skipConversion) {
        Vector items = linkifyPhones(text);
        if (items == null || items.size() == 0) {
            return null;
        }
        return (SelectableTextRow) items.elementAt(0);
    }
}
