/*
 * Checks that a newly started MainActivity, with no account signed in, ends up showing the
 * authentication panel with clickable login and signup buttons.
 */
package projects.fahad.com.bingo;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void newUserSeesLoginAndSignupAfterTheLogo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The checks come only after TestHost.idle, so they see the screen once the work that call
        // lets run has finished, not its first frame.
        TestHost.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.authentication).getVisibility());
        assertTrue(activity.findViewById(R.id.login).isClickable());
        assertTrue(activity.findViewById(R.id.signup).isClickable());
    }
}
