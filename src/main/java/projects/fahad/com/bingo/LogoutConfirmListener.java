/*
 * Handles the positive button of the logout confirmation by calling ProfileActivity's
 * logoutAndClear, dismissing the dialog, and then calling returnToMain.
 */
package projects.fahad.com.bingo;

import android.content.DialogInterface;

final class LogoutConfirmListener implements DialogInterface.OnClickListener {
	final ProfileActivity profileActivity;

	LogoutConfirmListener(ProfileActivity activity) {
		profileActivity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		profileActivity.logoutAndClear();
		dialog.dismiss();
		profileActivity.returnToMain();
	}
}
