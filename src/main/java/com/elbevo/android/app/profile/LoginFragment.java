/*
 * Signs a user in through one of three routes and then closes the host activity: email and
 * password, Facebook, or Weibo, with the Weibo button shown in place of Facebook when the app
 * reports the user is in China. Each route shows the shared progress dialog, calls the Parse
 * backend, and on success posts RefreshMeProfile and Login through Notify. A new Facebook account
 * is filled in from a Graph "me" request, and a new Weibo account is created from the Weibo user
 * data. In both cases a profile picture is then uploaded as a ParseFile and attached to the user
 * before the activity finishes. The Weibo flow is split across two onEventMainThread handlers,
 * which take the auth token first and then the fetched Weibo user.
 */
package com.elbevo.android.app.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.elbevo.android.R;
import com.elbevo.android.app.profile.weibo.WBAuthActivity;
import com.elbevo.android.app.profile.weibo.WBMeAsyncTask;
import com.elbevo.android.app.profile.weibo.WeiboUser;
import com.elbevo.android.base.BaseFragment;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.AppException;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.ImageUtils;
import com.elbevo.android.util.JSONParser;
import com.elbevo.android.util.SoftKeyboardUtils;
import com.elbevo.android.util.ValidatorUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoginFragment extends BaseFragment {

    /**
     * Shared by every login route and their callbacks. Each route dismisses any previous dialog
     * before showing a new one, and callbacks check for null (and mostly isShowing) because a
     * route may end before the dialog was ever created.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The two layouts are chosen by the same flag that onUserInteraction reads, so the
        // login_with_facebook button starts Weibo auth in the China layout.
        boolean isUserInChina = getBaseActivity().getMojobApplication().isUserInChina();
        return isUserInChina
                ? inflater.inflate(R.layout.fragment_login_zh, null)
                : inflater.inflate(R.layout.fragment_login, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    /**
     * Assumes both layouts contain all five ids; a missing one would throw on the paint-flag calls
     * below.
     */
    void setupViews(View view) {
        TextView privacy = (TextView) view.findViewById(R.id.profile_login_privacy);
        TextView conditions = (TextView) view.findViewById(R.id.profile_login_conditions);
        TextView recoverPass = (TextView) view.findViewById(R.id.profile_login_recover_pass);
        Button loginWithFb= (Button) view.findViewById(R.id.login_with_facebook);
        Button loginWithEmail = (Button) view.findViewById(R.id.action_email_login);

        // set underline
        privacy.setPaintFlags(privacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        conditions.setPaintFlags(conditions.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        recoverPass.setPaintFlags(conditions.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // set click listener
        privacy.setOnClickListener(getClickListener());
        conditions.setOnClickListener(getClickListener());
        recoverPass.setOnClickListener(getClickListener());
        loginWithFb.setOnClickListener(getClickListener());
        loginWithEmail.setOnClickListener(getClickListener());
    }

    @Override
    public void onUserInteraction(View view) {
        switch (view.getId()) {
            case R.id.login_with_facebook:
                // Reads the region flag again at click time instead of caching it from
                // onCreateView.
                boolean isUserInChina = getBaseActivity().getMojobApplication().isUserInChina();
                if (isUserInChina) {
                    loginWithWeibo();
                } else {
                    onLoginButtonClicked();
                    SoftKeyboardUtils.hideSoftKeyBoardForView(getView().findFocus());
                }
                break;
            case R.id.action_email_login:
                TextView mail = (TextView) getView().findViewById(R.id.profile_login_email);
                TextView pass = (TextView) getView().findViewById(R.id.profile_login_pass);
                // Order matters: ensureFields checks index 0 as an email address, so the mail
                // field must stay first.
                List<String> fields = Arrays.asList(mail.getText().toString(), pass.getText().toString());
                List<String> fieldAlert = Arrays.asList(getString(R.string.mail_empty), getString(R.string.mail_empty));
                boolean isValid = ensureFields(fields, fieldAlert);
                if (isValid) {
                    // Values are trimmed only here, after validation on the untrimmed text. An
                    // empty Weibo token is passed, and asyncLogin writes it onto the user.
                    asyncLogin(mail.getText().toString().trim(), pass.getText().toString().trim(), "");
                }
                break;
            case R.id.profile_login_recover_pass:
                showRecoverPassDialog();
                break;
            case R.id.profile_login_privacy:
                // The page URI is picked by the device language code, e.g. "en" or "zh", and the
                // title and URI go to WebViewActivity as one JSON string extra.
                WebViewData data = new WebViewData(getString(R.string.menu_privacy_policy),
                        HtmlAssets.getPrivacyPolicyUri(Locale.getDefault().getLanguage()));
                String dataInJson = JSONParser.toJson(data);
                Intent toPrivacyPolicy = new Intent(getActivity(), WebViewActivity.class);
                toPrivacyPolicy.putExtra(WebViewData.INENT_KEY_WEBVIEWDATA, dataInJson);
                startActivity(toPrivacyPolicy);
                break;
            case R.id.profile_login_conditions:
                WebViewData termsData = new WebViewData(getString(R.string.menu_term_conditions),
                        HtmlAssets.getTermsConditionsUri(Locale.getDefault().getLanguage()));
                String termsDataInJson = JSONParser.toJson(termsData);
                Intent toTermsConditions = new Intent(getActivity(), WebViewActivity.class);
                toTermsConditions.putExtra(WebViewData.INENT_KEY_WEBVIEWDATA, termsDataInJson);
                startActivity(toTermsConditions);
                break;
        }
    }

    /**
     * login or register with weibo account
     */
    void loginWithWeibo() {
        // Only starts the auth screen. The resulting Oauth2AccessToken reaches this fragment
        // through the onEventMainThread(Oauth2AccessToken) handler.
        Intent toWBAuth = new Intent(getActivity(), WBAuthActivity.class);
        getActivity().startActivity(toWBAuth);
    }

    /**
     * ensure that essential login fields are not empty and valid
     */
    boolean ensureFields(List<String> fields, List<String> fieldAlerts) {
        for (int i = 0, size = fields.size(); i < size; i++) {
            if (TextUtils.isEmpty(fields.get(i))) {
                getBaseActivity().showShortAlertToast(fieldAlerts.get(i));
                return false;
            }
        }

        // Reached only when every field is non-empty. Only index 0 is checked as an email; the
        // password has no format rule here.
        if (!ValidatorUtils.isValidEmail(fields.get(0))) {
            getBaseActivity().showShortAlertToast(fields.get(0) + " " + getString(R.string.address_invalid));
            return false;
        }
        return true;
    }

    /**
     * login asynchronously
     */
    void asyncLogin(String mail, String pass, String weiboToken) {
        // Dismissing first keeps a second tap from leaving an earlier dialog on screen with no
        // reference left to close it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.logging_in), true);

        // Used both for email login and for returning Weibo users, where mail is the Weibo id
        // string and pass the hashed password.
        ParseUser.logInInBackground(mail, pass, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    if (progressDialog != null)
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                    // Overwrites the stored weiboToken on every login, so an email login stores
                    // the empty string passed by onUserInteraction.
                    user.put("weiboToken", weiboToken);
                    // After a successful save, installation and push setup runs through the
                    // application while the fragment is attached. Otherwise the
                    // SaveAppInstallation event is posted so another listener can do it.
                    user.saveInBackground(new SaveCallback() {

                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                if (getBaseActivity() != null) {
                                    getBaseActivity().getMojobApplication().installationAndPush();
                                } else {
                                    Notify.Action.post(Action.SaveAppInstallation);
                                }
                            }
                        }
                    });

                    // Posted at once, without waiting for the save above, so profile refresh and
                    // the activity finish do not depend on the token being stored.
                    Notify.Action.post(Action.RefreshMeProfile);
                    Notify.Action.post(Action.Login);
                    // getActivity() is null once the fragment is detached, which can happen before
                    // this background callback runs.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // LoginRegisterActivity shows AppException events as an alert dialog, so a
                    // wrong password ends in a message rather than a closed screen.
                    Notify.Exception.post(new AppException(16,
                            getString(R.string.invalid_login_credentials)));
                }
            }
        });
    }

    /**
     * click facebook login button
     */
    void onLoginButtonClicked() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.logging_in), true);

        List<String> permissions = Arrays.asList("public_profile", "user_friends");
        // 10000 is the activity request code. LoginRegisterActivity.onActivityResult hands results
        // to ParseFacebookUtils.finishAuthentication, which completes this login and fires the
        // callback.
        ParseFacebookUtils.logIn(permissions, getActivity(), 10000, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                // Three outcomes: an error or a null user (cancelled) only close the dialog, while
                // a user registers the installation and then branches on whether the account was
                // just created.
                if (err != null) {
                    err.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else if (user == null) {
                    log("Uh oh. The user cancelled the Facebook login.");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    if (getBaseActivity() != null) {
                        getBaseActivity().getMojobApplication().installationAndPush();
                    } else {
                        Notify.Action.post(Action.SaveAppInstallation);
                    }
                    // A new account keeps the dialog open while makeMeRequest fetches the Facebook
                    // profile. asyncSaveFbUserToParse later closes the dialog and the activity.
                    if (user.isNew()) {
                        log("User signed up and logged in through Facebook!");
                        makeMeRequest();
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        Notify.Action.post(Action.RefreshMeProfile);
                        Notify.Action.post(Action.Login);
                    }
                }
            }
        });
    }

    /**
     * save weibo user to parse server
     */
    void asyncSaveWBUserToParse(WeiboUser weiboUser, ParseUser me) {
        // Saves the profile fields without a callback, then uploads the avatar and saves again
        // with the photo. The username is the Weibo id string, the same value the lookup in
        // onEventMainThread(WeiboUser) queries.
        log("asyncSaveWBUserToParse");
        me.put("firstname", weiboUser.getScreen_name());
        me.put("lastname", "");
        me.put("username", weiboUser.getIdstr());
        me.put("gender", weiboUser.getGender());
        me.saveInBackground();

        // On failure the user sees an error dialog, and the activity only finishes and posts the
        // login events once the dialog is confirmed.
        ImageLoader.getInstance().loadImage(weiboUser.getAvatar_hd(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                getBaseActivity().showAlertInformDialog(getString(R.string.common_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                        Notify.Action.post(Action.RefreshMeProfile);
                        Notify.Action.post(Action.Login);
                    }
                });
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                byte[] imageBytes = ImageUtils.convertBitmapToByeteArray(bitmap);
                // Names the file by the current time in milliseconds, e.g. "1400000000000.png", so
                // repeated uploads get distinct names.
                final ParseFile thumbnailPhoto = new ParseFile(new Date().getTime() + ".png", imageBytes);
                thumbnailPhoto.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (e == null) {
                            // The file is attached only after its own upload succeeded, so the
                            // user is never saved pointing at an unsaved file.
                            me.put("thumbnailPhoto", thumbnailPhoto);
                            me.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // If this second save fails the dialog is already gone and the
                                    // activity stays open; only a successful save finishes it.
                                    if (e != null) {
                                        e.printStackTrace();
                                        log("error on saving weibo photos");
                                    } else {
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                        Notify.Action.post(Action.RefreshMeProfile);
                                        Notify.Action.post(Action.Login);
                                    }
                                }
                            });
                        } else {
                            getBaseActivity().showAlertInformDialog(getString(R.string.common_error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    getActivity().finish();
                                    Notify.Action.post(Action.RefreshMeProfile);
                                    Notify.Action.post(Action.Login);
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * save facebook user to parse server
     */
    void asyncSaveFbUserToParse(final GraphUser user, final Response response) {
        // The user just signed in by ParseFacebookUtils.logIn in onLoginButtonClicked.
        final ParseUser parseUser = ParseUser.getCurrentUser();

        // Missing Facebook names are stored as "" so both fields always exist on the user.
        parseUser.put("firstname", user.getFirstName() == null ? "" : user.getFirstName());
        parseUser.put("lastname", user.getLastName() == null ? "" : user.getLastName());

        // email
        Object fbEmail = user.getProperty("email");
        // When Facebook shares an email, it also replaces the username, so email and username
        // match for these accounts.
        if (fbEmail != null) {
            parseUser.put("email", user.getProperty("email"));
            parseUser.setUsername(user.getProperty("email").toString());
        }

        // birthday
        String birthdayInString = user.getBirthday();
        if (!TextUtils.isEmpty(birthdayInString)) {
            try {
                // Expects Facebook's month-first form. "07/04/1990" parses to 4 July 1990, while a
                // value like "1990" throws, is logged, and leaves birthday unset.
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                Date birthdayInDate = formatter.parse(birthdayInString);
                parseUser.put("birthday", birthdayInDate);
            } catch (java.text.ParseException e) {
                log("birthdayInString : " + birthdayInString);
                e.printStackTrace();
            } catch (Exception e) {
                log("birthdayInString : " + birthdayInString);
            }
        }

        // gender
        if (user.getProperty("gender") != null) {
            // Stored as a number: "male" in any case gives 0, and any other value, e.g. "female",
            // gives 1.
            parseUser.put("gender", "male".equalsIgnoreCase(user.getProperty("gender").toString()) ? 0 : 1);
        }

        // location
        if (user.getProperty("location") != null) {
            parseUser.put("location", user.getProperty("location"));
        }

        // save
        parseUser.saveEventually();

        // thumbnail
        String fbId = user.getId();
        // type=large asks for the large picture.
        String profileUrl = String.format(getString(R.string.facebook_picture_url), fbId);
        log("facebook profile url : " + profileUrl);
        ImageLoader.getInstance().loadImage(profileUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (getActivity() != null) {
                    getActivity().finish();
                }
                Notify.Action.post(Action.RefreshMeProfile);
                Notify.Action.post(Action.Login);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                byte[] imageBytes = ImageUtils.convertBitmapToByeteArray(bitmap);
                final ParseFile thumbnailPhoto = new ParseFile(new Date().getTime() + ".png", imageBytes);
                thumbnailPhoto.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (e == null) {
                            parseUser.put("thumbnailPhoto", thumbnailPhoto);
                            parseUser.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        e.printStackTrace();
                                        log("error on saving facebook photos");
                                    } else {
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                        Notify.Action.post(Action.RefreshMeProfile);
                                        Notify.Action.post(Action.Login);
                                    }
                                }
                            });
                        } else {
                            // An upload error is shown first; finishing and the login events wait
                            // for the user to confirm the dialog.
                            getBaseActivity().showAlertInformDialog(getString(R.string.common_error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    getActivity().finish();
                                    Notify.Action.post(Action.RefreshMeProfile);
                                    Notify.Action.post(Action.Login);
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                // Like a failed load: sign-up completes without a thumbnail.
                onLoadingFailed(s, view, null);
            }
        });
    }

    /**
     * make Facebook API request
     */
    void makeMeRequest() {
        // Uses the session ParseFacebookUtils opened during logIn, so this must run only after a
        // successful Facebook login.
        Request request = Request.newMeRequest(ParseFacebookUtils.getSession(),
                new Request.GraphUserCallback() {

                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user != null) {
                            asyncSaveFbUserToParse(user, response);
                        } else {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // A null user is treated as a failed request, and the Graph error
                            // message is shown through an AppException event.
                            Notify.Exception.post(new AppException(16, response.getError().getErrorMessage()));
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * Show forgot password alert dialog
     */
    void showRecoverPassDialog() {
        // Builds a one-field dialog whose two buttons share one listener, told apart by
        // whichButton.
        final LayoutInflater inflater = this.getActivity().getLayoutInflater();
        final View alertView = inflater.inflate(R.layout.alert_input, null);
        final EditText input = (EditText) alertView.findViewById(R.id.alert_input);
        DialogInterface.OnClickListener alertCallback = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SoftKeyboardUtils.hideSoftKeyBoardForView(input);
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        ParseUser.requestPasswordResetInBackground(input.getText().toString().trim().toLowerCase(), new RequestPasswordResetCallback() {
                            public void done(ParseException e) {
                                // Both outcomes are reported in a dialog, and a failed request
                                // gives only the generic error text.
                                if (e == null) {
                                    // An email was successfully sent with reset instructions.
                                    getBaseActivity().showAlertInformDialog(getString(R.string.sent_password));
                                } else {
                                    getBaseActivity().showAlertInformDialog(getString(R.string.common_error));
                                }
                            }
                        });
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.notice);
        alert.setMessage(R.string.recover_pass_alert_message);
        alert.setView(alertView);
        alert.setPositiveButton(R.string.done, alertCallback);
        alert.setNegativeButton(R.string.cancel, alertCallback);
        alert.show();

        // show keyboard
        SoftKeyboardUtils.showSoftKeyBoardForView(input);
    }

    /*
    ------------------------------------------------------------------
    @ Weibo Open SDK
    ------------------------------------------------------------------
    */

    /**
     * Weibo: called when weibo api auth done
     * @param weiboAccessToken returned accessToken
     */
    public void onEventMainThread(Oauth2AccessToken weiboAccessToken) {
        // Any dialog left from an earlier attempt is closed before the Weibo flow continues.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        ParseUser me = ParseUser.getCurrentUser();
        // An already signed-in user only gets the token attached. Otherwise WBMeAsyncTask is
        // started with the token to fetch the Weibo account, which the WeiboUser handler below
        // then signs in or creates.
        if (me != null && me.isAuthenticated()) {
            me.put("weiboToken", weiboAccessToken.getToken());
            me.saveInBackground();
        } else {
            new WBMeAsyncTask(getBaseActivity(), weiboAccessToken).execute();
        }
    }

    /**
     * Weibo: called when the weibo user info is received
     */
    public void onEventMainThread(final WeiboUser weiboUser) {
        // Reuses the dialog while it is showing rather than stacking a second. A fresh one is
        // created when none is showing.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.logging_in), true);
        }
        // Looks up an existing Parse account whose username is the Weibo id string, as set at
        // sign-up.
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("username", weiboUser.getIdstr());
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseUsers, ParseException e) {
                // An empty result means a first Weibo login and leads to sign-up. A match signs in
                // with the same id and hashed password, passing the new access token so asyncLogin
                // stores it.
                if (e == null && parseUsers != null) {
                    if (parseUsers.isEmpty()) {
                        log("create weibo user and sign in");
                        // create parse user with weibo account
                        final ParseUser parseUser = new ParseUser();
                        parseUser.setUsername(weiboUser.getIdstr());
                        // Later logins pass getHashPass() again to asyncLogin, so sign-in works
                        // only while that method returns the same value for this user.
                        parseUser.setPassword(weiboUser.getHashPass());
                        parseUser.put("weiboToken", weiboUser.getAccessToken());

                        // sync weibo user data when sign up done
                        parseUser.signUpInBackground(new SignUpCallback() {
                            @Override
                            public void done(ParseException e) {
                                log("sign up with weibo done");
                                if (e != null) {
                                    e.printStackTrace();
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    getBaseActivity().showAlertInformDialog(getString(R.string.common_error));
                                } else {
                                    if (getBaseActivity() != null) {
                                        getBaseActivity().getMojobApplication().installationAndPush();
                                    } else {
                                        Notify.Action.post(Action.SaveAppInstallation);
                                    }
                                    // The profile fields and avatar are saved only after sign-up
                                    // succeeds, because the new user must exist on the server
                                    // first.
                                    asyncSaveWBUserToParse(weiboUser, parseUser);
                                }
                            }
                        });
                    } else {
                        log("sign in with weibo user");
                        // sign in with weibo account
                        asyncLogin(weiboUser.getIdstr(), weiboUser.getHashPass(), weiboUser.getAccessToken());
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A query error and a null list both end here with a generic error.
                    getBaseActivity().showAlertInformDialog(getActivity().getString(R.string.common_error));
                }
            }
        });
    }

}
