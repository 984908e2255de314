/*
 * Shows the stored welders as a list, checks a chosen welder's password, then narrows that
 * welder's profiles by group, subgroup and supervisor before a confirmed profile is handed to the
 * LoginManager delegate. Each list row keeps the position of its welder in the WelderManager
 * array, and welderAt turns a list position back into that welder for login and for the long-press
 * actions. The long-press actions are delete, change password and an access-code-guarded password
 * reset. A refresh of welders runs on a background thread and then returns to the UI thread to
 * dismiss the shared progress dialog and rebuild the list.
 */
package uk.co.elririx.cplogin.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.cphelpers.StringHelper;
import uk.co.elririx.cphelpers.objects.UnlockCode;
import uk.co.elririx.cplogin.LoginManager;
import uk.co.elririx.cplogin.R;
import uk.co.elririx.cplogin.managers.WelderManager;

/**
 * Implements the access-code delegate so UnlockCode can ask this screen for the prefs name, debug
 * flag and support number during a password reset.
 */
public class ActivityLogin extends AppCompatActivity implements UnlockCode.RequireAccessCodeDelegate {

    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not check it, so any
     * permission result is handled the same way.
     */
    static int requestPermissionsRequestCode = 1337;
    /**
     * Label shown in place of an empty or null group or subgroup, so it can be chosen in a dialog;
     * the selection steps turn it back into "" before matching profiles.
     */
    static String BLANK = "[blank]";

    /**
     * Written by refreshWelders on the UI thread and cleared by the refresh thread's UI callback;
     * it is null whenever no refresh dialog is showing.
     */
    ProgressDialog progressDialog = null;
    // denied permissions are asked for once more, not again and again
    boolean permissionsAskedAgain = false;

    /**
     * Takes the prefs name from the LoginManager delegate so access codes use the host app's
     * settings.
     */
    @Override
    public String getPrefsName() {
        return LoginManager.getInstance().getDelegate().getAppPrefsName();
    }

    @Override
    public boolean isDebugBuild() {
        return LoginManager.getInstance().getDelegate().isDebugBuild();
    }

