/*
 * Runs the sign-up screen: it picks a layout by whether the user is in China, wires the register,
 * privacy, terms and social-login views, and branches on the clicked view's id in
 * onUserInteraction. Email sign-up validates the form with ensureFields and then creates a
 * ParseUser through register. The social button starts Weibo sign-in in China and a Facebook login
 * elsewhere; a new Facebook account then goes through makeMeRequest and asyncSaveFbUserToParse to
 * copy profile data and a picture. The progressDialog field is shared by these asynchronous flows,
 * and on success the sign-up and Facebook flows post RefreshMeProfile and Login and finish the
 * host activity.
 */
package com.elbevo.android.app.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentTabHost;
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
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RegisterFragment extends BaseFragment {

    /**
     * Shared by the email sign-up and Facebook flows; every callback dismisses it only if it is
     * non-null and still showing, because another path may already have closed it.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The same isUserInChina check in onUserInteraction decides what the social-login button
        // does, so the chosen layout and that behaviour stay paired.
        boolean isUserInChina = getBaseActivity().getMojobApplication()
                .isUserInChina();

        if (isUserInChina) {
            // Inflated with a null parent, so the root element's layout parameters are not
            // resolved against container.
            return inflater.inflate(R.layout.fragment_register_zh, null);
        } else {
            return inflater.inflate(R.layout.fragment_register, null);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view exists, so setup can look up its children.
        setup(view);
    }

    /**
     * Both layouts must contain all four ids; a missing one leaves a null view and its
     * setOnClickListener call throws. All four views share one listener from getClickListener().
     */
    void setup(final View view) {
        TextView privacy = (TextView) view
                .findViewById(R.id.profile_login_privacy);
        TextView conditions = (TextView) view
                .findViewById(R.id.profile_login_conditions);
        Button login_with_fb = (Button) view
                .findViewById(R.id.login_with_facebook);
        Button register = (Button) view.findViewById(R.id.action_register);
        register.setOnClickListener(getClickListener());
        privacy.setOnClickListener(getClickListener());
        conditions.setOnClickListener(getClickListener());
        login_with_fb.setOnClickListener(getClickListener());

    }

    @Override
    public void onUserInteraction(View view) {
        super.onUserInteraction(view);

        // Ids not listed here fall to the empty default and do nothing.
        switch (view.getId()) {
        case R.id.login_with_facebook: {
            boolean isUserInChina = getBaseActivity().getMojobApplication()
                    .isUserInChina();

            // In China this button id starts Weibo sign-in; elsewhere it starts the Facebook login
            // and hides the soft keyboard for the focused view.
            if (isUserInChina) {
                loginWithWeibo();
            } else {
                onLoginButtonClicked();
                SoftKeyboardUtils.hideSoftKeyBoardForView(getView()
                        .findFocus());
            }

            break;
        }
        case R.id.profile_login_privacy: {
            // The page is handed over as a JSON string extra holding a title and a URI chosen by
            // the device language code, for example "fr" under a French locale, stored under
            // INENT_KEY_WEBVIEWDATA.
            String dataInJson = JSONParser.toJson(new WebViewData(
                    getString(R.string.menu_privacy_policy), HtmlAssets
                            .getPrivacyPolicyUri(Locale.getDefault()
                                    .getLanguage())));

            Intent toPrivacyPolicy = new Intent(getActivity(),
                    WebViewActivity.class);
            toPrivacyPolicy.putExtra(WebViewData.INENT_KEY_WEBVIEWDATA,
                    dataInJson);
            startActivity(toPrivacyPolicy);
            break;

        }

        case R.id.profile_login_conditions: {
            // Same hand-off as the privacy page, with the terms title and URI.
            WebViewData data = new WebViewData(
                    getString(R.string.menu_term_conditions), HtmlAssets
                            .getTermsConditionsUri(Locale.getDefault()
                                    .getLanguage()));
            String dataInJson = JSONParser.toJson(data);
            Intent toTermsConditions = new Intent(getActivity(),
                    WebViewActivity.class);
            toTermsConditions.putExtra(WebViewData.INENT_KEY_WEBVIEWDATA,
                    dataInJson);
            startActivity(toTermsConditions);
            break;
        }
        case R.id.action_register: {

            EditText editTextMail = (EditText) getView().findViewById(
                    R.id.profile_login_email);

            EditText editTextFirstname = (EditText) getView().findViewById(
                    R.id.profile_login_firstname);
            EditText editTextLastname = (EditText) getView().findViewById(
                    R.id.profile_login_lastname);

            EditText editTextPassword = (EditText) getView().findViewById(
                    R.id.profile_login_pass);

            EditText editTextConfirmPassword = (EditText) getView()
                    .findViewById(R.id.profile_login_pass_confirm);

            // Every field is trimmed, so the password and its confirmation are compared and sent
            // without leading or trailing spaces: " abc " and "abc" count as equal.
            String email = editTextMail.getText().toString().trim();
            String firstname = editTextFirstname.getText().toString().trim();
            String lastname = editTextLastname.getText().toString().trim();
            String password = editTextPassword.getText().toString().trim();
            String confirmPassword = editTextConfirmPassword.getText()
                    .toString().trim();

            // The two lists pair by index, so the first empty field shows the alert at its own
            // position; email must come first because ensureFields also checks the address format
            // at index 0.
            boolean ensured = ensureFields(
                    Arrays.asList(email, firstname, lastname, password,
                            confirmPassword),
                    Arrays.asList(getString(R.string.mail_empty),
                            getString(R.string.mail_empty),
                            getString(R.string.mail_empty),
                            getString(R.string.mail_empty),
                            getString(R.string.mail_empty)));

            if (ensured) {
                // On a mismatch both password boxes are cleared, the device vibrates and register
                // is not called.
                if (!password.equals(confirmPassword)) {
                    editTextPassword.setText("");
                    editTextConfirmPassword.setText("");
                    Vibrator v = (Vibrator) getActivity().getSystemService(
                            Context.VIBRATOR_SERVICE);
                    // Vibrate for one second
                    v.vibrate(1000);
                    break;
                }

                // Reached only when every field is non-empty, the email passes validation and the
                // passwords match.
                register(email, firstname, lastname, password, confirmPassword);
            }

            break;
        }

        default:
        }
    }

    void loginWithWeibo() {
        // The login tab's fragment handles the Weibo sign-in, so that tab is shown (and created).
        ((FragmentTabHost) getActivity().findViewById(android.R.id.tabhost))
                .setCurrentTab(LoginRegisterActivity.INTENT_DATA_TAB_LOGIN);
        Intent toWBAuth = new Intent(getActivity(), WBAuthActivity.class);
        getActivity().startActivity(toWBAuth);
    }

    /**
     * Creates the account and signs it up in the background behind an indeterminate progress
     * dialog that the callback closes.
     */
    void register(String email, String firstname, String lastname,
            String password, String confirmPassword) {

        ParseUser parseUser = new ParseUser();

        // The email doubles as the username, so it is the name the account signs in with.
        parseUser.setUsername(email);
        parseUser.setPassword(password);
        parseUser.put("firstname", firstname);
        parseUser.put("lastname", lastname);
        parseUser.put("email", email);

        progressDialog = ProgressDialog
                .show(getActivity(), "",
                        getString(R.string.registering), true);

        parseUser.signUpInBackground(new SignUpCallback() {

            @Override
            public void done(ParseException e) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On success the app installation is registered directly while the fragment still
                // has its activity; otherwise a SaveAppInstallation event is posted, because the
                // callback may arrive after the fragment has left its activity.
                if (null == e) {
                    if (getBaseActivity() != null) {
                        getBaseActivity().getMojobApplication()
                                .installationAndPush();
                    } else {
                        Notify.Action.post(Action.SaveAppInstallation);
                    }

                    Notify.Action.post(Action.RefreshMeProfile);
                    Notify.Action.post(Action.Login);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    // A failure is posted as an AppException with code 16 and the Parse error
                    // message, and the form stays on screen.
                    Notify.Exception.post(new AppException(
                            16, e.getMessage()));
                }

            }
        });

    }

    boolean ensureFields(List<String> fields, List<String> fieldAlerts) {
        boolean ensured = true;
        int size = fields.size();
        for (int i = 0; i < size; i++) {
            if (TextUtils.isEmpty(fields.get(i))) {
                ensured = false;
                getBaseActivity().showShortAlertToast(fieldAlerts.get(i));
                break;
            }
        }

        if (ensured) {
            if (!ValidatorUtils.isValidEmail(fields.get(0))) {
                getBaseActivity().showShortAlertToast(
                        fields.get(0) + " " + getString(R.string.address_invalid));
                ensured = false;
            }
        }

        return ensured;
    }

    void onLoginButtonClicked() {

        // For a new user the dialog stays up until makeMeRequest or the picture upload dismisses
        // it.
        progressDialog = ProgressDialog.show(getActivity(), "",
                "Logging in...", true);
        List<String> permissions = Arrays.asList("public_profile",
                "user_friends");
        // An error or a null user, meaning a cancelled login, only closes the dialog; a returning
        // user closes it, finishes the activity and posts the events; a new user keeps it open
        // while makeMeRequest fetches the Facebook profile.
        ParseFacebookUtils.logIn(permissions, getActivity(),
                10000, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException err) {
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
                            // Same attached-or-detached choice for registering the installation as
                            // in register.
                            if (getBaseActivity() != null) {
                                getBaseActivity().getMojobApplication()
                                        .installationAndPush();
                            } else {
                                Notify.Action.post(Action.SaveAppInstallation);
                            }

                            if (user.isNew()) {
                                log("User signed up and logged in through Facebook!");
                                makeMeRequest();
                            } else {

                                if (progressDialog != null
                                        && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                                Notify.Action
                                        .post(Action.RefreshMeProfile);
                                Notify.Action.post(Action.Login);
                            }
                        }
                    }
                });
    }

    /**
     * Copies the Graph user's names, email, birthday, gender and location onto the current
     * ParseUser, queues that save, then downloads the Facebook picture and uploads it as
     * thumbnailPhoto. Relies on the current user that the Facebook login has just set.
     */
    void asyncSaveFbUserToParse(GraphUser user, Response response) {
        log("GraphUser : " + JSONParser.toJson(user));

        final ParseUser parseUser = ParseUser.getCurrentUser();
        
        // Missing names are stored as empty strings rather than left unset.
        parseUser.put("firstname", user.getFirstName() == null ? "" : user.getFirstName());
        parseUser.put("lastname", user.getLastName() == null ? "" : user.getLastName());

        Object fbEmail = user.getProperty("email");
        // Email is set only when Facebook returns it, and it then also becomes the username,
        // matching the email sign-up where username equals email.
        if (fbEmail != null) {
            parseUser.put("email", user.getProperty("email"));
            parseUser.setUsername(user.getProperty("email").toString());
        }

        String birthdayInString = user.getBirthday();
        // The birthday is parsed as month/day/year separated by slashes; a value that fails to
        // parse is logged and no birthday is stored.
        if (!TextUtils.isEmpty(birthdayInString)) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                Date birthdayInDate = format.parse(birthdayInString);
                parseUser.put("birthday", birthdayInDate);
            } catch (java.text.ParseException e) {
                log("birthdayInString : " + birthdayInString);
                e.printStackTrace();
            } catch (Exception e) {
                log("birthdayInString : " + birthdayInString);
            }

        }

        // Gender is stored as a number: "male" in any letter case gives 0, any other value such as
        // "female" gives 1.
        if (user.getProperty("gender") != null) {
            parseUser.put(
                    "gender",
                    "male".equalsIgnoreCase(user.getProperty("gender")
                            .toString()) ? 0 : 1);
        }

        if (user.getProperty("location") != null) {
            parseUser.put("location", user.getProperty("location"));
        }

        // saveEventually queues these field changes; the saveInBackground after the picture upload
        // sends the same object again.
        parseUser.saveEventually();

        String fbId = user.getId();

        // Fetches the large public profile picture by Facebook id.
        final String profileUrl = String
                .format(getString(R.string.facebook_picture_url), fbId);
        log("facebook profile url : " + profileUrl);

        // Every outcome of the download closes the dialog; failure or cancellation still finishes
        // sign-up without a picture.
        ImageLoader.getInstance().loadImage(profileUrl,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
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
                    public void onLoadingComplete(String url, View view,
                            Bitmap bitmap) {

                        byte[] imageBytes = ImageUtils
                                .convertBitmapToByeteArray(bitmap);

                        // The file name is the current time in milliseconds followed by ".png".
                        final ParseFile thumbnailPhoto = new ParseFile(
                                new Date().getTime() + ".png", imageBytes);

                        thumbnailPhoto.saveInBackground(new SaveCallback() {

                            @Override
                            public void done(ParseException e) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                // The file is attached and the user saved only after the upload
                                // succeeds; only a successful user save finishes the activity and
                                // posts the events, while an error there is just logged.
                                if (e == null) {
                                    parseUser.put(
                                            "thumbnailPhoto",
                                            thumbnailPhoto);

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
                                                Notify.Action
                                                        .post(Action.RefreshMeProfile);
                                                Notify.Action.post(Action.Login);
                                            }

                                        }
                                    });

                                } else {

                                    // A failed upload shows an error dialog whose button finishes
                                    // the activity and posts the events, so sign-up still
                                    // completes without a picture.
                                    getBaseActivity()
                                            .showAlertInformDialog(
                                            getString(R.string.common_error),
                                            new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                        int which) {
                                            getActivity().finish();
                                            Notify.Action
                                                    .post(Action.RefreshMeProfile);
                                            Notify.Action.post(Action.Login);

                                        }
                                    });

                                    e.printStackTrace();

                                }

                            }
                        });

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        // Like a failed load: sign-up completes without a thumbnail.
                        onLoadingFailed(imageUri, view, null);
                    }
                });

    }

    /**
     * Asks the Graph API for the signed-in user with the Facebook session held by Parse,
     * asynchronously; a null user means the request failed, and after closing the dialog its error
     * message is posted with code 16.
     */
    void makeMeRequest() {
        Request request = Request.newMeRequest(ParseFacebookUtils.getSession(),
                new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(final GraphUser user,
                            final Response response) {

                        if (user != null) {
                            asyncSaveFbUserToParse(user, response);
                        } else {

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Notify.Exception.post(new AppException(
                                    16, response.getError()
                                            .getErrorMessage()));
                        }

                    }
                });
        request.executeAsync();
    }

}
