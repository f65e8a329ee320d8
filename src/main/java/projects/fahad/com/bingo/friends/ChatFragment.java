/*
 * Shows the chat for one game and queues new messages for sending. In onCreate, the game id comes
 * from the host activity's intent and the user id and name come from the "USERPREFERENCE"
 * preferences. Loader 0 then reads the rows for that game id from the chat content provider, and
 * onLoadFinished swaps that cursor into the RecyclerView adapter and scrolls to the last row. Each
 * sent message becomes two ContentValues, one for the request and one for a local row marked
 * unsent, and both go to ChatService through intent extras. A local broadcast receiver is
 * registered from onResume to onPause and asks the host to refresh when the stored deprecation
 * flag is set.
 */
package projects.fahad.com.bingo.friends;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.net.URLDecoder;
import java.net.URLEncoder;

import projects.fahad.com.bingo.Providers.BingoContract.GameChatContract;
import projects.fahad.com.bingo.R;
import projects.fahad.com.bingo.Refreshable;
import projects.fahad.com.bingo.Services.ChatService;
import projects.fahad.com.bingo.adapter.ChatAdapter;
import projects.fahad.com.bingo.request.MultipartRequest;
import projects.fahad.com.bingo.util.Preferences;

/**
 * The raw LoaderCallbacks type is implemented, so onLoadFinished receives an untyped Object that
 * it must cast to Cursor itself.
 */
