/*
 * Lists the job categories a search can start from, with one row per category showing an icon, a
 * localized name and, in check mode, a checkbox. A static block fills lookup tables keyed by
 * category string (name string resources, icon drawables and numeric indexes) and builds the
 * sorted list of keys the rows show. Static helpers convert between keys, indexes and string
 * resource ids for callers such as SearchActivity. Each adapter instance keeps its own set of
 * checked keys: the row checkboxes update it, setCheckedKeyIndexes replaces it and getCheckedKeys
 * reads it. All tables are shared by every instance and filled once when the class loads.
 */
package com.elbevo.android.app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elbevo.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CategoryAdapter extends BaseAdapter {
    /**
     * The keys shown as rows. Only the z2xx keys go in, so the older keys still resolve through
     * the maps but never appear in the list.
     */
    static List<String> categories = new ArrayList<String>();
    private static Map<String, Integer> mutableIndexKeyMap = new HashMap<String, Integer>();
    /**
     * A read-only view of mutableIndexKeyMap, so outside code sees the indexes filled in below but
     * cannot change them.
     */
    public static final Map<String, Integer> categoryIndexMap = Collections.unmodifiableMap(mutableIndexKeyMap);
    private static Map<String, Integer> categoryStringKeyNameMap = new HashMap<String, Integer>();
    /**
     * Holds only the z2xx keys. It is merged into categoryStringKeyNameMap and also supplies the
     * row list.
     */
    private static Map<String, Integer> categoryStringKeyNameMapV2 = new HashMap<String, Integer>();
    private static Map<String, Integer> categoryStringKeyIconMap;
    LayoutInflater mLayoutInflater;
    private boolean isCheckMode;
    /**
     * The checked state is stored by key, not by position, so it survives sorting and row
     * recycling.
     */
    private Set<String> checkedKeys = new HashSet<String>();

    static {
        categoryStringKeyNameMap.put("animal-care", R.string.category_animal_care);
        categoryStringKeyNameMap.put("child-elderly-care", R.string.category_child_elderly_care);
        categoryStringKeyNameMap.put("computer-it", R.string.category_computer_it);
        categoryStringKeyNameMap.put("design-marketing-sales", R.string.category_design_marketing_sales);
        categoryStringKeyNameMap.put("driving-transportation", R.string.category_driving_transportation);
        categoryStringKeyNameMap.put("event-staffing", R.string.category_event_staffing);
        categoryStringKeyNameMap.put("food-service", R.string.category_food_service);
        categoryStringKeyNameMap.put("fun-bizarre", R.string.category_fun_bizarre);
        categoryStringKeyNameMap.put("housework-outdoorwork", R.string.category_housework_outdoor_work);
        categoryStringKeyNameMap.put("music-photo-entertainment", R.string.category_music_photo_entertainment);
        categoryStringKeyNameMap.put("research-consultancy", R.string.category_research_consultancy);
        categoryStringKeyNameMap.put("tax-legal", R.string.category_tax_legal);
        categoryStringKeyNameMap.put("teaching", R.string.category_teaching);
        categoryStringKeyNameMap.put("volunteering", R.string.category_volunteering);
        categoryStringKeyNameMap.put("z-others", R.string.category_others);

        categoryStringKeyNameMapV2.put("z201-campus-tasks", R.string.category_20_campus_tasks);
        categoryStringKeyNameMapV2.put("z202-internships", R.string.category_20_internship);
        categoryStringKeyNameMapV2.put("z203-tutoring-teaching", R.string.category_20_tutoring);
        categoryStringKeyNameMapV2.put("z204-fix-it", R.string.category_20_fix_it);
        categoryStringKeyNameMapV2.put("z205-hotel-tourism", R.string.category_20_hotel);
        categoryStringKeyNameMapV2.put("z206-restaurant-bar", R.string.category_20_restaurant);
        categoryStringKeyNameMapV2.put("z207-event-catering", R.string.category_20_event);
        categoryStringKeyNameMapV2.put("z208-writing-editing", R.string.category_20_writing);
        categoryStringKeyNameMapV2.put("z209-delivery-transportation", R.string.category_20_delivery);
        categoryStringKeyNameMapV2.put("z210-home-garden", R.string.category_20_home);
        categoryStringKeyNameMapV2.put("z211-administration-support", R.string.category_20_administration);
        categoryStringKeyNameMapV2.put("z212-computers-it", R.string.category_20_computer);
        categoryStringKeyNameMapV2.put("z213-volunteering-ngo", R.string.category_20_ngo);
        categoryStringKeyNameMapV2.put("z214-finance-accounting", R.string.category_20_finance);
        categoryStringKeyNameMapV2.put("z215-tax-legal", R.string.category_20_tax);
        categoryStringKeyNameMapV2.put("z216-design-marketing", R.string.category_20_design);
        categoryStringKeyNameMapV2.put("z217-entertainment-acting", R.string.category_20_entertainment);
        categoryStringKeyNameMapV2.put("z218-sports-personal", R.string.category_20_sports);
        categoryStringKeyNameMapV2.put("z219-beauty-personal", R.string.category_20_beauty);
        categoryStringKeyNameMapV2.put("z220-child-elderly", R.string.category_20_child);
        categoryStringKeyNameMapV2.put("z221-animal-care", R.string.category_20_animal);
        categoryStringKeyNameMapV2.put("z222-other", R.string.category_20_other);

        // After this merge the name map covers both the older keys and the z2xx keys, so name
        // lookups work for either set.
        categoryStringKeyNameMap.putAll(categoryStringKeyNameMapV2);

        categories.addAll(categoryStringKeyNameMapV2.keySet());

        //ko = Korean, no = Norwegian, nb = Norwegian Bokmål,
        String sysLang = Locale.getDefault().getLanguage();
        // Only the language code "nb" changes the order. Every other language code, including
        // "no", sorts the keys plainly.
        final boolean isNorwegian = "nb".equalsIgnoreCase(sysLang);
        final Map<String, String> norwegianSortKeys = new HashMap<String, String>();
        if (isNorwegian) {
            norwegianSortKeys.put("z209-delivery-transportation", "z000z209-delivery-transportation");
            norwegianSortKeys.put("z203-tutoring-teaching", "z001z203-tutoring-teaching");
            norwegianSortKeys.put("z210-home-garden", "z002z210-home-garden");
        }
        // Keys are sorted by their own string, so z201 to z222 come out in numeric order. Under
        // "nb", three keys are compared through a prefixed replacement key. "z000z209..." sorts
        // before "z201..." because '0' is less than '2', so the order begins z209, z203, z210,
        // then z201, z202, z204 and onward.
        Collections.sort(categories, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                String left = norwegianSortKeys.containsKey(lhs) ? norwegianSortKeys.get(lhs) : lhs;
                String right = norwegianSortKeys.containsKey(rhs) ? norwegianSortKeys.get(rhs) : rhs;
                return left.compareTo(right);
            }
        });


        // Icons cover both key sets, like the merged name map. getView needs an entry here for
        // every key in categories.
        categoryStringKeyIconMap = new HashMap<String, Integer>();
        categoryStringKeyIconMap.put("animal-care", R.drawable.button_selector_animal_care);
        categoryStringKeyIconMap.put("child-elderly-care", R.drawable.button_selector_child_elderly_care);
        categoryStringKeyIconMap.put("computer-it", R.drawable.button_selector_computer_it);
        categoryStringKeyIconMap.put("design-marketing-sales", R.drawable.button_selector_design_marketing_sales);
        categoryStringKeyIconMap.put("driving-transportation", R.drawable.button_selector_driving_transportation);
        categoryStringKeyIconMap.put("event-staffing", R.drawable.button_selector_event_staffing);
        categoryStringKeyIconMap.put("food-service", R.drawable.button_selector_food_service);
        categoryStringKeyIconMap.put("fun-bizarre", R.drawable.button_selector_fun_bizzare);
        categoryStringKeyIconMap.put("housework-outdoorwork", R.drawable.button_selector_housework);
        categoryStringKeyIconMap.put("music-photo-entertainment", R.drawable.button_selector_music_photo);
        categoryStringKeyIconMap.put("research-consultancy", R.drawable.button_selector_research);
        categoryStringKeyIconMap.put("tax-legal", R.drawable.button_selector_tax);
        categoryStringKeyIconMap.put("teaching", R.drawable.button_selector_teaching);
        categoryStringKeyIconMap.put("volunteering", R.drawable.button_selector_volunteering);
        categoryStringKeyIconMap.put("z-others", R.drawable.button_selector_others);

        categoryStringKeyIconMap.put("z201-campus-tasks", R.drawable.button_selector_20_campus);
        categoryStringKeyIconMap.put("z202-internships", R.drawable.button_selector_20_internship);
        categoryStringKeyIconMap.put("z203-tutoring-teaching", R.drawable.button_selector_20_tutoring);
        categoryStringKeyIconMap.put("z204-fix-it", R.drawable.button_selector_20_fixit);
        categoryStringKeyIconMap.put("z205-hotel-tourism", R.drawable.button_selector_20_hotel);
        categoryStringKeyIconMap.put("z206-restaurant-bar", R.drawable.button_selector_20_restaurant);
        categoryStringKeyIconMap.put("z207-event-catering", R.drawable.button_selector_20_event);
        categoryStringKeyIconMap.put("z208-writing-editing", R.drawable.button_selector_20_editing);
        categoryStringKeyIconMap.put("z209-delivery-transportation", R.drawable.button_selector_20_delivery);
        categoryStringKeyIconMap.put("z210-home-garden", R.drawable.button_selector_20_home);
        categoryStringKeyIconMap.put("z211-administration-support", R.drawable.button_selector_20_administration);
        categoryStringKeyIconMap.put("z212-computers-it", R.drawable.button_selector_20_computer);
        categoryStringKeyIconMap.put("z213-volunteering-ngo", R.drawable.button_selector_20_ngo);
        categoryStringKeyIconMap.put("z214-finance-accounting", R.drawable.button_selector_20_finance);
        categoryStringKeyIconMap.put("z215-tax-legal", R.drawable.button_selector_20_tax);
        categoryStringKeyIconMap.put("z216-design-marketing", R.drawable.button_selector_20_design);
        categoryStringKeyIconMap.put("z217-entertainment-acting", R.drawable.button_selector_20_entertainment);
        categoryStringKeyIconMap.put("z218-sports-personal", R.drawable.button_selector_20_sports);
        categoryStringKeyIconMap.put("z219-beauty-personal", R.drawable.button_selector_20_beauty);
        categoryStringKeyIconMap.put("z220-child-elderly", R.drawable.button_selector_20_child_care);
        categoryStringKeyIconMap.put("z221-animal-care", R.drawable.button_selector_20_animal_care);
        categoryStringKeyIconMap.put("z222-other", R.drawable.button_selector_20_other);


        // The older keys take indexes 0 to 14 and the z2xx keys take 201 to 222, so the two ranges
        // never collide and each index maps back to exactly one key.
        mutableIndexKeyMap.put("animal-care", 0);
        mutableIndexKeyMap.put("child-elderly-care", 1);
        mutableIndexKeyMap.put("computer-it", 2);
        mutableIndexKeyMap.put("design-marketing-sales", 3);
        mutableIndexKeyMap.put("driving-transportation", 4);
        mutableIndexKeyMap.put("event-staffing", 5);
        mutableIndexKeyMap.put("food-service", 6);
        mutableIndexKeyMap.put("fun-bizarre", 7);
        mutableIndexKeyMap.put("housework-outdoorwork", 8);
        mutableIndexKeyMap.put("music-photo-entertainment", 9);
        mutableIndexKeyMap.put("research-consultancy", 10);
        mutableIndexKeyMap.put("tax-legal", 11);
        mutableIndexKeyMap.put("teaching", 12);
        mutableIndexKeyMap.put("volunteering", 13);
        mutableIndexKeyMap.put("z-others", 14);

        mutableIndexKeyMap.put("z201-campus-tasks", 201);
        mutableIndexKeyMap.put("z202-internships", 202);
        mutableIndexKeyMap.put("z203-tutoring-teaching", 203);
        mutableIndexKeyMap.put("z204-fix-it", 204);
        mutableIndexKeyMap.put("z205-hotel-tourism", 205);
        mutableIndexKeyMap.put("z206-restaurant-bar", 206);
        mutableIndexKeyMap.put("z207-event-catering", 207);
        mutableIndexKeyMap.put("z208-writing-editing", 208);
        mutableIndexKeyMap.put("z209-delivery-transportation", 209);
        mutableIndexKeyMap.put("z210-home-garden", 210);
        mutableIndexKeyMap.put("z211-administration-support", 211);
        mutableIndexKeyMap.put("z212-computers-it", 212);
        mutableIndexKeyMap.put("z213-volunteering-ngo", 213);
        mutableIndexKeyMap.put("z214-finance-accounting", 214);
        mutableIndexKeyMap.put("z215-tax-legal", 215);
        mutableIndexKeyMap.put("z216-design-marketing", 216);
        mutableIndexKeyMap.put("z217-entertainment-acting", 217);
        mutableIndexKeyMap.put("z218-sports-personal", 218);
        mutableIndexKeyMap.put("z219-beauty-personal", 219);
        mutableIndexKeyMap.put("z220-child-elderly", 220);
        mutableIndexKeyMap.put("z221-animal-care", 221);
        mutableIndexKeyMap.put("z222-other", 222);
    }

    public CategoryAdapter(LayoutInflater layoutInflater) {
        this.mLayoutInflater = layoutInflater;
    }

    /**
     * Scans linearly for the key whose index equals value, comparing int values rather than
     * Integer identity. For example, 209 gives "z209-delivery-transportation", and an index not in
     * the map gives an empty string.
     */
    public static final String getCategoryKeyByCategoryIndex(Integer value) {
        for (Map.Entry<String, Integer> entry : mutableIndexKeyMap.entrySet()) {
            if (entry.getValue().intValue() == value.intValue()) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * An unknown or null key gives 0, which is also the index of "animal-care", so a caller cannot
     * tell a miss from that category.
     */
    public static final Integer getCategoryIndexByCategoryKey(String categoryKey) {
        return mutableIndexKeyMap.containsKey(categoryKey) ? mutableIndexKeyMap.get(categoryKey) : 0;
    }

    /**
     * Searches the merged name map, so both older and z2xx resource ids resolve. An id that is not
     * found gives an empty string.
     */
    public static final String getCategoryKeyByCategoryStringResId(int categoryStringResId) {
        for (Map.Entry<String, Integer> entry : categoryStringKeyNameMap.entrySet()) {
            if (entry.getValue() == categoryStringResId) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The key must be in the merged name map: a missing key yields null, and unboxing null to int
     * throws NullPointerException.
     */
    public static final int getCategoryStringResIdByCategoryKey(String categoryKey) {
        return categoryStringKeyNameMap.get(categoryKey);
    }

    /**
     * The same rule applies here, checked against the icon map.
     */
    public static final int getCategoryImageResIdByCategoryKey(String categoryKey) {
        return categoryStringKeyIconMap.get(categoryKey);
    }

    /**
     * Unlike the two int lookups above, an unknown key gives an empty string instead of throwing.
     */
    public static final String getLocalizedStringByCategoryKey(Context context, String categoryKey) {
        return categoryStringKeyNameMap.containsKey(categoryKey) ? context.getString(categoryStringKeyNameMap.get(categoryKey)) : "";
    }

    /**
     * Returns a copy, so callers can change the result without touching the adapter's state.
     */
    public Set<String> getCheckedKeys() {
        return new HashSet<String>(this.checkedKeys);
    }

    /**
     * Replaces the whole checked set. An index with no key adds an empty string, which matches no
     * row. Rows read this set only when getView binds them.
     */
    public void setCheckedKeyIndexes(List<Integer> keyIndexes) {
        this.checkedKeys.clear();
        for (Integer aIndex : keyIndexes) {
            checkedKeys.add(getCategoryKeyByCategoryIndex(aIndex));
        }
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public String getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the id, since the list is fixed once the class has loaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.list_item_search_category, null);
            viewHolder.iconView = (TextView) convertView.findViewById(R.id.search_category_icon);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.search_category_text);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.category_skill_check);
            // The listener is attached once per inflated row and reads the position from the
            // checkbox tag. A recycled row therefore updates the key for whatever position it
            // shows at the time of the click.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Integer position = (Integer) buttonView.getTag();
                    String nameKey = categories.get(position);
                    if (isChecked) {
                        checkedKeys.add(nameKey);
                    } else {
                        checkedKeys.remove(nameKey);
                    }
                }
            });
            // Visibility is set only when a row is inflated, and a recycled row keeps the value it
            // got then.
            viewHolder.checkBox.setVisibility(isCheckMode() ? View.VISIBLE : View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String nameKey = categories.get(position);
        // Every key in categories has an icon and a name entry from the static block, so these
        // lookups find a value.
        viewHolder.iconView.setBackgroundResource(categoryStringKeyIconMap.get(nameKey));
        viewHolder.textView.setText(categoryStringKeyNameMap.get(nameKey));
        // The tag must be set before setChecked below, because setChecked fires the listener and
        // the listener reads this tag. With the current position set, the listener re-adds or
        // removes the same key, leaving the set unchanged.
        viewHolder.checkBox.setTag(position);
        // The checked state is bound only in check mode.
        if (isCheckMode()) {
            if (this.checkedKeys.contains(nameKey)) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        }
        return convertView;
    }

    public boolean isCheckMode() {
        return isCheckMode;
    }

    public void setCheckMode(boolean isCheckMode) {
        this.isCheckMode = isCheckMode;
    }

    /**
     * Caches a row's three views in the row's tag, so binding a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView iconView;
        TextView textView;
        CheckBox checkBox;
    }
}
