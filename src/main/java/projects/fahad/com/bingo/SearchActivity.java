/*
 * Shows a searchable list of other users and lets the signed-in user act on each one. Both a
 * submitted search and a friend action are sent as tagged ContentValues through a retained
 * RequestFragment, and replies come back to onResponse, which branches on the reply's "tag". The
 * friends list is shared with the adapter, so every change to it is followed by a notify call. The
 * activity saves visible state (list, view visibilities, error text, dialog) and restores it after
 * recreation.
 */
package projects.fahad.com.bingo;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import projects.fahad.com.bingo.friends.RequestFragment;
import projects.fahad.com.bingo.model.Friend;
import projects.fahad.com.bingo.request.MultipartRequest;

public class SearchActivity extends AppCompatActivity implements FriendRequestListener, ResponseListener {
    private static final String TAG = SearchActivity.class.getSimpleName();
    private RecyclerView resultsView;
    private ProgressBar loadingView;
    private TextView emptyView, errorView;
    private projects.fahad.com.bingo.adapter.InvitationAdapter adapter;
    private int userId;
    private RequestFragment taskFragment;
    /**
     * This same list instance is handed to the adapter in onCreate, so it is cleared and filled in
     * place rather than replaced.
     */
    private ArrayList<projects.fahad.com.bingo.model.Friend> friends = new ArrayList<>();
    private ProgressDialog progressDialog;



