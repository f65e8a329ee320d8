/*
 * Collects an email and password, checks them locally, and starts a background service that sends
 * a login or a forgot-password request; replies come back as local broadcasts on
 * "response_intent". The click handlers show a shared progress dialog and start RegisterService
 * for login or ResponseService for a password reset. The receiver dismisses that dialog, parses
 * the JSON reply, and then either opens GcmRegisterActivity or shows a message in one reused
 * snackbar. The receiver stays registered from onCreate to onDestroy, and the saved "progress"
 * flag carries the dialog's visibility across recreation.
 */
package projects.fahad.com.bingo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import projects.fahad.com.bingo.Services.RegisterService;
import projects.fahad.com.bingo.Services.ResponseService;
import projects.fahad.com.bingo.request.MultipartRequest;
import projects.fahad.com.bingo.util.AesEncryptor;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditText emailField, passwordField;
    private TextView proceedView;
    private ScrollView mainLayout;
    private Snackbar snackbar;
    private BroadcastReceiver responseReceiver;
    /**
     * Created in onCreate after the click listeners are set but before any click can run, so the
     * handlers that call show() find it set; showError and dismissProgress hide it.
     */
    ProgressDialog progressDialog;

    /**
     * Hides any progress first, so every failure or reply message also ends the waiting state;
     * because the same snackbar is reused, a new message replaces the old text.
     */
    private void showError(String message) {
        dismissProgress();
        snackbar.setText(message);
        snackbar.show();
    }

    /**
     * Checks the given fields in order and stops at the first failure, setting that field's error
     * and returning false; views that are not EditText are skipped. The extra rule is chosen by
     * comparing the field's hint with the email and password strings, so a field with any other
     * hint gets only the empty and space checks.
     */
    private boolean validateFields(View... views) {
        try {
            for (View view : views) {
                if (view instanceof EditText) {
                    EditText editText = ((EditText) view);
                    // Whitespace-only input counts as empty, and this check runs before the space
                    // check, so "   " reports "cannot be empty".
                    if (editText.getText().toString().trim().length() == 0) {
                        editText.setError("cannot be empty");
                        return false;
                    }

                    // Runs on the untrimmed text, so a trailing space, as in "abc123 ", fails here
                    // even though the trimmed value would pass.
                    if (editText.getText().toString().contains(" ")) {
                        editText.setError("no spaces allowed");
                        return false;
                    }
                    if (editText.getHint().toString().equals(getString(R.string.email))) {
                        if (!Patterns.EMAIL_ADDRESS.matcher(editText.getText()).matches()) {
                            editText.setError("enter a valid email");
                            return false;
                        }
                    }
                    else if(editText.getHint().toString().equals(getString(R.string.password))){

                        // Length bounds are inclusive: "abc12" (5 characters) and any 16-character
                        // entry fail, while 6 through 15 characters pass.
                        if(editText.getText().toString().length() < 6 || editText.getText().toString().length() > 15){
                            editText.setError("password should be between 6 and 15 characters");
                            return  false;
                        }

                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a field with no hint, ends validation as invalid and shows
            // the generic message.
            showError("Something went wrong! Please try again");
            return false;
        }

        return true;
    }

    private void dismissProgress() {
        try {
            // Checking isShowing keeps dismiss from running on a dialog that is not on screen.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            showError("Something went wrong! Please try again");
        }
    }

    /**
     * Only dismisses when the snackbar exists and snackbar.isShown() is true.
     */
    final void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);
            mainLayout = (ScrollView) findViewById(R.id.mainlayout);
            // Built once with empty text and reused by showError; its "Ok" action closes it early.
            snackbar = Snackbar.make(mainLayout, "", Snackbar.LENGTH_SHORT).setAction("Ok", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });

            //Initializing all views in activity_login.xml
            emailField = (EditText) findViewById(R.id.email);
            passwordField = (EditText) findViewById(R.id.password);

            // The password variation hides the typed characters; the typeface is then copied from
            // the email field so that both fields look alike.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setTypeface(emailField.getTypeface());

            // Setting action listener for proceeding with login request
            proceedView = (TextView) findViewById(R.id.proceed);
            proceedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // If all required fields have valid entries,
                        // Send the login request to bingo
                        if (validateFields(emailField, passwordField)) {
                            // Any message left from an earlier attempt is hidden before the new
                            // request starts.
                            dismissSnackbar();
                            emailField.clearFocus();
                            passwordField.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus() == null ? null : LoginActivity.this.getCurrentFocus().getWindowToken(),
                                    0);

                        // Only the password is encrypted and sent as hex; the email is sent
                        // trimmed, as typed.
                        AesEncryptor encryptor=new AesEncryptor();

                            // The two arrays are paired by index, giving tag=login, the email, and
                            // the hex password.
                            ContentValues contentValues = MultipartRequest.buildContentValues(
                                    new String[]{"tag", "email", "password"},
                                    new String[]{"login", emailField.getText().toString().trim(),
                                            AesEncryptor.toHex(encryptor.encrypt(passwordField.getText().toString().trim()))});

                            Intent loginIntent = new Intent(LoginActivity.this, RegisterService.class);
                            loginIntent.putExtra("request_tag", "login");
                            loginIntent.putExtra("request_content_values", contentValues);
                            // Progress is shown before the service starts and stays up until a
                            // reply reaches the receiver or showError runs.
                            progressDialog.show();
                            startService(loginIntent);
                        }
                    } catch (Exception e) {
                        showError("Something went wrong! Please try again");
                    }
                }
            });
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);

            //Alert Dialog that is used when the user forgets the password
            ((TextView) findViewById(R.id.forgotpassword)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoginActivity.this);
                    View v = LayoutInflater.from(LoginActivity.this).inflate(R.layout.forgot_password_layout, null);
                    final EditText emailInput = (EditText) v.findViewById(R.id.email);
                    alertBuilder.setView(v).setTitle("Forgot Password?").setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (validateFields(emailInput)) {
                                dialogInterface.dismiss();
                                try {
                                    dismissSnackbar();

                                    // Show progress and send request to bingo
                                    progressDialog.show();
                                    ContentValues contentValues = MultipartRequest.buildContentValues(
                                            new String[]{"tag", "email"},
                                            new String[]{"forgotpassword", emailInput.getText().toString().trim()});

                                    // The reset request goes to ResponseService, not
                                    // RegisterService, and its reply is handled under the
                                    // "forgotpassword" request tag.
                                    Intent forgotIntent = new Intent(LoginActivity.this, ResponseService.class);
                                    forgotIntent.putExtra("request_content_values", contentValues);
                                    forgotIntent.putExtra("request_tag", "forgotpassword");
                                    startService(forgotIntent);
                                } catch (Exception e) {
                                    showError("Something went wrong! Please try again");
                                }
                            } else if (emailInput.getError() != null) {
                                // The button closes the dialog anyway, so the field's error is shown here.
                                showError(emailInput.getError().toString());
                            }
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).setCancelable(false);
                    AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.show();
                }
            });

            // Response receiver
            responseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Response received from bingo servers
                    // Handling the relevant results
                    if (intent.getStringExtra("request_tag").equals("login")) {
                        String responseString = intent.getStringExtra("response_string");
                        try {
                            // Dismissed before parsing, so the dialog comes down even when parsing
                            // throws.
                            dismissProgress();
                            if (responseString != null) {
                                JSONObject jsonObject = new JSONObject(responseString);
                                // getInt and getString throw when the key is missing, which lands
                                // in the catch and shows the generic message.
                                int success = jsonObject.getInt("success");
                                String operation = jsonObject.getString("tag");
                                if (operation.equals("login")) {
                                    // Success codes as read here: 0 means done, 1 means wrong
                                    // credentials, 2 means not registered, and any other value
                                    // gets the generic message. Example:
                                    // {"tag":"login","success":1} shows "Incorrect email or
                                    // password".
                                    if (success == 0) {
                                        Intent i = new Intent(LoginActivity.this, GcmRegisterActivity.class);
                                        // NEW_TASK with CLEAR_TASK clears the task, and finish
                                        // ends this screen, so pressing back on the next screen
                                        // does not return to login.
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                        finish();
                                    }
                                    else if(success == 1){
                                        showError("Incorrect email or password");

                                    }
                                    else if(success == 2){
                                        showError("You have not registered. Please register with Bingo");

                                    }
                                    else
                                        showError("Something went wrong! Please try again");
                                } else if (operation.equals("forgotpassword")) {
                                    // A reset reply has no code-1 branch; code 0 reuses showError
                                    // to show the confirmation.
                                    if (success == 0)
                                        showError("Your password has been sent to your email id.");
                                    else if(success == 2){
                                        showError("You have not registered. Please register with Bingo");

                                    }
                                    else
                                        showError("Something went wrong! Please try again");

                                }
                            } else {
                                // A null response_string means no reply body arrived, so only the
                                // generic message is shown.
                                showError("Something went wrong! Please try again");

                            }
                        } catch (Exception e) {
                            showError("Something went wrong! Please try again");

                        }

                    }

                    // Response to a forgot password request from bingo server
                    else if (intent.getStringExtra("request_tag").equals("forgotpassword")) {
                        // Same handling as the login branch, applied to replies the service tagged
                        // as a forgot-password request.
                        String responseString = intent.getStringExtra("response_string");
                        try {
                            dismissProgress();
                            if (responseString != null) {
                                JSONObject jsonObject = new JSONObject(responseString);
                                int success = jsonObject.getInt("success");
                                String operation = jsonObject.getString("tag");
                                if (operation.equals("login")) {
                                    if (success == 0) {
                                        Intent i = new Intent(LoginActivity.this, GcmRegisterActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                        finish();
                                    }
                                    else if(success==1)
                                        showError("Incorrect email or password");
                                    else if(success == 2){
                                        showError("You have not registered. Please register with Bingo");

                                    }
                                    else
                                        showError("Something went wrong! Please try again");
                                } else if (operation.equals("forgotpassword")) {
                                    if (success == 0)
                                        showError("Your password has been sent to your email id.");
                                    else if(success == 2){
                                        showError("You have not registered. Please register with Bingo");

                                    }
                                    else
                                        showError("Something went wrong! Please try again");

                                }
                            } else {
                                showError("Something went wrong! Please try again");

                            }
                        } catch (Exception e) {
                            showError("Something went wrong! Please try again");

                        }

                    }
                }
            };
            // Registered until onDestroy, so a reply that comes while the screen is paused is not lost.
            LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, new IntentFilter("response_intent"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Matches the registration in onCreate, so no reply can reach this screen after it is
            // destroyed.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);

            // Both are closed so that neither stays attached to the destroyed window.
            dismissSnackbar();
            dismissProgress();
        } catch (Exception e) {
            showError("Something went wrong! Please try again");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
            // Reopens the progress dialog if it was showing when state was saved, since a request
            // may still be running; the dialog shown is the new one made in onCreate.
            if (savedInstanceState.getBoolean("progress", false)) {
                progressDialog.show();
            }
        } catch (Exception e) {
            showError("Something went wrong! Please try again");

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // Only a showing dialog writes the flag; otherwise the key is absent and the restore
            // reads false.
            if (progressDialog != null && progressDialog.isShowing())
                savedInstanceState.putBoolean("progress", true);

            super.onSaveInstanceState(savedInstanceState);
        } catch (Exception e) {
            showError("Something went wrong! Please try again");

        }

    }


}
