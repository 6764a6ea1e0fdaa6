package com.elbevo.android.app.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Settings of the signed-in user, opened from the profile's edit button. It edits the user's
 * country and city, leads to the bio, skills, email, password and FAQ screens, and logs out.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * The keys stored as the user's "country" (ISO 3166 codes, like
     * MojobApplication.COUNTRY_CODE_CHINA) and, at the same index, the name of each.
     */
    private static final String[] COUNTRY_KEYS = {"CN", "ES", "GB", "NO", "US"};
    private static final int[] COUNTRY_STRING_RES_IDS = {R.string.country_cn, R.string.country_es,
            R.string.country_gb, R.string.country_no, R.string.country_us};

    private static final int[] VIEW_IDS_FOR_LISTENERS = {R.id.settings_country, R.id.settings_bio,
            R.id.settings_skills, R.id.settings_email, R.id.settings_password, R.id.settings_faq,
            R.id.settings_logout};

    /**
     * The chosen country key; null while none is stored or chosen.
     */
    private String mCountryKey;

    /**
     * The string resource id of the country's name, or 0 for a null or unknown key.
     */
    public static int getCountryStringResId(String countryKey) {
        for (int i = 0; i < COUNTRY_KEYS.length; i++) {
            if (COUNTRY_KEYS[i].equals(countryKey)) {
                return COUNTRY_STRING_RES_IDS[i];
            }
        }
        return 0;
    }

    /**
     * A new name for a camera shot, used as the MediaStore title of the image.
     */
    public static String captureImageFileName() {
        return "IMG_" + System.currentTimeMillis() + ".jpg";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParseUser user = ParseUser.getCurrentUser();
        super.setContentView(R.layout.activity_settings);
        super.setupActionBar();
        setTitle(R.string.settings_title);

        for (int viewId : VIEW_IDS_FOR_LISTENERS) {
            findViewById(viewId).setOnClickListener(getClickListener());
        }

        String countryKey = user.getString("country");
        if (getCountryStringResId(countryKey) != 0) {
            mCountryKey = countryKey;
            ((TextView) findViewById(R.id.settings_country)).setText(getCountryStringResId(countryKey));
        }
        String city = user.getString("city");
        if (city != null) {
            ((EditText) findViewById(R.id.settings_city)).setText(city);
        }
    }

    /**
     * Back from a bio, skills, email or password screen: the profile shows the edits only after a
     * refresh.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Notify.Action.post(Action.RefreshMeProfile);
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
                asyncSaveLocation();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserInteraction(View view) {
        switch (view.getId()) {
            case R.id.settings_country:
                showCountryOptions();
                break;
            case R.id.settings_bio:
                startActivity(new Intent(this, BioUpdateActivity.class));
                break;
            case R.id.settings_skills:
                startActivity(new Intent(this, SkillsUpdateActivity.class));
                break;
            case R.id.settings_email:
                startActivity(new Intent(this, EmailAddressUpdateActivity.class));
                break;
            case R.id.settings_password:
                startActivity(new Intent(this, PasswordUpdateActivity.class));
                break;
            case R.id.settings_faq:
                startActivity(new Intent(this, FAQActivity.class));
                break;
            case R.id.settings_logout:
                showAlertConfirmDialog(getString(R.string.settings_logout_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    logout();
                                }
                            }
                        }, getString(R.string.settings_logout), getString(R.string.cancel));
                break;
            default:
                super.onUserInteraction(view);
                break;
        }
    }

    void showCountryOptions() {
        String[] options = new String[COUNTRY_KEYS.length];
        for (int i = 0; i < options.length; i++) {
            options[i] = getString(COUNTRY_STRING_RES_IDS[i]);
        }
        showOptionsDialog(getString(R.string.settings_country), options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCountryKey = COUNTRY_KEYS[which];
                ((TextView) findViewById(R.id.settings_country)).setText(COUNTRY_STRING_RES_IDS[which]);
            }
        });
    }

    /**
     * Saves the country key (when one is chosen) and the trimmed city on the user. On success the
     * profile is refreshed and the screen closes; on failure an alert is shown and it stays open.
     */
    void asyncSaveLocation() {
        ParseUser user = ParseUser.getCurrentUser();
        if (mCountryKey != null) {
            user.put("country", mCountryKey);
        }
        user.put("city", ((EditText) findViewById(R.id.settings_city)).getText().toString().trim());
        showLoading();
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                dismissLoading();
                if (e == null) {
                    Notify.Action.post(Action.RefreshMeProfile);
                    finish();
                } else {
                    e.printStackTrace();
                    showAlertInformDialog(getString(R.string.common_error));
                }
            }
        });
    }

    /**
     * Signs out, tells the screens and the installation, and closes.
     */
    void logout() {
        ParseUser.logOut();
        Notify.Action.post(Action.Logout);
        Notify.Action.post(Action.SaveLogoutInstallation);
        finish();
    }
}
