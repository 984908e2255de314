/*
 * Shows an About dialog of name/value rows and offers a confirmed phone call to support. showAbout
 * inflates the dialog layout and fills its ListView through AboutElementsDataAdapter, which draws
 * each AboutElement using a cached ViewHolder. phoneSupport uses MessageBoxHelper for the
 * confirmation prompt. After a yes, it either starts the call or, if the CALL_PHONE permission is
 * missing, shows the number in a second message box.
 */
package uk.co.elririx.cphelpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class AboutScreenHelper {

    public static void showAbout(
            final Activity activity,
            final AboutElementsDataAdapter.AboutElement[] aboutElements)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_about, null);

        ListView listView = dialogView.findViewById(R.id.about_elements);

        // A null or empty array leaves the adapter empty, so the dialog shows only its title and
        // OK button.
        AboutElementsDataAdapter adapter = new AboutElementsDataAdapter(activity, R.layout.activity_about_element);
        if (aboutElements != null && aboutElements.length > 0)
            adapter.addAll(aboutElements);
        // Rows are for display only and are not meant to react to taps.
        listView.setClickable(false);
        listView.setAdapter(adapter);

        builder.setView(dialogView);
        builder.setTitle(String.format("About %s", activity.getResources().getText(R.string.app_name)));
        builder.setCancelable(true);

        // OK only dismisses the dialog; because the dialog is cancelable, the back key closes it
        // too.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
        });
        builder.create().show();
    }

    public static void phoneSupport(final Activity activity, String supportNumber)
    {
        // A null or empty number falls back to a built-in default.
        if (StringHelper.isNullOrEmpty(supportNumber))
            supportNumber = "+445550100000";

        // A final copy is needed because supportNumber is reassigned above, and the anonymous
        // callback can only capture an effectively final variable.
        final String numberToCall = supportNumber;

        // On devices without telephony the method returns without showing any prompt or message.
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        {
            MessageBoxHelper.MessageBoxCallback callback = new MessageBoxHelper.MessageBoxCallback() {
                @Override
                public void execute(boolean success) {
                    if (success)
                    {
                        // ACTION_CALL places the call directly instead of opening the dialer,
                        // which is why the permission check below is needed.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + numberToCall));
                        // The permission is only checked, never requested here; without it the
                        // user is shown the number to dial by hand.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                        {
                            activity.startActivity(intent);
                        }
                        else
                        {
                            new MessageBoxHelper(activity).showMessageBox(
                                    String.format("%s\r\n\r\n%s",
                                            activity.getResources().getText(R.string.failedToCallSupport).toString(),
                                            numberToCall));
                        }
                    }
                }
            };

            // The callback acts only when its boolean is true, so declining does nothing.
            new MessageBoxHelper(activity).showMessageBox(
                    activity.getResources().getText(R.string.contactSupportConfirm).toString(),
                    callback,
                    callback);
        }
    }

    /**
     * Binds AboutElement items to rows inflated from activity_about_element, showing Name and
     * Value in two TextViews.
     */
    public static class AboutElementsDataAdapter extends ArrayAdapter<AboutElementsDataAdapter.AboutElement>
    {
        /**
         * Kept in the row's tag so a recycled row skips the findViewById lookups.
         */
        class ViewHolder
        {
            TextView name;
            TextView value;
        }

        Activity activity;

        public AboutElementsDataAdapter(Activity context, int resourceId) {
            super(context, resourceId);
            activity = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A null convertView means no recycled row is available, so a new one is inflated.
            // attachToRoot is false because the ListView adds the row itself, while parent still
            // supplies the layout params.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.activity_about_element, parent, false);

                holder = new ViewHolder();

                holder.name = convertView.findViewById(R.id.about_element_name);
                holder.value = convertView.findViewById(R.id.about_element_value);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }


            AboutElement e = getItem(position);

            holder.name.setText(e.Name);
            holder.value.setText(e.Value);

            return convertView;
        }

        public static class AboutElement
        {
            public AboutElement()
            {

            }

            public AboutElement(String name, String value)
            {
                this.Name = name;
                this.Value = value;
            }

            public String Name;
            public String Value;
        }
    }
}
