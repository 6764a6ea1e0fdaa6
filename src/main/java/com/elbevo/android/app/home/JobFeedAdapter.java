/*
 * Backs a job list view with an ordered list of MojobData and a set of job ids that drops
 * duplicate additions. Callers fill it through updateItems or addItems, may call updateProximity
 * with the user's location to fill each item's distance, and register poster names with addUser.
 * getView then reads all of this to bind each row's distance, photo, price, title and
 * poster/duration line. items and jobIds change together in the clear, update, add and delete
 * methods, and getView also adds each bound row's id to jobIds.
 */
package com.elbevo.android.app.home;

import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbevo.android.R;
import com.elbevo.android.app.post.JobDuration;
import com.elbevo.android.app.post.MojobGalleryActivity;
import com.elbevo.android.app.search.CategoryAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.parse.ParseGeoPoint;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JobFeedAdapter extends BaseAdapter {

	private static final String KM_UNIT = "km";
	private List<MojobData> items = new ArrayList<MojobData>();
	private LayoutInflater layoutInflater;
	/**
	 * Ids already held. addItems checks this set to skip duplicates, and getView also adds the id
	 * of every row it binds.
	 */
	private Set<String> jobIds = new HashSet<String>();
	/**
	 * getView reads this only for non-company jobs. Because it is a Hashtable, putting a null user
	 * id or name throws NullPointerException.
	 */
	private Map<String, String> userIdNameMapping = new Hashtable<String, String>();
	DisplayImageOptions options;

	public JobFeedAdapter(LayoutInflater layoutInflater) {

		this.layoutInflater = layoutInflater;
		this.options = new DisplayImageOptions.Builder().cacheOnDisk(true)
				.considerExifParams(true).build();
	}

	public Set<String> getJobIds() {
		return jobIds;
	}

	/**
	 * Maps a user id to the name shown next to that user's jobs
	 * 
	 * @return number of mapped users
	 */
	public int addUser(String userId, String name) {
		// Putting an id that is already mapped replaces its name, so the returned count does not
		// grow.
		userIdNameMapping.put(userId, name);
		return userIdNameMapping.size();
	}

	public void clearItems() {
		items.clear();
		jobIds.clear();
	}

	/**
	 * Clear then add back up to date items
	 */
	public void updateItems(List<MojobData> updatedItems) {

		items.clear();
		jobIds.clear();
		addItems(updatedItems);
	}

	/**
	 * Add only the items whose jobId is not present yet
	 */
	public void addItems(List<MojobData> updatedItems) {

		// jobIds grows inside the loop, so duplicates within a single call are dropped too: adding
		// [A, B, A] to an empty adapter leaves [A, B].
		for (MojobData data : updatedItems) {
			if (!jobIds.contains(data.getJobId())) {
				items.add(data);
				jobIds.add(data.getJobId());
			}
		}
	}

	/**
	 * Sets each item's distance in kilometres to the given location, or 0 when the item has no geo
	 * point, and keeps the list order. userCurrentLocation must be non-null whenever any item has
	 * a geo point.
	 */
	@SuppressWarnings("boxing")
	public void updateProximity(Location userCurrentLocation) {

		List<MojobData> updateItemList = new ArrayList<MojobData>(items);
		for (int i = 0, size = updateItemList.size(); i < size; i++) {
			MojobData anItem = updateItemList.get(i);
			if (anItem.geoPoint == null) {
				anItem.setDistanceInKm(0);
			} else {
				anItem.setDistanceInKm(anItem.geoPoint
						.distanceInKilometersTo(new ParseGeoPoint(
								userCurrentLocation.getLatitude(),
								userCurrentLocation.getLongitude())));
			}
		}
		// The copy holds the same objects, so clearing and re-adding leaves the same items in the
		// same order.
		items.clear();
		items.addAll(updateItemList);
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public MojobData getItem(int position) {

		return items.get(position);
	}

	/**
	 * Ids are just positions, so a row's id changes when items are added before it or deleted.
	 */
	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Reuses convertView through the ViewHolder stored in its tag, and inflates list_item_job only
	 * when no row is offered for reuse.
	 */
	@SuppressWarnings("boxing")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.list_item_job, null);
			holder.distance = (TextView) convertView
					.findViewById(R.id.job_distance);
			holder.jobPhoto = (ImageView) convertView
					.findViewById(R.id.job_photo);
			holder.jobPrice = (TextView) convertView
					.findViewById(R.id.job_price_tag);
			holder.jobTimeDuration = (TextView) convertView
					.findViewById(R.id.job_poster_duration);
			holder.jobTitle = (TextView) convertView
					.findViewById(R.id.job_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MojobData model = getItem(position);

		// Shows one decimal and the km unit, so 3.456 becomes "3.5 km", and an item never passed
		// through updateProximity shows "0.0 km". String.format uses the default locale, so the
		// decimal separator may be a comma.
		holder.distance.setText(String.format("%.1f %s",
				model.getDistanceInKm(), KM_UNIT));
		jobIds.add(model.getJobId());
		// Clears a reused row's previous picture before a new one is chosen or loaded.
		holder.jobPhoto.setImageBitmap(null);
		holder.jobPhoto.setImageResource(R.drawable.ic_job_default_img);
		// Without a cover URL, the row uses the category's default photo and falls back to the
		// generic image when that lookup yields 0.
		if (TextUtils.isEmpty(model.getCoverPhotoUrl())) {
			int catIdx = model.getCategoryIndex();
			String catKey = CategoryAdapter
					.getCategoryKeyByCategoryIndex(catIdx);
			int defaultcatPhoto = MojobGalleryActivity.GalleryAdapter
					.getDefaultCategoryPhotoResId(catKey);
			holder.jobPhoto
					.setImageResource((defaultcatPhoto == 0) ? R.drawable.ic_job_default_img
							: defaultcatPhoto);
		} else {
			// Picasso scales the image to 640x358 and center-crops it, showing the generic image
			// while loading and on error.
			Picasso.with(convertView.getContext()).load(model.getCoverPhotoUrl())
					.placeholder(R.drawable.ic_job_default_img).error(R.drawable.ic_job_default_img).resize(640, 358)
					.centerCrop().into(holder.jobPhoto, new Callback() {

						@Override
						public void onSuccess() {
						}

						@Override
						public void onError() {
						}
					});

		}

		Resources res = convertView.getResources();
		// Company jobs read "companyName, duration". Other jobs prefix the poster name from
		// userIdNameMapping, show only the duration when the user id is not mapped, and stay blank
		// while no user has been added.
		if (model.isCompanyJob()) {
			holder.jobTimeDuration.setText(model.getCompanyName() + ", "
					+ JobDuration.getDisplayDuration(res, model.getDuration()));
		} else {
			if (userIdNameMapping.isEmpty()) {

				holder.jobTimeDuration.setText("");
			} else {
				String jobUser = userIdNameMapping.get(model.getUserId());
				holder.jobTimeDuration
						.setText((jobUser == null ? "" : jobUser + ", ")
								+ JobDuration.getDisplayDuration(res,
										model.getDuration()));
			}
		}
		holder.jobPrice.setText(model.getPrice());
		holder.jobTitle.setText(model.getTitle());
		return convertView;
	}

	/**
	 * Removes every item with this id and forgets the id, so a later addItems can add it again.
	 */
	public void deleteById(String jobId) {

		List<MojobData> data = new ArrayList<MojobData>();
		for (MojobData item : items) {
			if (!item.getJobId().equals(jobId)) {
				data.add(item);
			}
		}

		jobIds.remove(jobId);
		items.clear();
		items.addAll(data);
	}

	static class ViewHolder {

		ImageView jobPhoto;
		TextView distance;
		TextView jobTitle;
		TextView jobPrice;
		TextView jobTimeDuration;
	}
}
