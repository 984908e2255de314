/*
 * Shows a titled, non-cancelable alert from any thread by posting the dialog build to the
 * activity's UI thread. The overloads choose the buttons: no callbacks gives a bare OK, one
 * callback gives an OK wired to it, and adding a second turns them into Yes and No.
 */
package uk.co.elririx.cphelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class MessageBoxHelper {

    Activity context = null;

    public MessageBoxHelper(Activity c)
    {
        context = c;
    }

    public void showMessageBox(String message)
    {
        showMessageBox(message, null, null);
    }

    public void showMessageBox(String message, final MessageBoxCallback yes)
    {
        showMessageBox(message, yes, null);
    }

    public void showMessageBox(final String message, final MessageBoxCallback yes, final MessageBoxCallback no)
    {
        // runOnUiThread runs the work at once when already on the UI thread and otherwise queues
        // it, so this method can return before the dialog appears.
        context.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    try {

                        // The dialog is not cancelable, so the back key cannot dismiss it and the
                        // user must press a button.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getText(R.string.app_name).toString())
                            .setMessage(message)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(false);

                        if (yes == null && no == null)
                        {
                            builder.setPositiveButton(context.getResources().getText(R.string.ok).toString(), null);
                        }
                        else {
                            // The positive label is OK when only yes is given, and Yes once a no
                            // callback makes it a two-way choice.
                            int positiveButtonText = no == null ? R.string.ok : R.string.yes;
                            builder.setPositiveButton(context.getResources().getText(positiveButtonText).toString(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            yes.execute(true);
                                        }
                                    });

                            if (no != null) {
                                builder.setNegativeButton(context.getResources().getText(R.string.no).toString(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                yes.execute(false);
                                            }
                                        });
                            }
                        }

                        builder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        );
    }

    /**
     * execute receives true when the positive button is pressed.
     */
    public interface MessageBoxCallback
    {
        void execute(boolean result);
    }

}
