/*
 * Checks the splash screen under Robolectric: it shows the version text at once, and once its
 * delay has passed it has started MainActivity and is finishing.
 */
package be.torretec.thuglifemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void showsTheVersionThenOpensMainActivity() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.versionName)).getText().toString());

        // Sleeps in wall-clock time without idling the main looper, so the test relies on the
        // switch to MainActivity happening within 2.5 s of real time.
        Thread.sleep(2500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
