package com.ixveza.insta3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends AppTestBase {

    @Test
    public void unboundViewerOpensLogin() {
        ActivityController<ActivityViewer> c = start(ActivityViewer.class, launch());
        ActivityViewer viewer = c.get();
        FlyGLView fly = FlyJNILib.m_FlyView;
        fly.onSurfaceCreated(null, null);
        fly.onSurfaceChanged(null, 480, 800);
        fly.onDrawFrame(null);
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(viewer).getNextStartedActivity()) != null);
        assertEquals(ActivityLogin.class.getName(), next[0].getComponent().getClassName());
    }
}
