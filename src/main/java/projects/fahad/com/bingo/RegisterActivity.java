/*
 * Collects a username, email and password and checks them locally. It then sends them, with the
 * password encrypted, to RegisterService. The reply comes back as a local broadcast on the shared
 * "response_intent" action, which the receiver hears only between onResume and onPause. A progress
 * dialog that cannot be cancelled covers the wait, and every outcome path ends it. Whether the
 * dialog is showing is saved and restored when the screen is recreated.
 */
package projects.fahad.com.bingo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import projects.fahad.com.bingo.Services.RegisterService;
import projects.fahad.com.bingo.request.MultipartRequest;
import projects.fahad.com.bingo.util.AesEncryptor;

/**
 * Sign-up screen. It sends the register request to RegisterService, as LoginActivity sends login,
 * and handles the reply broadcast back under the "register" request tag. A new account goes on
 * to GcmRegisterActivity.
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * Looked up in onCreate; validation and the request read them in username, email, password
     * order.
     */
    private EditText usernameField, emailField, passwordField;
    private TextView proceedView;
    private ScrollView mainLayout;
    /**
     * One Snackbar is made in onCreate and reused; showError changes only its text.
     */
    private Snackbar snackbar;
    private BroadcastReceiver responseReceiver;
    /**
     * Package-private. Created in onCreate, shown when a request is sent, and hidden by
     * dismissProgress.
     */
    ProgressDialog progressDialog;

    /**
     * Every call first hides the progress dialog, so any message also ends the loading state.
     */
    private void showError(String message) {
        dismissProgress();
        snackbar.setText(message);
        snackbar.show();
    }

    /**
     * The same checks as LoginActivity's: per field not blank after trim, no space anywhere, then
     * a rule picked by the hint (email format; password of 6 to 15 characters). Checking stops at
     * the first failing field, and only that field gets an error mark.
     */
    private boolean validateFields(View... views) {
        try {
            for (View view : views) {
                if (view instanceof EditText) {
                    EditText editText = ((EditText) view);
                    // Example: "   " trims to empty and fails here, while "ann 1" passes this
                    // check but fails the next one.
                    if (editText.getText().toString().trim().length() == 0) {
                        editText.setError("cannot be empty");
                        return false;
                    }

                    if (editText.getText().toString().contains(" ")) {
                        editText.setError("no spaces allowed");
                        return false;
                    }
                    // The rule is picked by the field's hint text, so a changed hint in the layout
                    // or strings drops the matching check. The username field gets only the blank
                    // and space checks.
                    if (editText.getHint().toString().equals(getString(R.string.email))) {
                        if (!Patterns.EMAIL_ADDRESS.matcher(editText.getText()).matches()) {
                            editText.setError("enter a valid email");
                            return false;
                        }
                    }
                    else if(editText.getHint().toString().equals(getString(R.string.password))){
                        // Length counts raw characters: "secret1" (7) passes, while "abc12" (5)
                        // and any 16-character value fail.
                        if(editText.getText().toString().length() < 6 || editText.getText().toString().length() > 15){
                            editText.setError("password should be between 6 and 15 characters");
                            return  false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a field with no hint, ends validation as failed and shows the
            // generic message.
            showError("Something went wrong! Please try again");
            return false;
        }

        return true;
    }

    /**
     * Does nothing when the dialog was never created or is not showing.
     */
    private void dismissProgress() {
        try {
            // The isShowing check lets every reply path call this even when no dialog is up.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            showError("Something went wrong! Please try again");
        }
    }

    /**
     * Hides the Snackbar only when one was made and is on screen.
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
            setContentView(R.layout.activity_register);
            mainLayout = (ScrollView) findViewById(R.id.mainlayout);
            // The Snackbar attaches to the scroll view, so mainLayout must be found first.
            snackbar = Snackbar.make(mainLayout, "", Snackbar.LENGTH_SHORT).setAction("Ok", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });

            usernameField = (EditText) findViewById(R.id.username);
            emailField = (EditText) findViewById(R.id.email);
            passwordField = (EditText) findViewById(R.id.password);

            // Masks the password. The typeface is copied afterwards because the password variation
            // changes the field's font.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setTypeface(emailField.getTypeface());

            // Sends the register request to bingo when every field is valid
            proceedView = (TextView) findViewById(R.id.proceed);
            proceedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Validation stops at the first bad field; in that case nothing is sent
                        // and the progress dialog stays hidden.
                        if (validateFields(usernameField, emailField, passwordField)) {
                            dismissSnackbar();
                            usernameField.clearFocus();
                            emailField.clearFocus();
                            passwordField.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            // When no view has focus, a null token is passed.
                            imm.hideSoftInputFromWindow(RegisterActivity.this.getCurrentFocus() == null ? null : RegisterActivity.this.getCurrentFocus().getWindowToken(),
                                    0);

                            AesEncryptor en = new AesEncryptor();

                            // Username and email are sent trimmed as plain text; the password is
                            // trimmed, encrypted with AesEncryptor and hex-encoded, as for login.
                            ContentValues contentValues = MultipartRequest.buildContentValues(
                                    new String[]{"tag", "username", "email", "password"},
                                    new String[]{"register", usernameField.getText().toString().trim(),
                                            emailField.getText().toString().trim(),
                                            AesEncryptor.toHex(en.encrypt(passwordField.getText().toString().trim()))});

                            Intent registerIntent = new Intent(RegisterActivity.this, RegisterService.class);
                            // The receiver matches this tag against the reply broadcast to pick
                            // out this screen's replies.
                            registerIntent.putExtra("request_tag", "register");
                            // ContentValues is Parcelable, so the whole request map travels as one
                            // extra.
                            registerIntent.putExtra("request_content_values", contentValues);
                            // Shown before the service starts, so the dialog, which cannot be
                            // cancelled, blocks further taps on proceed until a reply or an error
                            // dismisses it.
                            progressDialog.show();
                            startService(registerIntent);
                        }
                    } catch (Exception e) {
                        showError("Something went wrong! Please try again");
                    }
                }
            });
            // Created after the click listener is set but still within onCreate, before any click
            // can run.
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);

            // Response receiver
            responseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Every response on the shared action reaches this receiver; replies to other
                    // requests are ignored.
                    if ("register".equals(intent.getStringExtra("request_tag"))) {
                        String responseString = intent.getStringExtra("response_string");
                        try {
                            // Dismissed first, so every outcome below, a parse failure included,
                            // leaves the dialog hidden.
                            dismissProgress();
                            // A null response_string stands for a failed request and gets the
                            // generic message.
                            if (responseString != null) {
                                JSONObject jsonObject = new JSONObject(responseString);
                                // getInt throws if success is missing or not a number, which lands
                                // in the catch below.
                                int success = jsonObject.getInt("success");
                                // Codes: 0 means the account was created, 1 means the email is
                                // already registered, and any other value shows the generic error.
                                if (success == 0) {
                                    // RegisterService has stored the new user; go on to register
                                    // this device, with this screen cleared from the task.
                                    Intent i = new Intent(RegisterActivity.this, GcmRegisterActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    finish();
                                }
                                else if (success == 1) {
                                    showError("This email is already registered. Please log in");
                                }
                                else
                                    showError("Something went wrong! Please try again");
                            } else {
                                showError("Something went wrong! Please try again");
                            }
                        } catch (Exception e) {
                            showError("Something went wrong! Please try again");
                        }
                    }
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

            // Closes the Snackbar and the dialog along with the screen, so neither stays attached
            // to its window.
            dismissSnackbar();
            dismissProgress();
        } catch (Exception e) {
            showError("Something went wrong! Please try again");
        }
    }

    @Override
    protected void onPause() {
        // Paired with the register call in onResume; while the screen is paused, replies on this
        // action do not reach it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
            // Shows the progress dialog again when a request was still pending before recreation.
            if (savedInstanceState.getBoolean("progress", false)) {
                // This runs after onCreate, so progressDialog is already built.
                progressDialog.show();
            }
        } catch (Exception e) {
            showError("Something went wrong! Please try again");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, matching the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, new IntentFilter("response_intent"));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // Only a showing dialog writes the flag; when the key is absent, restore reads it as
            // false.
            if (progressDialog != null && progressDialog.isShowing())
                savedInstanceState.putBoolean("progress", true);

            super.onSaveInstanceState(savedInstanceState);
        } catch (Exception e) {
            showError("Something went wrong! Please try again");
        }
    }
}
