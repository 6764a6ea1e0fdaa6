/*
 * Hosts four tabs (home, post, chat, me) in a MojobFragmentTabHost and requires a logged-in Parse
 * user for every tab except home. Tab switching is driven by Notify.Action events. A TabNavigator
 * event selects its tab, and selecting home also posts a sticky RefreshJobListing. Login and
 * Logout actions move between tabs or clear cached data, and a NewMessagePayload updates the chat
 * badge. The tab change listener is attached only 4 seconds after setup, so the early pre-setup
 * switches run no login check and no user-flow tracking.
 */
package com.elbevo.android.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.elbevo.android.R;
import com.elbevo.android.analytics.Flurry;
import com.elbevo.android.app.chat.ChatFragment;
import com.elbevo.android.app.chat.ChatsAdapter;
import com.elbevo.android.app.home.HomeFragment;
import com.elbevo.android.app.post.PostFragment;
import com.elbevo.android.app.profile.LoginRegisterActivity;
import com.elbevo.android.app.profile.ProfileFragment;
import com.elbevo.android.base.BaseActivity;
import com.elbevo.android.base.BaseFragment;
import com.elbevo.android.common.custom.MojobFragmentTabHost;
import com.elbevo.android.common.eventbus.Action;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.NotificationUtils;
import com.parse.ParseUser;

import java.io.File;

public class TabFragment extends BaseFragment {

    MojobFragmentTabHost mTabHost;

    TextView mChatNewMessageCountView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mTabHost, assigned in setupTabs, makes setup run at most once per fragment instance.
        if (mTabHost == null) {
            setupTabs(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mTabHost != null) {
            int currentTab = mTabHost.getCurrentTab();

            // Index 0 is home, the only tab open to anonymous users, so any other current tab
            // triggers the login prompt on resume.
            if (currentTab != 0) {
                ParseUser user = ParseUser.getCurrentUser();
                if (user == null || !user.isAuthenticated()) {
                    getBaseActivity().showAlertInformDialog(
                            getString(R.string.alert_requires_login),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        openLoginViewIfNotRegistered();
                                    }
                                    dialog.dismiss();
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posts SaveAppStateForChat whenever this fragment is destroyed.
        Notify.Action.post(Action.SaveAppStateForChat);
    }

    void setupTabs(View view) {
        final MojobFragmentTabHost tabHost = (MojobFragmentTabHost) view
                .findViewById(android.R.id.tabhost);
        mTabHost = tabHost;
        tabHost.requestTransparentRegion(tabHost);

        BaseActivity base = getBaseActivity();
        // Tab fragments are managed by the activity's support fragment manager inside
        // android.R.id.tabcontent.
        tabHost.setup(base.getApplicationContext(),
                base.getSupportFragmentManager(), android.R.id.tabcontent);

        // Each tab's tag is its fragment class name, which the change listener compares against.
        // The order in which tabs are added gives indices 0 to 3, matching TabNavigator.
        tabHost.addTab(
                tabHost.newTabSpec(HomeFragment.class.getName()).setIndicator(
                        createdTabItem(R.drawable.button_selector_tab_mojob,
                                R.string.tab_mojob)), HomeFragment.class, null);

        tabHost.addTab(
                tabHost.newTabSpec(PostFragment.class.getName()).setIndicator(
                        createdTabItem(R.drawable.button_selector_tab_post,
                                R.string.tab_post)), PostFragment.class, null);

        tabHost.addTab(
                tabHost.newTabSpec(ChatFragment.class.getName()).setIndicator(
                        createdTabItem(R.drawable.button_selector_tab_chat,
                                R.string.tab_chat)), ChatFragment.class, null);

        tabHost.addTab(
                tabHost.newTabSpec(ProfileFragment.class.getName())
                        .setIndicator(
                                createdTabItem(R.drawable.button_selector_tab_me,
                                        R.string.tab_me)),
                ProfileFragment.class, null);

        TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setDividerDrawable(null);

        // preSetup tabs
        ParseUser me = ParseUser.getCurrentUser();
        // Each call posts after the same 100 ms delay, so the events run in call order: Me, Chat,
        // Post, then Home. The last one leaves the host on home.
        if (me != null && me.isAuthenticated()) {
            preSetupTabs(TabNavigator.Me);
            preSetupTabs(TabNavigator.Chat);
            preSetupTabs(TabNavigator.Post);
            preSetupTabs(TabNavigator.Home);
        }

        // Tab changes during the first 4000 ms, including the pre-setup ones, skip the listener
        // entirely.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupTabChangeListener(tabHost);
            }
        }, 4000);
    }

