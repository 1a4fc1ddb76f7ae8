/*
 * Builds and shows a cancelable alert on Talnolor.instance, titled with the offline-data text and
 * carrying the missing-plan message. Its OK button closes it through DismissClickListener.
 */
package de.talnolor.j2me;

final class OfflineDataAlertTask implements Runnable
{
    OfflineDataAlertTask()
    {
    }

    @Override
    public void run()
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Talnolor.instance);
        builder.setTitle(LocalizedTexts.translate("CORE_OFFLINE_DATA"));
        builder.setMessage(LocalizedTexts.translate("CORE_PLAN_MISSING"));
        builder.setCancelable(true);
        builder.setPositiveButton(LocalizedTexts.translate("CMD_OK"), new DismissClickListener(this));
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }
}
