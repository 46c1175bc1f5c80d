/*
 * Prints each screen's visible text while stepping through the start-up path. The intent that the
 * splash screen started is used to build MainActivity. The permission request that MainActivity
 * raised is answered with a grant, and the main looper is idled until either the list or the
 * empty-list note appears. The two print methods walk the decor view tree depth-first.
 */
package be.torretec.thuglifemaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as the launcher does: SplashScreen, then after its 2 s MainActivity,
 * and prints what each screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        print("SplashScreen", splash);
        // 2.1 s covers the splash delay with a small margin; the shadow records the started
        // intent, which builds MainActivity in the next step.
        Thread.sleep(2100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // getShortClassName gives the name relative to the package, with a leading dot, so
        // substring(1) drops that dot.
        print(next.getComponent().getShortClassName().substring(1), main);

        // The user grants the storage access that the videos list asks for
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        System.out.println("=== asks for " + String.join(", ", asked) + "; the user allows it");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Passes back the permissions that MainActivity actually asked for, marked granted, with
        // 1000 as the request code, as UserVideosTest does.
        main.onRequestPermissionsResult(1000, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // Polls at most 50 times, 100 ms apart (about 5 s in all), idling the looper each time,
        // until either the no-videos note or the list becomes visible.
        for (int i = 0; i < 50 && main.findViewById(R.id.noVidsTextView).getVisibility() != View.VISIBLE
                && main.findViewById(R.id.videosListView).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("MainActivity", main);
    }

    private static void print(String name, Activity activity) {
        System.out.println("=== " + name + " shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view ends the walk for its whole subtree, so hidden children are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped, so only views showing text appear in the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
