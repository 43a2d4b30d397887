/*
 * Checks how ActivityViewer starts, depending on the flag given to openViewer. With false it
 * starts ActivityLogin and keeps StartImage shown until a login result arrives. With true and an
 * avatar present it starts nothing. The login result code chooses the route: LOGINOK hides
 * StartImage and starts ActivityCamera with type "Face", while LOGINNONE finishes the viewer.
 */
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

/** The viewer's start, its routing and its tutorial overlay. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends AppTestBase {

    @Test
    public void engineStartsAndUnboundViewerAsksLoginThenOpensCameraWithoutAvatar() {
        ActivityViewer viewer = openViewer(false).get();
        // CheckFlyStart gives 1 once the viewer has opened.
        assertEquals(1, FlyJNILib.CheckFlyStart());

        Intent login = nextStarted(viewer);
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.StartImage).getVisibility());

        shadowOf(viewer).receiveResult(login, Q3DGlobals.RESULT.LOGINOK.toInt(), null);
        assertEquals(View.GONE, viewer.findViewById(R.id.StartImage).getVisibility());
        Intent camera = nextStarted(viewer);
        assertEquals(ActivityCamera.class.getName(), camera.getComponent().getClassName());
        assertEquals("Face", camera.getStringExtra("type"));
    }

    @Test
    public void loginOtherThanOkFinishesTheViewer() {
        ActivityViewer viewer = openViewer(false).get();
        Intent login = nextStarted(viewer);
        shadowOf(viewer).receiveResult(login, Q3DGlobals.RESULT.LOGINNONE.toInt(), null);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void boundViewerHidesStartImageAndKeepsItsAvatar() throws Exception {
        addAvatar("AV1");
        ActivityViewer viewer = openViewer(true).get();
        // Here StartImage is hidden some time after start, so the test waits. In the unbound case
        // it is gone right after the login result.
        waitFor(() -> viewer.findViewById(R.id.StartImage).getVisibility() == View.GONE);
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());
        assertEquals("AV1", FlyJNILib.GetCurrentAvatarUniqID());
    }

    @Test
    public void tutorialOverlayHidesOnItsButtonAndStaysHidden() {
        // The controller is kept so the first viewer can be paused, stopped and destroyed before
        // the second opens; the hidden overlay state must outlast it.
        ActivityController<ActivityViewer> first = openViewer(true);
        View tutorial = first.get().findViewById(R.id.rlViewerTut);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        first.get().findViewById(R.id.btnViewTutEnd).performClick();
        assertEquals(View.INVISIBLE, tutorial.getVisibility());
        first.pause().stop().destroy();

        ActivityViewer second = openViewer(true).get();
        assertEquals(View.INVISIBLE, second.findViewById(R.id.rlViewerTut).getVisibility());
    }
}
