/*
 * Shows an alert dialog on each click, with the translated LFA_ABBREVIATIONS_TITLE and
 * LFA_ABBREVIATIONS_MESSAGE texts and a single OK button.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.view.View;

import de.talnolor.android.app.BaseMapActivity;

final class AbbreviationsHelpClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder
                (BaseMapActivity.activity);
        builder.setTitle (LocalizedTexts.translate ("LFA_ABBREVIATIONS_TITLE"));
        builder.setMessage
                (LocalizedTexts.translate ("LFA_ABBREVIATIONS_MESSAGE"));
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton
                (LocalizedTexts.translate ("CMD_OK"), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
