/*
 * Signed-in screens extend this class to get the logged-on-elsewhere dialog and the logout path.
 * The dialog's OK calls logoutAndClear and then returnToMain. Clearing must come first, because
 * the launch screen reads the preferences when it starts.
 */
package projects.fahad.com.bingo;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import projects.fahad.com.bingo.Services.DeleteService;

/**
 * Base of the signed-in screens: the logged-on-elsewhere dialog, and the logout that clears the
 * user's data and goes back to the launch screen.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shown when the server said this device's token is no longer the user's. Its only way on is
     * to log out here.
     */
    public void showLoggedOnElsewhereDialog() {
        // Skips the dialog when the screen is already going away, since a dialog needs a live
        // window.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Logged on elsewhere")
                .setMessage("You have logged in on another device. Please log in again to play here.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutAndClear();
                        dialog.dismiss();
                        returnToMain();
                    }
                })
                .show();
    }

    /**
     * Forgets the user: the stored preferences and every local table.
     */
    public void logoutAndClear() {
        // commit writes synchronously, so the preferences are already empty when the launch screen
        // opens and reads them.
        getSharedPreferences("USERPREFERENCE", MODE_PRIVATE).edit().clear().commit();
        // The table wipe runs in DeleteService, so it may finish after this method returns.
        startService(new Intent(this, DeleteService.class));
    }

    /**
     * Opens the launch screen as the only screen of the task.
     */
    public void returnToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK drops every screen of the task, so back cannot return to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
