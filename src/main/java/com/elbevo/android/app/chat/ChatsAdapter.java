package com.elbevo.android.app.chat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbevo.android.R;
import com.elbevo.android.common.custom.RoundedTransformationBuilder;
import com.elbevo.android.common.eventbus.Notify;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The current user's conversations, newest first, one row per chat id. A chat is unread when its
 * Chats row has hasNewMessage set, its lastMessageSender is the other participant, and it has not
 * been opened here since that row was polled (see ChatCountState). Whenever the number of unread
 * chats changes, a NewMessagePayload with the new number is posted on Notify.Data (the chat tab's
 * badge in TabFragment).
 * Must be used on the main thread. Only removeChatAt and logout call notifyDataSetChanged
 * themselves; after the other mutators the caller must.
 */
public class ChatsAdapter extends BaseAdapter {

    private static final int AVATAR_SIZE_DP = 48;

    private final LayoutInflater layoutInflater;
    private final List<ChatSession> sessions = new ArrayList<ChatSession>();
    /**
     * chatId to the server updatedAt (ms) of the Chats row as last polled. A session's own
     * updatedAt may hold a local time after updateLocalNewChatMessage, so read marks use this.
     */
    private final Map<String, Long> polledUpdatedAt = new HashMap<String, Long>();
    private final ChatCountState countState = new ChatCountState();
    /**
     * The count last posted. The badge starts hidden, which is a count of 0.
     */
    private int newMessageCount = 0;
    private final Transformation avatarTransformation;
    private final int avatarSize;

    private static final Comparator<ChatSession> NEWEST_FIRST = new Comparator<ChatSession>() {
        @Override
        public int compare(ChatSession lhs, ChatSession rhs) {
            long l = lhs.getUpdatedAt().getTime();
            long r = rhs.getUpdatedAt().getTime();
            return (l > r) ? -1 : ((l == r) ? 0 : 1);
        }
    };

