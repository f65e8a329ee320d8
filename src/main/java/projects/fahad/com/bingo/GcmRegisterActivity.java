package projects.fahad.com.bingo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import projects.fahad.com.bingo.Services.RegistrationIntentService;

/**
 * Waiting screen shown after login while this device registers with the messaging service. A
 * "registrationcomplete" broadcast either leads on to GameActivity or starts another attempt.
 */
public class GcmRegisterActivity extends AppCompatActivity {

    private static final String TAG = GcmRegisterActivity.class.getSimpleName();
    private TextView errorView, usernameView;
    private SharedPreferences prefs;
    private BroadcastReceiver registrationReceiver;
    // Set when the broadcast may have been missed: after a pause, or in a recreated activity.
    private boolean mayHaveMissed;

    private void showError()
    {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText("Something went wrong! Please try again");
    }
    /**
     * Returns true only when resultCode equals ConnectionResult.SUCCESS. Otherwise it shows a
     * dialog with request code 9000 when googleAPI.isUserResolvableError(resultCode) is true, or finishes the
     * activity, and returns false. An exception shows the error text and also returns false.
     */
    private boolean checkPlayServices() {
        int resultCode;
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            resultCode = googleAPI.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(resultCode)) {
                    googleAPI.getErrorDialog(this, resultCode, 9000, null).show();
                } else {
                    finish();
                }
                return false;
            }
            return true;
        }
        catch(Exception e)
        {
            showError();
        }
        return false;

    }
    @Override
    public void onBackPressed(){

        try{
            super.onBackPressed();
        }catch(Exception e)
        {
            showError();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.gcmregistering);
            errorView = (TextView) findViewById(R.id.errorView);
            usernameView = (TextView) findViewById(R.id.username);
            prefs = getSharedPreferences("USERPREFERENCE", MODE_PRIVATE);
            usernameView.setText("Hi " + prefs.getString("username", null));
            registrationReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // The "tokensenttoserver" preference decides the outcome. When it is absent or
                    // false, the registration service is started again behind the same
                    // availability check.
                    if (prefs.getBoolean("tokensenttoserver", false)) {
                        // Token reached the server: mark the user as registered
                        // and start the main activity
                        prefs.edit().putInt("user_registered", 2).apply();
                        Intent gameIntent = new Intent(GcmRegisterActivity.this, GameActivity.class);
                        // Clearing the task means back from GameActivity does not return to this
                        // waiting screen.
                        gameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(gameIntent);
                        finish();
                    } else {
                        // Token not yet stored on the server, so retry the registration
                        if (checkPlayServices()) {
                            Intent serviceIntent = new Intent(GcmRegisterActivity.this, RegistrationIntentService.class);
                            startService(serviceIntent);
                        }

                    }
                }
            };


            // Registration starts here only on a fresh launch. A recreated activity starts nothing
            // here; onResume acts on the stored outcome instead, going on or starting it again.
            mayHaveMissed = savedInstanceState != null;
            if (savedInstanceState == null) {

                if (checkPlayServices()) {
                    // Start IntentService to register this application with GCM.
                    Intent intent = new Intent(GcmRegisterActivity.this, RegistrationIntentService.class);
                    startService(intent);
                }
            }

        }
        catch(Exception e)
        {
            showError();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        try
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
            mayHaveMissed = true;
            super.onPause();
        }
        catch(Exception e)
        {
            showError();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){

        try{
            super.onRestoreInstanceState(savedInstanceState);
        }
        catch(Exception e)
        {
            showError();
        }

    }

    @Override
    protected void onResume(){

        try{
            super.onResume();
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,new IntentFilter("registrationcomplete"));
            // A broadcast sent while paused, or before the process died, is lost: act on the stored
            // "tokensenttoserver" as the receiver would, going on or starting registration again.
            if (mayHaveMissed) {
                registrationReceiver.onReceive(this, null);
            }
        }
        catch(Exception e)
        {
            showError();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        try{
            super.onSaveInstanceState(outState);
        }catch (Exception e)
        {
            showError();
        }

    }


}
