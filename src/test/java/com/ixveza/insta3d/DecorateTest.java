/*
 * Exercises the viewer's decorate panel against the engine library. The setup registers one avatar
 * and one item of each kind through FlyJNILib, then opens the viewer with a bound account into the
 * shared viewer field. Each test clicks tab buttons and grid cells, found through the base class's
 * cell and cellCount helpers, and reads back the engine's current IDs or the cells' check marks.
 * The handle test sends raw touch events and polls layout margins with waitFor. The backdrop tests
 * hand the viewer an album result or fake surface callbacks.
 */
package com.ixveza.insta3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

/** The decorate panel's tabs, the handle, and a new backdrop. */
@RunWith(RobolectricTestRunner.class)
public class DecorateTest extends AppTestBase {

    private ActivityViewer viewer;

    @Before
    public void openWithItems() throws Exception {
        // JUnit runs the base class's cleanState before this method, so these registrations land
        // in a freshly emptied engine and data folder before openViewer launches the app.
        addAvatar("AV1");
        FlyJNILib.AddHairData("H_Q3_M_Hr_01", 1);
        FlyJNILib.AddGlassesData("B_Q3_M_Acc_01", 1);
        FlyJNILib.AddFaceMotionData("F_Smile", 0);
        FlyJNILib.AddMotionData("M_M_Walk", 1);
        FlyJNILib.AddClothData("C_Q3_M_S_01", 1);
        viewer = openViewer(true).get();
    }

    private View grid() {
        return viewer.findViewById(R.id.viewer_assessorylist);
    }

    /**
     * A cell counts as selected when its itemlist_check view is visible; position is the child
     * index that AppTestBase.cell walks to inside the grid.
     */
    private boolean checked(int position) {
        return cell(grid(), position).findViewById(R.id.itemlist_check).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachTabListsTheEngineItemsAndATapChangesTheItem() {
        // Hair and glasses expect 2 cells for one item each, because cell 0 is the empty choice,
        // checked while the hair ID reads NONE; facial, motion and skin expect only the item added
        // for them.
        int[] tabs = {R.id.btn_panel_hair, R.id.btn_panel_glasses, R.id.btn_panel_facial, R.id.btn_panel_motion, R.id.btn_panel_skin};
        int[] counts = {2, 2, 1, 1, 1};
        for (int i = 0; i < tabs.length; i++) {
            // The same grid view shows whichever tab is selected, so each tab must report selected
            // before its cells are counted.
            viewer.findViewById(tabs[i]).performClick();
            assertTrue(viewer.findViewById(tabs[i]).isSelected());
            assertEquals(counts[i], cellCount(grid()));
        }

        viewer.findViewById(R.id.btn_panel_hair).performClick();
        // Before any tap the hair ID is NONE and cell 0 carries the check; tapping cell 1 must
        // move both the engine's hair and the check mark, leaving cell 0 unchecked.
        assertEquals("NONE", FlyJNILib.GetCurrentHairUniqID());
        assertTrue(checked(0));
        cell(grid(), 1).performClick();
        assertEquals("H_Q3_M_Hr_01", FlyJNILib.GetCurrentHairUniqID());
        assertTrue(checked(1));
        assertTrue(!checked(0));

        viewer.findViewById(R.id.btn_panel_glasses).performClick();
        cell(grid(), 1).performClick();
        assertEquals("B_Q3_M_Acc_01", FlyJNILib.GetCurrentGlassesUniqID());

        // Skin has no empty choice, so cell 0 is the item registered with AddClothData.
        viewer.findViewById(R.id.btn_panel_skin).performClick();
        cell(grid(), 0).performClick();
        assertEquals("C_Q3_M_S_01", FlyJNILib.GetCurrentSkinUniqID());
    }

    /**
     * A down and then an up 50 ms later, both at (5, 5), reach the handle's touch handling, which
     * performClick would not go through.
     */
    private void tapHandle() {
        View handle = viewer.findViewById(R.id.pn_btn1);
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void theHandleOpensAndClosesThePanel() {
        // The panel is the handle's grandparent and starts hidden by a negative bottom margin; the
        // margin only reaches 0 over time, hence waitFor rather than a direct check.
        View panel = (View) viewer.findViewById(R.id.pn_btn1).getParent().getParent();
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
        assertTrue(lp.bottomMargin < 0);
        tapHandle();
        waitFor(() -> lp.bottomMargin == 0);
        // The closed margin is minus the content height: content 300 px tall gives -300.
        int closed = -((ViewPanelContent) Q3DGlobals.mPanel).getContentHeight();
        tapHandle();
        waitFor(() -> lp.bottomMargin == closed);
    }

    @Test
    public void anAlbumPictureBecomesTheSelectedBackdrop() throws Exception {
        // The backdrop tab lists 3 cells before any backdrop is added, and cell 0 brings up the
        // backdrop camera UI.
        viewer.findViewById(R.id.btn_panel_bg).performClick();
        assertEquals(3, cellCount(grid()));
        cell(grid(), 0).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.BDCameraUIs).getVisibility());

        // A 600x400 PNG is registered behind the media authority, so the returned content URI
        // resolves to that file.
        Uri uri = albumPicture(600, 400);

        viewer.findViewById(R.id.btnBDCamAlbum).performClick();
        // The album pick is started for a result, and receiveResult answers it with RESULT_OK and
        // the picture's URI.
        Intent album = shadowOf(viewer).getNextStartedActivityForResult().intent;
        shadowOf(viewer).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));

        String id = FlyJNILib.GetCurrentBackdropUniqID();
        assertTrue(id.startsWith("BD"));
        Bitmap backdrop = BitmapFactory.decodeFile(DATA_PATH + "/Directories/" + id + ".png");
        // The saved backdrop must match the 480x800 surface's width-to-height ratio of 0.6 within
        // 0.01, even though the 600x400 source has a ratio of 1.5.
        assertEquals(480f / 800f, (float) backdrop.getWidth() / backdrop.getHeight(), 0.01f);
        assertTrue(new File(DATA_PATH + "/Icons/" + id + "_T.png").isFile());
        assertEquals(1, FlyJNILib.GetRealNumBackdropData());
        // Adding the backdrop grows the grid from 3 to 4 cells, checks the new cell at index 3 and
        // hides the camera UI.
        assertEquals(4, cellCount(grid()));
        assertTrue(checked(3));
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.BDCameraUIs).getVisibility());
    }

    @Test
    public void theBackdropCameraReopensOnANewSurfaceSwitchesAndCloses() {
        // Camera index 0 faces back and index 1 faces front, so a switch away from the back camera
        // must open id 1.
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        viewer.findViewById(R.id.btn_panel_bg).performClick();
        cell(grid(), 0).performClick();
        View preview = viewer.findViewById(R.id.BDCameraView);
        surface(preview, true);
        // The app goes to the background and comes back.
        surface(preview, false);
        // The preview surface is destroyed and made again before switching, so the switch has to
        // work on the new surface.
        surface(preview, true);
        viewer.findViewById(R.id.btnBDCamSwitch).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Closing the camera hides its UI and shows the viewer's own controls again.
        viewer.findViewById(R.id.btnBDCameraClose).performClick();
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.BDCameraUIs).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ViewerUIs).getVisibility());
    }
}
