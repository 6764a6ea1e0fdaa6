/*
 * Backs a list of jobs with one row per MojobData, showing the cover photo, title, status icon,
 * who the job is assigned to or was completed by, and the rating. Callers change the rows with
 * updateItems, addItems or deleteById and then call notifyDataSetChanged. Assignee names come from
 * an id-to-name map filled through addUser, and when the assignee is the current Parse user, that
 * user's own first and last name are shown instead. Each row keeps its position in view tags, so
 * the one click handler per row can find its job and open a read-only rating screen.
 */
package com.elbevo.android.app.profile;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbevo.android.R;
import com.elbevo.android.app.home.MojobData;
import com.elbevo.android.app.home.RateUserActivity;
import com.elbevo.android.util.JSONParser;
import com.elbevo.android.util.LoggingUtils;
import com.elbevo.android.util.ParseUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CompletedJobsAdapter extends BaseAdapter {

    /**
     * Key under which getView stores each row's root view on that row's title and assignee views;
     * it is taken from the class name's hash.
     */
    private static final int VIEW_TAG_CELL = CompletedJobsAdapter.class.getName().hashCode();

    private List<MojobData> items = new ArrayList<>();
    /**
     * Assignee user id to display name. getView shows an empty name for ids not added yet, so
     * addUser must run before the refresh for names to appear. Hashtable rejects null keys and
     * values.
     */
    private Map<String, String> assignToUserIdNameMapping = new Hashtable<>();
    private LayoutInflater layoutInflater;
    /**
     * Read when the adapter is built, and read again in notifyDataSetChanged while still null, so
     * a user who signs in later is picked up on the next refresh.
     */
    private ParseUser me = ParseUser.getCurrentUser();

    DisplayImageOptions options ;

    /**
     * Shared pattern for completion dates; the doubled single quote prints one literal apostrophe
     * before the two-digit year.
     */
    static DateFormat formatter = new SimpleDateFormat("EEE, MMM d, ''yy");

    public CompletedJobsAdapter(LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
        // Cover images are cached in memory and on disk and turned upright using their EXIF data.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Returns the map size after the put; adding an id again replaces its name without raising the
     * count.
     */
    public int addUser(String id, String name) {
        assignToUserIdNameMapping.put(id, name);
        return assignToUserIdNameMapping.size();
    }

    public void clearItems(){
        items.clear();
    }

    /**
     * Neither updateItems nor addItems notifies the list, so the caller must call
     * notifyDataSetChanged afterwards.
     */
    public void updateItems(List<MojobData> items) {
        this.items.clear();
        addItems(items);
    }

    public void addItems(List<MojobData> items) {
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MojobData getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever items are added or removed.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        if (me == null) {me = ParseUser.getCurrentUser();}
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CompletedJobsAdapter.ViewHolder viewHolder;
        // A new row is inflated and its child views are kept in a ViewHolder stored as the row's
        // tag, and recycled rows reuse that holder. The click listener is attached only here, so
        // it reads the position from the button's tag, which every bind below rewrites.
        if (convertView == null) {
            viewHolder = new CompletedJobsAdapter.ViewHolder();
            convertView = layoutInflater.inflate(R.layout.list_item_completed_jobs, null);
            viewHolder.jobPhoto = (ImageView) convertView.findViewById(R.id.job_photo);
            viewHolder.jobTitle = (TextView) convertView.findViewById(R.id.job_title);
            viewHolder.jobStatus = (ImageView) convertView.findViewById(R.id.job_status);
            viewHolder.assignToOrCompletedBy = (TextView) convertView.findViewById(R.id.job_assign_to_complete_by);
            viewHolder.feedback = (Button) convertView.findViewById(R.id.job_feedback);
            viewHolder.rateGroup = convertView.findViewById(R.id.job_rate_group);
            viewHolder.rateIcon = (ImageView) convertView.findViewById(R.id.job_rate_icon);
            viewHolder.jobTitle.setTag(VIEW_TAG_CELL, convertView);
            viewHolder.assignToOrCompletedBy.setTag(VIEW_TAG_CELL, convertView);
            convertView.setTag(viewHolder);
            viewHolder.feedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer clickedPos = (Integer) v.getTag();
                    MojobData data = CompletedJobsAdapter.this.getItem(clickedPos);
                    // Only rated jobs with a written comment open the feedback screen; a click on
                    // any other row does nothing.
                    if (data.isHasRate()&&!TextUtils.isEmpty(data.getFeedbackComment())){
                        CompletedJobsAdapter.this.viewFeedback(v.getContext(), data);
                    }
                }
            });
        } else {
            viewHolder = (CompletedJobsAdapter.ViewHolder) convertView.getTag();
        }

        MojobData model = getItem(position);
        // A row with no cover URL shows the default image; otherwise the image loader displays the
        // URL using the options above.
        if (TextUtils.isEmpty(model.getCoverPhotoUrl())) {
            viewHolder.jobPhoto.setImageResource(R.drawable.ic_job_default_img);
        } else {
            ImageLoader.getInstance().displayImage(model.getCoverPhotoUrl(), viewHolder.jobPhoto, options, null);
        }
        viewHolder.jobTitle.setText(model.getTitle());

        // Completed jobs show the completed icon. With no assignee the row shows the plain "marked
        // completed" text. Otherwise it shows the name and the completion date, using the current
        // user's own name when the assignee is the current user, else the mapped name or an empty
        // one.
        if (model.isCompleted()) {
            viewHolder.jobStatus.setImageResource(R.drawable.ic_completed);
            if (TextUtils.isEmpty(model.getAssignToUserId())) {
                viewHolder.assignToOrCompletedBy.setText(R.string.job_mark_completed);
            }else{
                if (me !=null && me.getObjectId().equals(model.getAssignToUserId())) {
                    String myName = ParseUtils.getDisplayParseName(me.getString("firstname"), me.getString("lastname"));
                    // The format string takes the name first and the formatted completion date
                    // second.
                    String displayString = String.format(convertView.getResources().getString(R.string.job_completed_by), myName, formatter.format(model.getCompletedDate()));
                    viewHolder.assignToOrCompletedBy.setText(displayString);
                } else {
                    String byName;
                    if (assignToUserIdNameMapping.containsKey(model.getAssignToUserId())) {
                        byName = assignToUserIdNameMapping.get(model.getAssignToUserId());
                    } else {
                        byName = "";
                    }

                    String displayString = String.format(convertView.getResources().getString(R.string.job_completed_by), byName, formatter.format(model.getCompletedDate()));
                    LoggingUtils.error("","displayString:" + displayString);
                    viewHolder.assignToOrCompletedBy.setText(displayString);
                }
            }

        } else {
            // Jobs not completed show "assigned to" with the current user's name or the mapped
            // assignee name, and a cancelled or assigned icon depending on isCancelled.
            if (me !=null && me.getObjectId().equals(model.getAssignToUserId())) {
                String myName = ParseUtils.getDisplayParseName(me.getString("firstname"), me.getString("lastname"));
                String displayString = String.format(convertView.getResources().getString(R.string.job_assigned_to), myName);
                viewHolder.assignToOrCompletedBy.setText(displayString);
            } else {
                String assigneeName = assignToUserIdNameMapping.containsKey(model.getAssignToUserId())
                        ? assignToUserIdNameMapping.get(model.getAssignToUserId()) : "";
                String displayString = String.format(convertView.getResources().getString(R.string.job_assigned_to), assigneeName);
                viewHolder.assignToOrCompletedBy.setText(displayString);
            }
            viewHolder.jobStatus.setImageResource(model.isCancelled()?R.drawable.ic_cancelled:R.drawable.ic_assigned_to);
        }

        // Rated jobs show the positive or negative icon and label, and the label gains " >" when a
        // comment exists, matching the rows that respond to a click. Unrated jobs hide the icon
        // and show the awaiting text.
        if (model.isHasRate()) {
            viewHolder.rateIcon.setVisibility(View.VISIBLE);
            if (model.isFeedbackPositive()){
                viewHolder.rateIcon.setImageResource(R.drawable.ic_rating_yes_pressed);
            }else {
                viewHolder.rateIcon.setImageResource(R.drawable.ic_rating_no_pressed);
            }
            if (TextUtils.isEmpty(model.getFeedbackComment())) {
                int resId;
                if (model.isFeedbackPositive()){
                    resId = R.string.job_feedback_positive;
                }else {
                    resId = R.string.job_feedback_negative;
                }
                viewHolder.feedback.setText(""+convertView.getResources().getString(resId));
            }else {
                int resId = model.isFeedbackPositive() ? R.string.job_feedback_positive : R.string.job_feedback_negative;
                viewHolder.feedback.setText(convertView.getResources().getString(resId) + " >");
            }
        } else {
            viewHolder.rateIcon.setVisibility(View.GONE);
            viewHolder.feedback.setText(convertView.getResources().getString(R.string.job_feedback_awaiting));
        }

        // Positions are set on every bind because a recycled row still carries the tags of the row
        // it showed before.
        viewHolder.feedback.setTag(position);
        viewHolder.assignToOrCompletedBy.setTag(position);
        viewHolder.jobTitle.setTag(position);

        return convertView;
    }

    void viewFeedback(Context context, MojobData mojobData) {
        Intent toViewFeedback = new Intent(context, RateUserActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the start work even when the button's context is not an
        // activity. The job travels as JSON along with a read-only flag.
        toViewFeedback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        toViewFeedback.putExtra("RateUserActivity.Intent.DATA", JSONParser.toJson(mojobData));
        toViewFeedback.putExtra("SelectDismissActivity.Intent.READ_ONLY", true);
        context.startActivity(toViewFeedback);
    }

    /**
     * Rebuilds the list from every job whose id differs from jobId, keeping the rest in order, so
     * duplicates of that id all go. The caller must still notify the list.
     */
    public void deleteById(String jobId){
        List<MojobData> copyOfJobs = new ArrayList<>();
        for (MojobData data : items){
            if (!data.getJobId().equals(jobId)){
               copyOfJobs.add(data);
            }
        }
        items.clear();
        items.addAll(copyOfJobs);
    }

    /**
     * Child views of one row, looked up once when the row is inflated and reused on each rebind.
     */
    static class ViewHolder {
        ImageView jobPhoto;
        TextView jobTitle;
        TextView assignToOrCompletedBy;
        ImageView jobStatus;
        Button feedback;
        View rateGroup;
        ImageView rateIcon;
    }
}
