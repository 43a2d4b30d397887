/*
 * Covers sharing the viewer's picture, the settings menu inside the viewer, and the pay info list.
 * openSharePanel opens the viewer with a bound account and taps the share menu's picture button.
 * It then draws one frame so the engine writes TmpPic.jpeg, and waits for the Q3DSharePanel popup,
 * whose platform buttons the share tests tap. The settings tests reach ViewMenuSet through the
 * viewer's menu to check switches, the binding row and preferences. The pay info test runs a
 * Q3DServer on a temporary store and a BillingService restore before reading the list.
 */
package com.ixveza.insta3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;

import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.ShareSDK;

/** Sharing a picture, the settings view and pay info. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndSettingsTest extends AppTestBase {

    /**
     * The picture the share flow writes into external storage's Insta3D/Tmp folder, which the
     * share buttons below copy or send.
     */
    private static File tmpPic() {
        return new File(Environment.getExternalStorageDirectory(), "Insta3D/Tmp/TmpPic.jpeg");
    }

    /** Opens the viewer with an avatar, then the share menu's picture: the next frame writes it. */
    private View openSharePanel(boolean lineInstalled) throws Exception {
        // Registering a package named jp.naver.line.android in the shadow package manager makes
        // the app see LINE as installed, which decides whether btnPFline is shown.
        if (lineInstalled) {
            PackageInfo line = new PackageInfo();
            line.packageName = "jp.naver.line.android";
            line.applicationInfo = new ApplicationInfo();
            line.applicationInfo.packageName = line.packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
        }
        addAvatar("AV1");
        ActivityViewer viewer = openViewer(true).get();
        viewer.findViewById(R.id.btnShareOpen).performClick();
        // The share menu is a popup window, reached through the application shadow's latest popup.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.btnSharePic).performClick();
        // The picture is written on the next engine frame, so a frame is drawn before waiting for
        // the share panel to become the latest popup.
        frame();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof Q3DSharePanel);
        assertTrue(tmpPic().isFile());
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void pictureGoesToTheAlbum() throws Exception {
        View panel = openSharePanel(false);
        // Without LINE installed, the Facebook and QQ buttons show while Yixin and LINE are gone.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.btnPFfacebook).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.btnPFqq).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.btnPFyixin).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.btnPFline).getVisibility());

        // Saving to the album copies TmpPic into Insta3D/Share. The copy keeps the same length and
        // is named Insta3D_ followed by 8 digits, an underscore, 6 digits and .jpeg. A success
        // toast and a media scanner broadcast for the new file's URI follow.
        panel.findViewById(R.id.btnPFalbum).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Insta3D/Share").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Insta3D_\\d{8}_\\d{6}\\.jpeg"));
        assertEquals(tmpPic().length(), saved[0].length());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shareToAlbumSuccess), ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        // Cancel dismisses the share panel popup.
        panel.findViewById(R.id.btnPlatformCancel).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void facebookSignsInThenTheEditorSharesTextAndPicture() throws Exception {
        View panel = openSharePanel(false);
        // The viewer is fetched back from Q3DGlobals because openSharePanel returns only the
        // panel's view.
        ActivityViewer viewer = (ActivityViewer) Q3DGlobals.getMainActivity();
        assertFalse(ShareSDK.getPlatform(viewer, Facebook.NAME).isValid());
        // Facebook starts signed out; the tap signs in first and then starts the share editor,
        // whose intent carries the platform name under plat and TmpPic's path under image.
        panel.findViewById(R.id.btnPFfacebook).performClick();
        Intent edit = nextStarted(viewer);
        assertTrue(ShareSDK.getPlatform(viewer, Facebook.NAME).isValid());
        assertEquals(Facebook.NAME, edit.getStringExtra("plat"));
        assertEquals(tmpPic().getPath(), edit.getStringExtra("image"));

        // Sending from the editor sets result SHAREEDITOK and finishes, but the share completes
        // later, so its toast is awaited with waitFor.
        ActivityShareEdit editor = start(ActivityShareEdit.class, edit).get();
        ((EditText) editor.findViewById(R.id.editShareText)).setText("My avatar");
        editor.findViewById(R.id.btnShareEditSend).performClick();
        assertEquals(Q3DGlobals.RESULT.SHAREEDITOK.toInt(), shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        waitFor(() -> "Share Completement".equals(ShadowToast.getTextOfLatestToast()));

        // A second editor built from the same intent checks that cancel returns SHAREEDITCANCEL.
        ActivityShareEdit cancelled = start(ActivityShareEdit.class, edit).get();
        cancelled.findViewById(R.id.btnShareEditCancel).performClick();
        assertEquals(Q3DGlobals.RESULT.SHAREEDITCANCEL.toInt(), shadowOf(cancelled).getResultCode());
    }

    @Test
    public void qqSharesDirectlyBehindTheProgressDialog() throws Exception {
        View panel = openSharePanel(false);
        // QQ shares without an editor: once the completion toast appears, the progress dialog has
        // closed and the viewer has started no activity.
        panel.findViewById(R.id.btnPFqq).performClick();
        waitFor(() -> "Share Completement".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(Q3DGlobals.getMainActivity()).getNextStartedActivity());
    }

    @Test
    public void lineShowsWhenInstalledAndGetsThePicture() throws Exception {
        View panel = openSharePanel(true);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.btnPFline).getVisibility());
        // LINE gets an intent aimed at its package with TmpPic's file URI as EXTRA_STREAM.
        panel.findViewById(R.id.btnPFline).performClick();
        Intent line = shadowOf(Q3DGlobals.getMainActivity()).getNextStartedActivity();
        assertEquals("jp.naver.line.android", line.getComponent().getPackageName());
        assertEquals(Uri.fromFile(tmpPic()), line.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Opens the menu and its second item and returns the settings view, the first child of
     * MenuContent; calling it again yields the view shown at that point, which the switches test
     * uses to check saved choices.
     */
    private ViewMenuSet openSettings(ActivityViewer viewer) {
        viewer.findViewById(R.id.btnMenu).performClick();
        viewer.findViewById(R.id.menu_item2).performClick();
        return (ViewMenuSet) ((android.view.ViewGroup) viewer.findViewById(R.id.MenuContent)).getChildAt(0);
    }

    @Test
    public void settingsSwitchesSignInOutAndKeepTheirChoices() throws Exception {
        addAvatar("AV1");
        ActivityViewer viewer = openViewer(true).get();
        ViewMenuSet settings = openSettings(viewer);
        Switch facebook = (Switch) settings.findViewById(R.id.swtMenuSetFacebook);
        assertFalse(facebook.isChecked());
        // Checking the Facebook switch signs in, and the test waits until the switch reads checked
        // before checking the platform.
        facebook.setChecked(true);
        waitFor(facebook::isChecked);
        assertTrue(ShareSDK.getPlatform(viewer, Facebook.NAME).isValid());
        // The signed-in platform's token must not appear in any logged message.
        String token = ShareSDK.getPlatform(viewer, Facebook.NAME).getDb().getToken();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(token));
        }
        // Unchecking signs out at once, with no wait.
        facebook.setChecked(false);
        assertFalse(ShareSDK.getPlatform(viewer, Facebook.NAME).isValid());

        ((Switch) settings.findViewById(R.id.swtMenuSetQQ)).setChecked(true);
        ((Switch) settings.findViewById(R.id.swtMenuSetYixin)).setChecked(true);
        // QQ and Yixin were switched on and WeChat was not touched, so only the WeChat preference
        // reads false.
        assertTrue(Q3DGlobals.checkPrefQQUsed());
        assertFalse(Q3DGlobals.checkPrefWeChatUsed());
        assertTrue(Q3DGlobals.checkPrefYixinUsed());
        ((Switch) settings.findViewById(R.id.swtMenuSetQQ)).setChecked(false);

        // QQ was switched back off, so the reopened settings must show QQ off and Yixin still on.
        settings = openSettings(viewer);
        assertFalse(((Switch) settings.findViewById(R.id.swtMenuSetQQ)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.swtMenuSetYixin)).isChecked());
    }

    @Test
    public void longPressOnTheBindingRowClearsTheBinding() throws Exception {
        addAvatar("AV1");
        ActivityViewer viewer = openViewer(true).get();
        ViewMenuSet settings = openSettings(viewer);
        // With the bound Facebook account, the binding row shows Facebook and the login button is
        // hidden; a long press clears the binding and shows the button, which then starts the
        // login screen for a result.
        assertEquals("Facebook", ((android.widget.TextView) settings.findViewById(R.id.textSetLoginAccount)).getText().toString());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.btnSetLoginAccount).getVisibility());
        settings.findViewById(R.id.textSetLoginAccount).performLongClick();
        assertFalse(Q3DGlobals.checkSNBinding());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnSetLoginAccount).getVisibility());
        settings.findViewById(R.id.btnSetLoginAccount).performClick();
        assertEquals(ActivityMenuSetLogin.class.getName(),
                shadowOf(viewer).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void payInfoListsTheStoreEntriesWithWhatARestoreBought() throws Exception {
        File store = storeWithProduct("P001", "H_Q3_M_Hr_05");
        // P002 is built in its own temporary store and moved beside P001, giving one store with
        // two products.
        new File(storeWithProduct("P002", "B_Q3_M_Acc_05"), "P002").renameTo(new File(store, "P002"));
        startServer(store);
        // P002 is marked paid before the restore runs, so the restore reports it as purchased.
        BillingService.markPaid("P002");
        addAvatar("AV1");
        ActivityViewer viewer = openViewer(true).get();
        openSettings(viewer).findViewById(R.id.btnRecoverPch).performClick();
        // The restore shows a dialog while it works, and the lists are read only after that dialog
        // closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        openSettings(viewer).findViewById(R.id.btnSetPayInfo).performClick();
        // The pay info intent the viewer started is taken from its shadow and started directly, as
        // the host would.
        ActivityMenuSetPayInfo payInfo = start(ActivityMenuSetPayInfo.class, shadowOf(viewer).getNextStartedActivity()).get();
        ListView list = (ListView) payInfo.findViewById(R.id.lvPayInfo);
        // There is one entry per store product, P001 then P002, each with the purchase state the
        // restore found.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("P001: not purchased", list.getAdapter().getItem(0));
        assertEquals("P002: purchased", list.getAdapter().getItem(1));
        payInfo.findViewById(R.id.btnPayInfoBack).performClick();
        assertTrue(payInfo.isFinishing());
    }
}
