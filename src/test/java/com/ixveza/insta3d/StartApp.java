/*
 * Plays the host by hand through the whole first-use path in one test. Each activity is started
 * from the intent its caller queued, and result codes go back innermost first: tutorial to login,
 * login to viewer, and later camera to viewer. screenshot and the step counter are used at every
 * stage, so the PNG names sort in the order the screens were reached.
 */
package com.ixveza.insta3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric with its stand-ins, as README says: the server stand-in on the
 * sample store in stubs/store, then ActivityMain. It does the host's part (starting each activity
 * the app asks for, handing results back, driving the engine view's renderer, the album's
 * picture) and taps as a first-time user would, from the tutorial to a new avatar and the store.
 * Every screen it reaches is written to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    /**
     * Relative to the working directory the test runs in. start creates it before the first
     * screenshot, since FileOutputStream cannot create missing folders.
     */
    private final File screens = new File("target/screens");
    /**
     * Used as the PNG name prefix, then incremented. This run writes 0-ActivityViewer through
     * 6-ActivityViewer, and the two camera shots become 3- and 4-ActivityCamera, so they do not
     * overwrite each other.
     */
    private int step = 0;

    @Test
    public void start() throws Exception {
        startServer(new File("stubs/store"));
        screens.mkdirs();

        // With false the viewer queues ActivityLogin as its next activity, which nextStarted picks
        // up.
        ActivityViewer viewer = openViewer(false).get();
        screenshot(viewer);
        Intent loginIntent = nextStarted(viewer);
        ActivityLogin login = start(ActivityLogin.class, loginIntent).get();
        screenshot(login);
        Intent tutorialIntent = nextStarted(login);
        ActivityTutorial tutorial = start(ActivityTutorial.class, tutorialIntent).get();
        screenshot(tutorial);

        tutorial.findViewById(R.id.btnTutorialEnd).performClick();
        // Robolectric does not deliver results between activities itself. receiveResult must get
        // the same intent the caller started, with the result code the finished activity set.
        shadowOf(login).receiveResult(tutorialIntent, shadowOf(tutorial).getResultCode(), null);
        shadowOf(viewer).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);

        Intent cameraIntent = nextStarted(viewer);
        final ActivityCamera camera = start(ActivityCamera.class, cameraIntent).get();
        screenshot(camera);
        camera.findViewById(R.id.btnCamAlbum).performClick();
        Intent album = shadowOf(camera).getNextStartedActivityForResult().intent;
        shadowOf(camera).receiveResult(album, Activity.RESULT_OK, new Intent().setData(albumPicture(480, 640)));
        screenshot(camera);
        camera.findViewById(R.id.btnCamSexB).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing happens some time after the click, so the test waits for it instead of
        // checking at once.
        waitFor(camera::isFinishing);
        shadowOf(viewer).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), null);
        frame();
        System.out.println("Avatar made: " + FlyJNILib.GetCurrentAvatarUniqID());
        screenshot(viewer);

        viewer.findViewById(R.id.btnViewTutEnd).performClick();
        View handle = viewer.findViewById(R.id.pn_btn1);
        long t = SystemClock.uptimeMillis();
        // A tap built by hand: DOWN and UP at point 5,5 inside the handle, 50 ms apart, both
        // sharing the down time t taken from the uptime clock.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        final ViewPanelManager panel = (ViewPanelManager) handle.getParent().getParent();
        // Waits for the panel's bottom margin to reach 0, the open position that the back-key test
        // also waits for.
        waitFor(() -> ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).bottomMargin == 0);
        viewer.findViewById(R.id.btn_panel_purchase).performClick();
        // Relies on the purchase tab having shown a dialog; the wait ends when that latest dialog
        // is dismissed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        for (int i = 0; i < FlyJNILib.GetStoreDataCurrentNumber(); i++) {
            System.out.println("Store product: " + FlyJNILib.GetCurrentStoreDataByIndex(new JNIStoreData(), i).pID);
        }
        screenshot(viewer);
    }

    private void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view can be 0 wide or high, and createBitmap throws on a zero
        // size, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, (step++) + "-" + activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Reached " + activity.getClass().getSimpleName() + ": " + file);
    }
}
