/*
 * Sends every link the web view would follow to the system as a VIEW intent, so it opens in
 * another app instead of inside the dialog.
 */
package de.talnolor.j2me;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.talnolor.android.app.BaseMapActivity;

class WebViewLinkClient extends WebViewClient
{
    final MessageDialog owner;

    WebViewLinkClient(MessageDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        BaseMapActivity.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        return true;
    }
}
