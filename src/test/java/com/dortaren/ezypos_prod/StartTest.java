/*
 * Robolectric tests of the start-up path on a clean install. The launcher intent must resolve to
 * SplashActivity. After the splash delay, the splash must start LoginActivity exactly once and
 * finish itself. Login must then show only the licence activation button, because no terminal is
 * activated yet.
 */
package com.dortaren.ezypos_prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.dortaren.ezypos_prod.login.LoginActivity;
import com.dortaren.ezypos_prod.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import android.os.Looper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSplashThenLoginWithActivateLicenceOnFreshInstall() {
        Context context = ApplicationProvider.getApplicationContext();
        // Confirms that the manifest's application class is the one the runner created, so
        // application-level setup has run.
        assertTrue(context instanceof EzyPosApplication);
        // The launcher intent comes from the package manager, which tests the manifest entry
        // rather than just the class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Advancing the main looper by 1500 ms runs the splash's delayed navigation without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash must finish after starting login, so Back does not return to it.
        assertTrue(splash.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // With no terminal activated, the activation button shows and the terminal information
        // block stays hidden.
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_activate_license).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.ll_terminal_info).getVisibility());
    }

    @Test
    public void aPauseWithinTheSplashDelayStillOpensLoginOnce() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Pausing and resuming inside the delay checks that a lifecycle change neither cancels
        // navigation nor queues it a second time.
        splash.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so a null on the second call
        // proves login was started only once.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
