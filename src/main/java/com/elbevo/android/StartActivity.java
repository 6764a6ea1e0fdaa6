/*
 * Shows the start screen with a login and a register button, and swaps in a background image
 * fetched from Parse. The image comes from the first "StartPage" row whose "language" matches the
 * device language after it is mapped through EntryActivity.SYS_LANG_MAPPING. Its file is
 * downloaded, written to the app cache as "start_page_image", and then shown from that file. Both
 * buttons get the listener from getClickListener(), and onUserInteraction switches on the same two
 * ids. Each id opens LoginRegisterActivity on the matching tab and closes this screen.
 */
package com.elbevo.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elbevo.android.app.profile.LoginRegisterActivity;
import com.elbevo.android.base.BaseActivity;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class StartActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        setup();
        // Runs on every onCreate, so the cached file is downloaded and overwritten again each
        // time. Locale.getLanguage() gives the lowercase ISO 639 code, such as "en", and that code
        // is the key looked up in the mapping.
        loadAndSaveFile(new File(getCacheDir(), "start_page_image").getAbsolutePath(),
                Locale.getDefault().getLanguage());
    }

    void setup() {
        findViewById(R.id.start_login).setOnClickListener(getClickListener());
        findViewById(R.id.start_register).setOnClickListener(
                getClickListener());
    }

    void loadAndSaveFile(final String absolutePath, final String sysLang) {
        ParseQuery<ParseObject> startPageQuery = ParseQuery
                .getQuery("StartPage");
        // Whatever value the mapping holds for the code becomes the query filter, and only the
        // first matching row is used.
        startPageQuery.whereEqualTo("language",
                EntryActivity.SYS_LANG_MAPPING.get(sysLang));
        // Parse delivers this callback on the main thread, which is why the nested callback below
        // can touch views directly.
        startPageQuery.getFirstInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(final ParseObject startPage, ParseException e) {
                // Any failure, including a query that matched no row, leaves the layout's own
                // background in place.
                if (e != null) {
                    e.printStackTrace();
                    return;
                } else {
                    final File imageFile = new File(absolutePath);
                    // The row's file is only referenced here; getDataInBackground downloads its
                    // bytes.
                    ParseFile image = startPage.getParseFile("image");
                    image.getDataInBackground(new GetDataCallback() {

                        @SuppressWarnings("resource")
                        @Override
                        public void done(byte[] data, ParseException e) {
                            if (e == null) {
                                FileOutputStream fs;
                                try {
                                    fs = new FileOutputStream(imageFile);
                                    // The inner try/finally closes the stream even when write
                                    // throws. An IOException from either write or close is caught
                                    // by the outer handlers.
                                    try {
                                        fs.write(data);
                                    } finally {
                                        fs.close();
                                    }
                                    log("file saved at : " + absolutePath
                                            + ", with bytes count : "
                                            + data.length);
                                } catch (FileNotFoundException e1) {
                                    e1.printStackTrace();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                // Guards against showing nothing. If the file could not be opened,
                                // a copy saved by an earlier launch still passes this check and is
                                // shown.
                                if (!imageFile.exists()
                                        || imageFile.length() <= 0) {
                                    return;
                                }
                                ImageView cityBackground = (ImageView) findViewById(R.id.start_city_bg);
                                try {
                                    // setImageURI decodes the file itself. Any exception is only
                                    // printed, so an undecodable image leaves the old background.
                                    cityBackground.setImageURI(Uri
                                            .fromFile(imageFile));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Swallows the back key, so the user cannot leave this screen with it.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }

    @Override
    public void onUserInteraction(View v) {
        // The two cases differ only in the tab constant sent under "intent_key_tab".
        switch (v.getId()) {
            case R.id.start_login: {
                Intent toLoginOrSignup = new Intent(this,
                        LoginRegisterActivity.class);
                toLoginOrSignup.putExtra("intent_key_tab", LoginRegisterActivity.INTENT_DATA_TAB_LOGIN);
                startActivity(toLoginOrSignup);

                // Finishing removes this screen, so pressing back on the login screen does not
                // return here.
                finish();
                break;
            }
            case R.id.start_register:
                Intent toLoginOrSignup = new Intent(this,
                        LoginRegisterActivity.class);
                toLoginOrSignup.putExtra("intent_key_tab", LoginRegisterActivity.INTENT_DATA_TAB_REGISTER);
                startActivity(toLoginOrSignup);

                finish();
                break;
            // Any other view id falls back to the base activity's handling.
            default:
                super.onUserInteraction(v);
        }
    }
}
