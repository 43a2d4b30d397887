/*
 * Drives the older menu activities one at a time. Each test first calls launch so ActivityMain
 * prepares folders and preferences, then builds the screen directly with start, usually from an
 * empty intent. Views are found by id and clicked. Results are read from Q3DGlobals preferences,
 * the activity's finishing flag, the latest Robolectric dialog or the intents the screen started.
 */
package com.ixveza.insta3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The older menu screens, each started by the host after the app has launched. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends AppTestBase {

    /**
     * The address is saved after launch and before the screen is built, so the screen's field
     * starts with it, as the clearing test checks.
     */
    private ActivityMenuSetEmail openEmail(String saved) {
        launch();
        Q3DGlobals.setPrefEmail(saved);
        return start(ActivityMenuSetEmail.class, new Intent()).get();
    }

    private static void send(ActivityMenuSetEmail screen, String text) {
        ((EditText) screen.findViewById(R.id.editSetEmail)).setText(text);
        screen.findViewById(R.id.btnSetEmailSend).performClick();
    }

    @Test
    public void emailScreenSavesAValidAddressAndFinishes() {
        ActivityMenuSetEmail screen = openEmail("");
        // An address with a dot in its local part and a hyphen in its host is accepted: it is
        // saved exactly as typed and the screen finishes.
        send(screen, "me.name@mail-host.example");
        assertEquals("me.name@mail-host.example", Q3DGlobals.getPrefEmail());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emailScreenClearsTheAddressOnAnEmptyField() {
        ActivityMenuSetEmail screen = openEmail("old@mail.example");
        assertEquals("old@mail.example", ((EditText) screen.findViewById(R.id.editSetEmail)).getText().toString());
        // An empty field is not treated as an error: it clears the saved address to the empty
        // string and the screen finishes.
        send(screen, "");
        assertEquals("", Q3DGlobals.getPrefEmail());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emailScreenRefusesAnInvalidAddress() {
        ActivityMenuSetEmail screen = openEmail("");
        // Text with spaces and no at sign fails the check: nothing is saved, the screen stays open
        // and an alert shows the menuSetEmailErrType message.
        send(screen, "not an address");
        assertEquals("", Q3DGlobals.getPrefEmail());
        assertFalse(screen.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.menuSetEmailErrType), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void settingsButtonsOpenTheirScreens() {
        launch();
        ActivityMenuSet set = start(ActivityMenuSet.class, new Intent()).get();
        // Buttons and expected screens are paired by index; each click must start its screen for a
        // result, read from the shadow's queue of for-result intents.
        int[] buttons = {R.id.btnSetLoginAccount, R.id.btnSetEmail, R.id.btnSetPayInfo};
        Class<?>[] screens = {ActivityMenuSetLogin.class, ActivityMenuSetEmail.class, ActivityMenuSetPayInfo.class};
        for (int i = 0; i < buttons.length; i++) {
            set.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(set).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
        // Back closes the settings screen itself.
        set.findViewById(R.id.btnSetBack).performClick();
        assertTrue(set.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndItsDialog() {
        launch();
        ActivityMenuAbout about = start(ActivityMenuAbout.class, new Intent()).get();
        // The version label must read 1.0.0, and the dialog button then shows the
        // menuAboutSPE3DContent text as the alert's message.
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.textVer)).getText().toString());
        about.findViewById(R.id.btnAboutDialog).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.menuAboutSPE3DContent), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void feedbackSendsTheTypedTextToAMailChooser() {
        launch();
        ActivityMenuFeedback feedback = start(ActivityMenuFeedback.class, new Intent()).get();
        ((EditText) feedback.findViewById(R.id.textFeedbackContent)).setText("Nice avatars");
        feedback.findViewById(R.id.btnFeedBackSend).performClick();
        // Send wraps the mail intent in a chooser; the inner intent is read from EXTRA_INTENT and
        // carries the typed text and the menuFeedbackTarget address as its first recipient.
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Nice avatars", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals(feedback.getString(R.string.menuFeedbackTarget), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void previewListsTheAvatarsAndATapSwitchesAndCloses() throws Exception {
        launch();
        addAvatar("AV1");
        addAvatar("AV2");
        // Deleting AV1's cached PNG leaves it without a thumbnail, and its cell must still be
        // drawn without failing.
        new File(DATA_PATH + "/Cache/AV1.png").delete();
        ActivityMenuPreview preview = start(ActivityMenuPreview.class, new Intent()).get();
        GridView grid = (GridView) preview.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        // AV1 has no thumbnail: its cell is drawn empty.
        grid.getAdapter().getView(0, null, grid);
        // The check mark sits on cell 1, the cell for AV2, which was set last by addAvatar.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.pvcheck).getVisibility());
        // Tapping position 0 switches the engine to AV1 and closes the screen.
        grid.performItemClick(null, 0, 0);
        assertEquals("AV1", FlyJNILib.GetCurrentAvatarUniqID());
        assertTrue(preview.isFinishing());
    }
}
