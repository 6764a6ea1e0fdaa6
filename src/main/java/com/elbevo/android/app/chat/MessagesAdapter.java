package com.elbevo.android.app.chat;

import android.graphics.Color;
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
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one conversation, oldest first. The current user's messages use
 * viewlet_message_mine (right side), the other participant's viewlet_message_other (left side).
 * A sender's avatar is the owner's or the applicant's, matched by id; an unknown sender gets the
 * gray placeholder.
 * None of the mutators call notifyDataSetChanged; the caller must.
 */
public class MessagesAdapter extends BaseAdapter {

    private static final int VIEW_TYPE_MINE = 0;
    private static final int VIEW_TYPE_OTHER = 1;
    private static final int AVATAR_SIZE_DP = 36;

    private final LayoutInflater layoutInflater;
    private final List<Message> messages = new ArrayList<Message>();
    private String applicantAvatarUrl, ownerAvatarUrl;
    private String applicantId, ownerId;
    private final Transformation avatarTransformation;
    private final int avatarSize;

    public MessagesAdapter(LayoutInflater layoutInflater, List<Message> messages) {
        this.layoutInflater = layoutInflater;
        this.messages.addAll(messages);
        // Half the side as corner radius draws the avatar round, as the header of MessagingActivity.
        avatarTransformation = new RoundedTransformationBuilder()
            .borderColor(Color.WHITE)
            .borderWidthDp(1)
            .cornerRadiusDp(AVATAR_SIZE_DP / 2)
            .oval(false)
            .build();
        avatarSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AVATAR_SIZE_DP,
            layoutInflater.getContext().getResources().getDisplayMetrics()));
    }

    public void setApplicantAvatarUrl(String applicantAvatarUrl) {
        this.applicantAvatarUrl = applicantAvatarUrl;
    }

    public void setOwnerAvatarUrl(String ownerAvatarUrl) {
        this.ownerAvatarUrl = ownerAvatarUrl;
    }

    public void setApplicantId(String applicantId) {
        this.applicantId = applicantId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Appends after the messages already shown. The list is copied, so a fixed-size list
     * (Arrays.asList) is fine.
     */
    public void addNewMessages(List<Message> newMessages) {
        if (newMessages != null) {
            messages.addAll(newMessages);
        }
    }

    /**
     * Drops the message added last, i.e. a local send whose save failed. Does nothing when empty.
     */
    public void removeLastMessage() {
        if (!messages.isEmpty()) {
            messages.remove(messages.size() - 1);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ParseUser me = ParseUser.getCurrentUser();
        String senderId = getItem(position).getSenderId();
        return (me != null && senderId != null && senderId.equals(me.getObjectId())) ? VIEW_TYPE_MINE : VIEW_TYPE_OTHER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            int layout = (getItemViewType(position) == VIEW_TYPE_MINE) ? R.layout.viewlet_message_mine : R.layout.viewlet_message_other;
            convertView = layoutInflater.inflate(layout, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.message_item_avatar);
            holder.content = (TextView) convertView.findViewById(R.id.message_item_content);
            holder.time = (TextView) convertView.findViewById(R.id.message_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Message message = getItem(position);
        holder.content.setText(message.getMessageContent());
        if (message.getUpdatedDate() != null) {
            holder.time.setText(DateUtils.formatSameDayTime(message.getUpdatedDate().getTime(),
                System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT));
        } else {
            holder.time.setText(null);
        }

        String senderId = message.getSenderId();
        String avatarUrl = null;
        if (senderId != null && senderId.equals(ownerId)) {
            avatarUrl = ownerAvatarUrl;
        } else if (senderId != null && senderId.equals(applicantId)) {
            avatarUrl = applicantAvatarUrl;
        }
        // A recycled row may still be loading the previous sender's avatar.
        Picasso.with(convertView.getContext()).cancelRequest(holder.avatar);
        if (TextUtils.isEmpty(avatarUrl)) {
            holder.avatar.setImageResource(R.drawable.ic_user_avatar_gray);
        } else {
            Picasso.with(convertView.getContext())
                .load(avatarUrl)
                .placeholder(R.drawable.ic_user_avatar_gray)
                .error(R.drawable.ic_user_avatar_gray)
                .resize(avatarSize, avatarSize).centerCrop()
                .transform(avatarTransformation)
                .into(holder.avatar);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView content;
        TextView time;
    }
}
