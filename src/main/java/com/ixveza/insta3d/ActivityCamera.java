/*
 * Runs a portrait camera screen that previews the front or back lens on a SurfaceView and captures
 * a still or takes one from the gallery, then either returns the image path to the caller or
 * uploads it. The camera opens only once the surface exists: surfaceCreated sets mSurfaceCreated
 * and calls openCamera, which sizes preview and picture in adjustCamera, and closeCamera releases
 * it on pause or surface loss. Three overlay layouts act as states: take, confirm (the chosen
 * image shown full size) and process (upload running while a scan line sweeps up and down).
 * mCurURI carries the chosen image from capture or album into the upload, and the upload callbacks
 * either return to confirm or finish with a result. In backdrop mode, set from the launching
 * intent's "type" extra, the path is returned at once with no preview or upload.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Camera Control Activity
 */
public class ActivityCamera extends Activity implements SurfaceHolder.Callback, Q3DHttpURLConnection.resCallback{
    
    // Field - Global
    final String TAGDEBUG   = "CamDebug =====";
    
    /**
     * Request code for the gallery chooser; onActivityResult only acts on results carrying this
     * code.
     */
    private final int REQUEST_ALBUM = 1;
    /**
     * Set by the album button and cleared by the take button; it makes the upload's analytics
     * label "album" whatever lens is selected.
     */
    private boolean mIsAlbum;
    /**
     * Image on the confirm screen and the one uploaded: a content: URI from the gallery or a file:
     * URI of a saved capture. Reset to null whenever the preview fails or a pick is cancelled
     * while an image was shown.
     */
    private Uri mCurURI;
    

    /*declare field*/
    private boolean mBeBackdrop = false;
    /**
     * Overlay layouts for the three screen states; only the showLayout* methods change their
     * visibility, so each state is set as a whole.
     */
    private RelativeLayout mRLCamTake = null; 
    private RelativeLayout mRLCamConfirm = null; 
    private RelativeLayout mRLCamProcess = null;
    private ImageView mFocus = null;
    private Button mBtnCancel = null;
    private Button mBtnAlbum = null;
    private Button mBtnTake = null;
    private Button mBtnSwitch = null;
    private Button mBtnBack = null;
    
    private Button mBtnUploadSexB = null;
    private Button mBtnUploadSexG = null;

    /**
     * Two scan-line images, each with its own animation. The end of one sweep starts the other
     * while mBeShowScanLine is true, giving a continuous up-and-down motion.
     */
    private ImageView mScanLineToB = null;
    private ImageView mScanLineToT = null;
    private Animation mScanLineAnimToB = null;
    private Animation mScanLineAnimToT = null;
    private boolean mBeShowScanLine = false;    
    
    /**
     * A CAMERA_FACING_* value, not a camera index; getCameraIndex maps it to the index Camera.open
     * needs.
     */
    private int mCamFace = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private Camera.AutoFocusCallback mAutoFocusCB = null;
    
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mHolder = null;
    private Camera mCamera = null;
    /**
     * True between surfaceCreated and surfaceDestroyed; openCamera returns early while false, so a
     * camera is never opened without a surface to preview on.
     */
    private boolean mSurfaceCreated = false;
    /**
     * Guards against a second takePicture while the JPEG callback is pending; cleared in the
     * callback and in closeCamera.
     */
    private boolean mBeTaking = false;
    /**
     * Shutter sound handle from Q3DGlobals.LoadSound, played on each capture.
     */
    private int mCameraSoundID = -1;
    private RelativeLayout mImageShowRL = null;
    private ImageView mImageShow = null;

    /**
     * Upload connection; it reports back through cbULImgFail or cbULImgSuccess and is shut down in
     * onDestroy.
     */
    private Q3DHttpURLConnection mConn = null;
    private AlertDialog.Builder mDialog = null;



    // Override Function
    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session started here and ended in onStop, so it spans the time the screen is
        // visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onResume() {
        // Registers the surface callback again after surfaceDestroyed has dropped it. The camera
        // itself opens in surfaceCreated, or here when the surface outlived the pause.
        initCamera();
        openCamera();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Releases the camera before the pause completes; onResume runs initCamera and openCamera
        // to get it back.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        
        // Loaded once per activity instance; takePicture plays it by this id.
        mCameraSoundID = Q3DGlobals.LoadSound( R.raw.camera_sound, 1 );  
        
