package com.ixveza.insta3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J17: the older menu screens, each started by the host after the app has launched. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends AppTestBase {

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
        send(screen, "me.name@mail-host.example");
        assertEquals("me.name@mail-host.example", Q3DGlobals.getPrefEmail());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emailScreenClearsTheAddressOnAnEmptyField() {
        ActivityMenuSetEmail screen = openEmail("old@mail.example");
        assertEquals("old@mail.example", ((EditText) screen.findViewById(R.id.editSetEmail)).getText().toString());
        send(screen, "");
        assertEquals("", Q3DGlobals.getPrefEmail());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emailScreenRefusesAnInvalidAddress() {
        ActivityMenuSetEmail screen = openEmail("");
        send(screen, "not an address");
        assertEquals("", Q3DGlobals.getPrefEmail());
        assertFalse(screen.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.menuSetEmailErrType), shadowOf(dialog).getMessage().toString());
    }
}
