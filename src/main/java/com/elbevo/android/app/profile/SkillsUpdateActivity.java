/*
 * Lets the current user choose skill categories in a checkable list and stores them on the
 * ParseUser as a list of category indexes. setup loads the stored "skills" indexes into a
 * CategoryAdapter as checked entries, and tapping a row toggles that row's checkbox. The save menu
 * item calls asyncSaveSkills, which turns the adapter's checked keys back into indexes and saves
 * them.
 */
package com.elbevo.android.app.profile;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elbevo.android.R;
import com.elbevo.android.app.search.CategoryAdapter;
import com.elbevo.android.base.BaseActivity;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SkillsUpdateActivity extends BaseActivity {
    CategoryAdapter mCategoryAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_skills_update);
        super.setupActionBar(true);
        setup();
    }

    void setup() {
        // A user with no saved skills gets an empty list, so the list opens with nothing checked.
        List<Integer> skills = ParseUser.getCurrentUser().getList("skills");
        if (skills == null) {
            skills = new ArrayList<Integer>();
        }

        CategoryAdapter adapter = new CategoryAdapter(getLayoutInflater());
        adapter.setCheckMode(true);
        adapter.setCheckedKeyIndexes(skills);

        // Kept in a field so asyncSaveSkills can read the checked keys later.
        mCategoryAdapter = adapter;

        ListView categoryListView = (ListView) findViewById(R.id.settings_skills_category);
        categoryListView.setAdapter(adapter);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                CheckBox checkBox = (CheckBox) view
                        .findViewById(R.id.category_skill_check);
                checkBox.toggle();
            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_save: {
            asyncSaveSkills();
            break;
        }
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    void asyncSaveSkills() {
        if (mCategoryAdapter != null) {
            // The stored list is rebuilt from the checked keys alone and replaces the old one;
            // keys whose index comes back negative are left out.
            Set<String> checkedKeys = mCategoryAdapter.getCheckedKeys();
            List<Integer> skills = new ArrayList<Integer>();
            for (String aKey : checkedKeys) {
                Integer aSkill = CategoryAdapter
                        .getCategoryIndexByCategoryKey(aKey);
                if (aSkill >= 0) {
                    skills.add(aSkill);
                }
            }

            ParseUser user = ParseUser.getCurrentUser();
            user.put("skills", skills);
            // saveEventually queues the save, and the screen closes at once without waiting for
            // it.
            user.saveEventually();
            finish();
        }
    }
}
