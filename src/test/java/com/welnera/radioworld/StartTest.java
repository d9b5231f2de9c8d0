/*
 * Checks the launch path against the backend started by TestHost: the splash must start
 * PlayerActivityDrawer, and that screen must then show country names the backend supplies.
 */
package com.welnera.radioworld;

import android.app.Activity;
import android.content.Intent;

import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @Test
    public void launcherReachesTheMainScreenWithTheBackendsCountries() throws Exception {
        // setup() creates, starts and resumes the splash; it moves on only as waitFor runs the
        // main looper.
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.waitFor("the main screen to be started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Fails if the splash's first started activity is any other screen.
        assertEquals(PlayerActivityDrawer.class.getName(), next.getComponent().getClassName());

        final Activity main = Robolectric.buildActivity(PlayerActivityDrawer.class, next).setup().get();
        // Both names must be among the visible TextViews; waitFor fails the test after 30 seconds
        // otherwise.
        TestHost.waitFor("the seed's countries", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.visibleTexts(main.getWindow().getDecorView()).containsAll(Arrays.asList("United States", "Canada"));
            }
        });
    }
}
