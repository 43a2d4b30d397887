/*
 * Drives the store through a bound viewer's purchase tab against a server started on a folder from
 * storeWithProduct. The outcome is checked both in the engine, through FlyJNILib, and in the files
 * under DATA_PATH. Payment is switched with BillingService.markPaid and setUnavailable, so the buy
 * and restore tests each run a step unpaid and then paid on the same viewer. Both tests end in
 * assertBoughtAndListed.
 */
package com.ixveza.insta3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The store from the server, buying an item, restoring purchases. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppTestBase {

    /**
     * Item id of the product. It is the stem of its Cache .cw4 and Icons _T.png files and the
     * uniqID it gets among the engine's hair data.
     */
    private static final String MODEL = "H_Q3_M_Hr_05";

    /**
     * A null store starts no new server. A server started earlier keeps serving its folder,
     * changes included, and with no server at all the fetch fails. Each call adds AV1 again and
     * opens a new viewer.
     */
    private ActivityViewer openStore(File store) throws Exception {
        addAvatar("AV1");
        if (store != null) {
            startServer(store);
        }
        final ActivityViewer viewer = openViewer(true).get();
        viewer.findViewById(R.id.btn_panel_purchase).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return viewer;
    }

    private static String storedDescription() throws Exception {
        return new String(Files.readAllBytes(new File(DATA_PATH + "/Data/SD.json").toPath()));
    }

    /**
     * Linear scan of the engine's hair list. Each GetHairDataByIndex call fills a fresh
     * JNIFaceData, whose uniqID is compared.
     */
    private static boolean hairListed(String id) {
        for (int i = 0; i < FlyJNILib.GetMaxNumHairData(); i++) {
            if (FlyJNILib.GetHairDataByIndex(new JNIFaceData(), i).uniqID.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** The product's item is in Cache and the engine, the product purchased, and the open viewer lists it. */
    private static void assertBoughtAndListed(ActivityViewer viewer) {
        assertTrue(new File(DATA_PATH + "/Cache/" + MODEL + ".cw4").isFile());
        assertTrue(new File(DATA_PATH + "/Icons/" + MODEL + "_T.png").isFile());
        assertTrue(hairListed(MODEL));
        assertEquals(1, FlyJNILib.GetCurrentStoreDataByIndex(new JNIStoreData(), 0).bePurchased);
        frame();
        viewer.findViewById(R.id.btn_panel_hair).performClick();
        // Two cells are expected on the hair tab once MODEL is in the engine.
        assertEquals(2, cellCount(viewer.findViewById(R.id.viewer_assessorylist)));
    }

    @Test
    public void purchaseTabListsTheServerProductsWithTheirIcons() throws Exception {
        File store = storeWithProduct("P001", MODEL);
        ActivityViewer viewer = openStore(store);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.llPurchaseList).getVisibility());
        assertEquals(1, cellCount(viewer.findViewById(R.id.viewer_purchaselist)));
        assertTrue(new File(DATA_PATH + "/Icons/P001/P001_B0.png").isFile());
        JNIStoreData data = FlyJNILib.GetCurrentStoreDataByIndex(new JNIStoreData(), 0);
        assertEquals("P001", data.pID);
        assertEquals(1, data.nItems);
        assertEquals(0, data.bePurchased);
        // A fresh store is stored as version 1; the next test raises it.
        assertTrue(storedDescription().contains("\"Version\":1"));
    }

    @Test
    public void aNewerStoreVersionReplacesTheDescriptionAndAnEqualOneKeepsIt() throws Exception {
        File store = storeWithProduct("P001", MODEL);
        openStore(store);
        // P002 is added to the served folder without changing its version, so the second open must
        // keep the stored description.
        new File(store, "P002").mkdirs();
        Files.write(new File(store, "P002/P002_B0.png").toPath(), Files.readAllBytes(new File(store, "P001/P001_B0.png").toPath()));

        openStore(null);
        assertFalse(storedDescription().contains("P002"));

        // Raising the version from 1 to 2 makes the app replace the description, and the purchase
        // list then shows both products.
        Files.write(new File(store, "version").toPath(), "2".getBytes());
        ActivityViewer viewer = openStore(null);
        assertTrue(storedDescription().contains("\"Version\":2"));
        assertTrue(storedDescription().contains("P002"));
        assertEquals(2, cellCount(viewer.findViewById(R.id.viewer_purchaselist)));
    }

    @Test
    public void failedChecksToastAndListNothing() throws Exception {
        // No server has been started in this test, so the description fetch fails.
        ActivityViewer viewer = openStore(null);
        assertEquals("MSG_GET_JSON_FAILED", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cellCount(viewer.findViewById(R.id.viewer_purchaselist)));

        // An icon that cannot be written ends the check too.
        new File(DATA_PATH + "/Icons/P001").createNewFile();
        openStore(storeWithProduct("P001", MODEL));
        assertEquals("MSG_GET_SUNZIP_FAILED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyingIsRefusedUnpaidAndDownloadsTheItemOncePaid() throws Exception {
        ActivityViewer viewer = openStore(storeWithProduct("P001", MODEL));
        cell(viewer.findViewById(R.id.viewer_purchaselist), 0).performClick();
        // The product cell starts the purchase for a result, with the product id in the extra pid.
        Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals("P001", intent.getStringExtra("pid"));
        final ActivityPurchase purchase = start(ActivityPurchase.class, intent).get();

        purchase.findViewById(R.id.btnPurchaseBuy).performClick();
        // Unpaid, the buy button only raises an alert: the activity stays open and nothing is
        // downloaded or listed.
        assertTrue(latestAlert().isShowing());
        assertFalse(purchase.isFinishing());
        assertFalse(new File(DATA_PATH + "/Cache/" + MODEL + ".cw4").exists());
        assertFalse(hairListed(MODEL));

        BillingService.markPaid("P001");
        purchase.findViewById(R.id.btnPurchaseBuy).performClick();
        waitFor(purchase::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        // The purchase's result is never handed back to the viewer here, so this checks that the
        // open viewer lists the item without it.
        assertBoughtAndListed(viewer);
    }

    /**
     * Reaches the restore button through the menu_item2 page, which ViewerMenuTest shows to be the
     * settings page, then waits for the restore's dialog to close.
     */
    private void recover(final ActivityViewer viewer) {
        viewer.findViewById(R.id.btnMenu).performClick();
        viewer.findViewById(R.id.menu_item2).performClick();
        viewer.findViewById(R.id.btnRecoverPch).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void restoreDownloadsOnlyWhatIsPaidAndListsItInTheOpenViewer() throws Exception {
        addAvatar("AV1");
        ActivityViewer viewer = openViewer(true).get();
        // No server, so no store data: the restore still ends.
        recover(viewer);
        assertEquals(0, FlyJNILib.GetStoreDataCurrentNumber());
        // Billing that cannot connect ends it too.
        BillingService.setUnavailable(true);
        recover(viewer);
        assertEquals("MSG_PURCHASE_IAB_FAIL", ShadowToast.getTextOfLatestToast());
        // Reset so the later restores can reach billing again.
        BillingService.setUnavailable(false);

        startServer(storeWithProduct("P001", MODEL));
        recover(viewer);
        assertEquals(1, FlyJNILib.GetStoreDataCurrentNumber());
        // With store data but no payment, the restore downloads nothing.
        assertFalse(new File(DATA_PATH + "/Cache/" + MODEL + ".cw4").exists());
        assertFalse(hairListed(MODEL));

        BillingService.markPaid("P001");
        recover(viewer);
        assertBoughtAndListed(viewer);
    }
}