    /**
     * An empty query does nothing beyond hiding the error text, and the spinner and results stay
     * as they were.
     */
    private void searchFriends(String searchQuery) {
        errorView.setVisibility(View.GONE);
        try {
            if (searchQuery.length() != 0) {
                loadingView.setVisibility(View.VISIBLE);
                resultsView.setVisibility(View.GONE);
                // Old results are cleared and the adapter notified before the request, so stale
                // rows never show while loading.
                friends.clear();
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);
                // The parallel arrays pair up by index, so "tag" maps to "search", "id" to the
                // user id and "searchname" to the query.
                ContentValues values = MultipartRequest.buildContentValues(new String[]{"tag",
                        "id"
                        , "searchname"
                }, new String[]{"search",
                        String.valueOf(userId),
                        searchQuery
                });
                taskFragment.sendRequest(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Toggles between the results list and the empty message, keeping exactly one of them visible.
     */
    private void showEmpty(boolean show) {
        try {
            if (show) {
                resultsView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                resultsView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            showError();
        }
    }

    /**
     * Any failure path ends here: it closes the blocking dialog, stops the spinner and shows a
     * fixed message in place of results.
     */
    private void showError(){
        dismissProgress();
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText("Something went wrong! Please try again");
    }

    private void dismissProgress(){
        try {
            if(progressDialog !=null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            showError();
        }
    }

    /**
     * The adapter receives this activity in its constructor, giving it a route to send actions
     * through the same fragment; the non-cancelable dialog blocks the screen until the reply is
     * handled.
     */
    @Override
    public final void sendFriendRequest(ContentValues values) {
        try {
            progressDialog.show();
            taskFragment.sendRequest(values);
        } catch (Exception e) {
            showError();
        }
    }

    /**
     * Handles every reply from the fragment: the "tag" field picks the branch, and any parse error
     * or unknown tag falls through to showError.
     */
    @Override
    public final void onResponse(String response) {
        try {
            JSONObject resObj = new JSONObject(response);
            loadingView.setVisibility(View.GONE);
            int success = resObj.getInt("success");
            String tag = resObj.getString("tag");
            if (tag.equals("search")) {
                // In this protocol a success value of 0 means results were found; any other value
                // is treated as no matches.
                if (success == 0) {
                    showEmpty(false);
                    JSONArray array = resObj.getJSONArray("friends");
                    friends.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        int id = object.getInt("id");
                        String avatar = object.getString("image");
                        String name = object.getString("username");
                        int action = object.getInt("user_status");
                        int inviter = object.getInt("user_action_id");
                        String email = object.getString("email");
                        Friend friend = new Friend(id, avatar, name, action, inviter, email);
                        friends.add(friend);
                    }
                    // One full refresh after the loop, rather than per item, redraws all rows at
                    // once.
                    adapter.notifyDataSetChanged();
                } else {
                    friends.clear();
                    adapter.notifyDataSetChanged();
                    showEmpty(true);
                }
            } else if (tag.equals("friendaction")) {
                dismissProgress();
                if (success == 0) {
                    // The reply echoes the adapter position sent with the request, so the row can
                    // be updated without searching the list.
                    JSONObject object = resObj.getJSONArray("friend").getJSONObject(0);
                    int userId = object.getInt("id");
                    int adapterPosition = object.getInt("adapterpos");
                    int action = object.getInt("user_status");
                    int inviter = object.getInt("user_action_id");
                    // If the position is out of range, the exception is caught below and shown as
                    // an error.
                    Friend item = friends.get(adapterPosition);
                    // The id check stops a reply from updating the wrong row if the list was
                    // replaced while the request was pending.
                    if (item.userId == userId) {
                        item.status = action;
                        item.inviterId = inviter;
                        adapter.notifyItemChanged(adapterPosition);

                    }
                    // Status 0 means a request is now pending and 1 means the users are friends;
                    // other values update the row without a toast.
                    switch (action) {
                        case 0:
                            Toast.makeText(this, "Friend Request Sent", Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(this, "You are now friends with " + object.getString("username"), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;

                    }

                } else {
                    showError();
                }
            } else {
                showError();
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
            setContentView(R.layout.searchfriends);
            errorView = (TextView)findViewById(R.id.errorView);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().show();
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            loadingView = (ProgressBar) findViewById(R.id.loading);
            emptyView = (TextView) findViewById(R.id.emptyView);
            resultsView = (RecyclerView) findViewById(R.id.searchlist);
            // Fixed size is set because each result changes row content, not the RecyclerView's
            // own dimensions.
            resultsView.setHasFixedSize(true);
            LinearLayoutManager manager = new LinearLayoutManager(this);
            resultsView.setLayoutManager(manager);
            DefaultItemAnimator animator = new DefaultItemAnimator();
            resultsView.setItemAnimator(animator);

            SharedPreferences preferences = getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);
            // With no stored "id", userId is 0, and that value is still sent with searches.
            userId = preferences.getInt("id", 0);

            adapter = new projects.fahad.com.bingo.adapter.InvitationAdapter(friends, this, userId);
            resultsView.setAdapter(adapter);

            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);

            // The request fragment is kept across configuration changes and looked up again by its tag
            if (savedInstanceState == null) {
                taskFragment = new RequestFragment();
                getSupportFragmentManager().beginTransaction().add(taskFragment, "taskfragment").commit();
            } else {
                taskFragment = ((RequestFragment) getSupportFragmentManager().findFragmentByTag("taskfragment"));
            }

            Intent searchIntent = getIntent();
            // A query passed in the launching intent starts a search immediately, the same way a
            // submitted query does.
            if (searchIntent.getStringExtra("bingo.search.query") != null) {
                searchFriends(searchIntent.getStringExtra("bingo.search.query"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_find_people, menu);


        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setQueryHint(getString(R.string.search_hint));
        // Links the view to this activity's searchable configuration registered with the
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextSubmit(String query) {
                searchFriends(query);
                return true;
            }

            @Override
            public final boolean onQueryTextChange(String newText) {
                // Text changes are consumed without searching, so only a submit starts a request.
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            dismissProgress();
        } catch (Exception e) {
            showError();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings is consumed here with no action; every other item goes to the default handling.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
            // The saved values are View visibility constants, and View.VISIBLE is 0, so each check
            // means the view was showing when state was saved.
            if(savedInstanceState.getInt("error")==0) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(savedInstanceState.getString("errormsg"));
            }
            if(savedInstanceState.getInt("loading")==0) loadingView.setVisibility(View.VISIBLE);
            if(savedInstanceState.getInt("emptylist")==0) showEmpty(true);
            else {
                showEmpty(false);
                // The list saved under "searchlist" is appended to the shared list, so its rows
                // return without a new request.
                ArrayList<projects.fahad.com.bingo.model.Friend> saveList = savedInstanceState.getParcelableArrayList("searchlist");
                if (!saveList.isEmpty()) {
                    for (projects.fahad.com.bingo.model.Friend f : saveList)
                        friends.add(f);
                    adapter.notifyDataSetChanged();
                }
            }
            // The key is only written while the dialog was showing, so a missing key defaults to
            // false and no dialog appears.
            if (savedInstanceState.getBoolean("progress", false))
                progressDialog.show();
        } catch (Exception e) {
            showError();
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            showError();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // Saving the list with putParcelableArrayList requires Friend to be Parcelable.
            savedInstanceState.putParcelableArrayList("searchlist", friends);
            savedInstanceState.putInt("emptylist", emptyView.getVisibility());
            savedInstanceState.putInt("loading", loadingView.getVisibility());
            savedInstanceState.putInt("error", errorView.getVisibility());
            savedInstanceState.putString("errormsg", errorView.getText().toString());
            // The dialog itself does not survive recreation, so only a flag is kept and the
            // restore step shows a new dialog.
            if(progressDialog!=null && progressDialog.isShowing())savedInstanceState.putBoolean("progress",true);
            super.onSaveInstanceState(savedInstanceState);
        } catch (Exception e) {
            showError();
        }
    }
}
