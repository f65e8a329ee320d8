/*
 * Runs the StartScreen tests through JUnitCore from a plain main method, printing each failure's
 * header and trace and exiting with status 0 only when all passed.
 */
package projects.fahad.com.bingo;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start: runs StartScreen through JUnitCore, since Robolectric, the Android host
 * here, needs its runner to set up the app.
 */
public class StartMain {
    public static void main(String[] args) {
        if (args.length > 0) {
            // StartScreen reads this as its screenshot path.
            System.setProperty("screenshot.out", args[0]);
        }
        Result r = new JUnitCore().run(StartScreen.class);
        for (Failure f : r.getFailures()) {
            System.out.println("FAILED: " + f.getTestHeader());
            System.out.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
