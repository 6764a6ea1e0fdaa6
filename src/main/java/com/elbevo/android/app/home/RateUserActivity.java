/*
 * Shows a screen for rating the person assigned to a job, in one of two modes chosen by the
 * read-only intent flag. In read-only mode it parses the intent data as MojobData and shows the
 * saved feedback with every control disabled or hidden. Otherwise it parses the same extra as push
 * data and lets the user pick happy or unhappy and type a comment. The user then either sends the
 * rating through a Parse cloud function and marks the job complete, or marks it complete straight
 * away. Marking complete saves the job, posts refresh and dismiss events, and closes the screen.
 */
package com.elbevo.android.app.home;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elbevo.android.MojobPushBroadcastReceiver;
import com.elbevo.android.R;
import com.elbevo.android.app.post.DismissJobPayload;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.JSONParser;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RateUserActivity extends BaseActivity {

	public static final String INENT_KEY_DATA = "RateUserActivity.Intent.DATA";
	public static final String INENT_KEY_READ_ONLY = "SelectDismissActivity.Intent.READ_ONLY";
	/**
	 * Controls that receive the shared click listener, which routes to onUserInteraction; they are
	 * wired only in the normal mode.
	 */
	static int[] viewIdsForListener = { R.id.rate_happy, R.id.rate_unhappy, R.id.rate_now, R.id.rate_later };
	/**
	 * Starts true to match the happy face that setupView presses, and is sent as isPositive.
	 */
	boolean rateHappy = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_user);
		super.setupActionBar(true);
		setupView();
	}

	void setupView() {
		boolean isReadOnly = getIntent().getBooleanExtra(INENT_KEY_READ_ONLY, false);
		if (isReadOnly) {
			// Show the rating that was already given
			String jobDataJson = getIntent().getStringExtra(INENT_KEY_DATA);
			MojobData jobData = JSONParser.parse(jobDataJson, MojobData.class);
			findViewById(R.id.rate_comment).setEnabled(false);
			// A saved rating with no comment shows a stock positive or negative sentence instead.
			if(TextUtils.isEmpty(jobData.getFeedbackComment())){
				int res = jobData.isFeedbackPositive()?R.string.job_feedback_positive:R.string.job_feedback_negative;
				((TextView) findViewById(R.id.rate_comment)).setText(res);
			}else {
				((TextView) findViewById(R.id.rate_comment)).setText(jobData.getFeedbackComment());
				
			}
			findViewById(R.id.rate_happy).setEnabled(false);
			findViewById(R.id.rate_unhappy).setEnabled(false);
			findViewById(R.id.rate_now).setVisibility(View.INVISIBLE);
			findViewById(R.id.rate_later).setVisibility(View.INVISIBLE);
			findViewById(R.id.rate_happy_with).setVisibility(View.INVISIBLE);
			// The chosen face is shown by setting its pressed state directly, since both faces are
			// disabled in this mode.
			if (jobData.isFeedbackPositive()) {
				findViewById(R.id.rate_happy).setPressed(true);
			} else {
				findViewById(R.id.rate_unhappy).setPressed(true);
			}
		} else {
			// Normal mode to show dialog for rate
			String jobDataJson = getIntent().getStringExtra(INENT_KEY_DATA);
			MojobPushBroadcastReceiver.PushData pushData = JSONParser.parse(jobDataJson,
					MojobPushBroadcastReceiver.PushData.class);
			((TextView) findViewById(R.id.rate_happy_with)).setText(String.format(getString(R.string.job_rate_are_you_happy), pushData.getAssignToUserName()));
			findViewById(R.id.rate_happy).setPressed(true);
			for (int id : viewIdsForListener) {
				findViewById(id).setOnClickListener(getClickListener());
			}
		}
	}

	@Override
	public void onUserInteraction(final View view) {
		switch (view.getId()) {
		case R.id.rate_happy:
			rateHappy = true;
			// The pressed look is set again 100 ms later so the chosen face stays highlighted
			// after the click is handled, while the other face is released at once.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					view.setPressed(true);
				}
			}, 100);
			findViewById(R.id.rate_unhappy).setPressed(false);
			break;
		case R.id.rate_unhappy:
			rateHappy = false;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					view.setPressed(true);
				}
			}, 100);
			findViewById(R.id.rate_happy).setPressed(false);
			break;
		case R.id.rate_now:
			String jobDataJson = getIntent().getStringExtra(INENT_KEY_DATA);
			final MojobPushBroadcastReceiver.PushData pushData = JSONParser.parse(jobDataJson,
					MojobPushBroadcastReceiver.PushData.class);
			// Copied into final locals so the anonymous map initializer can capture them.
			final boolean isHappyRate = rateHappy;
			final String commentText = ((TextView) findViewById(R.id.rate_comment)).getText().toString();
			Map<String, Object> params = new HashMap<String, Object>() {

				{
					put("jobId", pushData.getJobId());
					put("isPositive", isHappyRate);
					put("feedbackComment", commentText);
				}
			};
			// The job is marked complete once the rating is saved. On failure the screen stays
			// open so the user can rate again.
			ParseCloud.callFunctionInBackground("ratingUser", params, new FunctionCallback<Object>() {

				@Override
				public void done(Object result, ParseException e) {
					if (e == null) {
						markJobComplete();
					} else {
						showAlertInformDialog(getString(R.string.common_error));
					}
				}
			});

			break;
		// Skips rating and only completes the job.
		case R.id.rate_later:
			markJobComplete();

			break;

		default:
			super.onUserInteraction(view);
			break;
		}
	}

	void markJobComplete() {

		showLoading();
		String jobDataJson = getIntent().getStringExtra(INENT_KEY_DATA);
		final MojobPushBroadcastReceiver.PushData pushData = JSONParser.parse(jobDataJson,
				MojobPushBroadcastReceiver.PushData.class);
		// Builds a bare Jobs object carrying an existing id, so the save updates only isCompleted
		// and completedDate on that job without fetching it first.
		final ParseObject job = ParseObject.create("Jobs");
		job.setObjectId(pushData.getJobId());
		job.put("isCompleted", true);
		job.put("completedDate", new Date());
		job.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {

				// Loading is dismissed before branching, so it ends on both success and failure;
				// on failure the screen stays open for another try.
				dismissLoading();
				if (e == null) {
					// Other screens refresh their job lists and drop this job before the activity
					// closes.
					Notify.Action.post(Action.RefreshMyJobs);
					Notify.Data.post(new DismissJobPayload(pushData.getJobId()));
					finish();

				} else {
					showAlertInformDialog(getString(R.string.common_error));
				}

			}
		});
	}

}
