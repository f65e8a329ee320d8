/*
 * Shows the signed-in user's accepted friends in a RecyclerView and pending friend requests in a
 * ViewPager, each filled by its own CursorLoader over the friends content provider. Server work is
 * sent as intents to AddFriendService and GetUserFriendsService, and replies come back as local
 * broadcasts to two receivers that are registered only between onResume and onPause. A quick-add
 * mode lets the user pick up to two friends, shown as removable chips, and start NewGameActivity
 * with them; the chips, quickSelected and the selected flags in friendItems and gameFriends are
 * kept in step by id. A search swaps the RecyclerView to a second adapter backed by gameFriends.
 * The host activity must implement both Refreshable and EmptyStateListener.
 */
package projects.fahad.com.bingo.friends;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

import projects.fahad.com.bingo.NewGameActivity;
import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.Providers.BingoContract;
import projects.fahad.com.bingo.PositionActionListener;
import projects.fahad.com.bingo.FriendRequestListener;
import projects.fahad.com.bingo.EmptyStateListener;
import projects.fahad.com.bingo.Refreshable;
import projects.fahad.com.bingo.SearchActivity;
import projects.fahad.com.bingo.Services.AddFriendService;
import projects.fahad.com.bingo.Services.GetUserFriendsService;
import projects.fahad.com.bingo.adapter.FriendListAdapter;
import projects.fahad.com.bingo.model.Friend2;
import projects.fahad.com.bingo.model.FriendRequest;
import projects.fahad.com.bingo.model.SelectableFriend;
import projects.fahad.com.bingo.request.MultipartRequest;

public class FriendListFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        PositionActionListener, FriendRequestListener {

    private static final String TAG = FriendListFragment.class.getSimpleName();

    /**
     * Key under which onActivityCreated reads selectedPosition back from the saved state.
     */
    private static final String
            SELECTED_POSITION = "selected_position";

    /**
     * Column order matters: onLoadFinished reads indexes 1 to 4 as friend id, username, email and
     * image, and index 0 is the row id qualified by the myfriends table name.
     */
    private static final String[] FRIEND_PROJECTION = {
            "myfriends._id",
            "friendid",
            "username",
            "email",
            "image"
    };

    /**
     * Backs friendItems and is the RecyclerView's adapter until a search result arrives.
     */
    public FriendListAdapter friendAdapter;
    public RecyclerView friendListView;
    public LinearLayout friendListLayout;
    /**
     * Pending requests from loader 1, one per ViewPager page; getItemPosition matches pages
     * against it by id.
     */
    public ArrayList<FriendRequest> friends = new
            ArrayList<>();
    /**
     * Set by searchFriends; while true, adapter positions index gameFriends instead of
     * friendItems.
     */
    public boolean searching = false;

    private RequestPagerAdapter pagerAdapter;
    /**
     * Search results from the "user_friends_intent" broadcast, shown through quickAdapter.
     */
    private ArrayList<SelectableFriend> gameFriends = new
            ArrayList<>();
    /**
     * Accepted friends from loader 0, shown through friendAdapter.
     */
    private ArrayList<SelectableFriend> friendItems = new
            ArrayList<>();
    /**
     * Friends picked in quick-add mode, at most two; index i here matches child i of
     * quickContainer because both are appended and removed together.
     */
    private ArrayList<Friend2> quickSelected = new
            ArrayList<>();
    /**
     * Ids from loader 0 and loader 1, joined by loadFriends into the friend_id_list form field.
     */
    private ArrayList<String> friendIds = new
            ArrayList<String>();
    private ArrayList<String> requestIds = new
            ArrayList<String>();
    /**
     * Set by onPositionDecline and cleared by clearQuickSelection; while true, onPositionAccept
     * toggles a chip instead of starting a game.
     */
    private boolean quickAddMode = false;
    private Parcelable selectedPosition;
    private FriendListAdapter quickAdapter;
    private SharedPreferences prefs;
    private EmptyStateListener quickAddHost;
    private BroadcastReceiver friendReceiver, userFriendsReceiver;
    private LinearLayout startGameLayout, noFriendsLayout, loadingLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Read from the "id" preference in onCreate, 0 when absent; it goes into every request and
     * excludes the user's own row from both loaders.
     */
    private int userId;
    private Refreshable activityHost;
    private ViewGroup quickContainer;
    private RelativeLayout quickLayout;
    private ViewPager requestPager;
    private ProgressDialog progressDialog;

