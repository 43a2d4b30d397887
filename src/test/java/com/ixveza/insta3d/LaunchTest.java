/*
 * Checks the app's first start: launch runs ActivityMain until it starts the viewer. By then it
 * has made the external Insta3D folders, copied icon assets into the data folder and stored
 * verMain as 1. The second test relies on that stored version to show that a later launch skips
 * the copy.
 */
package com.ixveza.insta3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void launchMakesFoldersInstallsAssetsAndOpensTheViewer() {
        Intent viewer = launch();

        assertEquals(ActivityViewer.class.getName(), viewer.getComponent().getClassName());
        File root = new File(Environment.getExternalStorageDirectory(), "Insta3D");
        assertTrue(new File(root, "Camera").isDirectory());
        assertTrue(new File(root, "Share").isDirectory());
        assertTrue(new File(root, "Tmp").isDirectory());
        assertTrue(new File(DATA_PATH + "/Icons/NoIcon_T.png").isFile());
        assertTrue(new File(DATA_PATH + "/Icons/ic_shotbg.png").isFile());
        assertEquals(1, Q3DGlobals.getPreference().getInt("verMain", -1));
    }

    @Test
    public void assetsAreNotCopiedAgainWhenTheStoredVersionIsCurrent() {
        launch();
        // If the second launch copied the assets again, this deleted icon would come back, so its
        // absence proves the copy was skipped.
        new File(DATA_PATH + "/Icons/NoIcon_T.png").delete();

        launch();

        assertTrue(!new File(DATA_PATH + "/Icons/NoIcon_T.png").exists());
    }
}
