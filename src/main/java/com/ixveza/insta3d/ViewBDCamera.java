/*
 * Shows a live camera preview on a SurfaceView inflated into the given parent, and saves captured
 * photos. The surface callbacks decide when the camera exists: surfaceCreated sets mSurfaceCreated
 * and calls openCamera, and surfaceDestroyed releases the camera. openCamera opens the device for
 * the current facing, then adjustCamera picks preview and picture sizes that fit the screen and
 * resizes the SurfaceView to the preview. takePicture captures a JPEG, rotates it to portrait,
 * writes it under external storage, then announces the file and passes its path to the registered
 * callback. switchCamera toggles the facing and reopens through the same openCamera path.
 */
package com.ixveza.insta3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Only the inflated layout is added to the parent, not this View itself; the class mainly serves
 * as the surface callback and camera owner.
 */
public class ViewBDCamera extends View implements SurfaceHolder.Callback {
	final String 				TAGDEBUG = "Q3DDebug =====";
	private final int REQUEST_ALBUM 			= 1;
	private Context				mContext = null;
	private View				mView = null;
	private SurfaceView			mSurfaceView = null;
	private SurfaceHolder		mHolder = null;
	/**
	 * True between surfaceCreated and surfaceDestroyed; openCamera does nothing while it is false.
	 */
	private boolean				mSurfaceCreated = false;
	/**
	 * Set when a capture starts and cleared in the picture callback or by closeCamera, so
	 * takePicture ignores taps while a capture is pending.
	 */
	private boolean				mBeTaking = false;
	private Camera 				mCamera = null;
	/**
	 * Holds a facing constant, not a camera index; ActivityCamera.getCameraIndex turns it into the
	 * index Camera.open and getCameraInfo need.
	 */
	private int 				mCamFace = Camera.CameraInfo.CAMERA_FACING_BACK;
	private int					mCameraSoundID = -1;

	/*
	 * Custom class
	 */
	CBBDCameraTake				mCBBDCameraTake = null;
	/**
	 * Receives the full path of the JPEG that was just written.
	 */
	public interface CBBDCameraTake
	{
		void call(String FileName);
	}
	
	/*
	 * Constructor
	 */
	public ViewBDCamera(ViewGroup vg) {
		super(vg.getContext());

        mContext = vg.getContext();
        mView = LayoutInflater.from(mContext).inflate(R.layout.view_backdrop_camera, null);
        vg.addView(mView);
        mSurfaceView = (SurfaceView)mView.findViewById(R.id.BDCameraView);
		Q3DGlobals.Log("d","mSurfaceView: "+mSurfaceView);
		Q3DGlobals.Log("d","Cam Surface H/W: "+mSurfaceView.getMeasuredHeight()+"/"+mSurfaceView.getMeasuredWidth());
        mHolder = mSurfaceView.getHolder();
		// The camera is not opened here; it opens in surfaceCreated once the surface can take a
		// preview display.
		mHolder.addCallback(this);
		
		/*
		 * Load Camera Op Sound
		 */
		mCameraSoundID = Q3DGlobals.LoadSound(R.raw.camera_sound, 1);

	}