    @Override
    public String supportNumber() {
        // Supplies no support number to the access-code prompt.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the default login layout unless the delegate supplies a setup, in which case its
        // layoutId is used instead.
        int activityID = R.layout.activity_login;
        if (LoginManager.getInstance().getDelegate().getLoginActivitySetup() != null)
            activityID = LoginManager.getInstance().getDelegate().getLoginActivitySetup().layoutId;
        setContentView(activityID);
        // Enables the long-press menu built in onCreateContextMenu for rows of the welder list.
        registerForContextMenu(findViewById(R.id.user_list));
        setTitle(getResources().getText(R.string.login).toString());
        // Permissions are requested first, then a silent refresh runs, which shows no offline
        // message; the delegate hears about the new activity last.
        checkPermissions();
        refreshWelders(true);
        LoginManager.getInstance().getDelegate().loginActivityCreated(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so pressing back does not finish this activity here; the delegate
        // decides what happens.
        LoginManager.getInstance().getDelegate().loginCancelled(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list on every resume, so welders added in the add-user screen appear on
        // return.
        loadUserList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denied result marks the request as failed; an empty grantResults array counts
        // as all granted.
        boolean grantedAll = true;

        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                grantedAll = false;
                break;
            }
        }
        // permissionsAskedAgain makes the repeated request happen once, so a second denial ends
        // the prompting.
        if (!grantedAll && !permissionsAskedAgain) {
            permissionsAskedAgain = true;
            checkPermissions();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if(v.getId() == R.id.user_list) {
            // Item ids 0, 1 and 2 must match the cases in onContextItemSelected: delete, change
            // password and reset.
            menu.add(0, 0, 0, getResources().getText(R.string.delete).toString());
            menu.add(0, 1, 0, getResources().getText(R.string.changePassword).toString());
            menu.add(0, 2, 0, getResources().getText(R.string.passwordReset).toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            refreshWelders(false);
        } else if (item.getItemId() == R.id.action_about) {
            LoginManager.getInstance().getDelegate().showAboutScreen(this);
        }
        // Refresh and about are handled before the superclass result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The menu info position is the list row, not the welder's array index; welderAt
        // translates it.
        final AdapterView.AdapterContextMenuInfo _info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch(item.getItemId()) {
            case 0: {
                // One callback serves both buttons, so only ok=true deletes; the list is reloaded
                // in finally even when the delete throws.
                MessageBoxHelper.MessageBoxCallback onDelete = new MessageBoxHelper.MessageBoxCallback() {
                    @Override
                    public void execute(boolean ok) {
                        if (ok) {
                            try {
                                final WelderManager.Welder _userToDelete = welderAt(_info.position);
                                if(_userToDelete != null)
                                    WelderManager.getInstance().DeleteWelder(_userToDelete);
                            }
                            catch(Exception err) {
                                raiseError("Error deleting welder", err);
                            }
                            finally {
                                loadUserList();
                            }
                        }
                    }
                };
                new MessageBoxHelper(ActivityLogin.this).showMessageBox(getResources().getString(R.string.deleteWelderConfirm), onDelete, onDelete);
                break;
            }

            case 1:
            {
                // change password
                try {
                    // changePassword only shows a dialog and the save happens later in its OK
                    // handler, so the reload below runs straight away.
                    final WelderManager.Welder _user = welderAt(_info.position);
                    if(_user != null) {
                        changePassword(_user);
                    }
                }
                catch(Exception err) {
                    raiseError("Error updating welder password", err);
                }
                finally {
                    loadUserList();
                }
                break;
            }

            case 2:
            {
                // The reset runs only when UnlockCode reports the access code as allowed;
                // otherwise nothing changes.
                UnlockCode.RequireAccessCodeCallback unlockCallback = new UnlockCode.RequireAccessCodeCallback() {
                    @Override
                    public void execute(boolean allow) {
                        if (allow) {
                            try {
                                // create a random password
                                final WelderManager.Welder _user = welderAt(_info.position);
                                if (_user != null) {
                                    Random random = new SecureRandom();
                                    // nextInt(8999) yields 0 to 8998, so adding 1000 gives 1000 to
                                    // 9998, always four digits.
                                    int rnd = random.nextInt(9000 - 1) + 1000;
                                    // Stored as a plain digit string, which the login dialog later
                                    // compares exactly.
                                    _user.Password = "" + rnd;
                                    WelderManager.getInstance().SaveWelder(_user);

                                    // show message to user with the new password
                                    String message = String.format("%s\r\n\r\n%s", getResources().getText(R.string.passwordResetConfirmation).toString(), _user.Password);
                                    new MessageBoxHelper(ActivityLogin.this).showMessageBox(message, null, null);
                                }
                            } catch (Exception err) {
                                raiseError("Error resetting welder password", err);
                            }
                            finally {
                                loadUserList();
                            }
                        }
                    }
                };
                // require an access code to proceed
                UnlockCode.requireAccessCode(UnlockCode.ZONE_WELDER_PASSWORD_RESET, this, this, unlockCallback);
                break;
            }
        }

        // Every item, known or not, is reported as handled.
        return true;
    }

    /**
     * Asks for the current password and a new one typed twice, then saves the welder and reloads
     * the list.
     */
    void changePassword(final WelderManager.Welder welder)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);
        // The dialog view is inflated without a parent, and its fields are read only when OK is
        // pressed.
        final View _passwordView = getLayoutInflater().inflate(R.layout.layout_login_password_change, null);
        builder.setView(_passwordView);
        builder.setTitle(getResources().getText(R.string.changePassword).toString());
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setNegativeButton(getResources().getText(R.string.cancel).toString(), null);
        builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText passwordEditText = _passwordView.findViewById(R.id.password);
                EditText localNewPasswordEditText = _passwordView.findViewById(R.id.localpassword);
                EditText localNewPasswordConfirmEditText = _passwordView.findViewById(R.id.localpasswordconfirm);
                String currentPassword = passwordEditText.getText().toString();
                String newPassword = localNewPasswordEditText.getText().toString();
                String newPasswordConfirm = localNewPasswordConfirmEditText.getText().toString();

                boolean cancel = false;

                // The current password is compared ignoring case, so a stored "Abc" accepts "abc";
                // a mismatch shows a message and skips the rest.
                if (!welder.Password.equalsIgnoreCase(currentPassword)) {
                    new MessageBoxHelper(ActivityLogin.this).showMessageBox(getResources().getString(R.string.invalidPassword));
                    cancel = true;
                }
                if (!cancel) {
                    // password mismatch
                    if (!newPassword.equals(newPasswordConfirm)) {
                        // The new password and its confirmation are compared exactly, with case.
                        new MessageBoxHelper(ActivityLogin.this).showMessageBox(getResources().getString(R.string.passwordsDoNotMatch));
                    } else {
                        welder.Password = newPassword;
                        try {
                            WelderManager.getInstance().SaveWelder(welder);
                            new MessageBoxHelper(ActivityLogin.this).showMessageBox(getResources().getString(R.string.passwordChanged));
                        } catch (Exception e) {
                            raiseError("Error saving welder", e);
                        }
                        finally {
                            loadUserList();
                        }
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds one row per named welder, with the name and a profile count, and wires a tap on a row
     * to the password dialog.
     */
    void loadUserList()
    {
        // load user list
        List<Map<String,String>> data = new ArrayList<Map<String,String>>();
        try {
            // index counts every welder, including skipped unnamed ones; welders [A, unnamed, B]
            // give rows A with index 0 and B with index 2.
            int index = 0;
            for(WelderManager.Welder item : WelderManager.getInstance().getWelders()) {
                if(item.Name != null) {
                    Map<String,String> map = new HashMap<String, String>();
                    // welders without a name are not listed, so each row keeps its welder's index
                    map.put("index", String.valueOf(index));
                    String name = item.Name;
                    map.put("line1", name);
                    // The second line shows the profile count, for example "3" followed by the
                    // availableProfiles text.
                    name = String.format("%d %s", item.Profiles.length, getResources().getText(R.string.availableProfiles));
                    map.put("line2", name);
                    data.add(map);
                }
                index++;
            }
        }
        catch(Exception err) {
            // If reading welders fails, the rows built so far are still shown below.
            raiseError("Error loading user list", err);
        }
        // add the list to the ui
        ListView listview = findViewById(R.id.user_list);
        // Maps the line1 and line2 keys of each row to the two text views of the row layout.
        String[] from = {"line1", "line2"};
        int[] to = {R.id.line_a, R.id.line_b};
        try {
            SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.layout_login_element, from, to);
            listview.setAdapter(adapter);
            // The click listener is set again on every reload, along with the new adapter.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    try {
                        final WelderManager.Welder _selectedWelder = welderAt(position);
                        if(_selectedWelder != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);
                            final View _passwordView = getLayoutInflater().inflate(R.layout.layout_login_password, null);

                            // In debug builds the password field is prefilled with the welder's
                            // stored password.
                            if (LoginManager.getInstance().getDelegate().isDebugBuild()) {
                                EditText passwordEditText = _passwordView.findViewById(R.id.password_login);
                                passwordEditText.setText(_selectedWelder.Password);
                            }
                            builder.setView(_passwordView);
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.setTitle(getResources().getText(R.string.login).toString());
                            builder.setPositiveButton(getResources().getText(R.string.login).toString(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EditText passwordEditText = _passwordView.findViewById(R.id.password_login);
                                    String password = passwordEditText.getText().toString();
                                    // password is correct
                                    if (_selectedWelder.Password.equals(password)) {
                                        // load the users profile if there is only one profile
                                        if(_selectedWelder.Profiles.length == 1) {
                                            // Exactly one profile skips every selection step; with
                                            // zero profiles, selectProfileGroup passes "" down to
                                            // selectProfile, which finds no match and returns, so
                                            // nothing further happens.
                                            loadWelderProfile(_selectedWelder, _selectedWelder.Profiles[0]);
                                        }
                                        else {
                                            selectProfileGroup(_selectedWelder);
                                        }
                                    }
                                    // password is wrong
                                    else {
                                        new MessageBoxHelper(ActivityLogin.this).showMessageBox(getResources().getString(R.string.invalidPassword));
                                    }
                                }
                            });
                            builder.setNegativeButton(getResources().getText(R.string.cancel).toString(), null);
                            builder.create().show();
                        }
                    } catch (Exception err) {
                        raiseError("Error logging in", err);
                    }
                }
            });
        } catch (Exception err) {
            raiseError("Error loading user list", err);
        }
    }

    /**
     * Refreshes the welders from WelderManager off the UI thread, then finishes up on the UI
     * thread.
     */
    class RefreshWeldersThread extends Thread {
        @Override
        public void run() {
            try {
                WelderManager.getInstance().RefreshWelders(ActivityLogin.this);
            } catch (Exception err) {
                raiseError("Login.RefreshWeldersThread: Error refreshing welders", err);
            } finally {
                // The finally block runs after success or failure, so the dialog is always
                // dismissed, the completion toast shown and the list rebuilt.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Toast.makeText(ActivityLogin.this, getResources().getText(R.string.synchronisationComplete).toString(), Toast.LENGTH_SHORT).show();
                        loadUserList();
                    }
                });
            }
        }
    }
    /**
     * silent only suppresses the offline message; with a network but no stored welders, nothing is
     * shown and no thread starts.
     */
    public void refreshWelders(boolean silent) {
        try {
            // only load if there is an internet connection
            if(LoginManager.getInstance().getDelegate().isNetworkAvailable()) {
                // only refresh if there are welders stored
                if(WelderManager.getInstance().getWelders().length > 0) {
                    // The dialog is shown before the thread starts, so the thread's UI callback
                    // always finds it to dismiss.
                    progressDialog = ProgressDialog.show(this, getResources().getText(R.string.PleaseWait).toString(), getResources().getText(R.string.synchronisingUsers).toString());
                    RefreshWeldersThread refreshThread = new RefreshWeldersThread();
                    refreshThread.start();
                }
            }
            else {
                if(!silent) {
                    new MessageBoxHelper(this).showMessageBox(getResources().getString(R.string.internetConnectionRequired));
                }
            }
        }
        catch (Exception err) {
            // Covers failures before the thread starts; the dialog is dismissed if it was already
            // shown.
            raiseError("Login.refreshWelders: Error refreshing welders", err);
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Opens the add-user screen, or the activity class the delegate supplies; onResume shows the
     * new welder afterwards.
     */
    public void onAddWelder(View v) {
        Class activityClass = ActivityAddUser.class;
        if (LoginManager.getInstance().getDelegate().getAddNewUserActivitySetup() != null) {
            activityClass = LoginManager.getInstance().getDelegate().getAddNewUserActivitySetup().layoutClass;
        }
        Intent intent = new Intent(ActivityLogin.this, activityClass);
        startActivity(intent);
    }

    /**
     * The prompt joins name, group, subgroup, supervisor and company with " ▸ ", leaving out empty
     * middle parts; name A, empty group and subgroup, supervisor S and company C give "A ▸ S ▸ C".
     */
    void loadWelderProfile(final WelderManager.Welder welder, final WelderManager.WelderProfile profile)
    {
        ArrayList<String> details = new ArrayList<String>();
        details.add(welder.Name);
        if(profile.Group != null && profile.Group.length() > 0) details.add(profile.Group);
        if(profile.SubGroup != null && profile.SubGroup.length() > 0) details.add(profile.SubGroup);
        if(profile.Supervisor != null && profile.Supervisor.length() > 0) details.add(profile.Supervisor);
        details.add(profile.Company);
        String text = "Are you sure you want to select this installer profile?" + "\r\n\r\n" + StringHelper.concatStringsWSep(details, " \u25B8 ");
        MessageBoxHelper.MessageBoxCallback selectUser = new MessageBoxHelper.MessageBoxCallback() {
            @Override
            public void execute(boolean ok) {
                // Welder and profile are stored before loginComplete so the delegate can read
                // them, and then this screen closes.
                if(ok) {
                    WelderManager.getInstance().setWelder(welder);
                    WelderManager.getInstance().setProfile(profile);
                    LoginManager.getInstance().getDelegate().loginComplete();
                    ActivityLogin.this.finish();
                }
            }
        };
        new MessageBoxHelper(ActivityLogin.this).showMessageBox(text, selectUser, selectUser);
    }

    /**
     * Keeps the profiles whose group and subgroup match ignoring case, with null treated as "";
     * the caller has already turned a BLANK group into "".
     */
    void selectProfile(final WelderManager.Welder welder, final String group, final String subgroup)
    {
        final String _subgroup = subgroup.equalsIgnoreCase(BLANK) ? "" : subgroup;
        final ArrayList<WelderManager.WelderProfile> _filteredProfiles = new ArrayList<WelderManager.WelderProfile>();
        ArrayList<String> supervisors = new ArrayList<String>();
        for(WelderManager.WelderProfile profile : welder.Profiles) {
            if((profile.Group == null ? "" : profile.Group).equalsIgnoreCase(group)
                    && (profile.SubGroup == null ? "" : profile.SubGroup).equalsIgnoreCase(_subgroup)) {
                _filteredProfiles.add(profile);
                // The supervisors list runs parallel to the filtered profiles, so a dialog
                // position indexes both.
                supervisors.add(profile.Supervisor);
            }
        }

        // no profiles to choose
        if(_filteredProfiles.size() == 0) return;
        // single profile
        else if(_filteredProfiles.size() == 1) {
            loadWelderProfile(welder, _filteredProfiles.get(0));
        }
        // multiple profiles to choose - select supervisor
        else {
            // Not cancelable, so only Cancel or a choice closes it; the items have no listener
            // here because one is attached to the list view after show.
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Select Supervisor")
                    .setItems(supervisors.toArray(new String[supervisors.size()]), null)
                    .setNegativeButton("Cancel", null)
                    .create();
            dialog.show();
            // positive select profile
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list-view listener replaces the dialog's own item handling, so the
                    // dialog is dismissed by hand.
                    dialog.dismiss();
                    loadWelderProfile(welder, _filteredProfiles.get(position));
                }
            });
        }
    }

    /**
     * The second step: it collects the subgroups of profiles in the chosen group, using BLANK for
     * an empty subgroup, then removes duplicates.
     */
    void selectProfileSubGroup(final WelderManager.Welder welder, final String group)
    {
        final String _group = group.equalsIgnoreCase(BLANK) ? "" : group;
        // load subgroups for this profile
        ArrayList<String> subgroups = new ArrayList<String>();
        for(WelderManager.WelderProfile profile : welder.Profiles) {
            if((profile.Group == null ? "" : profile.Group).equalsIgnoreCase(_group)) {
                if(profile.SubGroup == null || profile.SubGroup.length() == 0)
                    subgroups.add(BLANK);
                else
                    subgroups.add(profile.SubGroup);
            }
        }
        // eliminate duplicate subgroup options
        String[] distinctSubGroups = new HashSet<String>(subgroups).toArray(new String[0]);

        // skip subgroup selection
        if(distinctSubGroups == null || distinctSubGroups.length == 0) {
            // An empty set means no profile matched the group; selectProfile then finds nothing
            // and returns.
            selectProfile(welder, _group, "");
        }
        // single subgroup option n skip selection
        else if (distinctSubGroups.length == 1) {
            // One subgroup skips the dialog; if every matching profile has no subgroup, BLANK is
            // passed and selectProfile maps it back to "".
            selectProfile(welder, _group, distinctSubGroups[0]);
        }
        // multiple subgroup options - show select dialog
        else {
            // sort them
            Arrays.sort(distinctSubGroups);
            // present the dialog

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Select Subgroup")
                    .setItems(distinctSubGroups, null)
                    .setNegativeButton("Cancel", null);
            // The subgroups were sorted in natural string order, so {"b", "[blank]", "A"} becomes
            // A, [blank], b, since "[" falls between uppercase and lowercase letters.
            final AlertDialog dialog = builder.create();
            dialog.show();

            // handle list item selection
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int subgroupPosition, long id) {
                    dialog.dismiss();
                    // The chosen label, which may be BLANK, is passed on unchanged; selectProfile
                    // maps it.
                    selectProfile(welder, _group, distinctSubGroups[subgroupPosition]);
                }
            });
        }
    }

    /**
     * The first step: each profile gives its group or BLANK, and duplicates are removed before
     * choosing.
     */
    void selectProfileGroup (final WelderManager.Welder welder)
    {
        ArrayList<String> groups = new ArrayList<String>();

        for(WelderManager.WelderProfile profile : welder.Profiles) {
            if(profile.Group != null && profile.Group.length() != 0) {
                groups.add(profile.Group);
            }
            else {
                groups.add(BLANK);
            }
        }
        // eliminate duplicate group options
        String[] distinctGroups = new HashSet<String>(groups).toArray(new String[0]);

        // skip group selection
        if(distinctGroups == null || distinctGroups.length == 0) {
            // Empty only when the welder has no profiles at all.
            selectProfileSubGroup(welder, "");
        }
        // single group option n skip selection
        else if (distinctGroups.length == 1) {
            // One group skips the dialog; two profiles with null groups both give BLANK, which the
            // subgroup step turns into "".
            selectProfileSubGroup(welder, distinctGroups[0]);
        }
        // multiple group options - show select dialog
        else {
            // sort them
            Arrays.sort(distinctGroups);
            // present the dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Select Group")
                    .setItems(distinctGroups, null)
                    .setNegativeButton("Cancel", null);
            // Sorted the same way as subgroups; the chosen label, which may be BLANK, goes to the
            // subgroup step.
            final AlertDialog dialog = builder.create();
            dialog.show();

            // handle list item selection
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialog.dismiss();
                    selectProfileSubGroup(welder, distinctGroups[position]);
                }
            });
        }
    }

    // the welder listed at that position of the user list
    WelderManager.Welder welderAt(int position) throws Exception {
        // Reads the row's "index" string and uses it as a position in WelderManager's welder
        // array.
        Map<String,String> row = (Map<String,String>) ((ListView) findViewById(R.id.user_list)).getItemAtPosition(position);
        return WelderManager.getInstance().getWelders()[Integer.parseInt(row.get("index"))];
    }

    void checkPermissions() {
        // Runtime permission requests exist only from API 23; below that nothing is asked and no
        // result callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String [] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.INTERNET,
            };
            requestPermissions(permissions, requestPermissionsRequestCode);
        }
    }

    void raiseError(String method, Exception err) {
        // Errors are only logged through the delegate as "method: exception" and are not shown to
        // the user.
        LoginManager.getInstance().getDelegate().addLogEntry(String.format("%s: %s", method, err));
    }
}
