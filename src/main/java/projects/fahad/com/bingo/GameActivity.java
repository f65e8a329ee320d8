/*
 * Hosts a two-tab pager, with games at index 0 and friends at index 1, and routes a toolbar search
 * into the friends tab. Choosing the search menu item swaps the main toolbar for the search
 * toolbar and sets searchActive. While that flag is set, each query change or submit goes to
 * FriendListFragment.searchFriends, and closeSearch swaps the toolbars back and restores the
 * friend list. Page changes, the back key and the options menu all read the shared searchActive,
 * friendsRefreshPending and currentTab fields, so any new handler must keep these in step.
 */
package projects.fahad.com.bingo;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import projects.fahad.com.bingo.friends.FriendListFragment;
import projects.fahad.com.bingo.friends.GameListFragment;

public class GameActivity extends BaseActivity implements Refreshable, EmptyStateListener {
    boolean searchActive = false;
    /**
     * Set through setEmptyState and cleared by resetFriendsView; while true, a back press or a
     * move to tab 0 first clears the friend list's quick selection.
     */
    boolean friendsRefreshPending = false;
    /**
     * Index of the shown page: 0 for games, 1 for friends. It is seeded from the "friend_tab"
     * extra before the pager exists, applied by setCurrentItem at the end of onCreate, and kept
     * current by onPageSelected.
     */
    int currentTab = 0;
    SearchView searchView;
    private Toolbar mainToolbar, searchToolbar;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;

