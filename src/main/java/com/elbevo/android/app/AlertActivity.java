/*
 * Turns a job-completion reminder push into a chain of dialogs. The intent's "com.parse.Data"
 * extra is parsed into PushData, and the first dialog asks whether the job is done, not done yet,
 * or cancelled. For "done", the Jobs row is loaded. If it has an assignee, that user's name is
 * fetched and the user is sent to RateUserActivity; otherwise a confirm dialog marks the job
 * completed. "Not yet" offers to push the reminder back by a day or a week, and "cancelled" asks
 * before setting isCancelled. No state is shared between steps: each follow-up method parses the
 * same intent extra again.
 */
package com.elbevo.android.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elbevo.android.MojobPushBroadcastReceiver.PushData;
import com.elbevo.android.R;
import com.elbevo.android.app.home.RateUserActivity;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.util.JSONParser;
import com.elbevo.android.util.ParseUtils;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;

public class AlertActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No content view is set, because the activity only hosts dialogs. A window feature must
        // be requested before any content is added.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The launch intent goes through the same path as intents delivered later to a reused
        // instance.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intent.getStringExtra("com.parse.Data");

        showJobCompleteReminderAlert(intent);
    }

    void showJobCompleteReminderAlert(final Intent intent) {
        String data = intent.getStringExtra("com.parse.Data");

        // Without push data, or with data that lacks a job id, no dialog is shown.
        if (!TextUtils.isEmpty(data)) {
            final PushData pushData = JSONParser
                    .parse(data, PushData.class);
            if (!(pushData == null || TextUtils.isEmpty(pushData.getJobId()))) {
                // The job title is formatted into the job_complete_title string.
                String title = String.format(getString(R.string.job_complete_title), pushData
                        .getJobTitle());
                // Array order fixes the indices the listener switches on: 0 done, 1 not yet, 2
                // cancelled.
                String[] options = new String[] {
                        getString(R.string.job_complete_done),
                        getString(R.string.job_complete_not_yet),
                        getString(R.string.job_complete_cancelled) };
                View view = getLayoutInflater().inflate(R.layout.viewlet_job_complete_title, null);
                ((TextView) view.findViewById(R.id.job_alert_title)).setText(title);
                ((TextView) view.findViewById(R.id.job_how_it_goes)).setText(R.string.job_complete_how_it_goes);
                view.findViewById(R.id.job_how_it_goes).setVisibility(View.VISIBLE);

                showOptionsDialogWithCustomTitle(view, options,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case 0: { // done
                                    // This dialog is not dismissed here. asyncMarkJobAsDone shows
                                    // a loading indicator and ends in another dialog or activity.
                                    asyncMarkJobAsDone(intent);
                                    break;
                                }
                                case 1: { // not yet
                                    dialog.dismiss();
                                    // The next dialog is posted 100 ms after the dismiss call, so
                                    // it opens once the current dialog has been taken down.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showJobReminderDelayAlert(intent);
                                        }

                                    }, 100);
                                    break;
                                }
                                case 2: { // cancelled
                                    dialog.dismiss();
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            showCancelAlert(intent);
                                        }
                                    }, 100);
                                }
                                    break;
                                default:
                                    break;
                                }
                            }
                        });
            }
        }
    }

    void showJobReminderDelayAlert(final Intent intent) {
        // Parsed again from the intent. This dialog is reached only after the first one confirmed
        // the data has a job id.
        String data = intent.getStringExtra("com.parse.Data");
        final PushData pushData = JSONParser
                .parse(data, PushData.class);

        View view = getLayoutInflater().inflate(R.layout.viewlet_job_complete_title, null);
        ((TextView) view.findViewById(R.id.job_alert_title)).setText(R.string.job_reminder_again);

        String[] options = new String[] { getString(R.string.job_reminder_24hours),
                getString(R.string.job_reminder_next_week),
                getString(R.string.job_reminder_no), };
        showOptionsDialogWithCustomTitle(view, options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0: { // 24 hr after
                    Date now = new Date();
                    // Seconds since the epoch plus one day. For example, 5,000,000 ms becomes
                    // 5,000 s, plus 86,400 gives 91,400.
                    long delayTo = now.getTime() / 1000 + 24 * 3600;
                    asyncDelayReminderTo(pushData.getJobId(), delayTo);
                    break;
                }
                case 1: {
                    Date now = new Date();
                    // Adds 604,800 seconds, which is seven days.
                    long delayTo = now.getTime() / 1000 + 24 * 3600 * 7;
                    asyncDelayReminderTo(pushData.getJobId(), delayTo);
                    break;
                }
                case 2: // no
                    // "No" closes the activity without writing to the job.
                    finish();
                    break;
                default:
                    break;
                }
            }
        });
    }

    void showCancelAlert(final Intent intent) {
        String data = intent.getStringExtra("com.parse.Data");
        final PushData pushData = JSONParser
                .parse(data, PushData.class);

        View view = getLayoutInflater().inflate(R.layout.viewlet_job_complete_title, null);
        ((TextView) view.findViewById(R.id.job_alert_title)).setText(R.string.job_set_cancelled_title);
        // The positive button is labelled ok. Either button finishes the activity.
        showAlertConfirmDialogWithCustomTitle(view, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    // A new object given an existing id and saved updates only the fields put on
                    // it, with no fetch first.
                    ParseObject job = ParseObject.create("Jobs");
                    job.setObjectId(pushData.getJobId());
                    job.put("isCancelled", true);
                    job.saveInBackground();
                }
                finish();
            }
        }, getString(R.string.ok), getString(R.string.cancel));
    }

    void asyncMarkJobAsDone(final Intent intent) {
        String data = intent.getStringExtra("com.parse.Data");
        final PushData pushData = JSONParser
                .parse(data, PushData.class);
        // Assumes the extra parses, as it did when the first dialog was shown.
        final String jobId = pushData.getJobId();
        // The loading indicator stays up until one of the callbacks below dismisses it.
        showLoading();
        ParseQuery<ParseObject> getJobQuery = ParseQuery.getQuery("Jobs");
        getJobQuery.getInBackground(jobId, new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject job, ParseException e) {
                if (e != null) {
                    dismissLoading();
                    e.printStackTrace();
                    showAlertInformDialog(getString(R.string.common_error),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                } else {
                    // "assignTo" holds a pointer. The object returned is not fetched, so its name
                    // fields are read only after fetchInBackground.
                    ParseUser user = (ParseUser) job.getParseObject("assignTo");
                    // With no assignee there is nobody to rate, so the job can only be marked
                    // complete.
                    if (user == null) {
                        dismissLoading();
                        showMarkAsCompleteConfirm(jobId);
                    } else {
                        user.fetchInBackground(new GetCallback<ParseObject>() {

                            @Override
                            public void done(ParseObject parseObject, ParseException e) {
                                dismissLoading();
                                if (e != null) {
                                    dismissLoading();
                                    e.printStackTrace();
                                    showAlertInformDialog(
                                            getString(R.string.common_error),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    finish();
                                                }
                                            });
                                } else {
                                    // The display name is built from the fetched first and last
                                    // names and stored in pushData, so RateUserActivity receives
                                    // it.
                                    String assignToUsername = ParseUtils
                                            .getDisplayParseName(
                                                    parseObject
                                                            .getString("firstname"),
                                                    parseObject
                                                            .getString("lastname"));
                                    pushData.setAssignToUserName(assignToUsername);
                                    goToRateUser(pushData);
                                }
                            }
                        });
                    }
                }
            }

        });
    }

    void goToRateUser(PushData data) {
        Intent toRateUser = new Intent(this, RateUserActivity.class);
        // The whole PushData, including the assignee name, travels as JSON under this key.
        toRateUser.putExtra("RateUserActivity.Intent.DATA", JSONParser.toJson(data));
        startActivity(toRateUser);
        finish();
    }

    void showMarkAsCompleteConfirm(final String jobId) {
        View view = getLayoutInflater().inflate(R.layout.viewlet_job_complete_title, null);
        ((TextView) view.findViewById(R.id.job_alert_title)).setText(R.string.job_mark_unassigned_job_done);
        showAlertConfirmDialogWithCustomTitle(view, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    ParseObject job = ParseObject.create("Jobs");
                    job.setObjectId(jobId);
                    job.put("isCompleted", true);
                    // The completion date comes from the device clock.
                    job.put("completedDate", new Date());
                    job.saveInBackground();
                }
                finish();
            }
        }, getString(R.string.job_done), getString(R.string.cancel));
    }

    /**
     * Writes the new reminder time in seconds as "duration", clears hasPush and isCancelled, and
     * saves in the background. The activity closes without waiting for the save result.
     */
    void asyncDelayReminderTo(String jobId, long delayTo) {
        ParseObject job = ParseObject.create("Jobs");
        job.setObjectId(jobId);
        job.put("duration", delayTo);
        job.put("hasPush", false);
        job.put("isCancelled", false);
        job.saveInBackground();
        finish();
    }
}
