/*
 * Covers three viewer flows, each on a bound viewer over avatars from addAvatar: deleting avatars
 * down to none, the left menu's pages and the intents it sends out, and the order in which the
 * back key unwinds open UI. A menu page lives as the only child of MenuContent. The tests
 * therefore find pages there and judge closing by its visibility and child count. Results are read
 * from views, from FlyJNILib and from the files under DATA_PATH.
 */
package com.ixveza.insta3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Deleting an avatar, the left menu and the back key in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ViewerMenuTest extends AppTestBase {

    /**
     * Presses OK on the newest dialog. A dialog must have been shown and it must be an
     * AlertDialog, or the call or the cast fails.
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static ViewGroup menuContent(ActivityViewer viewer) {
        return (ViewGroup) viewer.findViewById(R.id.MenuContent);
    }

    @Test
    public void deleteRemovesTheAvatarItsFilesAndItsBackdropThenTheLastOneOpensTheCamera() throws Exception {
        addAvatar("AV1");
        addAvatar("AV2");
        FlyJNILib.AddNewBackdrop("BD_AV2");
        FlyJNILib.ChangeBackdrop("BD_AV2");
        final ActivityViewer viewer = openViewer(true).get();
        // AV2, added last, is the current avatar when the viewer opens.
        assertEquals("AV2", FlyJNILib.GetCurrentAvatarUniqID());

        viewer.findViewById(R.id.btnDelete).performClick();
        confirmLatestDialog();
        // Deletion completes after the click, so the test waits until the engine's face count
        // falls from 2 to 1 and the dialog has closed.
        waitFor(() -> FlyJNILib.GetNumFaceData() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("AV1", FlyJNILib.GetCurrentAvatarUniqID());
        assertFalse(new File(DATA_PATH + "/Cache/AV2_0_0_Hd.jpg").exists());
        assertFalse(new File(DATA_PATH + "/Cache/AV2.png").exists());
        assertTrue(new File(DATA_PATH + "/Cache/AV1_0_0_Hd.jpg").exists());
        // BD_AV2, added and selected above, goes from the engine's backdrops and from ABDDesc.txt
        // along with AV2.
        assertEquals(0, FlyJNILib.GetRealNumBackdropData());
        assertFalse(new String(Files.readAllBytes(new File(DATA_PATH + "/Data/ABDDesc.txt").toPath())).contains("BD_AV2"));
        frame();
        viewer.findViewById(R.id.btn_panel_bg).performClick();
        // Three cells here against two once no avatar is left further down; the difference is the
        // camera entry.
        assertEquals(3, cellCount(viewer.findViewById(R.id.viewer_assessorylist)));
        // Deleting an avatar that is not the last one starts no activity.
        assertNull(shadowOf(viewer).getNextStartedActivity());

        viewer.findViewById(R.id.btnDelete).performClick();
        confirmLatestDialog();
        // Deleting the last avatar sends the viewer to the camera and leaves no current avatar.
        Intent camera = nextStarted(viewer);
        assertEquals(ActivityCamera.class.getName(), camera.getComponent().getClassName());
        assertEquals("", FlyJNILib.GetCurrentAvatarUniqID());

        // With no avatar the backdrop tab has no camera entry: its first cell is a backdrop.
        frame();
        assertEquals(2, cellCount(viewer.findViewById(R.id.viewer_assessorylist)));
        cell(viewer.findViewById(R.id.viewer_assessorylist), 0).performClick();
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.BDCameraUIs).getVisibility());
    }

    @Test
    public void previewWritesTheSnapshotListsAvatarsAndATapSwitches() throws Exception {
        addAvatar("AV1");
        addAvatar("AV2");
        // Both thumbnails are removed first. The AV2.png checked below must therefore have been
        // written by opening the preview page, while AV1 stays without one.
        new File(DATA_PATH + "/Cache/AV2.png").delete();
        new File(DATA_PATH + "/Cache/AV1.png").delete();
        final ActivityViewer viewer = openViewer(true).get();
        viewer.findViewById(R.id.btnMenu).performClick();
        viewer.findViewById(R.id.menu_item1).performClick();
        frame();
        waitFor(() -> menuContent(viewer).getChildCount() == 1);
        assertTrue(new File(DATA_PATH + "/Cache/AV2.png").isFile());
        assertTrue(menuContent(viewer).getChildAt(0) instanceof ViewMenuPreview);

        GridView grid = (GridView) viewer.findViewById(R.id.gridview);
        // Position 0 is AV1, since tapping it makes AV1 current.
        assertEquals(2, grid.getAdapter().getCount());
        // AV1 has no thumbnail: its cell is drawn empty.
        grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(null, 0, 0);
        assertEquals("AV1", FlyJNILib.GetCurrentAvatarUniqID());
        assertEquals(View.INVISIBLE, menuContent(viewer).getVisibility());
    }

    @Test
    public void menuOpensSettingsAboutTutorialAndFeedback() throws Exception {
        addAvatar("AV1");
        ActivityViewer viewer = openViewer(true).get();
        viewer.findViewById(R.id.btnMenu).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.menu_item0).getVisibility());
        // isShown also checks every parent, so it tells whether the drawer itself is open, which
        // the item's own visibility does not.
        assertTrue(viewer.findViewById(R.id.menu_item0).isShown());

        viewer.findViewById(R.id.menu_item2).performClick();
        assertTrue(menuContent(viewer).getChildAt(0) instanceof ViewMenuSet);
        assertFalse(viewer.findViewById(R.id.menu_item0).isShown());

        viewer.findViewById(R.id.menu_item5).performClick();
        assertTrue(menuContent(viewer).getChildAt(0) instanceof ViewMenuAbout);
        assertEquals("1.0.0", ((TextView) viewer.findViewById(R.id.textVer)).getText().toString());

        viewer.findViewById(R.id.menu_item3).performClick();
        // These are plain startActivity calls, not calls for a result, so each one is read with
        // getNextStartedActivity.
        Intent video = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(viewer.getString(R.string.tutorial_youtube), video.getDataString());

        viewer.findViewById(R.id.menu_item4).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The feedback mail is wrapped in a chooser; the ACTION_SEND intent sits in its
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(viewer.getString(R.string.menuFeedbackTarget), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Calls onKeyDown directly with a lone DOWN event, bypassing dispatch, and returns whether the
     * viewer reported the key as handled.
     */
    private static boolean back(ActivityViewer viewer) {
        return viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backClosesDrawerThenPanelThenMenuPage() throws Exception {
        addAvatar("AV1");
        final ActivityViewer viewer = openViewer(true).get();

        viewer.findViewById(R.id.btnMenu).performClick();
        viewer.findViewById(R.id.menu_item5).performClick();
        viewer.findViewById(R.id.btnMenu).performClick();
        assertTrue(viewer.findViewById(R.id.menu_item0).isShown());
        // First back: only the drawer closes, and the About page under it stays visible.
        back(viewer);
        assertFalse(viewer.findViewById(R.id.menu_item0).isShown());
        assertEquals(View.VISIBLE, menuContent(viewer).getVisibility());

        View handle = viewer.findViewById(R.id.pn_btn1);
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        final ViewPanelManager panel = (ViewPanelManager) handle.getParent().getParent();
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
        waitFor(() -> lp.bottomMargin == 0);
        // Second back closes the open panel, yet onKeyDown reports false; the closing is waited
        // for rather than checked at once.
        assertFalse(back(viewer));
        waitFor(() -> !panel.isOpen());
        assertEquals(View.VISIBLE, menuContent(viewer).getVisibility());
        // Third back empties and hides the menu page without finishing the activity.
        back(viewer);
        assertEquals(View.INVISIBLE, menuContent(viewer).getVisibility());
        assertEquals(0, menuContent(viewer).getChildCount());
        assertFalse(viewer.isFinishing());

        // Only now the platform's own back handling runs, which takes the key.
        assertTrue(back(viewer));
    }
}