    ViewPager viewPager;
    final void closeSearch()
    {
        try {
            // Cleared before setQuery so that the text change to "" that setQuery reports to
            // onQueryTextChange does not start another friend search.
            searchActive = false;
            searchView.setQuery("", false);
            searchToolbar.setVisibility(View.GONE);
            mainToolbar.setVisibility(View.VISIBLE);
            // Index 1 holds the FriendListFragment because it is the second fragment added in
            // onCreate; changing that add order would break this cast and the other getItem(1)
            // casts.
            FriendListFragment friendListFragment = (FriendListFragment) (((FragmentPagerAdapter) viewPager.getAdapter()).getItem(1));
            // Leave search mode and restore the full friend list
            friendListFragment.searching = false;
            friendListFragment.friendListView.setAdapter(friendListFragment.friendAdapter);
            // An empty friends list hides the whole list layout instead of showing an empty list.
            if (friendListFragment.friends.isEmpty()) {
                friendListFragment.friendListLayout.setVisibility(View.GONE);
            } else {
                friendListFragment.friendListLayout.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    final void resetFriendsView()
    {
        // Cleared first so that the next back press moves on to the tab or exit rules in
        // onBackPressed.
        friendsRefreshPending = false;
        ((FriendListFragment) (((FragmentPagerAdapter) viewPager.getAdapter()).getItem(1))).clearQuickSelection();
    }

    @Override
    public final void refresh() {
        // A refresh request does no reloading here; it only calls showLoggedOnElsewhereDialog,
        // inherited from BaseActivity.
        showLoggedOnElsewhereDialog();
    }

    @Override
    public final void setEmptyState(boolean b){
        // True marks the friends view as needing a reset, which onBackPressed and onPageSelected
        // act on; false clears the mark without touching the view.
        friendsRefreshPending = b;
    }
    @Override
    public void onBackPressed()
    {
        // Back undoes one level per press, in this order: close an open search, reset a pending
        // friends view, return from friends to games, and only then use the default handling.
        // Example: with search open on the friends tab and no pending reset, leaving takes three
        // presses.
        if(searchActive)
            closeSearch();
        else if(friendsRefreshPending)
            resetFriendsView();
        else if(currentTab==1)
            viewPager.setCurrentItem(0);
        else
            super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_game);
            // The "friend_tab" extra only sets currentTab here; the pager is switched to that tab
            // at the end of onCreate, once the adapter is attached.
            if (getIntent().getBooleanExtra("friend_tab", false))
                currentTab = 1;
            searchToolbar = (Toolbar) findViewById(R.id.toolbar_search);
            if (searchToolbar != null ){
                searchToolbar.setNavigationContentDescription(
                        getResources().getString(R.string.navdrawer_description_a11y));
                // mainToolbar is passed to setSupportActionBar further down, so that later call is
                // the one in effect when onCreate returns.
                setSupportActionBar(searchToolbar);
            }
            searchView = (SearchView) findViewById(R.id.search_view);
            try {
                searchView.setQueryHint(getString(R.string.search_hint));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public final boolean onQueryTextSubmit(String s) {
                        // Submits and text changes outside search mode are ignored, which also
                        // covers the query clearing done by closeSearch.
                        if (searchActive) {
                            searchView.clearFocus();
                            ((FriendListFragment) (((FragmentPagerAdapter) viewPager.getAdapter()).getItem(1))).searchFriends(s);
                        }
                        return true;
                    }

                    @Override
                    public final boolean onQueryTextChange(String s) {
                        if (searchActive) {
                            ((FriendListFragment) (((FragmentPagerAdapter) viewPager.getAdapter()).getItem(1))).searchFriends(s);
                        }
                        return true;
                    }
                });
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public final boolean onClose() {
                        closeSearch();
                        // Returning false lets SearchView run its own close handling after
                        // closeSearch has restored the toolbars.
                        return false;
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Wrapped so that DrawableCompat can tint it; the tinted arrow is the search toolbar's
            // navigation control, and tapping it closes search.
            Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_up));
            DrawableCompat.setTint(d, getResources().getColor(R.color.colorPrimary));
            searchToolbar.setNavigationIcon(d);
            searchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    closeSearch();
                }
            });
            mainToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mainToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().show();
            }
            // Set up the ViewPager with the sections adapter.
            viewPager = (ViewPager) findViewById(R.id.pager);
            // Tab order is fixed by these calls: GAMES becomes index 0 and FRIENDS index 1, which
            // the getItem(1) casts and the tab checks rely on.
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            pagerAdapter.addFragment(GameListFragment.newInstance(), "GAMES");
            pagerAdapter.addFragment(FriendListFragment.newInstance(), "FRIENDS");
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public final void onPageScrollStateChanged(int state) {

                }
                @Override
                public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
                @Override
                public final void onPageSelected(int position) {
                    // Moving to games ends friends-only state: a pending reset is cleared and an
                    // open search is closed, so the friends tab returns to its normal list.
                    currentTab = position;
                    if(position==0)
                    {
                        if(friendsRefreshPending)
                            resetFriendsView();
                        if(searchActive)
                            closeSearch();
                    }
                    // Rebuilds the menu so that onCreateOptionsMenu picks the one matching the new
                    // page.
                    supportInvalidateOptionsMenu();
                }
            });
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            // Runs after setupWithViewPager so that the tab strip follows the jump to the tab
            // requested by the intent.
            viewPager.setCurrentItem(currentTab);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // Add Fragments to Tabs
    final class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments and titles are two parallel lists filled together by addFragment, so index n
         * in one matches index n in the other.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int pos) {
            // Returns the instance stored at that index; an index at or past getCount throws.
            return fragments.get(pos);
        }

        public final void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {

            return titles.get(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(viewPager.getCurrentItem()==0) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        else
        {
            getMenuInflater().inflate(R.menu.menu_search, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_settings: {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.profile: {
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);

                break;
            }
            case R.id.add_person: {
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);

                break;
            }
            // Opening search hides the main toolbar, shows the search toolbar and sets
            // searchActive, so queries typed from now on reach the friend list.
            case R.id.search: {
                mainToolbar.setVisibility(View.GONE);
                searchToolbar.setVisibility(View.VISIBLE);
                searchActive = true;
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                // setIconified(false) expands the view so the field is ready for typing without a
                // second tap.
                searchView.setIconified(false);
                break;
            }
            default:
                // Unmatched items are left to the superclass to decide; every case above returns
                // true.
                return super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
