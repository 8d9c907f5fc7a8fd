/*
 * Uses App, a TestApp subclass set through @Config, to count set-up runs and activity resumes
 * while two DialogActivity screens are opened. Set-up must run once for the whole process, and
 * each resume must be heard once. The application must also report the second activity as the
 * current one. Because App registers its own lifecycle callbacks inside set-up, a repeated set-up
 * would show up both as a set-up count above 1 and as extra resumes.
 */
package com.fenlerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import login.DialogActivity;

/** The app's start: set-up once, each activity event heard once, the resumed activity known. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplicationStartTest.App.class)
public class BaseApplicationStartTest {

    /** Extends set-up and the activity callbacks as the app's own application class does. */
    public static class App extends TestApp {
        /**
         * setUps counts ensureInitialized runs and resumes counts onActivityResumed calls; both
         * start at zero with the application.
         */
        int setUps;
        int resumes;

        @Override
        protected void ensureInitialized() {
            super.ensureInitialized();
            setUps++;
            // The callbacks are registered inside set-up, so the count of two resumes for two
            // activities also shows that the registration happened only once.
            registerActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumes++;
        }
    }

    @Test
    public void setUpRunsOnceAndTheResumedActivityIsKnown() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, BaseApplication.getInstance());

        Robolectric.buildActivity(DialogActivity.class).setup();
        DialogActivity second = Robolectric.buildActivity(DialogActivity.class).setup().get();

        // One set-up for two activities, and one resume heard for each.
        assertEquals(1, app.setUps);
        assertEquals(2, app.resumes);
        assertSame(second, app.requireActivity());
    }
}
