/*
 * A single Robolectric test on a 360x640 dp xhdpi screen with native graphics starts the in-memory
 * BingoServer, reports Play services as present, sets MainActivity up, then dumps the visible
 * texts and a PNG screenshot.
 */
package projects.fahad.com.bingo;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the web service stand-in on a free loopback port, the app pointed at it, and
 * MainActivity launched; prints the visible texts of every window and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void launch() throws Exception {
        System.out.println("Web service stand-in at " + TestHost.server().url());
        TestHost.playServicesPresent();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Moves the main looper's clock on three seconds so posted and delayed work from startup
        // runs before the capture.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ScreenCapture.printScreen();
        ScreenCapture.capture(new File(System.getProperty("screenshot.out", "target/screenshots/start.png")));
    }
}
