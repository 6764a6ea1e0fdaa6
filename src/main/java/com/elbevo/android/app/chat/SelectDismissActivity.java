/*
 * Shows a confirmation screen for either selecting or dismissing a job applicant, depending on a
 * boolean intent extra that defaults to select. The applicant and chat details arrive as a JSON
 * string extra and are parsed into ChatIntentData. setupView fills the headline, hints and an
 * editable message from those details. Tapping the action button opens a confirm dialog. Its
 * positive button runs asyncSelect or asyncReject, which call the Parse Cloud function
 * "selectApplicant" or "dismissApplicant" with the chat id and the typed message. On success the
 * screen posts an event-bus action and finishes; on failure it shows an error toast and stays
 * open.
 */
package com.elbevo.android.app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.JSONParser;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectDismissActivity extends BaseActivity {
    /**
     * Intent key for the mode flag: true or absent means select, false means dismiss. Each reader
     * of it uses the same default of true.
     */
    public static final String INENT_KEY_WILL_SELECT = "SelectDismissActivity.Intent.WILL_SELECT";
    /**
     * Intent key for the JSON-encoded ChatIntentData. The callers here read applicantName,
     * getJobTitle and getChatId from it.
     */
    public static final String INENT_KEY_SELECT_DATA = "SelectDismissActivity.Intent.SELECT_DATA";
    /**
     * String resource ids of the positive headlines. Only select mode fills it, with 11 entries;
     * in dismiss mode it stays empty and is never read.
     */
    List<Integer> presetMessages = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dismiss);
        super.setupActionBar();
        setupView();
    }

    void setupView() {
        Intent from = getIntent();

        // choose whether to select or to dismiss
        final boolean willSelect = from.getBooleanExtra(INENT_KEY_WILL_SELECT, true);
        // Select mode gets a randomly chosen positive headline. Dismiss mode uses the single
        // reject headline set further down.
        if (willSelect) {
            setTitle(R.string.message_select);
            presetMessages
                    .addAll(Arrays.asList(R.string.preset_positive_0, R.string.preset_positive_1, R.string.preset_positive_2, R.string.preset_positive_3,
                            R.string.preset_positive_4, R.string.preset_positive_5, R.string.preset_positive_6, R.string.preset_positive_7,
                            R.string.preset_positive_8, R.string.preset_positive_9, R.string.preset_positive_10));

        } else {
            setTitle(R.string.message_dismiss);
        }

        String sessionInJson = getIntent().getStringExtra(INENT_KEY_SELECT_DATA);
        // The same extra is parsed again in asyncSelect and asyncReject instead of being stored in
        // a field.
        final ChatIntentData data = JSONParser.parse(sessionInJson, ChatIntentData.class);

        TextView selectDismissWhom = (TextView) findViewById(R.id.select_dismiss_whom);
        TextView giveTips = (TextView) findViewById(R.id.select_dismiss_tip);
        TextView actionHint = (TextView) findViewById(R.id.select_dismiss_action_tip);
        EditText comment = (EditText) findViewById(R.id.select_dismiss_content);

        String selectDismissWhomText;
        String selectDismissTipText;
        String selectDismissActionText;
        String selectDismissComment;

        if (willSelect) {
            double rand = Math.random();
            // Math.random() lies in [0, 1), so index is always 0 to 10 for the 11 presets. For
            // example, rand 0.95 gives 11 × 0.95 = 10.45, which truncates to 10.
            int index = (int) (presetMessages.size() * rand);

            // This preset takes its arguments in the opposite order, job title then applicant
            // name, so it is formatted separately.
            if (presetMessages.get(index) == R.string.preset_positive_10) {
                selectDismissWhomText = String.format(getString(presetMessages.get(index)), data.getJobTitle(), data.applicantName);
            } else {
                selectDismissWhomText = String.format(getString(presetMessages.get(index)), data.applicantName, data.getJobTitle());
            }

            selectDismissTipText = String.format(getString(R.string.message_give_tips), data.applicantName);
            selectDismissActionText = String.format(getString(R.string.message_action_select_hint), data.applicantName);
            selectDismissComment = String.format(getString(R.string.message_preset_message_select_1), data.applicantName);

            // In select mode the tips view is hidden, although its text is still set below.
            giveTips.setVisibility(View.GONE);
        } else {
            selectDismissWhomText = String.format(getString(R.string.message_reject_whom), data.applicantName, data.getJobTitle());
            selectDismissTipText = String.format(getString(R.string.message_give_tips), data.applicantName);
            selectDismissActionText = String.format(getString(R.string.message_action_dismiss_hint), data.applicantName);
            selectDismissComment = String.format(getString(R.string.message_preset_message_dismiss_1), data.applicantName);
        }

        selectDismissWhom.setText(selectDismissWhomText);
        giveTips.setText(selectDismissTipText);
        actionHint.setText(selectDismissActionText);
        comment.setText(selectDismissComment);

        findViewById(R.id.select_dismiss_action).setOnClickListener(getClickListener());
    }

    @Override
    public void onUserInteraction(View view) {
        // The action button skips the base handling. Any other view id goes to the base class
        // first. Execution then continues to the confirm dialog in both cases.
        switch (view.getId()) {
            case R.id.select_dismiss_action:
                break;
            default:
                super.onUserInteraction(view);
        }

        // The mode is read again from the intent so the dialog title and the chosen call match
        // setupView.
        final boolean willSelect = getIntent().getBooleanExtra(INENT_KEY_WILL_SELECT, true);
        String title = willSelect ? getString(R.string.message_select) : getString(R.string.message_dismiss);

        String negativeText = getString(R.string.cancel);
        TextView selectDismissWhom = (TextView) findViewById(R.id.select_dismiss_whom);
        // The dialog message is the headline currently shown, i.e. the randomly picked or reject
        // text from setupView.
        showAlertConfirmDialog(selectDismissWhom.getText().toString(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button starts a network call; the cancel button just closes
                // the dialog.
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    if (willSelect) {
                        // select action
                        asyncSelect();
                    } else {
                        // reject action
                        asyncReject();
                    }
                }
            }
        }, title, negativeText);
    }

    void asyncSelect() {
        showLoading();

        String sessionInJson = getIntent().getStringExtra(INENT_KEY_SELECT_DATA);
        final ChatIntentData data = JSONParser.parse(sessionInJson, ChatIntentData.class);

        // With no chat id the cloud function is not called; the user sees the generic error toast
        // and the screen stays open.
        if (TextUtils.isEmpty(data.getChatId())) {
            dismissLoading();
            showShortAlertToast(getString(R.string.common_error));
            return;
        }

        EditText comment = (EditText) findViewById(R.id.select_dismiss_content);
        // The message is read from the edit box at confirm time, so any edits the user made to the
        // preset text are sent.
        final String commentText = comment.getText().toString();

        // The map is built with an anonymous HashMap subclass initializer, which is why data and
        // commentText must be final. The cloud function receives two keys, "chatId" and "message".
        Map<String, String> params = new HashMap<String, String>() {
            {
                put("chatId", data.getChatId());
                put("message", commentText);
            }
        };

        // The callback runs after the call completes. The loading indicator is dismissed before
        // either outcome is handled.
        ParseCloud.callFunctionInBackground("selectApplicant", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object result, ParseException e) {
                dismissLoading();

                if (e != null) {
                    e.printStackTrace();
                    showShortAlertToast(getString(R.string.common_error));
                } else {
                    // Other screens learn of the selection through this event-bus action, which is
                    // posted before the activity finishes.
                    Notify.Action.post(Action.ApplicantSelected);

                    // exit
                    finish();
                }
            };
        });
    }

    void asyncReject() {
        String sessionInJson = getIntent().getStringExtra(INENT_KEY_SELECT_DATA);
        final ChatIntentData data = JSONParser.parse(sessionInJson, ChatIntentData.class);

        if (TextUtils.isEmpty(data.getChatId())) {
            dismissLoading();
            showShortAlertToast(getString(R.string.common_error));
            return;
        }

        EditText comment = (EditText) findViewById(R.id.select_dismiss_content);
        final String commentText = comment.getText().toString();

        // Unlike asyncSelect, loading is shown only after the chat id check has passed.
        showLoading();

        Map<String, String> params = new HashMap<String, String>() {
            {
                put("chatId", data.getChatId());
                put("message", commentText);
            };
        };

        // On success, ApplicantRejected is posted and the screen closes. On error the screen stays
        // open, so the user can confirm again.
        ParseCloud.callFunctionInBackground("dismissApplicant", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object result, ParseException e) {
                dismissLoading();

                if (e != null) {
                    e.printStackTrace();
                    showShortAlertToast(getString(R.string.common_error));
                } else {
                    Notify.Action.post(Action.ApplicantRejected);

                    // exit
                    finish();
                }
            };
        });
    }
}
