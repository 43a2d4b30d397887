package com.ixveza.insta3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Starts each test from a clean data folder and engine, and launches the app as a user does. */
public abstract class AppTestBase {

    static final String DATA_PATH = "/data/data/com.ixveza.insta3d/files";

    @Before
    public void cleanState() {
        Q3DGlobals.deleteFiles(new File(DATA_PATH), false);
        new File(DATA_PATH).mkdirs();
        FlyJNILib.QuitFly();
        FlyJNILib.OnDestroyJNI();
    }

    /** Runs the main looper until the condition holds, letting the app's own threads work. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches ActivityMain and returns the intent it starts once its folders are made. */
    static Intent launch() {
        final ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that an intent of the app names, as the host does. */
    static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
