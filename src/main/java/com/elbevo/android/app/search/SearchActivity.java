/*
 * Shows the category list for starting a search. When the adapter is in check mode, a row click
 * toggles that row's checkbox, and the checkbox listener updates the adapter's checked keys.
 * Otherwise the click turns the row's key into its numeric index and opens SearchResultActivity
 * with a SearchData, sent as JSON, that holds an empty keyword and that index.
 */
package com.elbevo.android.app.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elbevo.android.R;
import com.elbevo.android.util.JSONParser;

public class SearchActivity extends SearchBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews runs, because setupViews looks up the category
        // list by id.
        setContentView(R.layout.fragment_search);
        super.setupActionBar();
        setupViews();
    }

    void setupViews() {
        setTitle(R.string.action_search);
        final CategoryAdapter adapter = new CategoryAdapter(getLayoutInflater());
        ListView categoryListView = (ListView) findViewById(R.id.search_categories);
        categoryListView.setAdapter(adapter);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.isCheckMode()) {
                    // Toggling the row's own checkbox fires its listener, so the adapter's checked
                    // set changes exactly as it would on a direct tap.
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.category_skill_check);
                    checkBox.toggle();
                } else {
                    String categoryKey = adapter.getItem(position);
                    // For the z2xx keys in the list this gives 201 to 222; for example,
                    // "z204-fix-it" gives 204.
                    Integer categoryIndex = CategoryAdapter.getCategoryIndexByCategoryKey(categoryKey);
                    goToResult(categoryIndex);
                }
            }
        });
    }

    void goToResult(int categoryIndex) {
        Intent toResult = new Intent(this, SearchResultActivity.class);
        // The search is passed as a JSON string under SearchData's key. The keyword is empty, so
        // only the index carries the chosen category.
        toResult.putExtra(SearchData.INENT_KEY_WEBVIEWDATA, JSONParser.toJson(new SearchData("", categoryIndex)));
        startActivity(toResult);
    }
}
