/*
 * Lets the signed-in Parse user edit their profile bio. onCreate fills the text field from the
 * user's "bio" value, puts the cursor at the end and raises the soft keyboard. The save menu
 * action writes the text back to the same user and closes the screen.
 */
package com.elbevo.android.app.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.util.SoftKeyboardUtils;
import com.parse.ParseUser;

public class BioUpdateActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_bio_update);
        super.setupActionBar(true);

        ParseUser user = ParseUser.getCurrentUser();
        EditText bioView = (EditText) findViewById(R.id.settings_bio_edit);
        String bio = user.getString("bio");
        bioView.setText(user.getString("bio"));
        // Placing the cursor is skipped for empty or null text, since there is nothing to move
        // past; a bio of 12 characters puts the cursor at 12.
        if (!TextUtils.isEmpty(bio)) {
            bioView.setSelection(bio.length());
        }
        SoftKeyboardUtils.showSoftKeyBoardForView(bioView);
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
                asyncSaveBio();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    void asyncSaveBio() {
        TextView bioView = (TextView) findViewById(R.id.settings_bio_edit);
        ParseUser user = ParseUser.getCurrentUser();
        user.put("bio", bioView.getText().toString());
        // saveEventually queues the save instead of waiting for it, so finish runs at once and a
        // failed save is not reported on this screen.
        user.saveEventually();
        finish();
    }
}
