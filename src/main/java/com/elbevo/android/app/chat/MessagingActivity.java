/*
 * Shows one chat between a job's owner and an applicant, polling the Parse "Messages" class for
 * new rows and saving the user's own messages. setupView reads the chat data from the intent JSON,
 * fills the header, chooses between the select/dismiss buttons and a job info strip, looks up the
 * chat id if absent, and starts a Timer that calls queryMessages every 4 seconds. The
 * AtomicInteger locker is shared by the timer, the query callbacks and the send path: a poll
 * starts only when it holds LOCK_STATE_READY_POLL, so polling queries never overlap and polling
 * pauses while a chat is looked up or created or a message is saved. Sent messages are added to
 * the list at once and their ids recorded so a later poll does not add them twice.
 */
package com.elbevo.android.app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.elbevo.android.R;
import com.elbevo.android.app.post.JobDetailActivity;
import com.elbevo.android.app.profile.OthersProfileActivity;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.custom.RoundedTransformationBuilder;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.JSONParser;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class MessagingActivity extends BaseActivity {

    /**
     * Intent extra key holding the chat's ChatIntentData as JSON; setupView, onUserInteraction,
     * asyncSendMessage and gotoSelectDismiss each parse it again from getIntent().
     */
    public static final String INENT_KEY_CHAT = MessagingActivity.class.getSimpleName() + ".Intent";

    /**
     * Views that setupView gives a click listener; each id here has a case in onUserInteraction,
     * and any id without one falls to the base class handler.
     */
    static int[] viewIdsForListener = {
        R.id.message_action_dismiss,
        R.id.message_action_select,
        R.id.message_send,
        R.id.message_job_detail_group,
        R.id.message_chat_to_name,
        R.id.message_chat_to_avatar
    };

    /**
     * Created in setupView before polling starts; both the poll callback and the send path append
     * to it.
     */
    private MessagesAdapter mAdapter;
    /**
     * Empty until a Chats row is known; timer ticks do nothing while it is empty, and
     * asyncSendMessage fills it after finding or creating the chat.
     */
    private String chatId;
    /**
     * Values of locker. Only LOCK_STATE_READY_POLL is tested, by the timer task; every other value
     * just blocks polling until a callback sets READY_POLL again.
     */
    private static final int LOCK_STATE_READY_POLL = 0;
    private static final int LOCK_STATE_POLLING = 1;
    private static final int LOCK_STATE_READY_CONVERTING = 2;
    private static final int LOCK_STATE_CONVERTING_DONE = 3;
    private static final int LOCK_STATE_POSTING = 4;
    private static final int LOCK_STATE_POSTED = 5;
    private static final int LOCK_STATE_QUERY_CHAT_ID = 6;
    private static final int LOCK_STATE_CREATE_CHAT_ID = 7;

    /**
     * Starts at READY_POLL so the first tick can query at once when the intent already carries a
     * chat id.
     */
    private final AtomicInteger locker = new AtomicInteger(LOCK_STATE_READY_POLL);
    /**
     * Lower bound for the next poll: epoch 0 makes the first query fetch the whole history, after
     * which it moves to the updatedAt of the newest message received. The Date is changed in place
     * with setTime.
     */
    private Date lastPollingDate = new Date(0);
    /**
     * Ids of the messages sent from this screen, already shown locally.
     */
    private final Set<String> postedMessageIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Created with the activity so the first onResume does not start a second polling task; onStop
     * cancels it and sets it to null, and onResume then builds a new Timer, as a cancelled Timer
     * cannot take new tasks.
     */
    private Timer messageScheduler = new Timer();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);
        super.setupActionBar();

        // Runs after setContentView, since setupView looks up every view by id.
        setupView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Null only after onStop, so this restarts polling when the user returns; on the first
        // resume the field's Timer is already running the task from setupView.
        if (messageScheduler == null) {
            messageScheduler = new Timer();
            pollChatMessages();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (messageScheduler != null) {
            // Stops further timer ticks while the screen is not visible.
            messageScheduler.cancel();
            messageScheduler = null;
        }
    }

    void setupView() {
        String sessionInJson = getIntent().getStringExtra(INENT_KEY_CHAT);
        final ChatIntentData data = JSONParser.parse(sessionInJson, ChatIntentData.class);
        chatId = data.getChatId();

        // Falls back to the generic chat tab title when no job title was passed.
        if (TextUtils.isEmpty(data.getJobTitle())) {
            setTitle(getString(R.string.tab_chat));
        } else {
            setTitle(data.getJobTitle());
        }

        final ParseUser me = ParseUser.getCurrentUser();

        ImageView chatToUserAvatar = (ImageView) findViewById(R.id.message_chat_to_avatar);
        String avatarUrl;
        // Shows the other participant: the owner sees the applicant's avatar, anyone else sees the
        // owner's; the name below follows the same rule.
        if (data.isOwner(me.getObjectId())) {
            avatarUrl = data.getApplicantAvatarUrl();
        } else {
            avatarUrl = data.getOwnerAvatarUrl();
        }
        if (!TextUtils.isEmpty(avatarUrl)) {
            // A 15dp corner radius, half of the 30dp image size, with a 1dp white border.
            Transformation transformation = new RoundedTransformationBuilder()
                .borderColor(Color.WHITE)
                .borderWidthDp(1)
                .cornerRadiusDp(15)
                .oval(false)
                .build();
            // Converts 30dp to pixels for Picasso's resize; at a display density of 2.0 this is 60
            // px.
            int profileAvatarSize =
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, chatToUserAvatar.getResources().getDisplayMetrics()));

            Picasso.with(getApplicationContext())
                .load(avatarUrl)
                .placeholder(R.drawable.ic_user_avatar_gray)
                .error(R.drawable.ic_user_avatar_gray)
                .resize(profileAvatarSize, profileAvatarSize).centerCrop()
                .transform(transformation)
                .into(chatToUserAvatar);
        }

        String chatToName;
        if (data.isOwner(me.getObjectId())) {
            chatToName = data.getApplicantName();
        } else {
            chatToName = data.getOwnerName();
        }
        TextView chatToUserName = (TextView) findViewById(R.id.message_chat_to_name);
        chatToUserName.setText(chatToName);

        // Fetches the job by the intent's job id to pick the header strip; on error neither group
        // is changed and the layout defaults stay.
        ParseQuery<ParseObject> jobQuery = ParseQuery.getQuery("Jobs");
        jobQuery.getInBackground(data.getJobId(), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject jobObject, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                } else {
                    /*
                    if assignTo == null && me == jobOwner, then show select/dismiss
                    assignTo == applicant then show select/dismiss
                    isCompleted then job detail
                    isCancelled then job detail
                    otherwise, job detail
                     */
                    boolean isCancelled = jobObject.getBoolean("isCancelled");
                    boolean isCompleted = jobObject.getBoolean("isCompleted");

                    if (isCancelled || isCompleted) {
                        showJobInfo(data.getJobCoverPhotoUrl(), data.getJobDisplayPrice());
                    } else {
                        if (me.getObjectId().equals(data.getOwnerId())) {
                            ParseObject assignTo = jobObject.getParseObject("assignTo");
                            if (assignTo == null) {
                                //show select dismiss
                                findViewById(R.id.chat_job_action_group).setVisibility(View.VISIBLE);
                                findViewById(R.id.message_job_detail_group).setVisibility(View.GONE);

                            } else if (assignTo.getObjectId().equals(data.getApplicantId())) {
                                findViewById(R.id.chat_job_action_group).setVisibility(View.VISIBLE);
                                findViewById(R.id.message_job_detail_group).setVisibility(View.GONE);

                                findViewById(R.id.message_action_select).setVisibility(View.GONE);

                            } else {
                                // The job is assigned to a different applicant, so no action
                                // buttons are shown.
                                showJobInfo(data.getJobCoverPhotoUrl(), data.getJobDisplayPrice());
                            }
                        } else {
                            //show job detail
                            showJobInfo(data.getJobCoverPhotoUrl(), data.getJobDisplayPrice());
                        }
                    }
                }
            }
        });

        ListView messages = (ListView) findViewById(R.id.chat_message_list);
        // The list starts empty; items arrive only from polling and local sends.
        messages.setAdapter(mAdapter = new MessagesAdapter(getLayoutInflater(), new ArrayList<Message>()));
        mAdapter.setApplicantAvatarUrl(data.getApplicantAvatarUrl());
        mAdapter.setOwnerAvatarUrl(data.getOwnerAvatarUrl());

        mAdapter.setOwnerId(data.getOwnerId());
        mAdapter.setApplicantId(data.getApplicantId());

        // The spinner is hidden by the first poll callback, or below when no chat exists or the
        // lookup fails.
        showLoading();
        // Without a chat id in the intent, looks up a Chats row by owner, applicant and job.
        // QUERY_CHAT_ID keeps ticks from polling; it returns to READY_POLL only when a chat is
        // found, otherwise it stays until a send runs doPost.
        if (TextUtils.isEmpty(data.getChatId())) {
            locker.set(LOCK_STATE_QUERY_CHAT_ID);

            ParseQuery<ParseObject> chatQuery = ParseQuery.getQuery("Chats");
            chatQuery.whereEqualTo("ownerId", data.getOwnerId());
            chatQuery.whereEqualTo("applicantId", data.getApplicantId());
            chatQuery.whereEqualTo("jobId", data.getJobId());

            chatQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> chatObjects, ParseException e) {
                    if (e != null) {
                        dismissLoading();

                        showAlertInformDialog(MessagingActivity.this.getString(R.string.common_error));
                        e.printStackTrace();
                    } else {
                        log("find chat : " + chatObjects.size());
                        if (chatObjects == null || chatObjects.isEmpty()) {
                            //no chat found
                            dismissLoading();
                        } else {
                            //chat found
                            String chatId = chatObjects.get(0).getObjectId();
                            data.setChatId(chatId);
                            MessagingActivity.this.chatId = chatId;
                            locker.set(LOCK_STATE_READY_POLL);
                        }
                    }
                }
            });
        }

        // Scheduled even while chatId is empty: ticks just do nothing until an id is set.
        pollChatMessages();

        for (int viewId : viewIdsForListener) {
            findViewById(viewId).setOnClickListener(getClickListener());
        }

        EditText edit = (EditText) findViewById(R.id.message_input);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the send button disabled while the input is empty, including right after a
                // send clears it.
                boolean enable = (s.length() > 0);
                findViewById(R.id.message_send).setEnabled(enable);
            }
        });
    }

    /**
     * Switches the header to the job info strip: hides the action buttons, loads the cover photo
     * when a URL is given and sets the price text. Used for finished jobs, non-owners and jobs
     * assigned elsewhere.
     */
    void showJobInfo(String jobCoverPhotoUrl, String jobDisplayPrice) {
        findViewById(R.id.chat_job_action_group).setVisibility(View.GONE);
        findViewById(R.id.message_job_detail_group).setVisibility(View.VISIBLE);

        ImageView jobPhoto = (ImageView) findViewById(R.id.message_job_info_photo);
        if (!TextUtils.isEmpty(jobCoverPhotoUrl)) {
            Picasso.with(getApplicationContext())
                .load(jobCoverPhotoUrl)
                .fit()
                .placeholder(R.drawable.ic_user_avatar_gray)
                .into(jobPhoto);
        }

        TextView jobPrice = (TextView) findViewById(R.id.message_job_info_price);
        jobPrice.setText(jobDisplayPrice);
    }

    void pollChatMessages() {
        // Ticks run on the Timer's background thread, first after 1 second and then every 4
        // seconds. A tick queries only if a chat id is known and locker is READY_POLL; otherwise
        // it is skipped and the next tick tries again, so a slow query never overlaps the next.
        messageScheduler.scheduleAtFixedRate(
            new TimerTask() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(chatId)) {
                        if (locker.intValue() == LOCK_STATE_READY_POLL) {
                            log("start polling new messages");
                            locker.set(LOCK_STATE_POLLING);
                            queryMessages(chatId);
                        } else {
                            log("cancel polling new messages. waiting for last polling complete");
                        }
                    }
                }
            },
            1000,
            4000);
    }

    /**
     * Uses a Chats object carrying only the id to match the pointer field, and asks for that
     * chat's messages updated after lastPollingDate, oldest first. If the last batch ended with a
     * message updated at time T, the next query returns only messages updated after T.
     */
    void queryMessages(String chatId) {
        ParseObject aChatSession = ParseObject.create("Chats");
        aChatSession.setObjectId(chatId);

        ParseQuery<ParseObject> messageQuery = ParseQuery.getQuery("Messages");
        messageQuery.whereEqualTo("chatId", aChatSession);
        messageQuery.addAscendingOrder("updatedAt");
        messageQuery.whereGreaterThan("updatedAt", lastPollingDate);

        messageQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> messageObjects, ParseException e) {
                // Every outcome hides the loading indicator that setupView showed before the first
                // poll.
                dismissLoading();

                if (e != null) {
                    e.printStackTrace();
                    showAlertInformDialog(MessagingActivity.this.getString(R.string.common_error));
                    // A failed query reopens polling, so the next tick retries with the same
                    // lastPollingDate.
                    locker.set(LOCK_STATE_READY_POLL);
                } else {
                    locker.set(LOCK_STATE_READY_CONVERTING);
                    if (messageObjects != null && !messageObjects.isEmpty()) {
                        int size = messageObjects.size();
                        log("size of messages : " + size);

                        // Ascending order makes the last element the newest, so its updatedAt
                        // becomes the next bound; whereGreaterThan is strict, so that message is
                        // not fetched again.
                        lastPollingDate.setTime(messageObjects.get(size - 1).getUpdatedAt().getTime());
                        readObjectsToMessages(messageObjects);
                    }
                    // Only the final value matters to the timer: READY_POLL lets the next tick
                    // query again.
                    locker.set(LOCK_STATE_CONVERTING_DONE);
                    locker.set(LOCK_STATE_READY_POLL);
                }
            }
        });
    }

    /**
     * Converts a batch into Messages and appends them to the adapter, then clears the chat's
     * hasNewMessage when the newest row came from the other user and carries that flag.
     * queryMessages only calls it with a non-empty list.
     */
    void readObjectsToMessages(final List<ParseObject> parseObjects) {
        List<Message> newMessages = new ArrayList<Message>();
        for (ParseObject anObject : parseObjects) {
            // Messages sent from this screen are already in the list; remove() both skips them and
            // drops the id, so each id is skipped once.
            if (postedMessageIds.remove(anObject.getObjectId())) {
                continue;
            }
            Message aMessage = new Message();
            aMessage.setMessageContent(anObject.getString("message"));
            aMessage.setSenderId(anObject.getString("from"));
            aMessage.setUpdatedDate(anObject.getUpdatedAt());
            newMessages.add(aMessage);
        }
        mAdapter.addNewMessages(newMessages);
        mAdapter.notifyDataSetChanged();

        // Relies on the non-empty list that queryMessages passes in.
        ParseObject lastObject = parseObjects.get(parseObjects.size() - 1);
        boolean isLastMessageUnread = lastObject.getBoolean("hasNewMessage");

        ParseUser me = ParseUser.getCurrentUser();
        // The user's own newest message leaves the flag as it is.
        if (me != null
            && !me.getObjectId().equals(lastObject.getString("from"))
            && !TextUtils.isEmpty(chatId)
            && isLastMessageUnread) {
            // A Chats object with only the id set, so the background save writes just
            // hasNewMessage without fetching the row first.
            ParseObject chatSession = ParseObject.create("Chats");
            chatSession.setObjectId(chatId);
            try {
                chatSession.put("hasNewMessage", false);
                chatSession.saveInBackground();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops polling and posts a MarkChatReadPayload for this chat through Notify.Data.
        messageScheduler.cancel();
        Notify.Data.post(new ChatsAdapter.MarkChatReadPayload(chatId));
    }

    @Override
    public void onUserInteraction(View view) {
        switch (view.getId()) {
            case R.id.message_send:

                // Sends the typed text, then clears the input, which also disables the send button
                // through the TextWatcher.
                EditText input = (EditText) MessagingActivity.this.findViewById(R.id.message_input);
                String messageContent = input.getText().toString();

                asyncSendMessage(chatId, messageContent);
                input.setText(null);
                break;
            case R.id.message_chat_to_avatar:
            // Both the avatar and the name open the other participant's profile, only for a
            // signed-in, authenticated user.
            case R.id.message_chat_to_name:
                String sessionInJson = getIntent().getStringExtra(INENT_KEY_CHAT);
                final ChatIntentData data = JSONParser.parse(sessionInJson, ChatIntentData.class);
                final ParseUser me = ParseUser.getCurrentUser();

                if (me != null && me.isAuthenticated()) {
                    // The owner goes to the applicant's profile; anyone else goes to the owner's.
                    String otherUserId = me.getObjectId().equals(data.getOwnerId()) ? data.getApplicantId() : data.getOwnerId();
                    Intent toOthersProfile = new Intent(this, OthersProfileActivity.class);
                    toOthersProfile.putExtra("OthersProfileActivity.Intent.USER_ID", otherUserId);
                    startActivity(toOthersProfile);
                    FlurryAgent.logEvent("JobPosterViewsApplicantProfile");
                }

                break;
            // Opens the job detail only when the intent carries a job id.
            case R.id.message_job_detail_group:
                sessionInJson = getIntent().getStringExtra(INENT_KEY_CHAT);
                final ChatIntentData data2 = JSONParser.parse(sessionInJson, ChatIntentData.class);

                String jobId = data2.getJobId();
                if (!TextUtils.isEmpty(jobId)) {
                    Intent toJobDetail = new Intent(this, JobDetailActivity.class);
                    toJobDetail.putExtra("JobDetail.Intent.JOB_ID", jobId);
                    startActivity(toJobDetail);
                }
                break;
            // Select and dismiss open the same screen, told apart by a flag.
            case R.id.message_action_select:
                gotoSelectDismiss(true);
                break;
            case R.id.message_action_dismiss:
                gotoSelectDismiss(false);
                break;

            default:
                super.onUserInteraction(view);
                break;
        }
    }


    /**
     * Shows the message at once, then saves it; when no chat id is known it first finds or creates
     * the Chats row for this owner, applicant and job and stores its id so later polls and sends
     * use it. Content is trimmed before it is shown or saved.
     */
    void asyncSendMessage(String chatId, final String message) {
        String sessionInJson = getIntent().getStringExtra(INENT_KEY_CHAT);
        final ChatIntentData data = JSONParser.parse(sessionInJson, ChatIntentData.class);

        final ParseUser me = ParseUser.getCurrentUser();
        final String from = me.getObjectId();
        String to;
        if (from.equals(data.getOwnerId())) {
            to = data.getApplicantId();
        } else {
            to = data.getOwnerId();
        }

        // A non-owner sending while the list is empty counts as the applicant's first message,
        // logged as a JobApply event to both analytics libraries.
        boolean userIsApplicant = !me.getObjectId().equals(data.getOwnerId());
        boolean startsChat = mAdapter.isEmpty();
        if (userIsApplicant && startsChat) {
            FlurryAgent.logEvent("JobApply");

            // Double-brace map with one entry: the job title as key and the applicant id as value.
            FlurryAgent.logEvent("JobApply", new HashMap<String, String>() {{
                put(data.getJobTitle(), data.getApplicantId());
            }});

            AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "JobApply", "");
        }

        // The local copy is stamped with the device time; the saved row gets its own updatedAt on
        // save.
        Message newMessage = new Message();
        newMessage.setSenderId(me.getObjectId());
        newMessage.setUpdatedDate(new Date());
        newMessage.setMessageContent(message.trim());
        mAdapter.addNewMessages(Arrays.asList(newMessage));
        mAdapter.notifyDataSetChanged();

        // Only a known chat is announced to the chat list; a chat found or created below gets no
        // local event here.
        if (!TextUtils.isEmpty(chatId)) {
            Notify.Data.post(new ChatsAdapter.LocalNewChatMessage(chatId, message.trim(), new Date()));
        }

        if (TextUtils.isEmpty(chatId)) {
            //query chat id
            locker.set(LOCK_STATE_QUERY_CHAT_ID);

            ParseQuery<ParseObject> chatQuery = ParseQuery.getQuery("Chats");
            chatQuery.whereEqualTo("ownerId", data.getOwnerId());
            chatQuery.whereEqualTo("applicantId", data.getApplicantId());
            chatQuery.whereEqualTo("jobId", data.getJobId());

            chatQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> chatObjects, ParseException e) {
                    if (e != null) {
                        showAlertInformDialog(MessagingActivity.this.getString(R.string.common_error));
                        e.printStackTrace();
                    } else if (chatObjects == null || chatObjects.isEmpty()) {
                        //no chat found
                        locker.set(LOCK_STATE_CREATE_CHAT_ID);

                        // Creates the Chats row with the same three fields the lookup matches on.
                        final ParseObject chatObject = ParseObject.create("Chats");
                        chatObject.put("ownerId", data.getOwnerId());
                        chatObject.put("applicantId", data.getApplicantId());
                        chatObject.put("jobId", data.getJobId());

                        chatObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    showAlertInformDialog(MessagingActivity.this.getString(R.string.common_error));
                                } else {
                                    // Setting the field lets the timer poll this chat once doPost
                                    // resets the locker.
                                    MessagingActivity.this.chatId = chatObject.getObjectId();
                                    doPost(MessagingActivity.this.chatId, message.trim(), from, to);
                                }
                            }
                        });
                    } else {
                        //chat found
                        MessagingActivity.this.chatId = chatObjects.get(0).getObjectId();
                        doPost(MessagingActivity.this.chatId, message.trim(), from, to);
                    }
                }
            });
        } else {
            //post message
            doPost(chatId, message.trim(), from, to);
        }
    }

    /**
     * Saves one Messages row pointing at the chat by id. The locker holds POSTING during the save,
     * so no poll runs until the callback, and both outcomes end at READY_POLL.
     */
    void doPost(String chatId, String message, final String from, final String to) {
        locker.set(LOCK_STATE_POSTING);
        ParseObject chatObject = ParseObject.create("Chats");
        chatObject.setObjectId(chatId);

        final ParseObject newMessageObj = ParseObject.create("Messages");
        newMessageObj.put("from", from);
        newMessageObj.put("message", message);
        newMessageObj.put("chatId", chatObject);
        newMessageObj.put("to", to);
        newMessageObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    showAlertInformDialog(MessagingActivity.this.getString(R.string.common_error),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing the error removes the last item in the list, the copy
                                // asyncSendMessage added before saving.
                                mAdapter.removeLastMessage();
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    );
                    e.printStackTrace();

                    // The final READY_POLL reopens polling after a failed save as well.
                    locker.set(LOCK_STATE_POSTED);
                    locker.set(LOCK_STATE_READY_POLL);
                } else {
                    // The poll window stays, so messages saved meanwhile by the other user are
                    // still fetched; this one is skipped when polled, as it is already shown.
                    postedMessageIds.add(newMessageObj.getObjectId());
                    locker.set(LOCK_STATE_POSTED);
                    locker.set(LOCK_STATE_READY_POLL);
                }
            }
        });
    }

    void gotoSelectDismiss(boolean willSelect) {
        // Forwards the intent's chat JSON unchanged, plus a flag telling SelectDismissActivity
        // which button was pressed.
        String sessionInJson = getIntent().getStringExtra(INENT_KEY_CHAT);
        Intent toSelectDismiss = new Intent(this, SelectDismissActivity.class);
        toSelectDismiss.putExtra("SelectDismissActivity.Intent.SELECT_DATA", sessionInJson);
        toSelectDismiss.putExtra("SelectDismissActivity.Intent.WILL_SELECT", willSelect);
        startActivity(toSelectDismiss);
    }

    @Override
    public void onEventMainThread(Action action) {
        // After a rejection only select is shown, after a selection only dismiss; any other action
        // changes nothing.
        if (Action.ApplicantRejected == action) {
            findViewById(R.id.message_action_select).setVisibility(View.VISIBLE);
            findViewById(R.id.message_action_dismiss).setVisibility(View.GONE);
        } else if (Action.ApplicantSelected == action) {
            findViewById(R.id.message_action_dismiss).setVisibility(View.VISIBLE);
            findViewById(R.id.message_action_select).setVisibility(View.GONE);
        }
    }
}
