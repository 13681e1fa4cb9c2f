/*
 * Boots the app under Robolectric from the launcher intent and reports which screen the splash
 * hands off to. The test builds SplashActivity and advances the main looper's clock so that its
 * delayed work runs. It then takes the intent the splash started, builds that activity from it and
 * advances the clock again before walking its view tree. screenClass turns the intent's component
 * name into a class that Robolectric can build. collectTexts gathers the visible texts depth-first
 * into one string, which is printed with the Application and activity class names.
 */
package bridavo.com.bridavo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import bridavo.com.bridavo.vista.main.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here, where Robolectric is the host: launches the launcher activity with the
 * manifest's Application, lets the logo animation run out, follows the screen it opens and prints
 * that screen with the texts it shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Two seconds of simulated time let the splash's posted work run; if the splash has not
        // started anything by then, next is null and screenClass fails on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(screenClass(next), next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Started " + screen.getApplication().getClass().getSimpleName()
                + ", splash opened " + screen.getClass().getSimpleName() + ": " + texts);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            // A class name that is not on the test classpath becomes an IllegalStateException, so
            // the test fails on that class instead of going on.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with its whole subtree, so text the user
        // cannot see never reaches the output.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