    /**
     * Drops one chip and its friend, clears the friend's selected flag and refreshes whichever
     * adapter is on screen; removing the last chip also leaves quick-add mode.
     */
    private void removeQuickFriend(final ViewGroup v,
                                   final Friend2 friend) {

        quickContainer.removeView(v);
        // The chip's click listener and toggleQuickFriend both pass the same Friend2 object that
        // was added to quickSelected.
        quickSelected.remove(friend);

        // The chip may have been made on the other list or on an earlier search, so the friend is
        // found by id rather than by the position it was made at.
        if (searching) {
            setSelected(gameFriends, friend.id, false);
            // While searching, quickAdapter is on screen, so friendItems is updated without a
            // notify.
            quickAdapter.notifyDataSetChanged();
            setSelected(friendItems, friend.id, false);
        } else {
            setSelected(friendItems, friend.id, false);
            friendAdapter.notifyDataSetChanged();
        }

        // With no chips left the host leaves its empty state and clearQuickSelection hides the
        // chip bar; its flag loop does nothing here because quickSelected is already empty.
        if (quickSelected.isEmpty()) {
            quickAddHost.setEmptyState(false);
            clearQuickSelection();
        }
    }

    /**
     * Linear scan that sets the flag on the first entry with the given id and stops; an id not in
     * the list leaves it unchanged.
     */
    private static void setSelected(final ArrayList<SelectableFriend>
                                            list,
                                    final int id, final boolean
                                            state) {
        for (final SelectableFriend item : list) {
            if (item.friend.id == id) {
                item.selected = state;
                break;
            }
        }
    }

    public static FriendListFragment newInstance() {
        return new FriendListFragment();
    }

    /**
     * Asks AddFriendService for friends not yet stored locally, with update_db false; the form tag
     * is always "remainingfriends", while the intent's request_tag decides how friendReceiver
     * handles the reply.
     */
    private void loadFriends(final String tag) {

        final String[] keys = new String[]{
                "tag",
                "id",
                "friend_id_list",
                "gcmtoken"
        };

        // An empty id list becomes "0", so the joined field is never empty: friendIds [3, 7] with
        // no requests gives "3,7,0", and both empty gives "0,0".
        final String friendStr = friendIds.isEmpty() ? "0" :
                TextUtils.join(",", friendIds);

        final String requestStr = requestIds.isEmpty() ? "0" :
                TextUtils.join(",", requestIds);

        final String friendIdList = friendStr + "," + requestStr;

        // Push token saved under "tokenreceived"; an empty string is sent when none is stored.
        final String pushToken = prefs.getString
                ("tokenreceived", "");

        final String[] values = new String[]{
                "remainingfriends",
                String.valueOf(userId),
                friendIdList,
                pushToken
        };
        final ContentValues cv = MultipartRequest.buildContentValues
                (keys, values);

        final Intent intent = new Intent(getActivity(),
                AddFriendService.class);
        intent.putExtra("request_content_values", cv);
        intent.putExtra("request_tag", tag);
        intent.putExtra("update_db", false);

        getActivity().startService(intent);
    }

