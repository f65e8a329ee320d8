/*
 * Hosts a running game as two swipeable pages, Play and Chat, with a tab bar above them. A cursor
 * loader reads the game's no_of_messages so the Chat tab can show an unread count; opening the
 * Chat page sets that count to 0 through AddToDatabaseService. The refresh button sends a
 * "syncplay" request built from the Play fragment's own ids, and onConnected and onDisconnected
 * put the refresh controls back or hide them. While the screen is resumed, a receiver takes chat
 * messages for this game from an ordered broadcast. For those messages it plays a sound and stops
 * the broadcast from going further.
 */
package projects.fahad.com.bingo;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.Services.AddToDatabaseService;
import projects.fahad.com.bingo.Services.SyncPlayService;
import projects.fahad.com.bingo.friends.ChatFragment;
import projects.fahad.com.bingo.friends.PlayGameFragment;
import projects.fahad.com.bingo.request.MultipartRequest;
import projects.fahad.com.bingo.util.Preferences;

public class PlayGameActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, Refreshable, ConnectionListener {
    private static final String[] PROJECTION = new String[]{
            "bingogame._id",
            "bingogame.no_of_messages"
    };
    /**
     * The tab labels on screen come from the titles given in setupViewPager.
     */
    private final String TAG = PlayGameActivity.class.getSimpleName();
    ImageView refreshButton;
    ProgressBar refreshProgress;
    long gameId;
    /**
     * Set by onDisconnected; once true, page changes no longer show or hide the refresh controls.
     */
    boolean loadFailed = false;
    private ViewPager pager;
    private CharSequence[] tabTitles = {"Play", "Chat"};
    private int pageCount = 2;
    private TabLayout tabs;
    private BroadcastReceiver messageReceiver;
    private MediaPlayer chatSound;
    private SharedPreferences prefs;
    private PlayGameActivity.PageAdapter pagerAdapter;
    /**
     * Tracks a sync in progress so that coming back to the Play page shows the spinner again;
     * onConnected clears it.
     */
    boolean syncing = false;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activty_play);
        // Removes the window's own background, so only the layout paints the screen.
        getWindow().setBackgroundDrawable(null);

        // Defaults to 0 when the launching intent has no "game_id".
        gameId = getIntent().getLongExtra("game_id", 0);

        prefs = getSharedPreferences("USERPREFERENCE", MODE_PRIVATE);

        chatSound = MediaPlayer.create(PlayGameActivity.this, R.raw.chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        refreshButton = (ImageView) findViewById(R.id.refresh);
        refreshProgress = (ProgressBar) findViewById(R.id.refreshload);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncing = true;
                refreshButton.setVisibility(View.GONE);
                refreshProgress.setVisibility(View.VISIBLE);

                // getItem(0) returns the fragment the pager actually shows, because
                // PageAdapter.instantiateItem keeps its list in step; the request takes the user
                // id, game id and push token from that fragment.
                PlayGameFragment playFragment = (PlayGameFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
                ContentValues values = MultipartRequest.buildContentValues(
                        new String[]{"tag", "id", "game_id", "gcmtoken"},
                        new String[]{"syncplay", String.valueOf(playFragment.userId), String.valueOf(playFragment.gameId)
                                , playFragment.preferences.getString("tokenreceived", "")});

                Intent intent = new Intent(playFragment.getActivity(), SyncPlayService.class);
                intent.putExtra("request_content_values", values);
                intent.putExtra("request_tag", "syncplay");
                intent.putExtra("game_id", playFragment.gameId);
                playFragment.getActivity().startService(intent);

            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        setupViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // Leaving the Chat page hides the keyboard; with no focused view a null token is
                // passed.
                if (position == 0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(), 0);
                } else if (position != 0) {
                    // Any page other than Play is the Chat page: it writes no_of_messages 0 to
                    // this game's row and clears the count on the tab.
                    Intent intent = new Intent(PlayGameActivity.this, AddToDatabaseService.class);

                    //updating badge
                    Uri uri = BingoContract.GameContract.buildUriWithId(gameId);

                    ContentValues values = new ContentValues();
                    values.put("no_of_messages", 0);

                    intent.putExtra("add_values", values);
                    intent.putExtra("add_uri", uri);
                    intent.putExtra("update_db", true);

                    PlayGameActivity.this.startService(intent);
                    updateChatTabTitle(0);
                }
                if(!loadFailed) {
                    // The Chat page never shows refresh controls; the Play page shows the spinner
                    // during a sync and the button otherwise.
                    if (position == 1) {
                        refreshButton.setVisibility(View.GONE);
                        refreshProgress.setVisibility(View.GONE);
                    } else if (syncing) {
                        refreshProgress.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.GONE);
                    } else {
                        refreshProgress.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        tabs = (TabLayout) findViewById(R.id.tabsLayout);

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean deprecated = prefs.getBoolean("appdeprecated", false);
                if (!deprecated) {
                    String tag = intent.getStringExtra("request_tag");
                    // Only "newmessage" broadcasts are handled, and only those whose game_id
                    // matches this game; messages for other games pass on untouched.
                    if (tag.equals("newmessage")) {
                        long receivedGameId = intent.getLongExtra("game_id", 0);
                        if (receivedGameId == gameId) {
                            // The sound plays only when the chat-sound preference is on, but the
                            // broadcast is stopped either way.
                            if (Preferences.getBooleanPreference(PlayGameActivity.this, getString(R.string.pref_chat_sound))) {
                                chatSound.start();
                            }
                            // Works because the receiver is registered for an ordered broadcast;
                            // receivers with lower priority than 2 then never get this message.
                            abortBroadcast();
                        }
                    }
                } else {
                    refresh();
                }
            }
        };

        loaderCallbacks = this;
        // Loader 0 is the game's row, which supplies the unread count for the Chat tab.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    protected void onDestroy() {
        // Frees the player created in onCreate; it must not be started after this.
        chatSound.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    /**
                     * This activity is NOT part of this app's task, so create a new task
                     * when navigating up, with a synthesized back stack.
                     */
                    TaskStackBuilder.create(this)
                            /**
                             * Add all of this activity's parents to the back stack
                             */
                            .addNextIntentWithParentStack(upIntent)
                                    /**
                                     * Navigate up to the closest parent
                                     */
                            .startActivities();
                } else {
                    /**
                     * This activity is part of this app's task, so simply
                     * navigate up to the logical parent activity.
                     */
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so messages are only taken while the screen is
        // in front.
        unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.bingo.chat.orderedbroadcast");
        // Priority 2 makes this receiver run ahead of lower-priority ones for the same ordered
        // broadcast, so it can stop them.
        filter.setPriority(2);
        registerReceiver(messageReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Builds the tabs from the pager adapter's page titles each time the screen starts.
        tabs.setupWithViewPager(pager);
        Intent intent = getIntent();
        boolean chatTab = intent.getBooleanExtra("chat_tab", false);
        // A "chat_tab" extra opens the Chat page, which through the page listener also clears the
        // unread count.
        if (chatTab)
            pager.setCurrentItem(1);

        refreshProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    private void setupViewPager(ViewPager viewPager) {
        // Page 0 must stay the Play fragment, since the refresh click casts getItem(0) to
        // PlayGameFragment.
        pagerAdapter = new PageAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(PlayGameFragment.newInstance(), "PLAY");
        pagerAdapter.addFragment(ChatFragment.newInstance(), "CHAT");
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor query) {
        if (loader.getId() == 0) {
            // An empty cursor leaves the tab title as it is.
            if (query.moveToFirst()) {
                int messages = query.getInt(1);
                updateChatTabTitle(messages);
            }

        }
    }

    /**
     * Sets the Chat tab's label from an unread count.
     */
    public void updateChatTabTitle(int num) {

        // On the Play page a nonzero count shows as e.g. "CHAT (3)", and 0 leaves the label
        // unchanged; on the Chat page the label goes back to "CHAT".
        if (tabs.getSelectedTabPosition() == 0) {
            if (num != 0) {
                tabs.getTabAt(1).setText("CHAT (" + String.valueOf(num) + ")");
            }
        } else {
            tabs.getTabAt(1).setText("CHAT");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        String sortOrder = null;
        String selectClause = null;
        String[] selectArgs = null;

        Uri uri;

        switch (i) {
            case 0:
                uri = BingoContract.GameContract.buildUriWithId(gameId);
                sortOrder = null;
                selectClause = null;
                selectArgs = null;

                break;
            default:
                // Only loader id 0 exists; any other id gets no loader.
                return null;
        }
        return new CursorLoader(this, uri, PROJECTION, selectClause, selectArgs, sortOrder);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void refresh() {
        // Called by messageReceiver when "appdeprecated" is set, and shows the logged-on-elsewhere
        // dialog.
        showLoggedOnElsewhereDialog();
    }

    /**
     * Keeps fragments and their titles in two lists filled in the same order, so one index gives
     * both a page and its title.
     */
    final class PageAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments;
        private final List<String> titles;

        public PageAdapter(FragmentManager fm) {
            super(fm);
            this.fragments = new ArrayList<>();
            this.titles = new ArrayList<>();
        }

        @Override
        public Fragment getItem(int i) {
            return this.fragments.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A re-created screen shows the fragments it restored, not the new ones added in onCreate
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Replaces the stored fragment with the one the fragment manager returned, so
            // getItem(i) and the page on screen stay the same object.
            fragments.set(position, fragment);
            return fragment;
        }

        public void addFragment(Fragment frag, String title) {
            fragments.add(frag);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }
    }

    @Override
    public void onConnected() {
        // Ends a sync: hides the spinner, shows the refresh button and clears the syncing flag.
        refreshProgress.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
        syncing = false;
    }

    @Override
    public void onDisconnected() {
        // Marks the load as failed and hides the refresh button; from then on page changes leave
        // the refresh controls as they are.
        loadFailed = true;
        refreshButton.setVisibility(View.GONE);

    }
}
