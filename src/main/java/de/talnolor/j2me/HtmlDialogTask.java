/*
 * Builds, on the UI thread, an alert dialog that holds a WebView for a MessageDialog. With a link,
 * the view loads that URL with the converted message as its query string. Without one, it renders
 * the message as HTML and adds the owner's image inline when there is one. The dialog gets a back
 * or continue button and the given cancel listener, and is stored in owner.dialog without being
 * shown here.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class HtmlDialogTask implements Runnable
{
    final MessageDialog owner;
    final CommandListener frame;
    final boolean continueMode;
    final DialogInterface.OnClickListener negativeListener;
    final DialogInterface.OnCancelListener cancelListener;

    HtmlDialogTask(MessageDialog owner, CommandListener frame, boolean continueMode, DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener)
    {
        this.owner = owner;
        this.frame = frame;
        this.continueMode = continueMode;
        this.negativeListener = negativeListener;
        this.cancelListener = cancelListener;
    }

    @Override
    public void run()
    {
        String title = owner.getTitle();
        String text = owner.getMessage();
        Image image = owner.getImage();
        String link = owner.getExtra();
        String url = "";
        String content = owner.replaceLineBreaks(text);
        // String.valueOf turns a null title into the text "null" before it is HTML-escaped.
        String htmlTitle = TextUtils.htmlEncode(String.valueOf(title));
        owner.addCommand(owner.backCommand);
        owner.setCommandListener(frame);
        LinearLayout layout = new LinearLayout(BaseMapActivity.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        WebView webView = new WebView(BaseMapActivity.activity);
        // The converted message is appended after "?" as the query string; JavaScript is enabled
        // only in this branch.
        if (link != null)
        {
            // open link from link attribute
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(link + "?" + content);
        }
        else if (image == null)
        {
            url = "<html><head><title>" + htmlTitle + "</title></head>" + "<body>" + content + "</body></html>";
        }
        else
        {
            // The image is re-encoded as PNG and embedded as a base64 data URI, so the page needs
            // no file or network access to show it.
            try
            {
                Bitmap bitmap = image.getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] data = new byte[stream.size()];
                data = stream.toByteArray();
                stream.close();
                url = "<html><head><title>" + htmlTitle + "</title></head>" + "<body>" + content + "<div align=center><img src=\"data:image/png;base64,"
                        + TextCodec.encodeBase64(data) + "\" /></div></body></html>";
            }
            catch (IOException ex)
            {
                // If the stream cannot be closed, the page falls back to the text-only markup.
                url = "<html><head><title>" + htmlTitle + "</title></head>" + "<body>" + content + "</body></html>";
                webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
                layout.addView(webView, new android.widget.LinearLayout.LayoutParams(-1, -1));
            }
        }
        // Only the markup branches are loaded here; the link branch already started loading its
        // URL.
        if (link == null)
        {
            webView.loadData(url, "text/html", "UTF-8");
            webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        }
        layout.addView(webView, new android.widget.LinearLayout.LayoutParams(-1, -1));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BaseMapActivity.activity);
        // continueMode changes only the button label; both labels use the same listener.
        dialogBuilder.setNegativeButton(LocalizedTexts.translate(continueMode ? "CMD_CONTINUE" : "CMD_BACK"), negativeListener);
        owner.dialog = dialogBuilder.setView(layout).create();
        owner.dialog.setTitle(title);
        owner.dialog.setOnCancelListener(cancelListener);
        // Links tapped in the page go to WebViewLinkClient, which opens them outside the dialog.
        webView.setWebViewClient(new WebViewLinkClient(owner));
        webView.requestFocus();
    }
}
