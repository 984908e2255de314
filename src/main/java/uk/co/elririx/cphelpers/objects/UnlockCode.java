/*
 * Issues and checks numeric unlock codes for each zone: the user sees a six-digit public code, and
 * the matching private code is derived from it with arithmetic. requireAccessCode fetches or
 * creates the zone's public code in SharedPreferences and shows it in a dialog. A matching entry
 * clears the stored code and reports success, so the next request for that zone gets a fresh code.
 * getNextUnlockCode and getPrivateKey must use the same formula for Verify to pass.
 */
package uk.co.elririx.cphelpers.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;
import java.util.Random;

import uk.co.elririx.cphelpers.AboutScreenHelper;
import uk.co.elririx.cphelpers.R;

public class UnlockCode {
    public String PublicKey;
    public String PrivateKey;
    public static int ZONE_WELDER_LOGIN = 1;
    public static int ZONE_WELDER_PASSWORD_RESET = 2;
    public static int ZONE_WELDER_BYPASS = 3;
    public static int ZONE_DIAGNOSTICS = 4;
    public static int ZONE_QUEUE_LIMIT = 5;

    public interface RequireAccessCodeDelegate {
        String supportNumber();

        String getPrefsName();

        boolean isDebugBuild();
    }

    public interface RequireAccessCodeCallback {
        void execute(boolean success);
    }

    public static UnlockCode getNextUnlockCode(int zone) {
        UnlockCode c = new UnlockCode();
        Random r = new Random();
        // (nextInt(8)+1)*10 is 10-80, so for zones 0-9 z1 and z2 are always two digits and u22 is
        // 10-98; the public key is six digits, which getPrivateKey splits back at 0-2, 2-4 and
        // 4-6.
        int z1 = ((r.nextInt(8) + 1) * 10) + zone;
        int u22 = r.nextInt(89) + 10;
        int z2 = ((r.nextInt(8) + 1) * 10) + zone;
        c.PublicKey = String.format(Locale.getDefault(), "%d%d%d", z1, u22, z2);

        // Example: z1=31, u22=20, z2=51 gives 620&0xFF=108 and 1581&0xFF=45, so public "312051"
        // maps to private "208253". Both halves are 100-610, which is always three digits.
        int base = (z1 * u22) & 0xFF;
        c.PrivateKey = String.format(Locale.getDefault(), "%d%d", 100 + base, 100 + base + ((z1 * z2) & 0xFF));

        Log.v("UnlockCode", String.format("Public Key: %s", c.PublicKey));
        return c;
    }

    public static boolean Verify(String publicKey, String privateKey) {
        // A null privateKey throws here, and a publicKey that is not six leading digits makes
        // getPrivateKey throw.
        return privateKey.equalsIgnoreCase(getPrivateKey(publicKey));
    }

    public static String getPrivateKey(String publicKey) {
        int z1 = Integer.parseInt(publicKey.substring(0, 2));
        int u22 = Integer.parseInt(publicKey.substring(2, 4));
        int z2 = Integer.parseInt(publicKey.substring(4, 6));
        int base = (z1 * u22) & 0xFF;
        return String.format("%s%s", 100 + base, 100 + base + ((z1 * z2) & 0xFF));
    }


    public static void requireAccessCode(int zone, Activity c, RequireAccessCodeDelegate delegate, RequireAccessCodeCallback cb) {
        requireAccessCode(R.string.unlockCodeDescription, zone, c, delegate, cb);
    }

    public static void requireAccessCode(int message, final int zone, final Activity c, final RequireAccessCodeDelegate delegate, final RequireAccessCodeCallback cb) {
        // The stored code is reused, so the same code stays on screen across repeated prompts
        // until it is entered correctly.
        final String _code = getZoneUnlockCode(c, delegate.getPrefsName(), zone);
        final EditText _input = new EditText(c);
        _input.setInputType(InputType.TYPE_CLASS_NUMBER);
        _input.setSingleLine();
        AlertDialog.Builder _b = new AlertDialog.Builder(c);
        _b.setTitle(c.getResources().getText(R.string.unlockCode) + ": " + _code);
        _b.setMessage(c.getResources().getText(message));
        _b.setView(_input);
        _b.setCancelable(false);
        _b.setIcon(android.R.drawable.ic_dialog_info);
        // The buttons get null listeners here and real ones in onShow, because builder listeners
        // close the dialog on any click, even a wrong code.
        _b.setNeutralButton(c.getResources().getText(R.string.contactSupport), null);
        _b.setPositiveButton(c.getResources().getText(R.string.ok), null);
        // In debug builds the correct answer is filled in ahead of time.
        if (delegate.isDebugBuild()) {
            _input.setText(getPrivateKey(_code));
        }
        final AlertDialog ad = _b.create();
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button neu = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                neu.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AboutScreenHelper.phoneSupport(c, delegate.supportNumber());
                    }
                });
                Button pos = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                pos.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        _input.setError(null);
                        if (UnlockCode.Verify(_code, _input.getText().toString())) {
                            // The stored code is cleared before the callback, so the callback only
                            // ever gets true and the dialog stays open until a valid entry is
                            // made.
                            useZoneUnlockCode(c, delegate.getPrefsName(), zone);
                            cb.execute(true);
                            ad.dismiss();
                        } else {
                            _input.setError(c.getResources().getText(R.string.invalidUnlockCode));
                        }
                    }
                });
            }
        });
        ad.show();
    }

    /**
     * When none is stored, a new code is saved with a blocking commit and then read back through
     * the recursive call, so the returned value is the one that was saved.
     */
    static String getZoneUnlockCode(Context context, String prefsName, int zone) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String key = String.format("ZoneKey_%d", zone);
        String publicKey = sp.getString(key, "");
        if (publicKey.isEmpty()) {
            UnlockCode u = getNextUnlockCode(zone);
            SharedPreferences.Editor e = sp.edit();
            e.putString(key, u.PublicKey);
            e.commit();
            return getZoneUnlockCode(context, prefsName, zone);
        }
        return publicKey;
    }

    static void useZoneUnlockCode(Context context, String prefsName, int zone) {
        String key = String.format("ZoneKey_%d", zone);
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        // An empty string marks the code as used, because getZoneUnlockCode treats empty as absent
        // and makes a new one.
        e.putString(key, "");
        e.commit();
    }
}