    public ChatsAdapter(LayoutInflater layoutInflater, List<ChatSession> sessions) {
        this.layoutInflater = layoutInflater;
        // Half the side as corner radius draws the avatar round, as in MessagingActivity.
        avatarTransformation = new RoundedTransformationBuilder()
            .borderColor(Color.WHITE)
            .borderWidthDp(1)
            .cornerRadiusDp(AVATAR_SIZE_DP / 2)
            .oval(false)
            .build();
        avatarSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AVATAR_SIZE_DP,
            layoutInflater.getContext().getResources().getDisplayMetrics()));
        mergeSessions(sessions);
    }

    /**
     * Merges a page of polled sessions (history or updates) by chat id: a known chat is replaced,
     * a new one added. The page is copied; it may be a synchronized list still shared with
     * background callbacks.
     */
    public void updateSessions(List<ChatSession> page) {
        List<ChatSession> copy;
        synchronized (page) {
            copy = new ArrayList<ChatSession>(page);
        }
        mergeSessions(copy);
        refreshNewMessageCount();
    }

    private void mergeSessions(List<ChatSession> page) {
        for (ChatSession session : page) {
            removeSession(session.getChatId());
            sessions.add(session);
            long updatedAt = session.getUpdatedAt().getTime();
            polledUpdatedAt.put(session.getChatId(), updatedAt);
            // A row changed after it was marked read is judged by its new flags alone: either the
            // read flag reached the server, or a new message came in.
            Long readAt = countState.readUpTo.get(session.getChatId());
            if (readAt != null && updatedAt > readAt) {
                countState.readUpTo.remove(session.getChatId());
            }
        }
        Collections.sort(sessions, NEWEST_FIRST);
    }

    private ChatSession removeSession(String chatId) {
        for (Iterator<ChatSession> it = sessions.iterator(); it.hasNext(); ) {
            ChatSession session = it.next();
            if (session.getChatId().equals(chatId)) {
                it.remove();
                return session;
            }
        }
        return null;
    }

    private ChatSession findSession(String chatId) {
        for (ChatSession session : sessions) {
            if (session.getChatId().equals(chatId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Clears the unread mark of the chat locally. The session itself is left as polled: the
     * caller still reads its hasNewMessage to decide whether to clear the server flag.
     * A null or unknown chat id changes nothing.
     */
    public void markNewChatAsRead(String chatId) {
        if (TextUtils.isEmpty(chatId)) {
            return;
        }
        Long updatedAt = polledUpdatedAt.get(chatId);
        if (updatedAt != null) {
            countState.readUpTo.put(chatId, updatedAt);
            refreshNewMessageCount();
        }
    }

    /**
     * Shows a message the current user just sent as the chat's last message, moving the chat to
     * the top. It is the user's own message, so it never counts as unread.
     */
    public void updateLocalNewChatMessage(LocalNewChatMessage localNewChatMessage) {
        ChatSession session = findSession(localNewChatMessage.getChatId());
        ParseUser me = ParseUser.getCurrentUser();
        if (session == null || me == null) {
            return;
        }
        session.setLastMessage(localNewChatMessage.getMessage());
        session.setLastMessageSenderId(me.getObjectId());
        if (localNewChatMessage.getDate() != null) {
            session.setUpdatedAt(localNewChatMessage.getDate());
        }
        Collections.sort(sessions, NEWEST_FIRST);
        refreshNewMessageCount();
    }

    /**
     * Hides the chat for the current user (isHiddenForOwner or isHiddenForApplicant on its Chats
     * row, saved eventually) and removes its row. The server shows it again on a new message.
     */
    public void removeChatAt(int position) {
        if (position < 0 || position >= sessions.size()) {
            return;
        }
        ChatSession session = sessions.remove(position);
        polledUpdatedAt.remove(session.getChatId());
        countState.readUpTo.remove(session.getChatId());

        ParseUser me = ParseUser.getCurrentUser();
        if (me != null) {
            boolean isOwner = session.getJobOwnerUser() != null
                && me.getObjectId().equals(session.getJobOwnerUser().getObjectId());
            ParseObject chat = ParseObject.create("Chats");
            chat.setObjectId(session.getChatId());
            chat.put(isOwner ? "isHiddenForOwner" : "isHiddenForApplicant", true);
            chat.saveEventually();
        }

        notifyDataSetChanged();
        refreshNewMessageCount();
    }

    /**
     * The read marks to persist (a copy), restored with recoverChatCountState.
     */
    public ChatCountState getCountStateToSave() {
        ChatCountState state = new ChatCountState();
        state.readUpTo.putAll(countState.readUpTo);
        return state;
    }

    public void recoverChatCountState(ChatCountState state) {
        if (state.readUpTo != null) {
            countState.readUpTo.putAll(state.readUpTo);
        }
        refreshNewMessageCount();
    }

    /**
     * Forgets every chat and read mark of the user who signed out. The badge goes to 0.
     */
    public void logout() {
        sessions.clear();
        polledUpdatedAt.clear();
        countState.readUpTo.clear();
        notifyDataSetChanged();
        refreshNewMessageCount();
    }

    boolean isUnread(ChatSession session) {
        ParseUser me = ParseUser.getCurrentUser();
        if (me == null || !session.isHasNewMessage() || TextUtils.isEmpty(session.getLastMessageSenderId())
            || session.getLastMessageSenderId().equals(me.getObjectId())) {
            return false;
        }
        Long readAt = countState.readUpTo.get(session.getChatId());
        Long updatedAt = polledUpdatedAt.get(session.getChatId());
        return readAt == null || updatedAt == null || updatedAt > readAt;
    }

    /**
     * Counts the unread chats and posts the count when it differs from the one posted last.
     */
    private void refreshNewMessageCount() {
        int count = 0;
        for (ChatSession session : sessions) {
            if (isUnread(session)) {
                count++;
            }
        }
        if (count != newMessageCount) {
            newMessageCount = count;
            Notify.Data.post(new NewMessagePayload(count));
        }
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    /**
     * Null outside the rows, e.g. for the list's loading footer.
     */
    @Override
    public ChatSession getItem(int position) {
        if (position < 0 || position >= sessions.size()) {
            return null;
        }
        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.viewlet_chat_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.chat_item_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.chat_item_name);
            holder.jobTitle = (TextView) convertView.findViewById(R.id.chat_item_job_title);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.chat_item_last_message);
            holder.time = (TextView) convertView.findViewById(R.id.chat_item_time);
            holder.unread = convertView.findViewById(R.id.chat_item_unread);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChatSession session = getItem(position);
        // getDisplayUser needs a signed-in user; rows are cleared on logout.
        ParseUser other = (ParseUser.getCurrentUser() == null) ? null : session.getDisplayUser();

        Picasso.with(convertView.getContext()).cancelRequest(holder.avatar);
        ParseFile avatar = (other == null) ? null : other.getParseFile("thumbnailPhoto");
        if (avatar == null || TextUtils.isEmpty(avatar.getUrl())) {
            holder.avatar.setImageResource(R.drawable.ic_user_avatar_gray);
        } else {
            Picasso.with(convertView.getContext())
                .load(avatar.getUrl())
                .placeholder(R.drawable.ic_user_avatar_gray)
                .error(R.drawable.ic_user_avatar_gray)
                .resize(avatarSize, avatarSize).centerCrop()
                .transform(avatarTransformation)
                .into(holder.avatar);
        }
        holder.name.setText((other == null) ? null : session.getDisplayUserName());

        // A job that failed to load is a placeholder with no title.
        String jobTitle = (session.isJobValid() && session.getJobObject() != null)
            ? session.getJobObject().getString("title") : null;
        holder.jobTitle.setText(jobTitle);
        holder.jobTitle.setVisibility(TextUtils.isEmpty(jobTitle) ? View.GONE : View.VISIBLE);

        holder.lastMessage.setText(session.getLastMessage());
        Date updatedAt = session.getUpdatedAt();
        holder.time.setText(DateUtils.formatSameDayTime(updatedAt.getTime(), System.currentTimeMillis(),
            DateFormat.SHORT, DateFormat.SHORT));

        boolean unread = isUnread(session);
        holder.unread.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
        holder.lastMessage.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);

        return convertView;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView jobTitle;
        TextView lastMessage;
        TextView time;
        View unread;
    }

    /**
     * Local read marks, saved as JSON under this class's name by ChatFragment: chatId to the
     * server updatedAt (ms) of the Chats row when the chat was opened. A chat stays read until its
     * row changes again.
     */
    public static class ChatCountState {
        Map<String, Long> readUpTo = new HashMap<String, Long>();

        public ChatCountState() {
        }
    }

    /**
     * Posted on Notify.Data when a conversation is left, so the list clears its unread mark.
     */
    public static class MarkChatReadPayload {
        private final String chatId;

        public MarkChatReadPayload(String chatId) {
            this.chatId = chatId;
        }

        public String getChatId() {
            return chatId;
        }
    }

    /**
     * Posted on Notify.Data when the current user sends a message in an existing chat.
     */
    public static class LocalNewChatMessage {
        private final String chatId;
        private final String message;
        private final Date date;

        public LocalNewChatMessage(String chatId, String message, Date date) {
            this.chatId = chatId;
            this.message = message;
            this.date = date;
        }

        public String getChatId() {
            return chatId;
        }

        public String getMessage() {
            return message;
        }

        public Date getDate() {
            return date;
        }
    }

    /**
     * Posted on Notify.Data by ChatsAdapter with the number of unread chats whenever it changes.
     */
    public static class NewMessagePayload {
        private final int newMessageCount;

        public NewMessagePayload(int newMessageCount) {
            this.newMessageCount = newMessageCount;
        }

        public int getNewMessageCount() {
            return newMessageCount;
        }
    }
}