    /**
     * Adds or removes a quick-add chip for the friend at position, read from gameFriends while
     * searching and from friendItems otherwise. With two chips already, a third friend only gets a
     * toast; a new friend gets a chip and a flipped selected flag; a friend already chosen has its
     * chip removed. For example, with chips [A, B], tapping C shows the toast and tapping B
     * removes chip 1.
     */
    private void toggleQuickFriend(final int position) {

        // Runs on every toggle, the toast case included, so the chip bar and host state are shown
        // even when nothing is added.
        quickAddHost.setEmptyState(true);
        quickLayout.setVisibility(View.VISIBLE);

        final Friend2 friend = searching ? gameFriends
                .get(position).friend : friendItems.get
                (position).friend;

        boolean quickAlreadySelected = false;

        // Matched by id, since the Friend2 in the list may be a different object from the one
        // chosen earlier.
        for (final Friend2 f : quickSelected) {
            if (f.id == friend.id) {
                quickAlreadySelected = true;
                break;
            }
        }

        if (quickSelected.size() == 2 && !quickAlreadySelected)
            Toast.makeText(getActivity(),
                    "Maximum 2 friends allowed", Toast
                            .LENGTH_SHORT).show();
        else if (!quickAlreadySelected) {

            final LayoutInflater inflater = LayoutInflater.from
                    (getActivity());
            final ViewGroup v = (ViewGroup) inflater
                    .inflate(R.layout.quick_added_friend_item,
                            quickContainer, false);

            final ImageView photo = (ImageView) v
                    .findViewById(R.id.photo);
            final TextView name = (TextView) v.findViewById
                    (R.id.name);

            // The default photo covers both loading and a failed or null image URL.
            Picasso.with(getActivity()).load(friend.imageUrl)
                    .placeholder(R.drawable.ic_def_photo)
                    .error(R.drawable.ic_def_photo).into(photo, null);

            name.setText(friend.name);

            final ImageView cancel = (ImageView) v.findViewById
                    (R.id.decline);

            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    removeQuickFriend(v, friend);
                }
            });

            // setTransitionName exists only from API 21, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                v.setTransitionName("user" + friend.id);

            v.setTag(friend.id);

            quickContainer.addView(v);

            quickSelected.add(friend);

            // The flag is flipped at the tapped position and mirrored into friendItems by id, so
            // the full list shows the same selection once search results are gone.
            if (searching) {
                if (gameFriends.get(position).selected) {
                    gameFriends.get(position).selected = false;
                    setSelected(friendItems, friend.id, false);
                } else {
                    gameFriends.get(position).selected = true;
                    setSelected(friendItems, friend.id, true);
                }

                quickAdapter.notifyItemChanged(position);
            } else {
                if (friendItems.get(position).selected)
                    friendItems.get(position).selected = false;
                else friendItems.get(position).selected = true;

                friendAdapter.notifyItemChanged(position);
            }
        } else {
            Friend2 selected = null;
            ViewGroup chip = null;

            // Index i in quickSelected is also the chip's index in quickContainer, which lets
            // getChildAt(i) find the chip.
            for (int i = 0; i < quickSelected.size(); i++) {
                final Friend2 f = quickSelected.get(i);

                if (f.id == friend.id) {

                    selected = f;
                    chip = (ViewGroup) quickContainer
                            .getChildAt(i);
                    break;
                }
            }

            if (selected != null)
                removeQuickFriend(chip, selected);
        }

    }

    /**
     * Switches among three views: 0 shows the spinner and starts a network load tagged
     * "initialLoadFriends", 1 shows the list, and any other value (2 in this class) shows the
     * no-friends view.
     */
    private void setLoadingState(final int type) {
        if (type == 0) {
            noFriendsLayout.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            loadFriends("initialLoadFriends");
        } else if (type == 1) {
            swipeRefresh.setVisibility(View.VISIBLE);
            noFriendsLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        } else {
            swipeRefresh.setVisibility(View.GONE);
            noFriendsLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the progress dialog if it is up; any exception from isShowing or dismiss is ignored.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (final Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {

        // Both adapters share this fragment as their position and request listener and get the
        // userId read in onCreate, which runs before this method.
        friendAdapter = new FriendListAdapter(getActivity(),
                friendItems, this, this, userId);
        quickAdapter = new FriendListAdapter(getActivity(),
                gameFriends, this, this, userId);

        final View cv = inflater.inflate(R.layout
                .tab_friend_list, container, false);

        swipeRefresh = (SwipeRefreshLayout) cv
                .findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeResources(R.color
                .colorPrimary, R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout
                .OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner is stopped when the "remainingfriends" reply reaches friendReceiver,
                // or in onPause.
                swipeRefresh.setRefreshing(true);
                loadFriends("remainingfriends");
            }
        });

        loadingLayout = (LinearLayout) cv.findViewById(R.id
                .loadingLayout);
        quickContainer = (ViewGroup) cv.findViewById(R.id
                .container);
        quickLayout = (RelativeLayout) cv.findViewById(R.id.quickLayout);
        quickLayout.setVisibility(View.GONE);

        startGameLayout = (LinearLayout)
                cv.findViewById(R.id.start_game);
        startGameLayout.setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(),
                        NewGameActivity.class);
                // Passes the current chip selection, zero to two friends, to the new game screen.
                intent.putExtra("new_game_user_item",
                        quickSelected);
                startActivity(intent);
            }

        });
        noFriendsLayout = (LinearLayout) cv.findViewById(R.id
                .noFriends);

        final FloatingActionButton fab2 = (FloatingActionButton)
                cv.findViewById(R.id.fab2);

        fab2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(),
                        SearchActivity.class);
                startActivity(intent);
            }
        });

        friendListView = (RecyclerView) cv.findViewById(R.id.friendList);
        friendListView.setHasFixedSize(true);

        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        friendListView.setLayoutManager(llm);

        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(friendListView
                .getContext(), llm.getOrientation());

        final Drawable divider = android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.list_divider);

        dividerItemDecoration.setDrawable(divider);
        friendListView.addItemDecoration(dividerItemDecoration);

        friendListView.setAdapter(friendAdapter);

        friendListLayout = (LinearLayout) cv.findViewById(R.id
                .mainlayout);
        // Kept hidden until loader 1 finds at least one pending request.
        friendListLayout.setVisibility(View.GONE);

        requestPager = (ViewPager) cv.findViewById(R.id
                .requestPager);

        // Built before any request is loaded, so it starts with zero pages.
        pagerAdapter = new RequestPagerAdapter();

        requestPager.setAdapter(pagerAdapter);

        return cv;
    }

    /**
     * Both casts throw a ClassCastException if the host activity lacks either interface.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        activityHost = (Refreshable) activity;
        quickAddHost = (EmptyStateListener) activity;

    }

    /**
     * Shows the blocking dialog and sends the given form with update_db true; the
     * "requestfriendaction" tag is what lets friendReceiver dismiss the dialog when the reply
     * comes. Any exception is ignored.
     */
    @Override
    public void sendFriendRequest(final ContentValues cv) {
        try {
            progressDialog.show();
            final Intent intent = new Intent(getActivity(), AddFriendService.class);
            intent.putExtra("request_content_values", cv);
            intent.putExtra("request_tag", "requestfriendaction");
            intent.putExtra("update_db", true);
            getActivity().startService(intent);
        } catch (final Exception e) {
        }
    }

    /**
     * Calling super keeps the support library's call into onAttach(Activity), where the host casts
     * are made.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences("USERPREFERENCE",
                Context.MODE_PRIVATE);
        // Read here so it is set before onCreateView builds the adapters and before any request is
        // sent.
        userId = prefs.getInt("id", 0);

        // Handles "friend_intent" replies by request_tag: "requestfriendaction" dismisses the
        // dialog and parses the reply, "remainingfriends" stops the refresh spinner and parses the
        // reply, and "initialLoadFriends" shows the no-friends view if nothing was loaded. When
        // the "appdeprecated" preference is true the host is asked to refresh instead.
        friendReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent
                    intent) {

                if (!prefs.getBoolean("appdeprecated", false)) {
                    // The dialog is closed before parsing, so a malformed reply cannot leave it on
                    // screen.
                    if (intent.getStringExtra("request_tag")
                            .equals("requestfriendaction"))
                        dismissProgress();

                    try {
                        if (!prefs.getBoolean("appdeprecated",
                                false)) {
                            if (intent.getStringExtra("request_tag")
                                    .equals("requestfriendaction")) {
                                final JSONObject object = new
                                        JSONObject(intent
                                        .getStringExtra
                                                ("response_string"));
                                final int success = object
                                        .getInt("success");

                                // A success code of 500 hands control to the host's refresh
                                // instead of handling the reply here.
                                if (success == 500)
                                    activityHost.refresh();
                                else {
                                    final String tag = object
                                            .getString("tag");

                                    // Only a "remainingfriends" tag with a non-zero success code
                                    // shows the toast; a "friendaction" reply is not acted on
                                    // here.
                                    if (!tag.equals("friendaction"))
                                        if (tag.equals
                                                ("remainingfriends")) {

                                            if (success != 0)
                                                Toast.makeText(getActivity(),
                                                        "No new friends",
                                                        Toast.LENGTH_SHORT)
                                                        .show();

                                        }

                                }
                            } else if (intent.getStringExtra
                                    ("request_tag").equals
                                    ("remainingfriends")) {
                                // Stops the spinner started by the pull-to-refresh listener before
                                // the reply is parsed.
                                swipeRefresh.setRefreshing(false);
                                final JSONObject object = new
                                        JSONObject(intent
                                        .getStringExtra
                                                ("response_string"));

                                final int success = object
                                        .getInt("success");

                                if (success == 500)
                                    activityHost.refresh();
                                else {
                                    final String tag = object
                                            .getString
                                                    ("tag");

                                    if (!tag.equals
                                            ("friendaction")) {
                                        if (tag.equals
                                                ("remainingfriends"))
                                            if (success != 0)
                                                Toast.makeText(getActivity(),
                                                        "No new friends",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                    }
                                }

                            } else {

                                // Only the empty view is set here; when friendItems has entries
                                // the layout set by onLoadFinished stays.
                                if (intent.getStringExtra
                                        ("request_tag").equals
                                        ("initialLoadFriends")) {

                                    if (friendItems.isEmpty())
                                        setLoadingState(2);

                                }


                            }
                        } else activityHost.refresh();

                    } catch (final Exception e) {
                        // A reply that is not valid JSON or lacks "success" or "tag" is logged and
                        // otherwise ignored.
                        e.printStackTrace();
                    }
                } else activityHost.refresh();


            }

        };

        // Handles "user_friends_intent" search results with tag "createnewgame": rebuilds
        // gameFriends, marks entries already chosen as chips, hides the request strip and puts
        // quickAdapter on the RecyclerView.
        userFriendsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent
                    intent) {

                if (!prefs.getBoolean("appdeprecated", false)) {
                    if (intent.getStringExtra("request_tag")
                            .equals("createnewgame")) {

                        // Cleared before refilling so each search result replaces the last one
                        // instead of adding to it.
                        gameFriends.clear();
                        friendListLayout.setVisibility(View.GONE);

                        final ArrayList<Friend2> list =
                                intent
                                        .getParcelableArrayListExtra
                                                ("userFriends");

                        for (int i = 0; i < list.size(); i++) {
                            final Friend2 friend = list.get
                                    (i);

                            final SelectableFriend
                                    selectableFriend = new
                                    SelectableFriend(friend);

                            // Keeps chips chosen before the search shown as selected in the new
                            // result list.
                            for (final Friend2 f :
                                    quickSelected)
                                if (friend.id == f.id) {
                                    selectableFriend
                                            .selected =
                                            true;
                                    break;
                                }

                            gameFriends.add
                                    (selectableFriend);
                        }

                        // Setting the adapter again also makes quickAdapter the one that
                        // removeQuickFriend and toggleQuickFriend notify while searching.
                        friendListView.setAdapter
                                (quickAdapter);
                        quickAdapter.notifyDataSetChanged();
                    }
                } else activityHost.refresh();

            }
        };

        // Shown by sendFriendRequest and dismissed when the "requestfriendaction" response arrives
        // or in onStop(). It is not cancelable, so the user waits for that response.
        progressDialog = new ProgressDialog(getActivity());

        // Not cancelable, so the user waits for the reply or for onStop.
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage("Removing...");
        progressDialog.setCancelable(false);
    }

    /**
     * Rebuilds friendItems and friendIds from loader 0, or friends and requestIds from loader 1,
     * each time a cursor arrives. An empty friend table starts a network load through
     * setLoadingState(0); an empty request table hides the request strip.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader,
                  final Object data) {

        final Cursor cursor = (Cursor) data;
        // A loader hands the same cursor again when the screen starts again: read it from the top.
        cursor.moveToPosition(-1);

        // Loader 0 holds accepted friends and loader 1 holds pending requests; see the switch in
        // onCreateLoader(int, Bundle).
        if (loader.getId() == 0) {

            friendItems.clear();
            friendIds.clear();

            while (cursor.moveToNext()) {

                // Indexes follow FRIEND_PROJECTION: 1 friend id, 2 username, 3 email, 4 image.
                final int id = cursor.getInt(1);
                friendIds.add(String.valueOf(id));
                final String username = cursor.getString(2);
                final String email = cursor.getString(3);
                final String image_url = cursor.getString(4);

                final Friend2 friend = new Friend2(id,
                        username, email, image_url);

                final SelectableFriend selectableFriend = new SelectableFriend(friend);

                // Restores the selected flag for friends that already have a chip, since the
                // rebuilt items start unselected.
                for (final Friend2 f : quickSelected)
                    if (friend.id == f.id) {
                        selectableFriend.selected = true;
                        break;
                    }

                friendItems.add(selectableFriend);
            }
            // The network reply is tagged "initialLoadFriends", so if it finds nothing
            // friendReceiver moves to the no-friends view.
            if (friendItems.isEmpty())
                setLoadingState(0);
            else {
                setLoadingState(1);
                friendAdapter.notifyDataSetChanged();
                if (selectedPosition != null)
                    return;
            }
        } else if (loader.getId() == 1) {

            friends.clear();
            requestIds.clear();
            // Notifying while the list is empty makes getItemPosition return POSITION_NONE for
            // every page, so all old pages are dropped before the new ones are added.
            pagerAdapter.notifyDataSetChanged();
            requestPager.destroyDrawingCache();

            while (cursor.moveToNext()) {

                final int id = cursor.getInt(1);
                requestIds.add(String.valueOf(id));
                final String username = cursor.getString(2);
                final String email = cursor.getString(3);
                final String image_url = cursor.getString(4);

                final FriendRequest friendRequest = new FriendRequest(id, username, email, image_url);

                friends.add(friendRequest);
            }

            if (friends.isEmpty())
                friendListLayout.setVisibility(View.GONE);
            else {

                // The strip stays hidden while a search result is shown.
                if (!searching)
                    friendListLayout.setVisibility(View.VISIBLE);
                pagerAdapter.notifyDataSetChanged();
                requestPager.destroyDrawingCache();
            }


        }


    }

    /**
     * Starts GetUserFriendsService with the user id and filter text; the result comes back through
     * userFriendsReceiver. The searching flag is set before the result arrives.
     */
    public void searchFriends(final String filter) {
        try {

            searching = true;

            final Intent intent = new Intent(getActivity(),
                    GetUserFriendsService.class);

            intent.putExtra("id", userId);
            intent.putExtra("searchname", filter);

            getActivity().startService(intent);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both loaders query the same friends URI, leave out the user's own row and filter on status:
     * loader 0 takes status 1, sorted by username ignoring case, and loader 1 takes status 0,
     * newest _id first. Any other id gets null for all query arguments.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        final String sortOrder;
        final Uri baseUri;
        final String whereClause;
        final String[] whereArgs;

        switch (id) {
            case 0: {
                sortOrder = "username COLLATE NOCASE";
                baseUri = BingoContract.FriendsContract.CONTENT_URI;
                whereClause = "friendid != ? AND status = ?";
                whereArgs = new String[]{String.valueOf(userId), "1"};
                break;
            }

            case 1: {
                sortOrder = "_id DESC";
                baseUri = BingoContract.FriendsContract.CONTENT_URI;
                whereClause = "friendid != ? AND status = ?";
                whereArgs =
                        new String[]{String.valueOf(userId), "0"};
                break;
            }

            default:
                baseUri = null;
                sortOrder = null;
                whereClause = null;
                whereArgs = null;
        }

        return new android.support.v4.content.CursorLoader(getActivity(), baseUri,
                FRIEND_PROJECTION,
                whereClause, whereArgs, sortOrder);
    }

    /**
     * In quick-add mode a tap toggles the chip; otherwise it starts a new game with just this
     * friend, copied into a new Friend2 in a one-item list.
     */
    @Override
    public void onPositionAccept(final int position) {

        if (quickAddMode) toggleQuickFriend(position);
        else {
            final Friend2 friend = searching ? gameFriends
                    .get(position).friend : friendItems.get
                    (position).friend;

            final int id = friend.id;
            final String name = friend.name;
            final String email = friend.email;
            final String image_url = friend.imageUrl;

            final Intent intent = new Intent(getActivity(),
                    NewGameActivity.class);

            final ArrayList<Friend2> list =
                    new ArrayList<Friend2>();

            list.add(new Friend2(id, name, email, image_url));
            intent.putExtra("new_game_user_item", list);
            startActivity(intent);

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The decline callback is how quick-add mode is entered: it sets the mode and toggles the chip
     * for that position.
     */
    @Override
    public void onPositionDecline(final int position) {
        quickAddMode = true;
        toggleQuickFriend(position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // These ids must match the cases in onCreateLoader(int, Bundle) and the loader.getId() checks in the load callback.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);

        super.onActivityCreated(savedInstanceState);

        // Only restored when the fragment is rebuilt from saved state; otherwise selectedPosition
        // stays null.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getParcelable
                    (SELECTED_POSITION);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

        // The current page is saved only when at least one request page exists.
        if (requestPager.getAdapter().getCount() > 0)
            bundle.putInt("viewpagerpos",
                    requestPager.getCurrentItem());

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws both lists with any selection changes made while the fragment was paused.
        friendAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();

        // Receivers are registered here and unregistered in onPause(), so responses that arrive in
        // between are never seen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(friendReceiver, new
                IntentFilter("friend_intent"));


        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userFriendsReceiver, new
                IntentFilter("user_friends_intent"));


    }

    @Override
    public void onPause() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userFriendsReceiver);

        // The reply that would stop the spinner cannot be received while paused, so it is stopped
        // here.
        swipeRefresh.setRefreshing(false);

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the dialog once the fragment is no longer visible, so it is not left up with no
        // reply to close it.
        dismissProgress();
    }

    /**
     * Clears selected flags in friendItems for every chip, resets quick-add mode and empties and
     * hides the chip bar. For chip ids [5, 9] and friendItems ids [2, 5, 9, 11], item 2 is
     * skipped, 5 and 9 are cleared, and 11 stops the loop because no ids remain. Flags in
     * gameFriends are not changed here.
     */
    public void clearQuickSelection() {

        final ArrayList<SelectableFriend> list = friendItems;

        final ArrayList<Integer> quickSelectedId = new
                ArrayList<Integer>();

        for (final Friend2 friend2 : quickSelected)
            quickSelectedId.add(friend2.id);

        for (final SelectableFriend friend : list)
            if (quickSelectedId.contains(friend.friend.id)) {
                friend.selected = false;
                // Integer.valueOf makes this remove the value rather than the element at that
                // index.
                quickSelectedId.remove(Integer.valueOf(friend
                        .friend.id));
            } else if (quickSelectedId.isEmpty()) break;

        // friendAdapter is only notified when it is the adapter on screen.
        if (!searching)
            friendAdapter.notifyDataSetChanged();

        quickAddMode = false;
        quickSelected.clear();
        quickContainer.removeAllViews();
        quickLayout.setVisibility(View.GONE);

    }

    /**
     * One page per pending request in friends, each with accept and decline buttons that send a
     * "friendaction" form to AddFriendService. Pages are tagged with the request id so
     * getItemPosition can keep, move or drop them after the list is reloaded.
     */
    private final class RequestPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(final ViewGroup container, final
        int position) {

            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View v = inflater.inflate(R.layout.friend_request_item, container, false);

            final ImageView photo = (ImageView) v.findViewById(R.id.photo);
            final TextView name = (TextView) v.findViewById(R.id.name);
            final TextView email = (TextView) v.findViewById(R.id.email);
            final ProgressBar requestLoading = (ProgressBar) v.findViewById(R.id.requestLoading);


            final ImageView btnAccept = (ImageView) v.findViewById(R.id.accept);

            btnAccept.setVisibility(View.VISIBLE);

            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // position is fixed when the page is built. getItemPosition(Object) below relies on the id
                    // tag to find the page's current index.
                    final FriendRequest friendRequest = friends.get(position);

                    // The spinner is shown on this page at once, and the loading flag keeps it
                    // shown if instantiateItem builds the page again.
                    requestLoading.setVisibility(View.VISIBLE);
                    friends.get(position).loading = true;

                    pagerAdapter.notifyDataSetChanged();

                    final String[] keys = new String[]{
                            "tag",
                            "id",
                            "friendid",
                            "user_status",
                            "adapterpos",
                            "username",
                            "email",
                            "gcmtoken",
                            "image_url"
                    };

                    // user_status 1 marks an accept; adapterpos is the page index fixed when the
                    // page was built.
                    final String[] values = new String[]{
                            "friendaction",
                            String.valueOf(userId),
                            String.valueOf(friendRequest.id),
                            String.valueOf(1),
                            String.valueOf(position),
                            friendRequest.username,
                            friendRequest.email,
                            prefs.getString("tokenreceived", ""),
                            friendRequest.imageUrl
                    };

                    final ContentValues cv = MultipartRequest.buildContentValues(keys, values);

                    final Intent intent = new Intent(getActivity(),
                            AddFriendService.class);
                    intent.putExtra("request_tag", "requestfriendaction");
                    intent.putExtra("request_content_values", cv);
                    intent.putExtra("update_db", true);
                    getActivity().startService(intent);


                }

            });

            final ImageView btnDecline = (ImageView) v.findViewById(R.id.decline);

            btnDecline.setVisibility(View.VISIBLE);

            btnDecline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final FriendRequest friendRequest = friends.get(position);

                    requestLoading.setVisibility(View.VISIBLE);

                    friends.get(position).loading = true;
                    pagerAdapter.notifyDataSetChanged();


                    final String[] keys = new String[]{
                            "tag",
                            "id",
                            "friendid",
                            "user_status",
                            "adapterpos",
                            "username",
                            "email",
                            "gcmtoken",
                            "image_url"
                    };
                    // Same form as the accept button except user_status 2.
                    final String[] values = new String[]{
                            "friendaction",
                            String.valueOf(userId),
                            String.valueOf(friendRequest.id),
                            String.valueOf(2),
                            String.valueOf(position),
                            friendRequest.username,
                            friendRequest.email,
                            prefs.getString("tokenreceived", ""),
                            friendRequest.imageUrl
                    };
                    final ContentValues cv = MultipartRequest.buildContentValues(keys, values);
                    final Intent intent = new Intent(getActivity(), AddFriendService.class);
                    intent.putExtra("request_tag", "requestfriendaction");
                    intent.putExtra("request_content_values", cv);
                    intent.putExtra("update_db", true);

                    getActivity().startService(intent);
                }
            });

            name.setText(friends.get(position).username);
            email.setText(friends.get(position).email);

            Picasso.with(getActivity())
                    .load(friends.get(position).imageUrl)
                    .placeholder(R.drawable.ic_myphoto)
                    .error(R.drawable.ic_myphoto)
                    .into(photo, null);

            // Reflects a request already sent, so a rebuilt page keeps its spinner.
            if (friends.get(position).loading) {
                requestLoading.setVisibility(View.VISIBLE);
            } else {
                requestLoading.setVisibility(View.GONE);
            }
            // Stored as an Integer; getItemPosition(Object) casts it back to int to match the request by id.
            v.setTag(friends.get(position).id);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // The page object returned by instantiateItem is the view itself, so it can be removed
            // directly.
            container.removeView((View) object);

        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // Pages are their own keys, so a view matches only the object it was returned as.
            return object == view;
        }

        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public int getItemPosition(final Object object) {
            // For example, with request ids [12, 30] the page tagged 30 is at 1; once 12 is gone
            // it moves to 0, and once 30 is gone POSITION_NONE tells the pager to destroy it.
            final int currentId = (int) ((View) object).getTag();
            for (int i = 0; i < friends.size(); i++) {
                if (currentId == friends.get(i).id) {
                    return i;
                }
            }
            // no longer in the list
            return POSITION_NONE;
        }
    }

}
