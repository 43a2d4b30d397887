/*
 * Robolectric tests that drive the login, settings-login, tutorial and camera screens against a
 * local server, started with an empty temporary store. They click buttons and answer alerts as a
 * user would. The account tests check the bound id, platform and user id kept in Q3DGlobals. The
 * avatar tests feed an album picture to the camera screen and check the engine's face data and the
 * files left in Cache.
 */
package com.ixveza.insta3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;

/** Login and binding through the server, and an avatar made from a photo. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndAvatarTest extends AppTestBase {

    /** Taps a button of the latest alert, and lets its click run. */
    private static void answerLatestDialog(int button) {
        latestAlert().getButton(button).performClick();
        // Runs the work the click posted to the main looper, so its effects are visible to the
        // next assertion.
        ShadowLooper.idleMainLooper();
    }

    private ActivityLogin openLogin() throws Exception {
        startServer(Files.createTempDirectory("store").toFile());
        ActivityViewer viewer = openViewer(false).get();
        // The viewer opened with false starts the login screen as its next activity. That intent
        // is used to start the login screen.
        return start(ActivityLogin.class, nextStarted(viewer)).get();
    }

    @Test
    public void platformLoginBindsTheAccountThroughTheServer() throws Exception {
        final ActivityLogin login = openLogin();
        // Opening the login screen starts the tutorial at once.
        assertEquals(ActivityTutorial.class.getName(), nextStarted(login).getComponent().getClassName());

        login.findViewById(R.id.btnLogin1).performClick();
        waitFor(() -> latestAlert() != null);
        // Confirming the alert starts the binding. waitFor then blocks until Q3DGlobals reports it
        // bound.
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(Q3DGlobals::checkSNBinding);
        String id = Q3DGlobals.getSNBindUserUniqID();
        // The server's id is 32 lowercase hex characters.
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals("Facebook", Q3DGlobals.getSNBindPlatname());
        assertEquals("insta3d-user", Q3DGlobals.getSNBindUserID());

        // The same account bound again gets the same id from the server.
        Q3DGlobals.deleteSNBindData();
        login.findViewById(R.id.btnLogin1).performClick();
        waitFor(() -> latestAlert() != null);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(Q3DGlobals::checkSNBinding);
        assertEquals(id, Q3DGlobals.getSNBindUserUniqID());
    }

    @Test
    public void cancelledBindingStoresNothingAndKeepsTheScreen() throws Exception {
        ActivityLogin login = openLogin();
        login.findViewById(R.id.btnLogin2).performClick();
        waitFor(() -> latestAlert() != null);
        // The negative button stores nothing, and the login screen stays open.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Q3DGlobals.checkSNBinding());
        assertEquals("", Q3DGlobals.getSNBindUserUniqID());
        assertFalse(login.isFinishing());

        // Signed out before the confirm: the binding ends as a cancel does.
        login.findViewById(R.id.btnLogin2).performClick();
        waitFor(() -> latestAlert() != null);
        // Removing the account between the alert and the confirm makes the bind end like a cancel.
        // The progress dialog is also gone afterwards.
        ShareSDK.getPlatform(login, Twitter.NAME).removeAccount();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(Q3DGlobals.mProgressDialog);
        assertFalse(Q3DGlobals.checkSNBinding());
        assertFalse(login.isFinishing());
    }

    @Test
    public void directStartGoesThroughTheTutorialToLoginOk() throws Exception {
        ActivityLogin login = openLogin();
        // The tutorial intent started on opening is kept, so the tutorial can be run and its
        // result fed back.
        Intent tutorial = nextStarted(login);
        login.findViewById(R.id.btnLogin6).performClick();
        // btnDirectStart, pressed after btnLogin6, starts the tutorial again.
        login.findViewById(R.id.btnDirectStart).performClick();
        assertEquals(ActivityTutorial.class.getName(), nextStarted(login).getComponent().getClassName());

        ActivityTutorial screen = start(ActivityTutorial.class, tutorial).get();
        screen.findViewById(R.id.btnTutorialEnd).performClick();
        assertTrue(Q3DGlobals.checkPrefTutorialFinish());
        assertEquals(Q3DGlobals.RESULT.LOGINOK.toInt(), shadowOf(screen).getResultCode());
        // Feeding the tutorial's LOGINOK back makes the login screen pass the same code on and
        // finish.
        shadowOf(login).receiveResult(tutorial, shadowOf(screen).getResultCode(), null);
        assertEquals(Q3DGlobals.RESULT.LOGINOK.toInt(), shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void settingsLoginScreenBindsAndReturnsBindOk() throws Exception {
        startServer(Files.createTempDirectory("store").toFile());
        openViewer(false);
        ActivityMenuSetLogin screen = start(ActivityMenuSetLogin.class, new Intent()).get();
        ListView list = (ListView) screen.findViewById(R.id.lvLoginAccount);
        // The account list has four rows, and the click at position 2 binds through the third one.
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        waitFor(() -> latestAlert() != null);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(screen::isFinishing);
        assertEquals(Q3DGlobals.RESULT.BINDOK.toInt(), shadowOf(screen).getResultCode());
        assertTrue(Q3DGlobals.getSNBindUserUniqID().matches("[0-9a-f]{32}"));

        // A second settings screen closes from its back button without binding.
        ActivityMenuSetLogin again = start(ActivityMenuSetLogin.class, new Intent()).get();
        again.findViewById(R.id.btnSetLoginBack).performClick();
        assertTrue(again.isFinishing());
    }

    private ActivityCamera openCameraWithPhoto(ActivityViewer viewer) throws Exception {
        Intent intent = nextStarted(viewer);
        assertEquals("Face", intent.getStringExtra("type"));
        ActivityCamera camera = start(ActivityCamera.class, intent).get();
        camera.findViewById(R.id.btnCamAlbum).performClick();
        Intent album = shadowOf(camera).getNextStartedActivityForResult().intent;
        // A 300x400 album picture, returned as the picker's result, switches the screen to its
        // confirm layout.
        shadowOf(camera).receiveResult(album, Activity.RESULT_OK, new Intent().setData(albumPicture(300, 400)));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camConfirmRL).getVisibility());
        camera.findViewById(R.id.btnCamSexB).performClick();
        // btnCamSexB, followed by the confirm, starts the upload.
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        return camera;
    }

    @Test
    public void anAlbumPhotoBecomesTheCurrentAvatar() throws Exception {
        startServer(Files.createTempDirectory("store").toFile());
        ActivityViewer viewer = openViewer(true).get();
        final ActivityCamera camera = openCameraWithPhoto(viewer);
        waitFor(camera::isFinishing);
        assertEquals(Q3DGlobals.RESULT.CAMOK.toInt(), shadowOf(camera).getResultCode());

        String id = FlyJNILib.GetCurrentAvatarUniqID();
        assertTrue(id.length() > 0);
        // A real avatar id is not one starting with "undefined-". The four files checked below
        // must exist in Cache under that id.
        assertFalse(id.startsWith("undefined-"));
        assertEquals(1, FlyJNILib.GetNumFaceData());
        for (String file : new String[] {"_thumb.jpg", "_0_0_Hd.jpg", "_0_0_Bd.jpg", "_0_0_RefInfo.txt"}) {
            assertTrue(file, new File(DATA_PATH + "/Cache/" + id + file).isFile());
        }

        // Handing CAMOK to the viewer and drawing one frame leaves <id>.png in Cache.
        shadowOf(viewer).receiveResult(new Intent(viewer, ActivityCamera.class), Q3DGlobals.RESULT.CAMOK.toInt(), null);
        frame();
        assertTrue(new File(DATA_PATH + "/Cache/" + id + ".png").isFile());
    }

    @Test
    public void backWithNoAvatarAsksAndEndsWithExitApp() throws Exception {
        ActivityCamera camera = start(ActivityCamera.class, nextStarted(openViewer(true).get())).get();
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first Back asks instead of leaving. Only the confirm ends the screen with EXITAPP.
        assertFalse(camera.isFinishing());
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Q3DGlobals.RESULT.EXITAPP.toInt(), shadowOf(camera).getResultCode());
    }

    @Test
    public void theFrontCameraOpensByItsIndexAndAgainAfterAPause() throws Exception {
        // With a front camera at index 0 and a back one at 1, the screen first opens index 0.
        cameras(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityController<ActivityCamera> controller = start(ActivityCamera.class, nextStarted(openViewer(true).get()));
        surface(controller.get().findViewById(R.id.cameraView), true);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // A window over the camera pauses it and leaves the surface.
        controller.pause().resume();
        // After the pause and resume, the switch button still opens the other camera, index 1.
        controller.get().findViewById(R.id.btnCamSwitch).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aFailedUploadReturnsToTheConfirmLayout() throws Exception {
        // The server is stopped right after starting, so the upload fails, an alert is shown and
        // no face data is added.
        startServer(Files.createTempDirectory("store").toFile()).stop();
        ActivityViewer viewer = openViewer(true).get();
        final ActivityCamera camera = openCameraWithPhoto(viewer);
        waitFor(() -> camera.findViewById(R.id.camConfirmRL).getVisibility() == View.VISIBLE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, FlyJNILib.GetNumFaceData());
        assertFalse(camera.isFinishing());

        // The same screen uploads again once the server answers.
        startServer(Files.createTempDirectory("store").toFile());
        camera.findViewById(R.id.btnCamSexB).performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(camera::isFinishing);
        assertEquals(1, FlyJNILib.GetNumFaceData());
    }
}
