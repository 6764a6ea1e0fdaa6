/*
 * Checks the lookup tables behind job cards and pickers, with no backend: category keys, indexes
 * and name resources converting into one another, the category list adapter, currency amounts and
 * per-language currency order, and duration labels. A plain Application is configured, so the
 * app's own application class does not start; strings are read through that application's
 * resources.
 */
package com.elbevo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.elbevo.android.R;
import com.elbevo.android.app.home.MojobCurrency;
import com.elbevo.android.app.post.JobDuration;
import com.elbevo.android.app.post.MojobPublishCurrency;
import com.elbevo.android.app.search.CategoryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;

/** The category, currency and duration catalogues the feed and post screens show. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedRulesTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void categoryKeysIndexesAndNamesMapBothWays() {
        // Each key must survive key to index to key and key to name resource to key, and its
        // localized name must equal the resource string.
        for (String key : CategoryAdapter.categoryIndexMap.keySet()) {
            int index = CategoryAdapter.getCategoryIndexByCategoryKey(key);
            assertEquals(key, CategoryAdapter.getCategoryKeyByCategoryIndex(index));
            int name = CategoryAdapter.getCategoryStringResIdByCategoryKey(key);
            assertEquals(key, CategoryAdapter.getCategoryKeyByCategoryStringResId(name));
            assertEquals(app.getString(name), CategoryAdapter.getLocalizedStringByCategoryKey(app, key));
        }
        // The map holds 37 keys, old and current, while the adapter below offers only 22 of them.
        assertEquals(37, CategoryAdapter.categoryIndexMap.size());
        // Old index 14 is "others", with its name (it had none).
        assertEquals("z-others", CategoryAdapter.getCategoryKeyByCategoryIndex(14));
        assertEquals("Others", CategoryAdapter.getLocalizedStringByCategoryKey(app, "z-others"));
        // Index 12 maps to an old key, while 209 maps to a current key named "Delivery".
        assertEquals("teaching", CategoryAdapter.getCategoryKeyByCategoryIndex(12));
        assertEquals("Delivery", CategoryAdapter.getLocalizedStringByCategoryKey(app,
                CategoryAdapter.getCategoryKeyByCategoryIndex(209)));
        // Unknown inputs give empty or zero results: index 99 gives "", an unknown key gives index
        // 0, and an empty key gives an empty name.
        assertEquals("", CategoryAdapter.getCategoryKeyByCategoryIndex(99));
        assertEquals(0, (int) CategoryAdapter.getCategoryIndexByCategoryKey("no-such"));
        assertEquals("", CategoryAdapter.getLocalizedStringByCategoryKey(app, ""));

        // The list offers the 22 current categories, sorted by key; skills are checked by index.
        CategoryAdapter adapter = new CategoryAdapter(LayoutInflater.from(app));
        assertEquals(22, adapter.getCount());
        assertEquals("z201-campus-tasks", adapter.getItem(0));
        assertEquals("z222-other", adapter.getItem(21));
        // Indexes of both kinds turn into keys: old 14 and current 209.
        adapter.setCheckedKeyIndexes(Arrays.asList(14, 209));
        assertEquals(new HashSet<>(Arrays.asList("z-others", "z209-delivery-transportation")),
                adapter.getCheckedKeys());
    }

    @Test
    public void currenciesShowSymbolAmountOrNegotiableAndListOwnCurrencyFirst() {
        Resources res = app.getResources();
        // Amounts show the symbol, a space and two decimals; 0.009 and -5 both read "Negotiable".
        assertEquals("€ 12.50", MojobCurrency.getDisplayCurrency(res, MojobCurrency.EUR, 12.5));
        assertEquals("kr 3.00", MojobCurrency.getDisplayCurrency(res, MojobCurrency.NOK, 3));
        assertEquals("Negotiable", MojobCurrency.getDisplayCurrency(res, MojobCurrency.USD, 0.009));
        assertEquals("Negotiable", MojobCurrency.getDisplayCurrency(res, MojobCurrency.USD, -5));
        // This loop only checks that every currency formats without throwing.
        for (MojobCurrency currency : MojobCurrency.values()) {
            MojobCurrency.getDisplayCurrency(res, currency, 1);
        }

        // Each pair is a language code and the currency its list must start with; "fr" and "zh-CN"
        // start with EUR, like "es".
        String[][] firsts = {{"zh", "RMB"}, {"en", "USD"}, {"es", "EUR"}, {"nb", "NOK"}, {"da", "DKK"},
                {"sv", "SEK"}, {"hi", "INR"}, {"tl", "PHP"}, {"th", "THB"}, {"id", "IDR"}, {"ms", "MYR"},
                {"fr", "EUR"}, {"zh-CN", "EUR"}};
        for (String[] first : firsts) {
            MojobPublishCurrency[] list = MojobPublishCurrency.getCurrencies(first[0]);
            assertEquals(first[0], first[1], list[0].getCurrency().name());
            EnumSet<MojobCurrency> all = EnumSet.noneOf(MojobCurrency.class);
            for (MojobPublishCurrency c : list) {
                all.add(c.getCurrency());
            }
            // Every list has 14 entries and together they cover every MojobCurrency value.
            assertEquals(first[0], 14, list.length);
            assertEquals(first[0], EnumSet.allOf(MojobCurrency.class), all);
        }
        assertEquals("NOK (kr)", app.getString(MojobPublishCurrency.getCurrencies("nb")[0].getCurrencyStringResId()));
        // getCurency finds a currency's entry in the es list; NOK is its second, and null falls
        // back to the first.
        assertSame(MojobPublishCurrency.currencies_es[1], MojobPublishCurrency.getCurency(MojobCurrency.NOK));
        assertSame(MojobPublishCurrency.currencies_es[0], MojobPublishCurrency.getCurency(null));
    }

    @Test
    public void durationsShowTheirKindOrDate() {
        Resources res = app.getResources();
        // Each named kind lines up with its string resource at the same index in names.
        long[] kinds = {JobDuration.ASAP, JobDuration.TO_BE_DECIDED, JobDuration.SECONDS_IN_DAY,
                JobDuration.SECONDS_IN_2_DAYS, JobDuration.SECONDS_IN_3_DAYS, JobDuration.SECONDS_IN_4_DAYS,
                JobDuration.SECONDS_IN_5_DAYS, JobDuration.SECONDS_IN_6_DAYS, JobDuration.SECONDS_IN_7_DAYS,
                JobDuration.SECONDS_IN_2_WEEKS, JobDuration.SECONDS_IN_MONTH, JobDuration.SECONDS_IN_3_MONTH,
                JobDuration.SECONDS_IN_6_MONTH, JobDuration.SECONDS_IN_YEAR};
        int[] names = {R.string.duration_asap, R.string.duration_tbd, R.string.duration_1_day,
                R.string.duration_2_day, R.string.duration_3_day, R.string.duration_4_day,
                R.string.duration_5_day, R.string.duration_6_day, R.string.duration_1_week,
                R.string.duration_2_week, R.string.duration_1_month, R.string.duration_3_month,
                R.string.duration_6_month, R.string.duration_1_year};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(res.getString(names[i]), JobDuration.getDisplayDuration(res, kinds[i]));
        }
        // A raw 604800 s equals a week and reads "1 week".
        assertEquals("1 week", JobDuration.getDisplayDuration(res, 604800));
        // 129600 s, a day and a half, matches no kind and reads as empty.
        assertEquals("", JobDuration.getDisplayDuration(res, 129600));
        // Past the threshold a duration is an end date in epoch seconds (12:26 UTC that day).
        assertEquals("2020/09/13", JobDuration.getDisplayDuration(res, 1600000000L));
    }
}
