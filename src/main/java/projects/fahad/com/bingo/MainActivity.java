/*
 * Acts as the launch screen: it plays a logo animation on a fresh start, then routes the user by
 * stored preference values to registration, the game screen, a background sync, or a login and
 * sign-up panel. routeUser makes that choice and is reached either when the animation ends or
 * directly when the screen is recreated from saved state. When a sync is needed, it starts
 * SyncService and waits for the "new_sync" reply on the local broadcast action "response_intent",
 * which opens the game screen. An "appdeprecated" flag in the "USERPREFERENCE" store is checked
 * before routing and before acting on a reply, and shows the logged-on-elsewhere dialog instead.
 */
package projects.fahad.com.bingo;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import projects.fahad.com.bingo.Services.SyncService;
import projects.fahad.com.bingo.request.MultipartRequest;

public class MainActivity extends BaseActivity {

    private TextView errorView;
    private SharedPreferences preferences;
    private ProgressBar loadingBar;
    /**
     * Kept as a field so onDestroy can detach its listener and cancel it; it stays null when the
     * screen was recreated, since no animation runs then.
     */
    private Animation logoAnimation;
    private View logoView;
    private BroadcastReceiver responseReceiver;

    /**
     * Shared fallback for the exceptions caught in this screen; it only reveals the error text and
     * leaves the screen where it was.
     */
    private void showError() {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText("Something went wrong! Please try again");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            preferences = getSharedPreferences("USERPREFERENCE", MODE_PRIVATE);
            errorView = (TextView) findViewById(R.id.errorView);
            loadingBar = (ProgressBar) findViewById(R.id.loading);
            logoView = findViewById(R.id.image);
            // On a recreated screen the logo has already been shown, so routing happens at once
            // instead of waiting for the animation.
            if (savedInstanceState == null) {
                logoAnimation = AnimationUtils.loadAnimation(this, R.anim.logoanim);
                logoAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Routing waits for the logo animation to finish, so the next screen or
                        // the auth panel appears only after it.
                        routeUser();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                logoView.startAnimation(logoAnimation);
            } else {
                routeUser();
            }

            // Handles the SyncService reply to the "new_sync" request sent from routeUser. It is
            // registered from here until onDestroy, so a reply sent while the screen is paused is
            // not missed.
            responseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Checked on each delivery, so a set flag shows the dialog instead of opening
                    // the game.
                    boolean deprecated = preferences.getBoolean("appdeprecated", false);
                    if (!deprecated) {
                        String tag = intent.getStringExtra("request_tag");
                        // Only a reply tagged "new_sync" opens the game and closes this screen;
                        // other tags on the same action are ignored.
                        if (tag.equals("new_sync")) {
                            startActivity(new Intent(MainActivity.this, GameActivity.class));
                            finish();
                        }
                    } else {
                        showLoggedOnElsewhereDialog();
                    }
                }
            };
            LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(responseReceiver, new IntentFilter("response_intent"));
        } catch (Exception e) {
            showError();
        }
    }

    /**
     * Chooses the next step from "user_registered": 1 sets "sync" to 1 and opens
     * GcmRegisterActivity; 2 opens GameActivity when "sync" is 1, else starts a sync; any other
     * value, including the default 0, shows the login and sign-up panel. For example,
     * user_registered 2 with sync 0 shows the loading bar and sends a "new_sync" request for the
     * stored id.
     */
    private void routeUser() {

        try {
            boolean deprecated = preferences.getBoolean("appdeprecated", false);
            if (!deprecated) {
                int userRegistered = preferences.getInt("user_registered", 0);
                int sync = preferences.getInt("sync", 0);
                if (userRegistered == 1) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("sync", 1);
                    editor.apply();
                    startActivity(new Intent(MainActivity.this, GcmRegisterActivity.class));
                    finish();
                } else if (userRegistered == 2) {
                    if (sync == 1) {
                        startActivity(new Intent(MainActivity.this, GameActivity.class));
                        finish();

                    } else {
                        loadingBar.setVisibility(View.VISIBLE);
                        int id = preferences.getInt("id", 0);
                        // The request body carries the tag, the stored user id (0 when none is
                        // stored) and the stored token, or an empty string when no token is
                        // stored.
                        ContentValues cv = MultipartRequest.buildContentValues(new String[]{"tag", "id", "gcmtoken"}, new String[]{"new_sync", String.valueOf(id), preferences.getString("tokenreceived", "")});

                        // The tag also goes as its own extra; responseReceiver acts only on a
                        // reply whose "request_tag" is "new_sync".
                        Intent syncService = new Intent(MainActivity.this, SyncService.class);
                        syncService.putExtra("request_content_values", cv);
                        syncService.putExtra("request_tag", "new_sync");
                        syncService.putExtra("id", id);
                        startService(syncService);
                    }
                } else {
                    // The unregistered path also sets "sync" to 1 before showing the login and
                    // sign-up panel.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("sync", 1);
                    editor.apply();
                    LinearLayout authentication = (LinearLayout) findViewById(R.id.authentication);
                    final View loginButton = findViewById(R.id.login);
                    loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            try {
                                // Shares logoView under the transition name "logo" with the next
                                // screen; startActivity with an options bundle exists only from
                                // API 16, hence the version check.
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, logoView, "logo");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                                    startActivity(intent, options.toBundle());
                                } else {
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                showError();
                            }

                        }
                    });
                    // Both buttons stay unclickable until the panel's entry animation ends, where
                    // onAnimationEnd enables them, so a tap can't open a screen mid-animation.
                    loginButton.setClickable(false);
                    final View signupButton = findViewById(R.id.signup);
                    signupButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                            try {
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, logoView, "logo");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                                    startActivity(intent, options.toBundle());
                                } else {
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                showError();
                            }
                        }
                    });
                    signupButton.setClickable(false);
                    authentication.setVisibility(View.VISIBLE);
                    Animation authAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.authanim);
                    authAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            loginButton.setClickable(true);
                            signupButton.setClickable(true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    authentication.startAnimation(authAnimation);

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
     * The saved-state callbacks only wrap the base calls so a failure shows the error text instead
     * of escaping.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            showError();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            showError();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Removes the receiver registered in onCreate, so a late sync reply can no longer
            // start the game from a destroyed screen.
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(responseReceiver);
            // Cancels the running logo animation and drops its reference when the screen is
            // destroyed. Its listener goes first, as cancel() fires the end callback that routes.
            if (logoAnimation != null) {
                logoAnimation.setAnimationListener(null);
                logoAnimation.cancel();
                logoAnimation = null;
            }
        } catch (Exception e) {
            showError();
        }
    }

}
