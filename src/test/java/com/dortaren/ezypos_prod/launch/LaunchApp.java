/*
 * Follows the app's launch chain under Robolectric. Starting from the launcher intent, it builds
 * each activity, prints its visible texts, lets two seconds of main-looper time pass and takes the
 * next intent that activity started. The chain ends after five screens or when no activity was
 * started. printTexts walks the view tree depth-first and skips any view that is not VISIBLE,
 * together with all its children.
 */
package com.dortaren.ezypos_prod.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import standin.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import android.os.Looper;

import java.time.Duration;

/**
 * Starts the app under Robolectric as Android's launcher does and prints each screen that shows with
 * its visible texts, with the backend stand-in running. Not part of the test run: `mvn -q test -Dtest=LaunchApp` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // BackendServer is started before any activity, so network calls made during launch get an
        // answer.
        BackendServer.start();
        Context context = ApplicationProvider.getApplicationContext();
        System.out.println("Application: " + context.getClass().getName());
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // At most five screens are shown, so an activity that keeps starting another cannot loop
        // forever.
        for (int screen = 0; screen < 5 && intent != null; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            print(activity);
            // Two seconds of main-looper time let delayed posted work run, and that work may start
            // the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    private static void printTexts(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // The text is printed when present and the hint otherwise, so empty input fields still
            // show what they ask for.
            if (text != null && text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + " (hint): " + hint);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are printed with the parent's indent, so the output is flat rather than
                // nested.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
