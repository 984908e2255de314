/*
 * Base screen for the app's activities. On creation it keeps the screen on, starts App Center
 * analytics and crash reporting, and requests location, storage, camera and network permissions on
 * Android 6 and later. The subclass's allPermissionsAccepted runs once every permission is
 * granted, or at once on older versions. Each resume binds the status-bar labels, shows the
 * logged-in welder, stops GPS, hands this screen to the status manager and runs afterOnResume,
 * which starts an upload and refreshes the labels. It also provides the about screen, a
 * required-field check for forms and a keyboard hider.
 */
package uk.co.elririx.smartpressure.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.ArrayList;
import java.util.List;

import uk.co.elririx.cphelpers.AboutScreenHelper;
import uk.co.elririx.cphelpers.AboutScreenHelper.AboutElementsDataAdapter;
import uk.co.elririx.cplogin.managers.WelderManager;
import uk.co.elririx.cpstatus.StatusManager;
import uk.co.elririx.cpstatus.helpers.GpsHelper;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;
import uk.co.elririx.smartpressure.Config;
import uk.co.elririx.smartpressure.R;
import uk.co.elririx.smartpressure.objects.Common;

public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * onRequestPermissionsResult does not compare against this code, so every permission result
	 * goes through the same logic.
	 */
	public static int requestPermissionsRequestCode = 1337;

	/**
	 * These stay null until ButterKnife binds them in onResume; afterOnResume's catch absorbs the
	 * failure when it runs earlier, from onCreate.
	 */
	@BindView(R.id.status_version)
	TextView VersionLabel;

	@BindView(R.id.status_uploadstatus)
	TextView UploadStatus;

	@BindView(R.id.status_user)
	TextView Username;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AppCenter.start(getApplication(), "<APPCENTER_APP_SECRET>",
				Analytics.class, Crashes.class);

		// Runtime permission requests exist only from API 23. Below that, permissions are granted
		// at install, so the status refresh and the subclass hook run directly. On newer versions
		// the results arrive in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA,
					Manifest.permission.INTERNET
			}, requestPermissionsRequestCode);
		} else {
			afterOnResume();
			allPermissionsAccepted();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();

		// Views are bound again on every resume. The layout must contain all three status ids,
		// because the binding fails when one is missing.
		ButterKnife.bind(this);

		// Requires the theme to supply an action bar; getSupportActionBar returns null when there
		// is none.
		getSupportActionBar().setElevation(0);

		refreshCurrentWelderProfile(this);

		GpsHelper.getInstance().stop();
		StatusManager.getInstance().setContext(this, R.id.app_status_label);

		afterOnResume();
	}

	@Override
	protected void onPause(){
		super.onPause();
		GpsHelper.getInstance().stop();
	}

	/**
	 * Subclass hook for work that needs the permissions: called after every requested permission
	 * is granted, or directly on versions before API 23.
	 */
	public abstract void allPermissionsAccepted();

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.stockmenu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Handle item selection
		int id = item.getItemId();

		// The event is still passed to super afterwards, so the default menu handling runs as
		// well.
		if (id == R.id.action_about) {
			showAbout();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// The status is refreshed either way; the subclass goes on only when all were granted.
		afterOnResume();
		// A single denial stops here. An empty result array passes the loop, and the subclass hook
		// then runs.
		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		allPermissionsAccepted();
	}

	/**
	 * Fills the current_profile view if the given activity has one, and otherwise does nothing.
	 * The view is hidden first and made visible only when a profile exists. The shown name,
	 * however, comes from the welder object.
	 */
	public void refreshCurrentWelderProfile(Activity activity){
		TextView summary = activity.findViewById(R.id.current_profile);
		if (summary != null){
			summary.setVisibility(View.GONE);

			WelderManager.Welder welder = WelderManager.getInstance().getWelder();
			if (WelderManager.getInstance().getProfile() != null){
				summary.setText(String.format("%s", welder.Name));
				summary.setVisibility(View.VISIBLE);
			} else {
				summary.setVisibility(View.GONE);
				summary.setText("Please login");
			}
		}
	}

	public void showAbout(){
		showAbout(this);
	}

	/**
	 * Builds label and value rows from version, install id, storage, battery, network, GPS, login
	 * and upload state, and passes them to AboutScreenHelper. The GPS accuracy and time rows
	 * appear only when GPS is enabled and a location exists, and the account rows only when the
	 * user is authenticated. The install id and upload root are read from this activity, not from
	 * the activity argument.
	 */
	public void showAbout(Activity activity){
		List<AboutElementsDataAdapter.AboutElement> elements = new ArrayList<>();

		elements.add(new AboutElementsDataAdapter.AboutElement("App Version", "1.3"));
		elements.add(new AboutElementsDataAdapter.AboutElement("Installation Id", String.format("%s", Common.getInstallID(BaseActivity.this))));
		elements.add(new AboutElementsDataAdapter.AboutElement("Free Space", String.format("%d mb", StatusManager.getInstance().getFreeSpace())));
		elements.add(new AboutElementsDataAdapter.AboutElement("Battery Level", String.format("%d%%", StatusManager.getInstance().getLastKnownBatteryLevel())));
		elements.add(new AboutElementsDataAdapter.AboutElement("Data Available", NetworkHelper.isNetworkAvailable(getApplicationContext()) ? "Yes" : "No"));
		elements.add(new AboutElementsDataAdapter.AboutElement("GPS Available", !GpsHelper.getInstance().isGpsEnabled() ? "No" : "Yes"));
		if (GpsHelper.getInstance().isGpsEnabled() && GpsHelper.getInstance().hasLocation()){
			elements.add(new AboutElementsDataAdapter.AboutElement("GPS Accuracy", String.format("%d m", GpsHelper.getInstance().getCurrentLocation().getAccuracy())));
			elements.add(new AboutElementsDataAdapter.AboutElement("GPS Last Updated", GpsHelper.getInstance().getCurrentLocation().getTimeStamp()));
		}
		if (WelderManager.getInstance().isAuthenticated()){
			elements.add(new AboutElementsDataAdapter.AboutElement("Username", WelderManager.getInstance().getWelder().Username));
			elements.add(new AboutElementsDataAdapter.AboutElement("Account", WelderManager.getInstance().getProfile().Account));
		}
		// Counts every entry directly under the upload root, files and folders alike.
		elements.add(new AboutElementsDataAdapter.AboutElement("Pending Uploads", String.format("%d", Common.getUploadRoot(BaseActivity.this).listFiles().length)));
		elements.add(new AboutElementsDataAdapter.AboutElement("Server", Config.DEFAULT_SERVER));

		AboutScreenHelper.showAbout(activity, elements.toArray(new AboutElementsDataAdapter.AboutElement[0]));
	}

	public void uploadNow(){
		Common.startUploadService(this);
	}

	/**
	 * Looks the ids up in this activity's own layout.
	 */
	public int getErrorCount(int[] rids){
		return getErrorCount(null, rids);
	}

	/**
	 * Marks each empty field with "This field is required" and returns how many were empty; for
	 * example, three ids with one blank field give 1. A spinner is judged by its selected row
	 * view. Views that are not TextViews, and ids not found, are skipped and not counted.
	 */
	public int getErrorCount(View root, int... rids){
		int errors = 0;

		for (int rid : rids){
			View v;
			if (root == null){
				v = findViewById(rid);
			} else {
				v = root.findViewById(rid);
			}
			if (v instanceof Spinner){
				v = ((Spinner)v).getSelectedView();
			}
			if (v instanceof TextView){
				TextView tv = (TextView)v;
				// Clears any earlier error, so a field filled in since the last check loses its
				// mark.
				tv.setError(null);
				if (tv.getText().toString().length() == 0){
					tv.setError("This field is required");
					errors++;
				}
			}
		}

		return errors;
	}

	/**
	 * Starts an upload, then fills the status labels. Any exception is swallowed, so a failure on
	 * one label leaves the later labels unchanged.
	 */
	public void afterOnResume(){
		uploadNow();

		try {
			VersionLabel.setText(String.format("Version %s (%s)", "1.3", "production"));
			UploadStatus.setText(String.format("%d pending uploads", Common.getUploadRoot(BaseActivity.this).listFiles().length));
			Username.setText(WelderManager.getInstance().getWelder() != null ? WelderManager.getInstance().getWelder().Name : "Not logged in");
		} catch (Exception e){

		}
	}

	/**
	 * Hides the soft keyboard shown for the window that view belongs to; view supplies the window
	 * token.
	 */
	public static void hideKeyboardFrom(Context context, View view){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
