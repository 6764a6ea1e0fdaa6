/*
 * Shows a numbered list of question and answer pairs loaded from the Parse backend. setupViews
 * attaches an empty adapter and starts asyncLoad. asyncLoad picks the Parse class that matches the
 * device language, sorts it by sortOrder and gives the rows to the adapter. A failed load is
 * posted as an AppException through Notify, and onEventMainThread shows an AppException's message
 * in an alert.
 */
package com.elbevo.android.app.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevo.android.R;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.common.eventbus.AppException;
import com.elbevo.android.common.eventbus.Notify;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FAQActivity extends BaseActivity {

    private FAQAdapter mAdapter;

    /**
     * Language code to Parse class name; any language not listed keeps the default "FAQ" query.
     */
    private static Map<String, String> syslangFaqClassNameMapping = new HashMap<>();

    static {
        syslangFaqClassNameMapping.put("zh", "FAQ_Chinese");
        syslangFaqClassNameMapping.put("es", "FAQ_Spanish");
        syslangFaqClassNameMapping.put("en", "FAQ");
        syslangFaqClassNameMapping.put("nb", "FAQ_Norwegian");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_faq);
        super.setupActionBar();
        setTitle(getString(R.string.menu_faq));
        setupViews();
    }

    void setupViews(){
        ListView listView = (ListView)findViewById(R.id.faq_list);
        List<FAQData> items = new ArrayList<FAQData>();
        listView.setAdapter(mAdapter = new FAQAdapter(items, getLayoutInflater()));
        asyncLoad();
    }

    void asyncLoad(){
        showLoading();
        ParseQuery<ParseObject> faqItems = ParseQuery.getQuery("FAQ");
        // A device set to Spanish gives "es" and queries FAQ_Spanish; one set to French gives
        // "fr", which is not in the map, and keeps FAQ.
        String sysLang = Locale.getDefault().getLanguage();
        if (syslangFaqClassNameMapping.containsKey(sysLang)) {
            faqItems = ParseQuery.getQuery(syslangFaqClassNameMapping.get(sysLang));
        }
        // Higher sortOrder values come first.
        faqItems.addDescendingOrder("sortOrder");
        faqItems.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Loading is dismissed before both branches, so the spinner clears on success and
                // on failure alike.
                dismissLoading();
                if (e == null) {
                    // newItems grows one object at a time, and after each one the adapter receives
                    // the list built so far, so after the loop it holds every row in query order.
                    // An empty result never reaches the adapter, which keeps its previous items.
                    List<FAQData> newItems = new ArrayList<FAQData>();
                    for (ParseObject item: objects){
                        newItems.add(new FAQData(item.getString("question"), item.getString("answer")));
                        mAdapter.updateItems(newItems);
                        mAdapter.notifyDataSetChanged();
                    }
                }else {
                    // The failure is wrapped with the backend's message and posted through Notify
                    // rather than shown here.
                    Notify.Exception.post(new AppException(16, e.getMessage()));
                }
            }
        });
    }


    public void onEventMainThread(AppException e){
        showAlertInformDialog(e.getExceptionMessage());
    }


    private static final class FAQData{
        String question;
        String answer;

        public FAQData(String question, String answer){
            this.question = question;
            this.answer = answer;
        }

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }
    }

    /**
     * Copies the list it is given, both in the constructor and in updateItems, so later changes to
     * the caller's list do not show until the next update.
     */
    private static final class FAQAdapter extends BaseAdapter{

        List<FAQData> items = new ArrayList<FAQData>();
        LayoutInflater inflater;

        public FAQAdapter(List<FAQData> items, LayoutInflater inflater) {
            this.items.addAll(items);
            this.inflater = inflater;
        }

        public void updateItems(List<FAQData> items){
            this.items.clear();
            this.items.addAll(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FAQData getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are filled in fully, and their child views are looked up again on
            // every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_faq, null);
            }
            FAQData item = getItem(position);
            TextView number = (TextView)convertView.findViewById(R.id.faq_number);
            TextView question = (TextView)convertView.findViewById(R.id.faq_question);
            TextView answer = (TextView)convertView.findViewById(R.id.faq_answer);

            // Numbers start at 1 from the list position, so position 0 shows "1.".
            number.setText(String.valueOf(position+1) + ".");
            question.setText(item.getQuestion());
            answer.setText(item.getAnswer());

            return convertView;
        }
    }
}
