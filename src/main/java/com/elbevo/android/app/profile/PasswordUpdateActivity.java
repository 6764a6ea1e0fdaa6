/*
 * Changes the signed-in user's password from the save action of the settings menu. All three
 * fields must be non-blank. The new and confirm values must match after trimming. The current
 * password is then checked by logging in with it, and only after that succeeds is the new password
 * set and saved.
 */
package com.elbevo.android.app.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseActivity;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Changing password
 */
public class PasswordUpdateActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_password_update);
		super.setupActionBar(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The settings menu provides the action_save item handled below.
		getMenuInflater().inflate(R.menu.settings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			asyncSavePassword();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	void asyncSavePassword() {
		// Each early exit below calls dismissLoading so the indicator never stays on after an
		// alert.
		showLoading();
		// The two arrays are parallel: input i pairs with alert i. The first field left blank or
		// whitespace-only, checked in the order current, new, confirm, stops the save and shows
		// its alert.
		Integer[] inputIds = { R.id.settings_current_pass, R.id.settings_new_pass, R.id.settings_confirm_new_pass };
		Integer[] alertIds = { R.string.settings_alert_current_pass_empty, R.string.settings_alert_new_pass_empty,
				R.string.settings_alert_confirm_pass_empty };

		for (int i = 0, len = inputIds.length; i < len; i++) {
			EditText input = (EditText) findViewById(inputIds[i]);
			String text = input.getText().toString();
			if (TextUtils.isEmpty(text.trim())) {
				dismissLoading();
				showAlertInformDialog(getString(alertIds[i]));
				return;
			}
		}

		EditText newPassInput = (EditText) findViewById(R.id.settings_new_pass);
		EditText confirmPassInput = (EditText) findViewById(R.id.settings_confirm_new_pass);
		final String newPass = newPassInput.getText().toString().trim();
		final String confirmPass = confirmPassInput.getText().toString().trim();
		// compareTo returns 0 only for identical strings, so any difference, including letter
		// case, counts as a mismatch.
		if (newPass.compareTo(confirmPass) != 0) {
			dismissLoading();
			showAlertInformDialog(getString(R.string.settings_alert_new_pass_not_match));
		} else {

			EditText currentPassInput = (EditText) findViewById(R.id.settings_current_pass);
			// Unlike the new and confirm values, the current password is sent untrimmed.
			final String currentPass = currentPassInput.getText().toString();

			final ParseUser user = ParseUser.getCurrentUser();
			// Logging in again with the current password verifies it. Only after success is the
			// new password set. The activity finishes without waiting for the save (saveEventually
			// refuses a user with a new password).
			ParseUser.logInInBackground(user.getUsername(), currentPass, new LogInCallback() {
				@Override
				public void done(ParseUser loggedInUser, ParseException error) {
					dismissLoading();
					// A failed login, such as a wrong current password, shows a generic error and
					// keeps the screen open.
					if (error == null) {
						loggedInUser.setPassword(newPass);
						loggedInUser.saveInBackground();
						finish();
					} else {
						showAlertInformDialog(getString(R.string.common_error));
						error.printStackTrace();
					}
				}
			});
		}
	}
}
