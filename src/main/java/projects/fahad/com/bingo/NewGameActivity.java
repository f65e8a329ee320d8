/*
 * Builds a new game with up to two friends: typing in the search field asks GetUserFriendsService
 * for matching friends, the results fill a drop-down popup, and picking one adds a removable row
 * to the chosen list. Pressing start serialises the chosen ids, a shuffled 1 to 25 board and a
 * random starting player into a request sent through AddNewGameService, and the reply on
 * "new_game_intent" opens the waiting screen. popupFriends backs both the adapter and the popup,
 * and addedFriends mirrors the rows in friendsContainer; both lists, the loading bar and the
 * starting dialog are saved and restored across recreation. The search receiver lives between
 * onResume and onPause, while the game receiver lives until onDestroy.
 */
package projects.fahad.com.bingo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import projects.fahad.com.bingo.Services.AddNewGameService;
import projects.fahad.com.bingo.Services.GetUserFriendsService;
import projects.fahad.com.bingo.adapter.FriendClickListener;
import projects.fahad.com.bingo.adapter.FriendListAdapter2;
import projects.fahad.com.bingo.model.Friend2;
import projects.fahad.com.bingo.request.MultipartRequest;

public class NewGameActivity extends BaseActivity implements FriendClickListener, ResponseListener {
    private final String TAG = NewGameActivity.class.getSimpleName();
    private final String addedListKey = "addedlist";
    private final String loadingKey = "loading";
    private final String popupListKey = "popuplist";
    private final String editTextKey = "edittext";
    /**
     * Set to the upper-cased search text of each search reply; being public and static it is
     * shared by every instance and outlives this screen.
     */
    public static String searchName;
    private SharedPreferences preferences;
    private TextView addFriendsText;
    private FriendListAdapter2 friendsAdapter;
    private PopupWindow popupWindow;
    /**
     * Set when restored state held popup results, so onResume shows the popup once the screen is
     * visible.
     */
    private Boolean popupPending = false;
    private ProgressDialog startingDialog;
    /**
     * Search results shown in the popup; it is the list handed to friendsAdapter in onCreate and
     * is only ever cleared and refilled in place, never reassigned.
     */
    private ArrayList<Friend2> popupFriends = new ArrayList<>();
    /**
     * Friends chosen for the game, in the same order as their rows in friendsContainer; addFriend
     * keeps it at two or fewer.
     */
    private ArrayList<Friend2> addedFriends = new ArrayList<>();
    private EditText searchEditText;
    private ProgressBar loadingBar;
    private ViewGroup friendsContainer;
    /**
     * When true, the next text change is ignored and the flag is reset, so restoring the
     * EditText's text does not fire a search.
     */
    private Boolean suppressTextChange = false;
    private RelativeLayout rootLayout;
    private Snackbar snackbar;
    private int userId;
    private BroadcastReceiver friendsReceiver;
    private BroadcastReceiver newGameReceiver;

