/*
 * Shows a short toast with the localized force-offline text; as a Toast call, it runs on the UI
 * thread.
 */
package de.talnolor.j2me;

import android.widget.Toast;

import de.talnolor.android.app.BaseMapActivity;

final class ForceOfflineToastTask implements Runnable {
    ForceOfflineToastTask() {
    }

    @Override
    public void run() {
        Toast.makeText(BaseMapActivity.activity, LocalizedTexts.translate("TOAST_FORCE_OFFLINE"), Toast.LENGTH_SHORT).show();
    }
}
