package com.ixveza.insta3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import server.Q3DServer;

/** Starts each test from a clean data folder and engine, and launches the app as a user does. */
public abstract class AppTestBase {

    static final String DATA_PATH = "/data/data/com.ixveza.insta3d/files";

    Q3DServer server;

    /** Starts the server stand-in on a store folder and points the app's HTTP at it. */
    Q3DServer startServer(File store) throws Exception {
        server = new Q3DServer(store, Files.createTempDirectory("server").toFile());
        server.useAsProxy();
        return server;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** A store folder with one product: a hair model, its icon and the product's picture. */
    static File storeWithProduct(String pID, String model) throws Exception {
        File store = Files.createTempDirectory("store").toFile();
        File product = new File(store, pID);
        product.mkdirs();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", new File(product, pID + "_B0.png"));
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", new File(product, model + "_T.png"));
        Files.write(new File(product, model + ".cw4").toPath(), "model".getBytes());
        return store;
    }

    @Before
    public void cleanState() {
        Q3DGlobals.deleteFiles(new File(DATA_PATH), false);
        new File(DATA_PATH).mkdirs();
        FlyJNILib.QuitFly();
        FlyJNILib.OnDestroyJNI();
        // A new process starts with no binding in progress.
        Q3DGlobals.mProgressDialog = null;
        BillingService.reset();
        ShadowCamera.clearCameraInfo();
    }

    /** The device's cameras, by index: each a CAMERA_FACING_* value. */
    static void cameras(int... facings) {
        for (int i = 0; i < facings.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[i];
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    /** The host's part when a surface view's surface is made or destroyed. */
    static void surface(View view, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** Runs the main looper until the condition holds, letting the app's own threads work. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches ActivityMain and returns the intent it starts once its folders are made. */
    static Intent launch() {
        final ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Adds an avatar to the engine with the thumbnail the viewer would have written. */
    static void addAvatar(String id) throws Exception {
        FlyJNILib.OnSurfaceCreated(DATA_PATH);
        FlyJNILib.SetFaceData(id + "_0_0_Hd.jpg", id + "_0_0_Bd.jpg", id + "_0_0_RefInfo.txt", id + "_thumb.jpg", id);
        new File(DATA_PATH + "/Cache").mkdirs();
        for (String file : new String[] {".png", "_0_0_Hd.jpg", "_0_0_Bd.jpg", "_0_0_RefInfo.txt", "_thumb.jpg"}) {
            FileOutputStream out = new FileOutputStream(DATA_PATH + "/Cache/" + id + file);
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
    }

    /**
     * Launches the app into the viewer, the account bound or not, and does the host's part for the
     * engine view: its surface comes up at 480x800 and a frame is drawn.
     */
    static ActivityController<ActivityViewer> openViewer(boolean bound) {
        Intent intent = launch();
        if (bound) {
            Q3DGlobals.setSNBindData("0123456789abcdef0123456789abcdef", "Facebook", "u", "n", "t", "e");
        }
        ActivityController<ActivityViewer> viewer = start(ActivityViewer.class, intent);
        FlyGLView fly = FlyJNILib.m_FlyView;
        fly.onSurfaceCreated(null, null);
        fly.onSurfaceChanged(null, 480, 800);
        frame();
        return viewer;
    }

    /** One frame of the engine view, then the UI thread's work. */
    static void frame() {
        FlyJNILib.m_FlyView.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the given one started last, waiting for the app's threads. */
    static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The last message dialog still showing, progress dialogs aside. */
    static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The cell at a position of a TwoWayGridView. */
    static View cell(View grid, int position) {
        return ((ViewGroup) ((ViewGroup) ((ViewGroup) grid).getChildAt(0)).getChildAt(0)).getChildAt(position);
    }

    static int cellCount(View grid) {
        return ((ViewGroup) ((ViewGroup) ((ViewGroup) grid).getChildAt(0)).getChildAt(0)).getChildCount();
    }

    /** The album: content://media/... answers the file last given to albumPicture. */
    public static class Album extends ContentProvider {
        static String sPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = projection != null ? projection
                    : new String[] {MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(MediaStore.MediaColumns.DATA) ? sPath : Integer.valueOf(0);
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(sPath), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Puts a picture of the given size in the album and returns its content URI. */
    static Uri albumPicture(int width, int height) throws Exception {
        File photo = File.createTempFile("photo", ".png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Album.sPath = photo.getPath();
        Robolectric.setupContentProvider(Album.class, "media");
        return Uri.parse("content://media/external/images/media/7");
    }

    /** Starts the activity that an intent of the app names, as the host does. */
    static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