	/*
	 * Public Methods
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAGDEBUG, "In Backdrop Camera surfaceChanged()");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAGDEBUG, "In Backdrop Camera surfaceCreated()");
		mSurfaceCreated = true;
		openCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAGDEBUG, "In Backdrop Camera surfaceDestroyed()");

        // The camera is released before the surface is gone. With mSurfaceCreated false,
        // openCamera stays a no-op until a new surface arrives; the callback stays registered,
        // so surfaceCreated opens it then.
        closeCamera();
		mSurfaceCreated = false;
	}

	public void openCamera()
	{
		Log.d(TAGDEBUG,"In openCamera()");
		// The null check stops a second open of a camera already held, and the flag waits for a
		// surface.
		if(mCamera == null && mSurfaceCreated)
		{	
			/*
			 * The camera is only opened once the surface exists
			 */
			Log.d(TAGDEBUG,"Camera.open()");
			try {
				mCamera = Camera.open(ActivityCamera.getCameraIndex(mCamFace));
			} catch (RuntimeException e) {
				// Held by another app: no camera, so takePicture and switchCamera do nothing.
				e.printStackTrace();
				return;
			}
			try {
				// Sizes are applied before the preview display is set and the preview starts, so
				// they take effect for this preview.
				adjustCamera();
				mCamera.setPreviewDisplay(mHolder);
				// Turns the landscape sensor output to match a portrait screen.
				mCamera.setDisplayOrientation(90);
				mCamera.startPreview();
			} catch (IOException exception) {
				exception.printStackTrace();
                // Releasing and clearing the field lets a later openCamera call try again instead
                // of seeing a camera that never previewed.
                mCamera.release();
                mCamera = null;
			}
		}
	}

	private void adjustCamera()
	{
		/*
		 * Show Default Setting
		 */
    	Camera.Parameters cameraParams = mCamera.getParameters();
    	Q3DGlobals.Log("d", "Current H/W (Landscape): "+cameraParams.getPictureSize().height
    											+"/"+cameraParams.getPictureSize().width); 
    	// Screen metrics are in portrait, while camera sizes are in landscape, so each comparison
    	// below swaps width and height.
    	WindowManager resize = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    	DisplayMetrics detrics  = new DisplayMetrics();
    	resize.getDefaultDisplay().getMetrics(detrics);
    	Q3DGlobals.Log("d","Screen H/W (Portrait): "+detrics.heightPixels+"/"+detrics.widthPixels);
    	
    	/*
    	 * From all preview size find one that has same 'w' and 'h' with screen
    	 * or w is maxmun below screen w and h is maxmun below screen h
    	 */
    	int Hp = 0;
    	int Wp = 0;
    	int num = 0;
    	
    	List<Camera.Size> Sizes = cameraParams.getSupportedPreviewSizes();
    	num = Sizes.size();
    	for(int i = 0 ; i < num ; i++)
    	{
    		int preH = Sizes.get(i).height;
    		int preW = Sizes.get(i).width;
    		Q3DGlobals.Log("d", "Preview H/W (Landscape) ["+i+"]: "+preH+"/"+preW);
    		// An exact match wins at once: with a 1080x1920 portrait screen, a 1920x1080 preview
    		// size stops the search.
    		if(preW==detrics.heightPixels && preH==detrics.widthPixels)
    		{
    			Hp = detrics.widthPixels;
    			Wp = detrics.heightPixels;
    			Q3DGlobals.Log("d","Match Size (Landscape "+Hp+"/"+Wp+")");
    			break;
    		}
    		else if(preW>Wp && preW<=detrics.heightPixels && preH<=detrics.widthPixels)
    		{
    			Hp = preH;
    			Wp = preW;
    		}
    	}
    	// setPreviewSize takes width first, so the landscape width Wp goes first.
    	cameraParams.setPreviewSize(Wp, Hp);
    	Q3DGlobals.Log("d", "Final Preview Size (Landscape "+Hp+"/"+Wp+")");
    	
    	/*
    	 * Same search for the picture size
    	 */
    	Hp = 0;
    	Wp = 0;
    	// The picture size uses the same rule, so the saved photo is at most screen-sized.
    	List<Camera.Size> pSizes = cameraParams.getSupportedPictureSizes();
    	num = pSizes.size();
    	for(int i = 0 ; i < num ; i++)
    	{
    		int preH = pSizes.get(i).height;
    		int preW = pSizes.get(i).width;
    		Q3DGlobals.Log("d", "Picture H/W (Landscape) ["+i+"]: "+preH+"/"+preW);
    		if(preW==detrics.heightPixels && preH==detrics.widthPixels)
    		{
    			Hp = detrics.widthPixels;
    			Wp = detrics.heightPixels;
    			Q3DGlobals.Log("d","Match Size (Landscape "+Hp+"/"+Wp+")");
    			break;
    		}
    		else if(preW>Wp && preW<=detrics.heightPixels && preH<=detrics.widthPixels)
    		{
    			Hp = preH;
    			Wp = preW;
    		}
    	}
    	cameraParams.setPictureSize(Wp, Hp);
    	Q3DGlobals.Log("d", "Final Picture Size (Landscape "+Hp+"/"+Wp+")");    	
    	
    	/****************************************************************/
		/*
		 * Apply the parameters
		 */
		mCamera.setParameters(cameraParams);
		
		/*************************************************************
		 * Set SurfaceView aspect ratio (keep resolution) 
		 *************************************************************/
    	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
    	// Width and height are swapped because the preview is shown rotated 90 degrees. A 1280x720
    	// preview gives a view 720 wide and 1280 tall. The cast requires the SurfaceView's parent
    	// in the layout to be a RelativeLayout.
    	layoutParams.width = cameraParams.getPreviewSize().height;
    	layoutParams.height = cameraParams.getPreviewSize().width;
    	mSurfaceView.setLayoutParams(layoutParams);
    	
    	Q3DGlobals.Log("d", "Cam Surface H/W (Portrait): "+layoutParams.height+"/"+layoutParams.width);
	}	
	
	public void closeCamera()
	{
		Log.d(TAGDEBUG,"In closeCamera");
        if (mCamera != null)
        {
        	Log.d(TAGDEBUG,"Release Camera");
        	// The preview is stopped before release. Clearing mCamera lets openCamera open a new
        	// camera later.
        	mCamera.stopPreview();
    		mCamera.release();
    		mCamera = null;
        }
        // Cleared even with no camera, so a capture cut short by closing does not block later
        // takePicture calls.
        mBeTaking = false;
	}
	
	public void takePicture()
	{
		// A second tap while a capture is still running does nothing.
		if(mCamera != null && !mBeTaking)
		{
			Q3DGlobals.PlaySound(mCameraSoundID, 1.0f, 1.0f, 0, 0, 1.0f);
			mBeTaking = true;
			// Only the JPEG callback is given; the shutter and raw callbacks are null.
			mCamera.takePicture(null, null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// Cleared first, so a following tap works whatever happens to the save below.
					mBeTaking = false;
					// The preview stays stopped after a successful save; only the write-failure
					// paths below restart it.
					mCamera.stopPreview();
					Bitmap cameraBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					/* Rotate image to portrait */
					Matrix matrix = new Matrix();
					// The front camera turns the opposite way to the back camera, so the two need
					// opposite rotations.
					if(mCamFace == Camera.CameraInfo.CAMERA_FACING_FRONT)
						matrix.setRotate(-90);
					else
						matrix.setRotate(90);
					// Creating the bitmap through the rotation matrix swaps its width and height.
					// A 1280x720 capture becomes 720x1280.
					cameraBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), 
							cameraBitmap.getHeight(), matrix, false);
					/**
					 * Set file path
					 */
					SimpleDateFormat sdf = new SimpleDateFormat("'"+Q3DGlobals.getAppName()+"'_yyyyMMdd_HHmmss'.jpg'");
					// FileOutputStream does not create the Insta3D/Camera folders; if they are
					// absent the open fails and the FileNotFoundException path below runs.
					String fileName = Environment.getExternalStorageDirectory().getPath()+
							"/Insta3D/Camera/"+
							sdf.format(Calendar.getInstance().getTime());
					File savePictureFile = new File(fileName);
					/**
					 * Save image file
					 */
					BufferedOutputStream bos;
					// A failed write restarts the preview, and neither the broadcast nor the
					// callback below runs.
					try {
						bos = new BufferedOutputStream(new FileOutputStream(savePictureFile));
						try {
							// Re-encodes the rotated bitmap as JPEG at quality 100.
							cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							bos.flush();
						} finally {
							// The inner finally closes the stream even when compress or flush
							// throws; the exception still reaches the outer catch.
							bos.close();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						mCamera.startPreview();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						mCamera.startPreview();
						return;
					}

					Q3DGlobals.broadcastNewFile(fileName);
					// No null check here: setCBBDCameraTake must be called before any capture
					// finishes.
					mCBBDCameraTake.call(fileName);
					
				}
			});
		}
	}
	
	public void setCBBDCameraTake(CBBDCameraTake cb) {
	        mCBBDCameraTake = cb;
	}
	
	/**
	 * Returns the facing in effect afterwards; with no open camera nothing changes and the current
	 * facing is returned.
	 */
	public int switchCamera()
	{
		if(mCamera==null)
		{
			return mCamFace;
		}
		else
		{
			/*
			 * Toggle between front and back camera and reopen
			 */
			Camera.CameraInfo info = new Camera.CameraInfo();
			// The facing is read back from the device at the current index rather than taken from
			// mCamFace.
			Camera.getCameraInfo(ActivityCamera.getCameraIndex(mCamFace), info);
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				mCamFace = Camera.CameraInfo.CAMERA_FACING_BACK;
			}
			else
			{
				mCamFace = Camera.CameraInfo.CAMERA_FACING_FRONT;
			}
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			// mCamFace is already toggled, so if this open fails the new facing is returned while
			// mCamera stays null.
			openCamera();
			return mCamFace;
		}
	}
}
