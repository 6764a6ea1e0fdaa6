package com.elbevo.android.app.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseActivity;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Sets the email to the new address, and the username too for an account that had an email.
 */
public class EmailAddressUpdateActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_email_update);
        super.setupActionBar(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                asyncSaveEmailAddress();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    void asyncSaveEmailAddress(){
        showLoading();
        // Parallel arrays: alertIds[i] is the alert for empty field inputIds[i]. Keep them the
        // same length and order. Fields are checked in this order, and only the first empty one is
        // reported. A user with no email yet leaves the current email empty.
        Integer[] inputIds = new Integer[]{R.id.settings_current_email, R.id.settings_new_email, R.id.settings_confirm_new_email};
        Integer[] alertIds = new Integer[]{ R.string.settings_alert_current_emil_empty, R.string.settings_alert_new_email_empty, R.string.settings_alert_confirm_email_empty};
        for (int i=0; i<inputIds.length; i++){
            EditText input = (EditText)findViewById(inputIds[i]);
            if (TextUtils.isEmpty(input.getText().toString()) && (i > 0 || !TextUtils.isEmpty(ParseUser.getCurrentUser().getEmail()))){
                dismissLoading();
                showAlertInformDialog(getString(alertIds[i]));
                return;
            }
        }
        EditText newEmailInput = (EditText)findViewById(R.id.settings_new_email);
        EditText confirmEmailInput = (EditText)findViewById(R.id.settings_confirm_new_email);
        // New and confirm are trimmed before the case-sensitive compare. The current email is
        // compared untrimmed.
        String newEmail = newEmailInput.getText().toString().trim();
        String confirmEmail = confirmEmailInput.getText().toString().trim();
        if (newEmail.compareTo(confirmEmail)!=0){
            dismissLoading();
            showAlertInformDialog(getString(R.string.settings_alert_new_email_not_match));
        }else{
            EditText currentEmailInput = (EditText)findViewById(R.id.settings_current_email);
            String currentEmail = currentEmailInput.getText().toString();
            ParseUser user = ParseUser.getCurrentUser();
            // A missing user and a mismatched current email both show the "incorrect" alert.
            if (user!=null&&(currentEmail.equals(user.getEmail() == null ? "" : user.getEmail()))){
                // Only an email account signs in with its email as username; a Weibo account's
                // username is its Weibo id.
                if (user.getEmail() != null) user.setUsername(newEmail);
                // The screen stays open until the backend answers: an address another account
                // has is refused, and the user keeps the old one.
                user.setEmail(newEmail); user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e==null){
                            dismissLoading();
                            finish();
                        }else{
                            dismissLoading();
                            user.revert();
                            showAlertInformDialog(getString(R.string.common_error));
                        }
                    }
                });
            }else{
                dismissLoading();
                showAlertInformDialog(getString(R.string.settings_alert_current_email_incorrect));
            }
        }
    }
}