    void preSetupTabs(final TabNavigator tabNavigator) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Notify.Action.post(tabNavigator);
            }
        }, 100);
    }

    void setupTabChangeListener(final MojobFragmentTabHost tabHost) {
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // The listener runs after the tab has already changed, so it cannot block the
                // switch. Without login it prompts and returns before tracking.
                if (ProfileFragment.class.getName().equals(tabId)
                        || PostFragment.class.getName().equals(tabId)
                        || ChatFragment.class.getName().equals(tabId)) {
                    // profile or post or chat
                    ParseUser user = ParseUser.getCurrentUser();
                    if (user == null || !user.isAuthenticated()) {
                        // requires login
                        getBaseActivity().showAlertInformDialog(
                                getString(R.string.alert_requires_login),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        if (DialogInterface.BUTTON_POSITIVE == which) {
                                            openLoginViewIfNotRegistered();
                                        }

                                        dialog.dismiss();
                                    }
                                });
                        return;
                    } else {
                        if (ChatFragment.class.getName().equals(tabId)) {
                            // Opening chat while logged in clears all notifications.
                            NotificationUtils.clearAll(tabHost.getContext());
                        }
                    }
                }

                // track user flow for flurry analysis.
                Flurry.USER_FLOW.add(tabId.replace("Fragment", ""));
            }
        });
    }

    void openLoginViewIfNotRegistered() {
        ParseUser user = ParseUser.getCurrentUser();
        // Checked again because login state may change between showing the dialog and the click.
        if (user == null || !user.isAuthenticated()) {
            Intent toLoginOrSignup = new Intent(getActivity(),
                    LoginRegisterActivity.class);
            getActivity().startActivity(toLoginOrSignup);
        }
    }

    View createdTabItem(int iconResId, int textResId) {
        View tabItem = getActivity().getLayoutInflater().inflate(
                R.layout.viewlet_tabview, null);

        ImageView tabIcon = (ImageView) tabItem.findViewById(R.id.tab_icon);
        TextView tabText = (TextView) tabItem.findViewById(R.id.tab_text);

        // Only the chat tab item keeps a reference to its badge view, which the message-count
        // handler updates.
        if (R.drawable.button_selector_tab_chat == iconResId) {
            mChatNewMessageCountView = (TextView) tabItem
                    .findViewById(R.id.tab_chat_message_counts);
        }

        tabIcon.setImageResource(iconResId);
        // The label is lowercased using the default locale.
        tabText.setText(getString(textResId).toLowerCase());

        return tabItem;
    }

    /**
     * The way to switch tabs.
     */
    public static enum TabNavigator {
        /**
         * Each index must match the order in which tabs are added in setupTabs.
         */
        Home(0),
        Post(1),
        Chat(2),
        Me(3);

        private int index;

        private TabNavigator(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Background flow for data cleaning (cache files, etc.).
     */
    public void onEventAsync(Action event) {
        try {
            // On logout, deletes each entry directly in the cache directory and removes the
            // "thumbnailPhoto" preference. Any exception is only printed.
            if (Action.Logout == event) {
                File folder = getActivity().getCacheDir();
                for (File file : folder.listFiles()) {
                    file.delete();
                }

                getPreferenceManager().remove("thumbnailPhoto");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * UI flow on login and logout: switches tabs.
     */
    @Override
    public void onEventMainThread(Action event) {
        switch (event) {
        case Logout: {

            MojobFragmentTabHost tabHost = (MojobFragmentTabHost) getView()
                    .findViewById(android.R.id.tabhost);
            // Logout returns to home, looking up the host from the current view rather than
            // mTabHost.
            tabHost.setCurrentTab(0);

            break;
        }
        case Login: {
            // Login selects chat and then home, so the user ends on home.
            Notify.Action.post(TabNavigator.Chat);
            Notify.Action.post(TabNavigator.Home);
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void onEventMainThread(TabNavigator event) {
        if (mTabHost != null) {
            mTabHost.setCurrentTab(event.getIndex());

            if (TabNavigator.Home == event) {
                Notify.Action.postSticky(Action.RefreshJobListing);
            }
        }
    }

    public void onEventMainThread(ChatsAdapter.NewMessagePayload payload) {
        if (mChatNewMessageCountView != null) {
            int counts = payload.getNewMessageCount();

            String countText = null;
            // Counts of 1000 or more show "..."; for example, 999 shows "999" and 1000 shows
            // "...".
            if (counts >= 1000) {
                countText = "...";
            } else {
                countText = String.valueOf(counts);
            }

            mChatNewMessageCountView.setText(countText);
            // A count of zero hides the badge.
            mChatNewMessageCountView.setVisibility((counts == 0) ? View.GONE
                    : View.VISIBLE);
        }
    }
}
