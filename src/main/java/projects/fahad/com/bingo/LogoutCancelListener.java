/*
 * Closes the logout confirmation dialog when its negative button is pressed, leaving the user
 * signed in and on the profile screen.
 */
package projects.fahad.com.bingo;

import android.content.DialogInterface;

final class LogoutCancelListener implements DialogInterface.OnClickListener {
	final ProfileActivity profileActivity;

	LogoutCancelListener(ProfileActivity activity) {
		profileActivity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
