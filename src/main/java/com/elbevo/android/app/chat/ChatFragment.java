/*
 * Shows the signed-in user's chat conversations and keeps them current by polling the Parse
 * "Chats" class on a Timer every seven seconds. Each tick passes through an AtomicInteger lock
 * that moves from ready-to-poll to polling, then to converting, then to done and back. This lets a
 * tick start a query only after the previous cycle has finished. A query either pages older
 * history below a lower date bound or fetches rows updated after an upper bound. Each returned row
 * is expanded by three background fetches (job, owner, applicant), and the sessions are handed to
 * the adapter only once the whole page is assembled. App lifecycle and login events arriving on
 * the event bus stop, restart or reset the polling and the two bounds.
 */
package com.elbevo.android.app.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elbevo.android.R;
import com.elbevo.android.app.home.MojobCurrency;
import com.elbevo.android.base.BaseFragment;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.JSONParser;
import com.elbevo.android.util.NotificationUtils;
import com.elbevo.android.util.ParseUtils;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatFragment extends BaseFragment {

  /**
   * Page size for every chat query. A page shorter than this also tells addSessionSafely that
   * there is no more history to load.
   */
  private static final int CHAT_SESSION_REQUEST_LIMIT = 30;
  /**
   * The four lock states form one cycle: READY_POLL to POLLING (timer tick), then READY_CONVERTING
   * (non-empty page), then CONVERTING_DONE (all sessions assembled), then back to READY_POLL. An
   * error or an empty page returns straight to READY_POLL.
   */
  private static final int LOCK_STATE_READY_POLL = 0;
  private static final int LOCK_STATE_POLLING = 1;
  private static final int LOCK_STATE_READY_CONVERTING = 2;
  private static final int LOCK_STATE_CONVERTING_DONE = 3;
  // lower bound value marking that all chat history has been loaded
  private static final Date CHAT_HISTORY_DONE = new Date(-1);
  /**
   * Shared by the timer thread and the query and fetch callbacks, and holds one of the
   * LOCK_STATE_* values.
   */
  private final AtomicInteger locker = new AtomicInteger(LOCK_STATE_READY_POLL);
  /**
   * Newest updatedAt seen so far, raised only by max(). Starting at the epoch makes the first
   * "updated" query match every row. It is mutated in place with setTime, never reassigned.
   */
  private Date pollingDateUpperBound = new Date(0);
  /**
   * Oldest updatedAt loaded so far, lowered only by min(). It starts at Long.MAX_VALUE so that the
   * first page's oldest row always wins the min. It becomes the -1 sentinel once history is
   * exhausted.
   */
  private Date pollingDateLowerBound = new Date(Long.MAX_VALUE);
  /**
   * Set to null when cancelled, because a cancelled Timer cannot take new tasks. pollChatSessions
   * recreates it when needed.
   */
  private Timer chatSessionScheduler = new Timer();
  private ListView mChats;
  private ChatsAdapter mAdapter;
  private ViewGroup footerView;
  ProgressBar mProgressBar;

  public ChatFragment() {
  }

  private View rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The inflated view is kept across view recreation. When it is reused, it is first detached
    // from its old parent, because a View can have only one parent.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_chat, container, false);
    }
    else if (rootView.getParent() != null) {
      ((ViewGroup) rootView.getParent()).removeView(rootView);
    }
    return rootView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setupViews();
  }

  @Override
  public void onDestroy() {
    // Stops further ticks. Callbacks already in flight may still run.
    if (chatSessionScheduler != null) {
      chatSessionScheduler.cancel();
      chatSessionScheduler = null;
    }
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (rootView != null) {
      // Opening the chat list clears all pending notifications.
      NotificationUtils.clearAll(rootView.getContext());
    }
  }

  void setupViews() {
    getActivity().setTitle(R.string.chats_conversations);
    // Runs the setup only once per fragment instance. The title above is still set each time.
    if (mAdapter != null || mChats != null) {
      return;
    }

    final ListView chats = (ListView) (getView() == null ? rootView : getView()).findViewById(R.id.chat_conversations);

    if (getBaseActivity() != null) {
      // The loading footer starts hidden. addSessionSafely shows it while older history remains
      // and removes it for good after a short page or a query error.
      footerView = (ViewGroup) getBaseActivity().getLayoutInflater().inflate(R.layout.viewlet_loading_footer, null);
      footerView.setVisibility(View.GONE);
      chats.addFooterView(footerView, null, false);
    }

    if (chats.getAdapter() == null) {
      chats.setAdapter(mAdapter = new ChatsAdapter(getActivity().getLayoutInflater(), new ArrayList<>()));
    }
    else {
      mAdapter = (ChatsAdapter) chats.getAdapter();
    }
    mChats = chats;
    // Restores the per-chat count state that the SaveAppStateForChat event stored as JSON. An
    // empty string means nothing was saved or Logout cleared it.
    final String lastTimeCountState = getPreferenceManager().read(ChatsAdapter.ChatCountState.class.getName(), "");
    if (!TextUtils.isEmpty(lastTimeCountState)) {
      ChatsAdapter.ChatCountState chatCountState = JSONParser.parse(lastTimeCountState, ChatsAdapter.ChatCountState.class);
      if (chatCountState != null) {
        mAdapter.recoverChatCountState(chatCountState);
      }
    }
    registerForContextMenu(chats);

    chats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        gotoMessaging(mAdapter.getItem(position));
      }
    });

    //for avoid exception
    try {
      // Polling starts only for an authenticated user. Any exception here is swallowed, and setup
      // goes on to show the progress bar.
      ParseUser me = ParseUser.getCurrentUser();
      if (me == null || !me.isAuthenticated()) {
        return;
      }
      pollChatSessions();
    } catch (Exception e) {
      //ignore
    }

    mProgressBar = (ProgressBar) (getView() == null ? rootView : getView()).findViewById(R.id.mojob_loading_progress);
    if (mProgressBar != null)
      mProgressBar.setVisibility(View.VISIBLE);
  }

  /**
   * Builds the ChatIntentData for the tapped session, serializes it to JSON as the single intent
   * extra and opens the messaging screen. The row is then marked read locally. If the server flag
   * says there is an unread message from someone else, that flag is cleared on the server too.
   */
  void gotoMessaging(ChatSession session) {
    final ChatIntentData data = new ChatIntentData();
    data.setChatId(session.getChatId());
    // A job whose fetch failed is a placeholder with isJobValid false, so its title, price and
    // photo are skipped.
    if (session.isJobValid() && session.getJobObject() != null) {
      data.setJobTitle(session.getJobObject().getString("title"));
      data.setJobId(session.getJobObject().getObjectId());
      // valueOf requires the uppercased "currency" string to match a MojobCurrency constant name
      // exactly.
      MojobCurrency currency = MojobCurrency.valueOf(session.getJobObject().getString("currency").toUpperCase());
      Number price = session.getJobObject().getNumber("price");
      data.setJobDisplayPrice(MojobCurrency.getDisplayCurrency(getResources(), currency, price.floatValue()));
      ParseFile coverPhoto = session.getJobObject().getParseFile("coverPhoto");
      if (coverPhoto != null) {
        data.setJobCoverPhotoUrl(coverPhoto.getUrl());
      }
    }
    if (session.getJobApplicantUser() != null) {
      data.setApplicantId(session.getJobApplicantUser().getObjectId());
      ParseFile applicantAvatar = session.getJobApplicantUser().getParseFile("thumbnailPhoto");
      if (applicantAvatar != null) {
        data.setApplicantAvatarUrl(applicantAvatar.getUrl());
      }
      data.setApplicantName(ParseUtils.getDisplayParseName(
          session.getJobApplicantUser().getString("firstname"),
          session.getJobApplicantUser().getString("lastname")
      ));
    }
    if (session.getJobOwnerUser() != null) {
      data.setOwnerId(session.getJobOwnerUser().getObjectId());
      ParseFile ownerAvatar = session.getJobOwnerUser().getParseFile("thumbnailPhoto");
      if (ownerAvatar != null) {
        data.setOwnerAvatarUrl(ownerAvatar.getUrl());
      }
      data.setOwnerName(ParseUtils.getDisplayParseName(
          session.getJobOwnerUser().getString("firstname"),
          session.getJobOwnerUser().getString("lastname")
      ));
    }

    Intent toMessaging = new Intent(getActivity(), MessagingActivity.class);
    toMessaging.putExtra("MessagingActivity.Intent", JSONParser.toJson(data));
    startActivity(toMessaging);
    mAdapter.markNewChatAsRead(session.getChatId());
    mAdapter.notifyDataSetChanged();
    // The server flag is cleared only when the last message came from another user. Opening a chat
    // in which the current user wrote last leaves the flag for the other side.
    if (session.isHasNewMessage() && !TextUtils.isEmpty(session.getLastMessageSenderId()) &&
        !session.getLastMessageSenderId().equals(ParseUser.getCurrentUser().getObjectId())) {
      // Builds a reference to the existing row by id without fetching it. saveEventually queues
      // the write until the network allows it.
      ParseObject chat = ParseObject.create("Chats");
      chat.setObjectId(session.getChatId());
      chat.put("hasNewMessage", false);
      chat.saveEventually();
    }
  }

  /**
   * Schedules a task that first runs after 1 s and then every 7 s. Each call adds another task to
   * the same timer, and every task goes through the same locker check.
   */
  void pollChatSessions() {
    ParseUser me = ParseUser.getCurrentUser();
    if (me == null || !me.isAuthenticated()) {
      Notify.Action.post(Action.DismissLoading);
      return;
    }
    if (chatSessionScheduler == null) {
      chatSessionScheduler = new Timer();
    }
    chatSessionScheduler.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        log("schedule polling");
        // Ticks that find the lock in any other state do nothing. A page that is still being
        // converted therefore delays further polling until it is published.
        if (locker.intValue() == LOCK_STATE_READY_POLL) {
          log("starting polling");
          locker.set(LOCK_STATE_POLLING);
          queryChatSessions();
        }
        else {
          log("cancel polling, waiting for last polling complete. status: " + locker.intValue());
        }
      }
    }, 1000, 7000);
  }

  /**
   * Queries the chats in which the user is the owner or the applicant and has not hidden the chat,
   * newest first, 30 at a time. For example, on the first tick the adapter is empty, so the query
   * loads rows with updatedAt later than the epoch. If 30 rows come back dated T1 (newest) down to
   * T30, the upper bound becomes T1 and the lower bound becomes T30. The next tick then asks for
   * rows older than T30.
   */
  void queryChatSessions() {
    ParseUser me = ParseUser.getCurrentUser();
    if (me == null) {
      return;
    }
    ParseQuery<ParseObject> chatsByMeQuery = ParseQuery.getQuery("Chats");
    chatsByMeQuery.whereEqualTo("ownerId", me.getObjectId());
    chatsByMeQuery.whereEqualTo("isHiddenForOwner", false);
    ParseQuery<ParseObject> chatsToMeQuery = ParseQuery.getQuery("Chats");
    chatsToMeQuery.whereEqualTo("applicantId", me.getObjectId());
    chatsToMeQuery.whereEqualTo("isHiddenForApplicant", false);
    final ParseQuery<ParseObject> myChatsQuery = ParseQuery.or(Arrays.asList(chatsByMeQuery, chatsToMeQuery));
    // History is paged while the list already has items and the lower bound is not the sentinel.
    // Otherwise the query fetches only rows newer than the upper bound.
    if (mAdapter != null && !mAdapter.isEmpty() && pollingDateLowerBound.getTime() > CHAT_HISTORY_DONE.getTime()) {
      log("load history chat sessions");
      myChatsQuery.whereLessThan("updatedAt", pollingDateLowerBound);
      myChatsQuery.addDescendingOrder("updatedAt");
      myChatsQuery.setLimit(CHAT_SESSION_REQUEST_LIMIT);
    } else {
      log("load updated chat sessions");
      myChatsQuery.whereGreaterThan("updatedAt", pollingDateUpperBound);
      myChatsQuery.addDescendingOrder("updatedAt");
      myChatsQuery.setLimit(CHAT_SESSION_REQUEST_LIMIT);
    }

    myChatsQuery.findInBackground(new FindCallback<ParseObject>() {
      @Override
      public void done(List<ParseObject> parseObjects, ParseException e) {
        if (e != null) {
          log(e.getMessage());
          if (getBaseActivity() != null) {
            Notify.Action.post(Action.DismissLoading);
          }
          // Returns the lock to READY_POLL so the next tick retries the same query. The footer is
          // dropped, so the loading indicator does not stay after a failure.
          locker.set(LOCK_STATE_READY_POLL);
          if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);
          if (footerView != null) {
            mChats.removeFooterView(footerView);
            footerView = null;
          }
        }
        else {
          // Any empty successful page sets the lower bound to the -1 sentinel. After that, the
          // history branch is not chosen again until Logout resets it.
          if (parseObjects != null && parseObjects.isEmpty() && pollingDateLowerBound.getTime() > CHAT_HISTORY_DONE.getTime()) {
            pollingDateLowerBound.setTime(CHAT_HISTORY_DONE.getTime());
          }
          if (parseObjects != null) {
            log("size of objects: " + parseObjects.size());
            if (parseObjects.isEmpty()) {
              // The empty view is added only when there is nothing to show at all. An empty page
              // that follows loaded chats leaves the list as it is.
              if (mAdapter != null && mAdapter.isEmpty() && mChats != null && mChats.getEmptyView() == null) {
                addEmptyView(mChats);
              }
              if (mProgressBar != null)
                mProgressBar.setVisibility(View.GONE);
              locker.set(LOCK_STATE_READY_POLL);
            } else {
              long upperBoundInMillis;
              // Results are in descending updatedAt order, so index 0 is the newest row and the
              // last index is the oldest.
              upperBoundInMillis = Math.max(
                pollingDateUpperBound.getTime(),
                parseObjects.get(0).getUpdatedAt().getTime()
              );
              pollingDateUpperBound.setTime(upperBoundInMillis);
              if (pollingDateLowerBound.getTime() > CHAT_HISTORY_DONE.getTime()) {
                long lowerBoundInMillis = Math.min(
                  pollingDateLowerBound.getTime(),
                  parseObjects.get(parseObjects.size() - 1).getUpdatedAt().getTime()
                );
                pollingDateLowerBound.setTime(lowerBoundInMillis);
              }
              removeEmptyView(mChats);
              // Conversion must be marked before readObjectsToChats starts. addSessionSafely
              // publishes only while the lock is READY_CONVERTING.
              locker.set(LOCK_STATE_READY_CONVERTING);
              readObjectsToChats(parseObjects);
            }
          }
        }
      }
    });
  }

  /**
   * Starts three background fetches per chat row: its job, its owner and its applicant. Each
   * callback fills one field of the shared ChatSession and offers it to addSessionSafely. A
   * session counts as valid only after all three have arrived. A failed fetch is replaced by a
   * placeholder object carrying just the id, so the session can still complete.
   */
  void readObjectsToChats(List<ParseObject> parseObjects) {
    ParseUser.getCurrentUser();
    final int sizeOfChats = parseObjects.size();
    // Chat ids already added for this page. This stops the later callbacks of an already complete
    // session from adding it again.
    final Set sessionIds = new HashSet();
    // Shared by every callback of this page and handed to the adapter once its size reaches
    // sizeOfChats.
    final List<ChatSession> chats = Collections.synchronizedList(new ArrayList<ChatSession>());
    for (final ParseObject chat : parseObjects) {
      final ChatSession aSession = new ChatSession();
      aSession.setUpdatedAt(chat.getUpdatedAt());
      aSession.setChatId(chat.getObjectId());
      aSession.setLastMessage(chat.getString("lastMessage"));
      aSession.setHasNewMessage(chat.getBoolean("hasNewMessage"));
      aSession.setLastMessageSenderId(chat.getString("lastMessageSender"));
      final ParseQuery<ParseObject> jobQuery = ParseQuery.getQuery("Jobs");
      final String jobId = chat.getString("jobId");
      jobQuery.getInBackground(jobId, new GetCallback<ParseObject>() {
        @Override
        public void done(ParseObject parseObject, ParseException e) {
          if (e != null) {
            log("error getting job info :" + e.getMessage());
            parseObject = ParseObject.create("Jobs");
            parseObject.setObjectId(jobId);
            // Marks the placeholder job so gotoMessaging will not read fields it does not have.
            aSession.setJobValid(false);
          }
          aSession.setJobObject(parseObject);
          addSessionSafely(sizeOfChats, chats, aSession, sessionIds);
        }
      });
      final ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
      userQuery.getInBackground(chat.getString("ownerId"), new GetCallback<ParseUser>() {
        @Override
        public void done(ParseUser parseUser, ParseException e) {
          if (e != null) {
            log("error getting job owner :" + e.getMessage());
            parseUser = new ParseUser();
            parseUser.setObjectId(chat.getString("ownerId"));
          }
          aSession.setJobOwnerUser(parseUser);
          addSessionSafely(sizeOfChats, chats, aSession, sessionIds);
        }
      });
      final ParseQuery<ParseUser> applicantQuery = ParseUser.getQuery();
      applicantQuery.getInBackground(chat.getString("applicantId"), new GetCallback<ParseUser>() {
        @Override
        public void done(ParseUser parseUser, ParseException e) {
          if (e != null) {
            log("error getting job applicant :" + e.getMessage());
            parseUser = new ParseUser();
            parseUser.setObjectId(chat.getString("applicantId"));
          }
          aSession.setJobApplicantUser(parseUser);
          addSessionSafely(sizeOfChats, chats, aSession, sessionIds);
        }
      });
    }
  }

  /**
   * Synchronized so that the check, the add and the size comparison act as one step on the shared
   * list and id set. Publishing happens once per page, when the list reaches expectedSize while
   * the lock is READY_CONVERTING. Example: for a page of 12 rows, the 12th distinct complete
   * session publishes all 12. Because 12 is under 30, the footer is also removed.
   */
  synchronized void addSessionSafely(int expectedSize, List<ChatSession> sessions, ChatSession currentSession, Set
      sessionIds) {
    if (currentSession.isValidSession() && !sessionIds.contains(currentSession.getChatId())) {
      sessions.add(currentSession);
      sessionIds.add(currentSession.getChatId());
      if (locker.intValue() == LOCK_STATE_READY_CONVERTING && expectedSize == sessions.size()) {
        locker.set(LOCK_STATE_CONVERTING_DONE);
        sessionIds.clear();
        try {
          // Covers the case where views were never set up. The list is then looked up and bound to
          // the adapter here.
          if (mChats == null) {
            mChats = (ListView) (getView() == null ? rootView : getView()).findViewById(R.id.chat_conversations);
            mChats.setAdapter(mAdapter);
          }
          mAdapter.updateSessions(sessions);
          mAdapter.notifyDataSetChanged();
          if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
          }
          // A page shorter than the limit means no further history, so the footer is removed for
          // good.
          if (expectedSize < CHAT_SESSION_REQUEST_LIMIT && footerView != null) {
            mChats.removeFooterView(footerView);
            footerView = null;
          }
          if (pollingDateLowerBound.getTime() > CHAT_HISTORY_DONE.getTime() && !mAdapter.isEmpty() && footerView != null) {
            footerView.setVisibility(View.VISIBLE);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Reset even if the UI update threw, so polling can continue.
        locker.set(LOCK_STATE_READY_POLL);
        if (getBaseActivity() != null) {
          Notify.Action.post(Action.DismissLoading);
        }
      }
    }
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // The menu is built for the long-pressed item's position. The header shows the name of the
    // other participant.
    int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    final ChatSession session = mAdapter.getItem(position);
    menu.setHeaderTitle(session.getDisplayUserName());
    if (v.getId() == R.id.chat_conversations) {
      getActivity().getMenuInflater().inflate(R.menu.chats, menu);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    final int position = info.position;
    switch (item.getItemId()) {
      case R.id.action_delete:
        // Only the adapter entry is removed here. The server row is not changed.
        mAdapter.removeChatAt(position);
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Event-bus handlers named onEventMainThread are delivered on the UI thread, so the adapter is
   * updated in place there.
   */
  public void onEventMainThread(ChatsAdapter.MarkChatReadPayload markChatReadPayload) {
    if (mAdapter != null) {
      mAdapter.markNewChatAsRead(markChatReadPayload.getChatId());
      mAdapter.notifyDataSetChanged();
    }
  }

  public void onEventMainThread(ChatsAdapter.LocalNewChatMessage localNewChatMessage) {
    if (mAdapter != null) {
      mAdapter.updateLocalNewChatMessage(localNewChatMessage);
      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onEventMainThread(Action action) {
    switch (action) {
      // Saves the adapter's count state as JSON under the ChatCountState class name. This is the
      // key that setupViews reads back.
      case SaveAppStateForChat:
        if (mAdapter != null) {
          String savedJson = JSONParser.
              toJson(mAdapter.getCountStateToSave());
          getPreferenceManager().save(ChatsAdapter.ChatCountState.class.getName(), savedJson);
          log("savedJson :" + savedJson);
        }
        break;
      case Logout:
        if (mAdapter != null) {
          mAdapter.logout();
          // Restarts from the epoch so the next signed-in user fetches their chats from the
          // newest, and pages their history again.
          pollingDateUpperBound.setTime(0);
          pollingDateLowerBound.setTime(Long.MAX_VALUE);
        }
        // Polling stops and the saved count state is wiped, so the next user starts without the
        // previous user's counts.
        removeEmptyView(mChats);
        if (chatSessionScheduler != null) {
          chatSessionScheduler.cancel();
        }
        chatSessionScheduler = null;
        locker.set(LOCK_STATE_READY_POLL);
        getPreferenceManager().save(ChatsAdapter.ChatCountState.class.getName(), "");
        break;
      case AppOnPause:
      case AppOnStop:
        // Polling pauses while the app is in the background. The lock is reset so that the first
        // tick after a restart can query again.
        if (chatSessionScheduler != null) {
          chatSessionScheduler.cancel();
          chatSessionScheduler = null;
        }
        locker.set(LOCK_STATE_READY_POLL);
        break;
      case Login:
      case NetWorkConnected:
      case AppOnResume:
        //for avoid exception on parse
        try {
          ParseUser me = ParseUser.getCurrentUser();
          if (me == null || !me.isAuthenticated()) {
            return;
          }
          locker.set(LOCK_STATE_READY_POLL);
          pollChatSessions();
        } catch (Exception e) {
          // Scheduling on a Timer that was cancelled but not cleared throws IllegalStateException.
          // In that case a fresh timer is created and polling is started again.
          chatSessionScheduler = new Timer();
          locker.set(LOCK_STATE_READY_POLL);
          pollChatSessions();
        }
        break;
    }
  }

}
