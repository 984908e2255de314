/*
 * Adds a welder to the device. The user enters server credentials and a local password twice; the
 * welder is downloaded in the background, given the local password and saved to disk. The activity
 * finishes with RESULT_OK once the user confirms the success message. The layout comes from the
 * delegate's add-user setup when one is given.
 */
package uk.co.elririx.cplogin.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.cplogin.LoginManager;
import uk.co.elririx.cplogin.R;
import uk.co.elririx.cplogin.managers.WelderManager;
import uk.co.elririx.cplogin.managers.WelderManager.Welder;

public class ActivityAddUser extends AppCompatActivity {
	
	/**
	 * onDownload marks each of these fields with an error when it is empty.
	 */
	private int[] requiredFields = { R.id.username, R.id.password, R.id.localpassword, R.id.localpasswordconfirm };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layoutId = R.layout.activity_addnewuser;
		if (LoginManager.getInstance().getDelegate().getAddNewUserActivitySetup() != null)
			layoutId = LoginManager.getInstance().getDelegate().getAddNewUserActivitySetup().layoutId;
		setContentView(layoutId);

		setTitle(getResources().getText(R.string.welderAdd).toString());

			// In debug builds, all four fields start filled with fixed sample values.
			if (LoginManager.getInstance().getDelegate().isDebugBuild()) {
				EditText username = findViewById(R.id.username);
				username.setText("sampleuser");
				EditText password = findViewById(R.id.password);
				password.setText("PASSWORD_PLACEHOLDER");
				EditText localpassword = findViewById(R.id.localpassword);
				localpassword.setText("1234");
				EditText localpasswordconfirm = findViewById(R.id.localpasswordconfirm);
				localpasswordconfirm.setText("1234");
			}

		LoginManager.getInstance().getDelegate().loginActivityCreated(this);
	}

	/**
	 * Clears old field errors and marks each empty required field. The download starts only when
	 * no field is empty and both local passwords match, and it uses the trimmed user name and
	 * password. A mismatch is shown on the confirm field only.
	 */
	public void onDownload(View view) {
		
		// Test the fields for data
		int errorCount = 0;
		for (int fid : requiredFields) {
			TextView field = findViewById(fid);
			field.setError(null);
			if (field.getText().toString().length() == 0) {
				field.setError(getResources().getText(R.string.thisFieldIsRequired).toString());
				errorCount++;
			}
		}
		
		// Make sure we don't have problems
		if (errorCount == 0) {
			EditText lp = findViewById(R.id.localpassword);
			EditText cp = findViewById(R.id.localpasswordconfirm);
			cp.setError(null);
			if (!lp.getText().toString().equals(cp.getText().toString())) {
				cp.setError(getResources().getText(R.string.passwordsDoNotMatch).toString());
			}
			else {
				// Create the download asynchronous object and run it
				DownloadWelderAsync _downloadTask = new DownloadWelderAsync();
				// The AsyncTask varargs hold one String[]; doInBackground reads credentials[0][0]
				// as the user name and credentials[0][1] as the password.
				String[][] data = { 
						{((EditText)findViewById(R.id.username)).getText().toString().trim(), ((EditText)findViewById(R.id.password)).getText().toString().trim()} 
				};
				_downloadTask.execute(data);
			}
		}
	}
	
	/**
	 * Downloads on a background thread behind a progress dialog that cannot be cancelled. It
	 * returns the welder on success, or null after showing the error.
	 */
	class DownloadWelderAsync extends AsyncTask<String[],Void,WelderManager.Welder> {

		ProgressDialog _dialog = new ProgressDialog(ActivityAddUser.this);
		
		@Override
		protected void onPreExecute() {
			_dialog.setMessage(getResources().getText(R.string.downloadingWelder).toString());
			_dialog.setCancelable(false);
			_dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Welder doInBackground(final String[]... credentials) {

			try {
				// The welder's Password becomes the local password, which is read from its field
				// on the UI thread.
				final Welder _welder = WelderManager.getInstance().DownloadWelder(ActivityAddUser.this, credentials[0][0], credentials[0][1]);
				final EditText _localPassword = findViewById(R.id.localpassword);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_welder.Password = _localPassword.getText().toString();
					}
				});
				return _welder;
			}
			catch (final WelderManager.WelderException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MessageBoxHelper msgBox = new MessageBoxHelper(ActivityAddUser.this);
						msgBox.showMessageBox(e.getErrorDescription(), null, null);
					}
				});
			}
			catch (final Exception ex) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MessageBoxHelper msgBox = new MessageBoxHelper(ActivityAddUser.this);
						msgBox.showMessageBox(ex.getMessage(), null, null);
					}
				});
				
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Welder result) {
			// A save failure is logged and shown, and the screen stays open. The progress dialog
			// is dismissed in every case.
			if (result != null) {
				try {
					WelderManager.getInstance().SaveWelder(result);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MessageBoxHelper.MessageBoxCallback callback = new MessageBoxHelper.MessageBoxCallback() {

								@Override
								public void execute(boolean okClicked) {
									// The activity closes only when OK is pressed on the success
									// message.
									if (okClicked) {
										setResult(Activity.RESULT_OK);
										finish();
									}
								}
							};
							
							MessageBoxHelper msgBox = new MessageBoxHelper(ActivityAddUser.this);
							msgBox.showMessageBox(getResources().getString(R.string.downloadedWelder), callback);
						}
					});
				}
				catch (final Exception ex) {
					LoginManager.getInstance().getDelegate().addLogEntry(String.format("Error adding welder: %s", ex.getMessage()));
					new MessageBoxHelper(ActivityAddUser.this).showMessageBox(ex.getMessage(), null, null);
				}
			}

			_dialog.dismiss();

			super.onPostExecute(result);
		}
	}

}
