package com.ixveza.insta3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, doing the host's part and no more: it launches ActivityMain,
 * starts each activity the app asks for, drives the engine view's renderer as a GL thread would,
 * and writes a screenshot of every screen it reaches to target/screens. Run it as README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        Activity current = Robolectric.buildActivity(ActivityMain.class).setup().get();
        int step = 0;
        while (current != null) {
            Activity activity = current;
            current = null;
            long end = System.currentTimeMillis() + 5000;
            while (current == null && System.currentTimeMillis() < end) {
                if (FlyJNILib.m_FlyView != null) {
                    driveRenderer(activity);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    screenshot(activity, new File(screens, (step++) + "-" + activity.getClass().getSimpleName() + ".png"));
                    current = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                }
                Thread.sleep(20);
            }
            if (current == null) {
                screenshot(activity, new File(screens, (step++) + "-" + activity.getClass().getSimpleName() + ".png"));
                System.out.println("Reached " + activity.getClass().getSimpleName() + ", which waits for the user.");
            }
        }
    }

    private boolean mSurface = false;

    private void driveRenderer(Activity activity) {
        FlyGLView fly = FlyJNILib.m_FlyView;
        if (!mSurface) {
            View root = activity.getWindow().getDecorView();
            fly.onSurfaceCreated(null, null);
            fly.onSurfaceChanged(null, Math.max(1, root.getWidth()), Math.max(1, root.getHeight()));
            mSurface = true;
        }
        fly.onDrawFrame(null);
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
