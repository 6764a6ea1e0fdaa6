/*
 * Mutable pair of a category key and a gallery photo resource id; ImageViewerActivity parses it
 * from JSON, fills in the photo id and posts it.
 */
package com.elbevo.android.app.post;

public class GalleryData {

    /**
     * Intent extra key under which ImageViewerActivity reads this object as a JSON string.
     */
    public static final String INENT_KEY_GALLERYDATA = "GalleryData.Intent";
    private String categoryKey;

    private int gallaryPhotoResId;

    public String getCategoryKey() {
        return categoryKey;
    }

    public void setCategoryKey(String categoryKey) {
        this.categoryKey = categoryKey;
    }

    public int getGallaryPhotoResId() {
        return gallaryPhotoResId;
    }

    public void setGallaryPhotoResId(int gallaryPhotoResId) {
        this.gallaryPhotoResId = gallaryPhotoResId;
    }
}
