package com.elbevo.android.app.search;

import android.app.SearchManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseActivity;

/**
 * Base of the screens with a search box in the action bar. A query typed there reaches the
 * activity the manifest names for this one as an ACTION_SEARCH intent.
 */
public abstract class SearchBaseActivity extends BaseActivity {

    /**
     * Subclasses that inflate their own R.id.action_search item call this afterwards; for the
     * others it adds the item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem == null) {
            getMenuInflater().inflate(R.menu.search_keyword, menu);
            searchItem = menu.findItem(R.id.action_search);
        }
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        ((SearchView) searchItem.getActionView()).setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        return super.onCreateOptionsMenu(menu);
    }
}