    /**
     * Adds a row only when fewer than two friends are chosen and no chosen friend has the same id;
     * otherwise it shows a snackbar. For example, with ids 4 and 8 chosen, adding 5 is refused
     * with the maximum message, and with only 4 chosen, adding another 4 is refused as a
     * duplicate.
     */
    private void addFriend(final Friend2 friend) {
        try {
            if (addedFriends.size() != 2) {
                if (addedFriends.isEmpty()) {
                    addFriendsText.setVisibility(View.GONE);
                }
                boolean duplicate = false;
                for (Friend2 f : addedFriends) {
                    if (f.id == friend.id) {
                        duplicate = true;
                        Snackbar.make(rootLayout, "Friend already added", Snackbar.LENGTH_LONG).show();
                        break;
                    }
                }
                if (!duplicate) {
                    final ViewGroup row = (ViewGroup) LayoutInflater.from(NewGameActivity.this).inflate(R.layout.new_game_added_friend_item, friendsContainer, false);
                    ImageView friendImage = (ImageView) row.findViewById(R.id.photo);
                    TextView friendName = (TextView) row.findViewById(R.id.name);
                    Picasso.with(NewGameActivity.this).load(friend.imageUrl).placeholder(R.drawable.ic_def_photo).error(R.drawable.ic_def_photo).into(friendImage, null);
                    friendName.setText(friend.name);
                    ImageView friendDecline = (ImageView) row.findViewById(R.id.decline);
                    friendDecline.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Removing a row also drops the same friend object from addedFriends,
                            // and brings the hint text back once none is left.
                            friendsContainer.removeView(row);
                            addedFriends.remove(friend);
                            if (addedFriends.isEmpty()) {
                                addFriendsText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // On API 21 and above each row gets a transition name built from "user" and
                    // the id, e.g. "user42".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        row.setTransitionName("user" + friend.id);
                    }
                    row.setTag(friend.id);
                    friendsContainer.addView(row);
                    addedFriends.add(friend);
                }
            } else {
                Snackbar.make(rootLayout, "Maximum 2 friends allowed", Snackbar.LENGTH_LONG).show();
            }
            // Pending search results are dropped whether or not the friend was added.
            popupFriends.clear();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /**
     * Reuses the single snackbar made in onCreate, and hides the loading bar so a failed step does
     * not leave it spinning.
     */
    private void showError() {
        loadingBar.setVisibility(View.GONE);
        snackbar.setText("Something went wrong! Please try again");
        snackbar.show();
    }

    @Override
    public void onItemClick(int i) {
        // Clearing the text fires onTextChanged with empty text, which hides the loading bar and
        // dismisses the popup before the chosen friend is added.
        searchEditText.clearFocus();
        searchEditText.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        try {
            Friend2 friend = friendsAdapter.getItem(i);
            addFriend(friend);
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back first closes an open results popup and only leaves the screen when no popup is
            // showing.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_new_game);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().show();
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            rootLayout = (RelativeLayout) findViewById(R.id.newgamelayout);
            // One snackbar is built here and reused by showError and dismissSnackbar; its Ok
            // action dismisses it.
            snackbar = Snackbar.make(rootLayout, "", Snackbar.LENGTH_SHORT).setAction("Ok", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            loadingBar = (ProgressBar) findViewById(R.id.loading);
            loadingBar.setVisibility(View.GONE);
            searchEditText = (EditText) findViewById(R.id.usersEditText);
            friendsContainer = (ViewGroup) findViewById(R.id.container);
            addFriendsText = (TextView) findViewById(R.id.add_friends_text);
            addFriendsText.setVisibility(View.VISIBLE);
            // The adapter and the popup's list are both built on popupFriends, so later changes to
            // that list show in the popup after notifyDataSetChanged.
            friendsAdapter = new FriendListAdapter2(NewGameActivity.this, popupFriends);
            popupWindow = createPopup();
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    try {
                        if (!suppressTextChange) {
                            String enteredText = charSequence.toString().trim();
                            // Whitespace-only text counts as empty, yet the untrimmed text is what
                            // is sent as the search name.
                            if (enteredText.length() != 0) {
                                dismissSnackbar();
                                // Old results are cleared at once so the popup does not show stale
                                // matches while the new search runs.
                                popupFriends.clear();
                                friendsAdapter.notifyDataSetChanged();
                                Intent intent = new Intent(NewGameActivity.this, GetUserFriendsService.class);
                                intent.putExtra("id", userId);
                                intent.putExtra("searchname", charSequence.toString());
                                startService(intent);
                            } else {
                                loadingBar.setVisibility(View.GONE);
                                hidePopup();
                            }
                        } else {
                            // The suppressed change consumes the flag, so only one change is
                            // skipped.
                            suppressTextChange = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            LinearLayout startLayout = (LinearLayout) findViewById(R.id.startLayout);
            startLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (addedFriends.size() == 0) {
                        Toast.makeText(NewGameActivity.this, "Select atleast one friend to start", Toast.LENGTH_LONG).show();
                    } else {
                        startingDialog.show();
                        // The id list holds each friend id followed by "|" and ends with the
                        // user's own id, so with friends 7 and 9 and user 3 it is "7|9|3".
                        StringBuffer friendsList = new StringBuffer();
                        for (Friend2 friend : addedFriends) {
                            friendsList.append(friend.id + "|");
                        }
                        friendsList.append(String.valueOf(userId));
                        Random random = new Random();
                        // Picks the starting player among all participants: the split yields one
                        // more entry than there are friends, and nextInt(size + 1) ranges over
                        // exactly those indices, e.g. 0 to 2 for "7|9|3".
                        String startingID = friendsList.toString().split("\\|")[random.nextInt(addedFriends.size() + 1)];
                        ArrayList<Integer> numbers = new ArrayList<>();
                        ArrayList<Integer> status = new ArrayList<>();
                        // Builds the numbers 1 to 25 and a matching list of 25 zeros; only the
                        // numbers are shuffled.
                        for (int i = 1; i <= 25; i++) {
                            numbers.add(i);
                            status.add(0);
                        }
                        Collections.shuffle(numbers);
                        // Serialised as the comma-joined shuffled numbers, a "|", then the
                        // comma-joined zeros, e.g. "14,3,22,...|0,0,0,...". The participant count
                        // sent is the friend count plus one for the user.
                        String serialisedNumbers = TextUtils.join(",", numbers) + "|" + TextUtils.join(",", status);
                        ContentValues contentValues = MultipartRequest.buildContentValues(new String[]{"tag",
                                        "id", "newgamelist", "numusers", "new_game_numbers", "new_game_startingID", "gcmtoken"},
                                new String[]{"createnewgame", String.valueOf(userId), friendsList.toString(), String.valueOf(addedFriends.size() + 1), serialisedNumbers,
                                        startingID, preferences.getString("tokenreceived", "")});
                        // The request also travels as extras, and its tag "newgamewaiting" is the
                        // one newGameReceiver acts on.
                        Intent gameIntent = new Intent(NewGameActivity.this, AddNewGameService.class);
                        gameIntent.putExtra("request_content_values", contentValues);
                        gameIntent.putExtra("request_id_list", friendsList.toString());
                        gameIntent.putExtra("new_game_numbers", serialisedNumbers);
                        gameIntent.putExtra("id", userId);
                        gameIntent.putExtra("request_tag", "newgamewaiting");
                        startService(gameIntent);
                    }

                }
            });
            // The starting dialog can't be cancelled, so it stays until newGameReceiver dismisses
            // it or the screen is destroyed.
            startingDialog = new ProgressDialog(this);
            startingDialog.setIndeterminate(false);
            startingDialog.setMessage("Starting...");
            startingDialog.setCancelable(false);
            preferences = getSharedPreferences("USERPREFERENCE", MODE_PRIVATE);
            // A missing stored id gives 0.
            userId = preferences.getInt("id", 0);
            friendsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean deprecated = preferences.getBoolean("appdeprecated", false);
                    if (!deprecated) {
                        String tag = intent.getStringExtra("request_tag");
                        // Search replies come tagged "createnewgame"; the list is rebuilt from the
                        // parcelled friends, then the popup is shown when there are results or
                        // closed when there are none.
                        if (tag.equals("createnewgame")) {
                            popupFriends.clear();
                            ArrayList<Parcelable> userFriends = intent.getParcelableArrayListExtra("userFriends");
                            searchName = intent.getStringExtra("searchname").toUpperCase();
                            for (int i = 0; i < userFriends.size(); i++) {
                                Friend2 friendResponseItem = (Friend2) userFriends.get(i);
                                popupFriends.add(friendResponseItem);
                            }
                            friendsAdapter.notifyDataSetChanged();
                            if (!popupFriends.isEmpty()) {
                                showPopup();
                            } else {
                                if (popupWindow != null && popupWindow.isShowing()) {
                                    popupWindow.dismiss();
                                }
                            }
                        }
                    } else {
                        showLoggedOnElsewhereDialog();
                    }
                }
            };

            newGameReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean deprecated = preferences.getBoolean("appdeprecated", false);
                    if (!deprecated) {
                        String tag = intent.getStringExtra("request_tag");
                        if (tag.equals("newgamewaiting")) {
                            dismissProgress();
                            // A missing "success" extra defaults to 1, which counts as failure;
                            // only 0 opens the waiting screen.
                            int success = intent.getIntExtra("success", 1);
                            if (success == 0) {
                                Intent waitingIntent = new Intent(NewGameActivity.this, NewGameWaitingActivity.class);
                                Bundle bundle = new Bundle();
                                // The waiting screen gets the new game id (0 if absent), the
                                // user's id as initiator and the number of chosen friends, which
                                // excludes the user.
                                bundle.putLong("newgameid", intent.getLongExtra("newgameid", 0));
                                bundle.putLong("initiateId", userId);
                                bundle.putInt("newgameusers", addedFriends.size());
                                waitingIntent.putExtra("bundle", bundle);
                                startActivity(waitingIntent);
                                NewGameActivity.this.finish();
                            } else {
                                showError();
                            }
                        }
                    } else {
                        showLoggedOnElsewhereDialog();
                    }

                }
            };
            // Registered for the screen's whole life, so a reply that comes while the screen is
            // paused still closes the starting dialog and opens the waiting screen.
            LocalBroadcastManager.getInstance(NewGameActivity.this).registerReceiver(newGameReceiver, new IntentFilter("new_game_intent"));