        mRLCamTake = (RelativeLayout) findViewById(R.id.camTakeRL);
        mRLCamConfirm = (RelativeLayout) findViewById(R.id.camConfirmRL);
        mRLCamProcess = (RelativeLayout) findViewById(R.id.camProcessRL);
        mFocus = (ImageView) findViewById(R.id.focus);
        if (mBeBackdrop) {  // Backdrop mode
            mFocus.setVisibility(ImageView.INVISIBLE);
        }
        
        
        mBtnCancel = (Button) findViewById(R.id.btnCamCancel);      
        // Cancel takes the same path as the back key: checkNoAvatar either asks before exiting or
        // finishes with CAMCANCEL.
        mBtnCancel.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View arg0) {    
                checkNoAvatar();
            }
        });
        mBtnAlbum = (Button) findViewById(R.id.btnCamAlbum);
        mBtnAlbum.setOnClickListener(new ImageView.OnClickListener() {    
            @Override
            public void onClick(View arg0) {
                // The chooser result arrives in onActivityResult under REQUEST_ALBUM; the flag set
                // here later picks the "album" analytics label.
                mIsAlbum = true;
                Intent intent = new Intent(Intent.ACTION_PICK);    
                intent.setType("image/*");   
                Intent destIntent = Intent.createChooser(intent, "Choose Files");   
                startActivityForResult(destIntent, REQUEST_ALBUM);    
            }    
        });
        mBtnTake = (Button) findViewById(R.id.btnCamTake);
        mBtnTake.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mIsAlbum) mIsAlbum = false;                
                takePicture();
            }
        });
        mBtnSwitch = (Button) findViewById(R.id.btnCamSwitch);
        // Switching needs both facings; with only one lens the button is hidden and never gets a
        // listener.
        if (isBackCameraAvailable() && isFrontCameraAvailable() ) {
            mBtnSwitch.setOnClickListener(new ImageView.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    switchCamera();
                }
            });
        } 
        else {
            mBtnSwitch.setVisibility(ImageView.INVISIBLE);
        }
        mBtnBack = (Button) findViewById(R.id.btnCamBack);
        mBtnBack.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {                
                showLayoutTake();
            }        
        });
        mBtnUploadSexB = (Button) findViewById(R.id.btnCamSexB);
        mBtnUploadSexB.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {                
                showUploadCheckDialog(true);
            }        
        });
        mBtnUploadSexG = (Button) findViewById(R.id.btnCamSexG);
        mBtnUploadSexG.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {   
                showUploadCheckDialog(false);
            }        
        });
        
        mImageShowRL = (RelativeLayout) findViewById(R.id.previewRL);
        mImageShow = (ImageView) findViewById(R.id.preview);

        // Screen height in pixels sets the sweep distance of both scan-line animations.
        DisplayMetrics detrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(detrics);
        mScanLineToB = (ImageView) findViewById(R.id.ScanLineToBottom);      
        // Moves the line vertically in absolute pixels from a fifth of the screen above the top to
        // the bottom edge; on a 1920 px tall screen that is -384 to 1920 over 5 seconds.
        mScanLineAnimToB = new TranslateAnimation( 
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -detrics.heightPixels/5,
                Animation.ABSOLUTE, detrics.heightPixels
                );
        mScanLineAnimToB.setDuration(5000);
        mScanLineAnimToB.setRepeatCount(0);
        // When the downward sweep ends, the line is hidden and the animation reset; if scanning is
        // still on, the upward line takes over. showLayout* clears the flag to stop the cycle.
        mScanLineAnimToB.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                mScanLineToB.setVisibility(ImageView.INVISIBLE);
                mScanLineAnimToB.reset();
                if (mBeShowScanLine) {
                    // The upward animation is attached here on first use, since showLayoutDialog
                    // attaches only the downward one.
                    if (mScanLineToT.getAnimation() == null)
                        mScanLineToT.setAnimation(mScanLineAnimToT);
                    mScanLineToT.setVisibility(ImageView.VISIBLE);
                    mScanLineAnimToT.start();
                }
            }
        });
        mScanLineToT = (ImageView) findViewById(R.id.ScanLineToTop);
        // Mirror of the downward sweep: from the bottom edge back to a fifth of the screen height
        // above the top.
        mScanLineAnimToT = new TranslateAnimation( 
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, detrics.heightPixels,
                Animation.ABSOLUTE, -detrics.heightPixels/5
                );
        mScanLineAnimToT.setDuration(5000);
        mScanLineAnimToT.setRepeatCount(0);
        mScanLineAnimToT.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                mScanLineToT.setVisibility(ImageView.INVISIBLE);
                mScanLineAnimToT.reset();
                if (mBeShowScanLine) {
                    if (mScanLineToB.getAnimation() == null)
                        mScanLineToB.setAnimation(mScanLineAnimToB);
                    mScanLineToB.setVisibility(ImageView.VISIBLE);
                    mScanLineAnimToB.start();
                }
            }
        });
        
        // The activity registers itself as the upload callback, so upload results arrive in
        // cbULImgFail and cbULImgSuccess.
        mConn = new Q3DHttpURLConnection(this);
        mConn.setUpImgCallback(this);        
        Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.CAMERA);
    }

    /**
     * Called from every onResume. It resets the lens to front whenever one exists, so a switch to
     * the back lens lasts only until the next pause.
     */
    private void initCamera() {
        
        if (isFrontCameraAvailable()) {
            mCamFace = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        else if (isBackCameraAvailable()) {
            mCamFace = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        Bundle bd =  getIntent().getExtras();
        // The launching intent must carry a "type" extra; the value "Backdrop" turns on backdrop
        // mode, which hides the focus frame and returns paths instead of uploading.
        String type = bd.getString("type");        
        if( type.equals("Backdrop") ) {
            mBeBackdrop = true;
            mFocus.setVisibility(ImageView.INVISIBLE);
        }
        else {
            mBeBackdrop = false;
        }
        
        mSurfaceView = (SurfaceView) findViewById(R.id.cameraView);                
        
        Q3DGlobals.Log("d", "Cam Surface H/W: " 
                + mSurfaceView.getMeasuredHeight() + "/" + mSurfaceView.getMeasuredWidth());

        // Registering the callback makes surfaceCreated fire once the surface is ready, and that
        // opens the camera.
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
    }

    
    
    // Super Override
    protected void onDestroy() {
        // Closes the upload connection and the camera before the activity goes away.
        mConn.onDestroy();
        closeCamera();
        super.onDestroy();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        case REQUEST_ALBUM:
            // surfaceDestroyed drops the holder and callback when the chooser covers this screen,
            // so they are fetched and registered again here for the surface to reopen the camera.
            if( mSurfaceView == null || mHolder == null ) {
                mSurfaceView = (SurfaceView) findViewById(R.id.cameraView);              
                mHolder = mSurfaceView.getHolder();
                mHolder.addCallback(this);
            }
            if(resultCode == RESULT_OK){
               
               // A successful pick goes straight back to the caller in backdrop mode; otherwise it
               // is shown for confirmation, and a failed decode returns to the take screen with
               // nothing selected.
               mCurURI = data.getData();
               if( mCurURI != null ) {
                   if (mBeBackdrop ) {
                       ReturnBDFilepath(mCurURI);                      
                   }
                   else {
                       if( !ShowImage(mCurURI) ) {
                           showLayoutTake();
                           mCurURI = null; 
                       }    
                   }
               }
               else {
                   Q3DGlobals.showToast( this, "Failed Path"); 
               }
            }
            else {
                // A cancelled pick while an earlier image was on the confirm screen drops that
                // image and returns to the take screen.
                if( mCurURI != null ) {
                    showLayoutTake();
                    mCurURI = null; 
                }
            }
            
            break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and handled like the cancel button, so it never finishes
        // the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkNoAvatar();
            return true;
        }        
        return super.onKeyDown(keyCode, event);
    }
    
    

    // Interface of SurfaceHolder.Callback
    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        Log.d(TAGDEBUG, "In surfaceChanged()");

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAGDEBUG, "In surfaceCreated()");
        // Marks the surface usable before openCamera, which checks this flag first.
        mSurfaceCreated = true;
        openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        Log.d(TAGDEBUG, "In surfaceDestroyed()");
        // Closes the camera while the surface it previews on still exists, then unregisters and
        // forgets the holder so a later onResume or album return registers afresh.
        closeCamera();
        mHolder.removeCallback(this);
        mSurfaceView = null;
        mHolder = null;
        mSurfaceCreated = false;
        
    }
    
    
    
    // Function of Camera
    public void takePicture(){
        // Does nothing if no camera is open, for example after openCamera failed, or while a
        // capture is still running.
        if( mCamera == null || mBeTaking )
            return;        
     
        // Plays the shutter sound loaded in onCreate, then locks out further captures until the
        // JPEG callback runs.
        Q3DGlobals.PlaySound( mCameraSoundID, 1.0f, 1.0f, 0, 0, 1.0f); 
        mBeTaking = true;
        // Only the JPEG callback is given; shutter, raw and postview callbacks are null.
        mCamera.takePicture(null, null, null, new Camera.PictureCallback() {          
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                mBeTaking = false;

                // Freezes the preview while the picture is processed; each path that does not
                // finish the activity restarts it.
                mCamera.stopPreview();
                
                Bitmap cameraBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
  
                Matrix matrix = new Matrix();
                // Turns the sensor's landscape image upright for portrait: -90 degrees for the
                // front lens, 90 for the back. Width and height swap, so a 1920x1080 JPEG becomes
                // a 1080x1920 bitmap.
                if( mCamFace == Camera.CameraInfo.CAMERA_FACING_FRONT )
                    matrix.setRotate(-90);
                else
                    matrix.setRotate(90);
                cameraBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, false);                
                
                // The app name and ".jpg" are quoted as literal text, so the file name is the app
                // name, an underscore and a yyyyMMdd_HHmmss timestamp.
                SimpleDateFormat sdf = new SimpleDateFormat("'"+ Q3DGlobals.getAppName() +"'_yyyyMMdd_HHmmss'.jpg'");
                // Saved under the Insta3D/Camera folder of external storage; the folder is not
                // created here, so the write depends on it already existing.
                String filename = Environment.getExternalStorageDirectory().getPath() + "/Insta3D/Camera/" + sdf.format(Calendar.getInstance().getTime());
                File captureFile = new File(filename);
                // A failed write restarts the preview and reports no file.
                try {
                    // Re-encodes the rotated bitmap as JPEG at quality 100; the bytes the camera
                    // delivered are not written as they are.
                    BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( captureFile ) );
                    cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                } catch (FileNotFoundException e) {                  
                    e.printStackTrace();
                    mCamera.startPreview();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    mCamera.startPreview();
                    return;
                }
                // Announces the new file so it shows up in media listings.
                Q3DGlobals.broadcastNewFile( filename );

                // Backdrop mode returns the plain path and finishes, so the preview is not
                // restarted.
                if( mBeBackdrop ) {
                    ReturnBDFilepath(filename);
                } 
                else {
                    // The file: scheme sends ShowImage down its Exif branch rather than the
                    // MediaStore query.
                    filename = "file:"+ filename;
                    mCurURI = Uri.parse(filename);  
                    if( !ShowImage(mCurURI) ) {
                        showLayoutTake();
                        mCurURI = null; 
                    }
                    // The preview runs again behind the confirm layout, so Back can return to live
                    // capture.
                    mCamera.startPreview();
                }
            }       
        });
        
               
    }
    
    /**
     * Reads the facing of the lens now selected and flips it, then releases and reopens the camera
     * through openCamera. Does nothing if no camera is open.
     */
    public void switchCamera(){
        if( mCamera == null )
            return;
        
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(getCameraIndex(mCamFace), camInfo);
        if( camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ){
            mCamFace = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        else {
            mCamFace = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        openCamera();        
    }
    
    /**
     * Safe to call repeatedly; it releases only an open camera. Clearing mBeTaking keeps a capture
     * cut off by a pause from blocking takePicture afterwards.
     */
    public void closeCamera() {
        Log.d(TAGDEBUG, "In closeCamera");
        if( mCamera != null ) {
            Log.d(TAGDEBUG, "Release Camera");
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }        
        mBeTaking = false;
    }
    
    /**
     * Opens the lens chosen in mCamFace and starts preview and autofocus. It waits until
     * surfaceCreated has run and replaces any camera already held.
     */
    public void openCamera() {
        Log.d(TAGDEBUG, "In openCamera()"); 
        
        if( !mSurfaceCreated ) 
            return;

        if( mCamera != null ) {
            mCamera.release();
            mCamera = null;
        }        
        Log.d(TAGDEBUG, "Camera.open()"); 
        try {
            mCamera = Camera.open(getCameraIndex(mCamFace));
        } catch (RuntimeException e) {
            // Held by another app: no camera, as after a failure below.
            e.printStackTrace();
            return;
        }
        
        try {                              
            // Sizes must be set before startPreview; adjustCamera also resizes the SurfaceView to
            // the chosen preview.
            adjustCamera();

            mCamera.setPreviewDisplay(mHolder);

            // Rotates the preview to match the portrait layout; captured images are rotated
            // separately in takePicture.
            mCamera.setDisplayOrientation(90);                              

            mCamera.startPreview();

            // Starts one autofocus pass as the preview starts; it is not repeated later.
            setFocusCB();            

            
        } catch (IOException e) {
            // On failure the camera is released and set to null, so takePicture and switchCamera
            // then do nothing.
            e.printStackTrace();     
            mCamera.release();
            mCamera = null;
        }
    }
    
    
    
    // Private Function
    private void adjustCamera() {
        
        // Chooses preview and picture sizes close to the screen, then resizes the SurfaceView and
        // focus frame to the chosen preview.
        Camera.Parameters parameters = mCamera.getParameters();
        
        // Debug Picture Size
        Q3DGlobals.Log("d", "Current H/W (Landscape): " 
                + parameters.getPictureSize().height + "/" 
                + parameters.getPictureSize().width);
        
        // Check the Screen Size
        DisplayMetrics detrics = new DisplayMetrics();
        ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(detrics);
        
        Q3DGlobals.Log("d", "Screen H/W (Portrait): " 
                        + detrics.heightPixels + "/" 
                        + detrics.widthPixels);
      
        // Adjust Preview Size    
        List<Camera.Size> previewSize = parameters.getSupportedPreviewSizes();
        int num = previewSize.size();
        int curH,curW;
        int otpH = 0, otpW = 0;
        for (int i=0; i<num; i++) {
            curH = previewSize.get(i).height;
            curW = previewSize.get(i).width;
            
            Q3DGlobals.Log("d", "Preview H/W (Landscape) [" + i + "]: "  + curH + "/" + curW);
        
            // Camera sizes are landscape and the screen is portrait, so a size's width is compared
            // with the screen height. An exact match, 1920x1080 on a 1080x1920 screen, ends the
            // search.
            if (curW == detrics.heightPixels && curH == detrics.widthPixels) {
                otpW = detrics.heightPixels;
                otpH = detrics.widthPixels;
                Q3DGlobals.Log("d", "Match Size (Landscape " + otpH + "/" + otpW + ")" );
                break;
            } 
            // Otherwise keeps the widest size that fits inside the screen; with 1280x720 and
            // 1600x900 offered on that screen, 1600x900 wins. On equal widths the first one listed
            // stays.
            if (curW > otpW && curW <= detrics.heightPixels && curH <= detrics.widthPixels ) {
                otpW = curW;
                otpH = curH;
            }
        }
        parameters.setPreviewSize(otpW, otpH);
        Q3DGlobals.Log("d", "Final Preview Size (Landscape " + otpH + "/" + otpW + ")" );

        //Adjust Picture Size
        List<Camera.Size> pictureSize = parameters.getSupportedPictureSizes();
        num = pictureSize.size();
        otpH = 0;
        otpW = 0;
        for (int i=0; i<num; i++) {
            curH = pictureSize.get(i).height;
            curW = pictureSize.get(i).width;
            
            Q3DGlobals.Log("d", "Picture H/W (Landscape) [" + i + "]: "  + curH + "/" + curW);
               
            // Same rule as for the preview, so picture size follows the screen rather than the
            // sensor's largest output.
            if (curW == detrics.heightPixels && curH == detrics.widthPixels) {
                otpW = detrics.heightPixels;
                otpH = detrics.widthPixels;
                Q3DGlobals.Log("d", "Match Size (Landscape " + otpH + "/" + otpW + ")" );
                break;
            } 
            if (curW > otpW && curW <= detrics.heightPixels && curH <= detrics.widthPixels ) {
                otpW = curW;
                otpH = curH;
            }
        }
        parameters.setPictureSize(otpW, otpH);
        Q3DGlobals.Log("d", "Final Picture Size (Landscape " + otpH + "/" + otpW + ")" );
        
        // Both sizes are applied in one setParameters call.
        mCamera.setParameters(parameters);

        // Set The Preview Size of SurfaceView 
        android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)mSurfaceView.getLayoutParams();
        // The view is laid out in portrait, so its width is the preview height: a 1600x900 preview
        // gives a 900 px wide, 1600 px tall SurfaceView.
        params.width = parameters.getPreviewSize().height;
        params.height = parameters.getPreviewSize().width;
        mSurfaceView.setLayoutParams(params);
        Q3DGlobals.Log("d", "Cam Surface H/W (Portrait): " 
                + params.height + "/" + params.width);

        
        //set Focus Size
        params = (android.widget.RelativeLayout.LayoutParams)mFocus.getLayoutParams();
        // Only the focus frame's width follows the preview; its height is kept from the layout.
        params.width = parameters.getPreviewSize().height;
        mFocus.setLayoutParams(params);
    }
    
    private void initAutoFocus(){
        // The callback only logs whether focus succeeded; capture does not wait for it.
        mAutoFocusCB = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                Q3DGlobals.Log("d", "Auto Focus: " + success);
            }
        };
    }
    
    /**
     * Creates the shared callback on first use, then starts autofocus on the current camera; it
     * must run after the camera is opened.
     */
    private void setFocusCB() {
        if( mAutoFocusCB == null )
            initAutoFocus();
        mCamera.autoFocus(mAutoFocusCB);
    }
    
    /**
     * Decodes an image at reduced size in two passes. The first reads only the bounds, and the
     * stream is opened again because that pass consumes it.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException {

        // first decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream is = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(is, null, o);
        is.close();
       
        int width_tmp = o.outWidth;
        int height_tmp = o.outHeight;
        int scale = 1;

        while (true) {
            // Halves while both halved sides stay at least 600. For 4000x3000: 2000x1500 gives
            // scale 2, 1000x750 gives scale 4, then 500x375 stops, so about 1000x750 is decoded.
            // An image under 1200 on either side keeps scale 1.
            if (width_tmp / 2 < 600 || height_tmp / 2 < 600) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }       
 
        // decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        is = getContentResolver().openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, o2);
        is.close();
        return bitmap;
    }

    /**
     * Shows an image on the confirm screen, turned upright by its stored orientation. It returns
     * false when decoding produced no bitmap, including after an I/O error, and callers then go
     * back to the take screen.
     */
    private boolean ShowImage(Uri uri) {        
        Bitmap bitmap = null;
        Matrix matrix = new Matrix();
        int rotate = 0;
        try { 
                // Gallery URIs carry their rotation in the MediaStore orientation column, in
                // degrees; an empty query result leaves it at 0.
                if (uri.getScheme().equals("content")) {    // Album Mode
                    // create a cursor for the MediaStore 
                    String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};                   
                    Cursor c = getContentResolver().query(uri, projection, null, null, null);
                    if (c.moveToFirst())
                        rotate = c.getInt(0);
                    c.close();
                } else if (uri.getScheme().equals("file")) {        // Camera Mode
                    // For saved captures the rotation comes from the file's Exif tag; flips and
                    // any other value leave the image unrotated.
                    switch (new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,      
                                                                        ExifInterface.ORIENTATION_NORMAL)) { 
                    case ExifInterface.ORIENTATION_ROTATE_180: 
                        rotate = 180; 
                        break; 
                    case ExifInterface.ORIENTATION_ROTATE_270: 
                        rotate = 270; 
                        break; 
                    case ExifInterface.ORIENTATION_ROTATE_90: 
                        rotate = 90; 
                        break; 
                    } 

                }          

            matrix.setRotate(rotate);
            bitmap = decodeUri(uri);
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {            
            e.printStackTrace();
        }
        
        if (bitmap == null){
            return false;
        }
        else {
            // The decoded bitmap is rotated by the matrix before display, so portrait photos
            // stored sideways appear upright.
            mImageShow.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false));  
            showLayoutConfirm();
            return true;
        }

    }
                
    /**
     * Take state: camera controls visible, preview image hidden. The flag is cleared before the
     * animations are cancelled so their end listeners do not start the opposite sweep.
     */
    private void showLayoutTake(){          
        mRLCamTake.setVisibility(RelativeLayout.VISIBLE);
        mRLCamConfirm.setVisibility(RelativeLayout.INVISIBLE);
        mRLCamProcess.setVisibility(RelativeLayout.INVISIBLE);
        mImageShowRL.setVisibility(RelativeLayout.INVISIBLE);
        mBeShowScanLine = false;
        mScanLineToB.setVisibility(ImageView.INVISIBLE);
        mScanLineAnimToB.cancel();
        mScanLineToT.setVisibility(ImageView.INVISIBLE);
        mScanLineAnimToT.cancel();
    }
    
    /**
     * Confirm state: the chosen image and its upload buttons are shown and scanning stops.
     */
    private void showLayoutConfirm(){
        mRLCamTake.setVisibility(RelativeLayout.INVISIBLE);
        mRLCamConfirm.setVisibility(RelativeLayout.VISIBLE);
        mRLCamProcess.setVisibility(RelativeLayout.INVISIBLE);
        mImageShowRL.setVisibility(RelativeLayout.VISIBLE);
        mBeShowScanLine = false;
        mScanLineToB.setVisibility(ImageView.INVISIBLE);
        mScanLineAnimToB.cancel();
        mScanLineToT.setVisibility(ImageView.INVISIBLE);
        mScanLineAnimToT.cancel();
    }
   
    /**
     * Process state: the image stays visible behind the scan line. Only the downward sweep is
     * attached and started here; the end listeners then alternate the two sweeps.
     */
    private void showLayoutDialog() {
        mRLCamTake.setVisibility(RelativeLayout.INVISIBLE);
        mRLCamConfirm.setVisibility(RelativeLayout.INVISIBLE);
        mRLCamProcess.setVisibility(RelativeLayout.VISIBLE);
        mImageShowRL.setVisibility(RelativeLayout.VISIBLE);
        mBeShowScanLine = true;
        mScanLineToB.setVisibility(ImageView.VISIBLE);
        mScanLineToB.setAnimation(mScanLineAnimToB);
        mScanLineAnimToB.startNow();
    }
    
    /**
     * Asks for confirmation before uploading mCurURI. Yes switches to the process screen, starts
     * the upload, passes gender type 0 for male or 1 for female to FlyJNILib.SetGenderType and
     * sends an analytics event; No just closes the dialog.
     */
    private void showUploadCheckDialog(final boolean beMale) {
        Log.d(TAGDEBUG, "In showUploadCheckDialog " + beMale);
        final int genderType = (beMale)?0:1;
        final String genderInfo = (beMale)?"Generate Male":"Generate Female" ;
        mDialog = null;
        mDialog = new AlertDialog.Builder(this,R.style.ThemeDialog);
        mDialog.setTitle(genderInfo);
        mDialog.setMessage(R.string.photoUploadDialogMsg);
        final int i = genderType;
        mDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showLayoutDialog();                
                // The upload runs through mConn, and its outcome comes back in cbULImgFail or
                // cbULImgSuccess.
                mConn.uploadImage( mCurURI,beMale);
                
                FlyJNILib.SetGenderType(i);

                // The analytics label is "album" for a gallery pick, otherwise "selfie" or
                // "camera" by the lens selected.
                if (mIsAlbum) {
                    Q3DGlobals.sendGGA("user_action", "avatar_create", "album", 0);
                } 
                else if (mCamFace == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Q3DGlobals.sendGGA("user_action", "avatar_create", "selfie", 0);
                } 
                else if (mCamFace == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    Q3DGlobals.sendGGA("user_action", "avatar_create", "camera", 0);
                }
            }
        });
        mDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mDialog.show();
    }
    
    
    // Implement Upload And Return
    @Override
    public void cbULImgFail() {
        // A failed upload returns to the confirm screen with the same image, so the user can retry
        // or go back.
        showLayoutConfirm();
        mBeShowScanLine = false;
        mScanLineAnimToB.cancel();
        mScanLineAnimToT.cancel();
        Q3DGlobals.sendGGA("user_action", "avatar_create", "fail", 0);
    }
    
    @Override
    public void cbULImgSuccess() {
        // Stops the scan line and finishes with CAMOK and no result data.
        mBeShowScanLine = false;
        mScanLineAnimToB.cancel();
        mScanLineAnimToT.cancel();
        setResult(Q3DGlobals.RESULT.CAMOK.toInt());
        finish();
    }
    
    /**
     * Returns the saved capture's path to the caller under the "path" extra, reusing the launching
     * intent as result data.
     */
    public void ReturnBDFilepath(String filepath) {
        Intent intent = getIntent();
        intent.putExtra("path", filepath);
        setResult(Q3DGlobals.RESULT.CAMOK.toInt(), intent);
        finish();
    }

    /**
     * Gallery variant: the content URI is resolved to a file path before it is returned under
     * "path".
     */
    public void ReturnBDFilepath(Uri uri) {
        Intent intent = getIntent();
        intent.putExtra("path", Q3DGlobals.getFilePathFromContentUri(uri, getContentResolver()));
        setResult(Q3DGlobals.RESULT.CAMOK.toInt(), intent);
        finish();
    }
    
    // For Dialog
    private void showNoAvaDialog() {
        // Confirm finishes with EXITAPP; cancel only closes the dialog and leaves the camera
        // screen open.
        AlertDialog.Builder dialogBack = new AlertDialog.Builder(this, R.style.ThemeDialog); 
        dialogBack.setMessage(Q3DGlobals.getString(R.string.CamNoAvatarMsg));
        dialogBack.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {    
                
                setResult(Q3DGlobals.RESULT.EXITAPP.toInt());
                finish();
            }
        });
        dialogBack.setNegativeButton(R.string.cancel, null);
        dialogBack.show();  
    }
    
    private void checkNoAvatar() {       
        // With no face data stored, leaving is confirmed through showNoAvaDialog; otherwise the
        // activity finishes with CAMCANCEL.
        if (FlyJNILib.GetNumFaceData() == 0) {
            Q3DGlobals.Log("d", "No Avatar and no close Camera");
            showNoAvaDialog();            
        }            
        else {          
            setResult(Q3DGlobals.RESULT.CAMCANCEL.toInt()); 
            finish();
        }
    }
    
    /** The index of the first camera with this CAMERA_FACING_* value, or -1 when none has it. */
    static int getCameraIndex(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int cameraIndex = 0; cameraIndex < Camera.getNumberOfCameras(); cameraIndex++) {
            Camera.getCameraInfo(cameraIndex, cameraInfo);
            // The first match wins, so with two lenses of the same facing the lower index is used.
            if (cameraInfo.facing == facing) {
                return cameraIndex;
            }
        }
        return -1;
    }

    // check Front/Back
    private boolean isFrontCameraAvailable() {
        // Scans from the highest camera index down to 0 and stops at the first front-facing lens.
        boolean isAvailable = false;

        int numberOfCameras = Camera.getNumberOfCameras();
        // The index is decremented at the top of the body, so the loop visits numberOfCameras-1
        // down to 0; with no cameras it does not run and the result is false.
        for (int cameraIndex = numberOfCameras; cameraIndex > 0;) {
            cameraIndex--;

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            Camera.getCameraInfo(cameraIndex, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                isAvailable = true;
                break;
            }
        }

        return isAvailable;
    }
 
    private boolean isBackCameraAvailable() {
        // Same scan as the front check, looking for a back-facing lens.
        boolean isAvailable = false;

        int numberOfCameras = Camera.getNumberOfCameras();
        for (int cameraIndex = numberOfCameras; cameraIndex > 0;) {
            cameraIndex--;

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            Camera.getCameraInfo(cameraIndex, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                isAvailable = true;
                break;
            }
        }

        return isAvailable;
    }
}