public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * The column names carry the gamechat table prefix and are passed unchanged to the provider
     * query as the projection.
     */
    private static final String[] PROJECTION = new String[] {
            "gamechat._id",
            "gamechat.game_id",
            "gamechat.user_id",
            "gamechat.username",
            "gamechat.message",
            "gamechat.messagedate",
            "gamechat.messagesent"
    };

    private EditText messageInput;
    private LinearLayout sendLayout;

    private RecyclerView chatList;
    private ChatAdapter chatAdapter;

    /**
     * onCreate sets these three fields before onCreateView runs. Without the stored values they
     * default to 0, 0 and null.
     */
    private long gameId;
    private int userId;
    private String username;

    private SharedPreferences prefs;

    private MediaPlayer soundPlayer;

    /**
     * onAttach sets this from the context, so a host that does not implement Refreshable fails
     * with a ClassCastException there.
     */
    private Refreshable gameActivity;

    private BroadcastReceiver messageReceiver;

    public ChatFragment() {
    }

    /**
     * There are no arguments to pass, because every value this fragment needs comes from the host
     * intent and the preferences.
     */
    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_chat,
                group, false);

        messageInput = (EditText)rootView.findViewById(R.id.sendEditText);
        sendLayout = (LinearLayout)rootView.findViewById(R.id.sendImageLayout);

        sendLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Input that is empty after trimming is ignored, so typing "   " sends
                        // nothing and leaves the field unchanged.
                        if (messageInput.getText().toString().trim().length() != 0) {
                            try {
                                // The server gets the URL-encoded text, the local database the decoded one.
                                String message = URLEncoder.encode(messageInput.getText().toString().trim(), "UTF-8");
                                long time = System.currentTimeMillis();

                                // Keys and values are paired by position, seven of each. Any new
                                // request field must go in at the same index in both arrays.
                                String[] keys = {"tag", "id", "game_id", "username", "message", "messagetime", "gcmtoken"};
                                String[] values = {"sendmessage", String.valueOf(userId),
                                        String.valueOf(gameId), username, message, String.valueOf(time), prefs.getString("tokenreceived", "")};

                                ContentValues requestValues = MultipartRequest.buildContentValues(keys, values);

                                // The local copy is written with messagesent 0. Both value sets
                                // travel together to ChatService in one intent.
                                ContentValues databaseValues = new ContentValues();
                                databaseValues.put("game_id", gameId);
                                databaseValues.put("user_id", userId);
                                databaseValues.put("username", username);
                                // Decoding the encoded form gives back the trimmed text. For
                                // example, "hi there" is encoded to "hi+there" for the request and
                                // stored again as "hi there".
                                databaseValues.put("message", URLDecoder.decode(message, "UTF-8"));
                                databaseValues.put("messagedate", time);
                                databaseValues.put("messagesent", 0);

                                Intent intent = new Intent(getActivity(), ChatService.class);
                                intent.putExtra("request_content_values", requestValues);
                                intent.putExtra("add_values", databaseValues);
                                intent.putExtra("request_tag", "sendmessage");
                                getActivity().startService(intent);

                                // The field is cleared only after the service start succeeds. If
                                // any step throws, the text stays in place and only the stack
                                // trace is printed.
                                messageInput.setText("");

                                // The preference is checked on every send, so turning it off takes
                                // effect at once.
                                if (Preferences.getBooleanPreference(getActivity(), getString(R.string.pref_chat_sound))) {
                                    soundPlayer.start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );

        chatList = (RecyclerView)rootView.findViewById(R.id.chatList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        chatList.setLayoutManager(layoutManager);
        chatList.setItemAnimator(new DefaultItemAnimator());

        // onCreate has already run by this point, so the adapter gets the user id loaded from
        // preferences rather than 0.
        chatAdapter = new ChatAdapter(getActivity(), userId);
        chatList.setAdapter(chatAdapter);

        // This keeps the newest row visible whenever the list is laid out again, for example after
        // its height changes. The count check avoids scrolling to position -1 on an empty list.
        chatList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (chatAdapter.getItemCount() != 0) {
                    chatList.scrollToPosition(chatList.getAdapter().getItemCount() - 1);
                }
            }
        });

        return rootView;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        gameActivity = (Refreshable)context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the intent has no game_id, the value is 0 and the loader queries rows whose game_id
        // is "0".
        gameId = getActivity().getIntent().getLongExtra("game_id", 0);

        prefs = getActivity().getSharedPreferences("USERPREFERENCE", Context.MODE_PRIVATE);
        userId = prefs.getInt("id", 0);
        username = prefs.getString("username", null);

        // Marks the fragment as having an options menu and refreshes the menu if it is shown.
        setHasOptionsMenu(true);

        soundPlayer = MediaPlayer.create(getActivity(), R.raw.chat);

        // When the stored appdeprecated flag is true, the receiver asks the host to refresh.
        // Otherwise it only reads the request tag, and a "sendmessage" result takes no action.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (!prefs.getBoolean("appdeprecated", false)) {
                    String tag = intent.getStringExtra("request_tag");
                    if (tag.equals("sendmessage")) {
                        // Sent-message results need no handling here.
                    }
                }
                else {
                    gameActivity.refresh();
                }
            }
        };
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        // Id 0 must match the case 0 in onCreateLoader and in the switch on loader.getId(), or no cursor reaches the
        // adapter.
        getLoaderManager()
                .initLoader(0, null, this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Only loader id 0 is handled; any other id gets a null loader.
        switch (loaderId) {
            case 0: {
                Uri uri = GameChatContract.CONTENT_URI;
                // The game id is bound as a selection argument, so the query matches only this
                // game's rows. A null sort order leaves the row order to the provider.
                String where = "game_id = ?";
                String[] whereArgs = {String.valueOf(gameId)};
                return new CursorLoader(getActivity(),
                        uri, PROJECTION, where, whereArgs, null);
            }
            default:
                return null;
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case 0: {
                chatAdapter.swapCursor(cursor);
                // The list scrolls to the last row after each load, so rows added in the meantime
                // come into view.
                chatList.scrollToPosition(chatAdapter.getItemCount() - 1);

                break;
            }
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // The adapter drops its cursor here because the loader is about to close the old one.
        chatAdapter.swapCursor(null);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The same messageReceiver object, created in onCreate, is passed here and in onPause(); only
        // broadcasts with action "chat_intent" match the filter.
        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(
                        messageReceiver,
                        new IntentFilter("chat_intent")
                );
    }

    @Override
    public final void onPause() {
        // This unregisters the same receiver object that onResume registered, so broadcasts reach
        // it only while the fragment is resumed.
        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(messageReceiver);

        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // This frees the player that onCreate created. No sound can play after this, since the
        // send button belongs to a view that is already gone.
        soundPlayer.release();
        super.onDestroy();
    }
}