            // Friends handed in by the caller are preselected through addFriend, so its duplicate
            // check and two-friend cap apply to them too.
            if (getIntent().hasExtra("new_game_user_item")) {
                addFriendsText.setVisibility(View.GONE);
                ArrayList<Friend2> addedList = getIntent().getParcelableArrayListExtra("new_game_user_item");
                for (Friend2 currentUser : addedList) {
                    addFriend(currentUser);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The game receiver is removed before the base call, so LocalBroadcastManager delivers
            // no further reply to this screen.
            LocalBroadcastManager.getInstance(NewGameActivity.this).unregisterReceiver(newGameReceiver);
            super.onDestroy();
            // Closes the popup, the dialog and the snackbar so none stays attached to the finished
            // window.
            hidePopup();
            dismissProgress();
            dismissSnackbar();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation rebuilds the parent stack when the parent is not in the current
                // task, otherwise it returns to the existing parent.
                Intent upIntent = NavUtils.getParentActivityIntent(NewGameActivity.this);
                if (NavUtils.shouldUpRecreateTask(NewGameActivity.this, upIntent)) {
                    TaskStackBuilder.create(NewGameActivity.this).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(NewGameActivity.this, upIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Handles a raw JSON reply: success 500 shows the logged-on-elsewhere dialog; tag
     * "newgamefriend" with success 0 rebuilds the popup list from its "friends" array of id,
     * username and image; tag "createnewgame" with success 0 opens the waiting screen; any other
     * tag shows the error. A missing key makes the JSON getters throw, which lands in the catch
     * and shows the error.
     */
    @Override
    public void onResponse(String s) {
        try {
            boolean deprecated = preferences.getBoolean("appdeprecated", false);
            if (!deprecated) {
                JSONObject jsonObject = new JSONObject(s);
                int success = jsonObject.getInt("success");
                if (success == 500) {
                    showLoggedOnElsewhereDialog();
                } else {
                    String tag = jsonObject.getString("tag");
                    if (tag.equals("newgamefriend")) {
                        loadingBar.setVisibility(View.GONE);
                        if (success == 0) {
                            JSONArray jsonArray = jsonObject.getJSONArray("friends");
                            popupFriends.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject currentObject = jsonArray.getJSONObject(i);
                                int id = currentObject.getInt("id");
                                String image = currentObject.getString("image");
                                String username = currentObject.getString("username");
                                Friend2 friendResponseItem = new Friend2(id, username, null, image);
                                popupFriends.add(friendResponseItem);
                            }
                            friendsAdapter.notifyDataSetChanged();
                            if (!popupFriends.isEmpty()) {
                                showPopup();
                            }
                        }
                    } else if (tag.equals("createnewgame")) {
                        int gameId = jsonObject.getInt("game_id");
                        if (success == 0) {
                            Intent intent = new Intent(NewGameActivity.this, NewGameWaitingActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            JSONArray jsonArray = jsonObject.getJSONArray("user_gcm");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject currentObject = jsonArray.getJSONObject(i);
                                int userGcm = currentObject.getInt("id");
                                int userGcmStatus = currentObject.getInt("status");
                            }
                        }
                    } else {
                        showError();
                    }
                }
            } else {
                showLoggedOnElsewhereDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }

    }

    /**
     * hidePopup clears the field, so the popup is built again on demand; one already showing is
     * left as is, anchored below the search field.
     */
    private void showPopup() {
        try {
            if (popupWindow != null) {
                if (!popupWindow.isShowing()) {
                    popupWindow.showAsDropDown(searchEditText);

                }
            } else {
                popupWindow = createPopup();
                popupWindow.showAsDropDown(searchEditText);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void hidePopup() {

        try {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // The field is dropped even when the popup was not showing, so the next showPopup
            // builds a fresh one.
            popupWindow = null;
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }

    }

    /**
     * Returns null when any step fails, after showing the error; callers then hold that null in
     * popupWindow.
     */
    private PopupWindow createPopup() {
        PopupWindow popupWindow = null;
        try {
            // inflate the popup layout
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.popup_listview, null);
            popupWindow = new PopupWindow(
                    popupView,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );

            ListView lv = (ListView) popupView.findViewById(R.id.popuplist);
            lv.setAdapter(friendsAdapter);

            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

            // With outside touch enabled, touches outside the popup reach the interceptor below as
            // ACTION_OUTSIDE.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(android.R.style.Widget_PopupWindow);


            // Closes the popup window when touch outside of it - when looses focus
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        // Results are cleared before hiding, so a later save does not store them
                        // and reopen the popup after recreation.
                        popupFriends.clear();
                        hidePopup();
                        return true;
                    }
                    return false;
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(20.0f);
            }

        } catch (Exception e) {
            e.printStackTrace();
            showError();
            popupWindow = null;
        }
        return popupWindow;
    }

    /**
     * Restores in this order: the suppress flag, the loading bar, the chosen friends through
     * addFriend, the popup results and the starting dialog, and only then the base state, whose
     * restored EditText text is then skipped by the flag.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        try {
            suppressTextChange = savedInstanceState.getBoolean(editTextKey);
            int loadingStatus = savedInstanceState.getInt(loadingKey);
            // The saved value is the bar's visibility, and 0 is View.VISIBLE, so the bar comes
            // back only if it was showing.
            if (loadingStatus == 0) {
                loadingBar.setVisibility(View.VISIBLE);
            }
            ArrayList<Friend2> addedList = savedInstanceState.getParcelableArrayList(addedListKey);
            if (!addedList.isEmpty()) {
                addFriendsText.setVisibility(View.GONE);
                for (Friend2 friend : addedList) {
                    addFriend(friend);
                }
            } else {
                addFriendsText.setVisibility(View.VISIBLE);
            }
            ArrayList<Friend2> popupList = savedInstanceState.getParcelableArrayList(popupListKey);
            // Restored results go back into the list now, but the popup waits for onResume through
            // popupPending.
            if (!popupList.isEmpty()) {
                for (Friend2 friend : popupList) {
                    popupFriends.add(friend);
                }
                friendsAdapter.notifyDataSetChanged();
                popupPending = true;
            } else {
                popupPending = false;
            }
            // The "progress" key is only written while the dialog shows, so its absence reads as
            // false.
            boolean progressShowing = savedInstanceState.getBoolean("progress", false);
            if (progressShowing) {
                startingDialog.show();
            }
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        try {
            // skip the search fired when the restored text is set back into the EditText
            outState.putBoolean(editTextKey, true);
            // Saves both lists, the loading bar's visibility and, only when it shows, the starting
            // dialog; onRestoreInstanceState reads back the same keys.
            outState.putParcelableArrayList(addedListKey, addedFriends);
            outState.putParcelableArrayList(popupListKey, popupFriends);
            outState.putInt(loadingKey, loadingBar.getVisibility());
            if (startingDialog != null && startingDialog.isShowing()) {
                outState.putBoolean("progress", true);
            }
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private void dismissProgress() {

        try {
            if (startingDialog != null && startingDialog.isShowing()) {
                startingDialog.dismiss();
            }
        } catch (Exception e) {
            showError();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (popupPending) {
            popupPending = false;
            // Showing is posted to the search field's queue so it runs after the field is laid out
            // as the drop-down anchor.
            searchEditText.post(new Runnable() {
                @Override
                public void run() {
                    showPopup();
                }
            });
        }
        // The friends receiver is only registered while the screen is resumed, matching the
        // unregister call in onPause.
        LocalBroadcastManager.getInstance(NewGameActivity.this).registerReceiver(friendsReceiver, new IntentFilter("user_friends_intent"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(NewGameActivity.this).unregisterReceiver(friendsReceiver);
        super.onPause();
        // When the screen is finishing, its exit transition animation is turned off.
        if (isFinishing()) {
            overridePendingTransition(0, 0);
        }
    }
}
