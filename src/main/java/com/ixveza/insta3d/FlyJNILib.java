/*
 * Bridges Java to the native Fly2Avatar library. The static block loads the library when the class
 * is first initialized. The only Java-side logic is FeStartFlyAndroid, which keeps one FlyGLView
 * in a static field, and OnDestroyJNI, which clears it. The remaining native methods cover
 * lifecycle, surface and drawing, touch input, and the add, change, count and index lookup of
 * hair, glasses, skin, motion, face motion and backdrop items, plus store and avatar records.
 */
package com.ixveza.insta3d;

import android.content.Context;
import android.util.Log;

public class FlyJNILib {
    /**
     * Single shared view, which is null until the first FeStartFlyAndroid call and null again
     * after OnDestroyJNI.
     */
    static FlyGLView m_FlyView = null;

	/**
	 * If a view is already held, this returns it and ignores the Context passed in. Otherwise it
	 * builds a FlyGLView from this Context and keeps it for later calls.
	 */
	public static FlyGLView FeStartFlyAndroid(Context activity) {
		if (m_FlyView != null) {
			return m_FlyView;
		}
		Log.d("Avatar3D =====", "Create New Fly");
		m_FlyView = new FlyGLView(activity);
		return m_FlyView;
	}

	/**
	 * This only drops the Java reference, so the next FeStartFlyAndroid builds a fresh view. It
	 * does not call the native OnDestroy.
	 */
	public static void OnDestroyJNI() {
		m_FlyView = null;
	}


    public static native void OnDestroy(); // JNI call

    public static native void OnStart(); // JNI call
    public static native void OnStop(); // JNI call
    public static native void NeedUpdateAvatar(); // JNI call
    public static native void OnResume(); // JNI call
    public static native void OnPause(); // JNI call
    public static native void LoadFaceData(String path);
    public static native void SetFaceData(String mainpath,
        String name,
        String LM2DFile,
        String AttributeFile,
        String motionFile);
    public static native void SetGenAPictureFlag();
    public static native void OnSurfaceCreated(String cachepath);
    public static native void OnSurfaceChanged(int width, int height);
    
    public static native int OnDrawFrame(int numframe);
	public static native void OnDrawAbsFrame(int numframe);
    /**
     * The caller allocates bitmapBuffer and passes its width and height. The int result comes from
     * native code.
     */
    public static native int GetViewerSnapShot(byte[] bitmapBuffer, int width, int height);

    public static native int GetNumFaceData(); // JNI call
    /**
     * Each of the *DataByIndex methods takes a JNIFaceData object and an index and returns a
     * JNIFaceData. The GetMaxNum* method of the same group gives that category's count.
     */
    public static native JNIFaceData GetFaceDataByIndex(JNIFaceData FaceData, int index); // JNI call
    public static native JNIFaceData GetHairDataByIndex(JNIFaceData FaceData, int index); // JNI call
    /**
     * Each of the Add*Data methods takes an item's uniqID and an int natDownload flag.
     */
    public static native void AddHairData(String uniqID, int natDownload); // jni call
    public static native void ChangeHair(String uniqID);
    public static native int GetMaxNumHairData();

    public static native JNIFaceData GetGlassesDataByIndex(JNIFaceData FaceData, int index); // JNI call
    public static native void AddGlassesData(String uniqID, int natDownload); // jni call
    public static native void ChangeGlasses(String uniqID);
    public static native int GetMaxNumGlassesData();

    public static native JNIFaceData GetSkinDataByIndex(JNIFaceData FaceData, int index); // JNI call
    public static native void AddClothData(String uniqID, int natDownload); // jni call
    public static native void ChangeSkin(String uniqID);
    public static native int GetMaxNumSkinData();
    
    public static native JNIFaceData GetMotionDataByIndex(JNIFaceData FaceData, int index); // JNI call
    public static native void AddMotionData(String uniqID, int natDownload); // jni call
    public static native void ChangeMotion(String uniqID);
    public static native int GetMaxNumMotionData();
    
    public static native JNIFaceData GetFaceMotionDataByIndex(JNIFaceData FaceData, int index); // JNI call
    public static native void AddFaceMotionData(String uniqID, int natDownload); // jni call
    public static native void ChangeFaceMotion(String uniqID);
    public static native int GetMaxNumFaceMotionData();
    
    public static native JNIFaceData GetBackdropDataByIndex(JNIFaceData FaceData, int index); // JNI call
    public static native void AddBDData(String uniqID, int natDownload);
    public static native void ChangeBackdrop(String uniqID);
    public static native int GetMaxNumBackdropData();
    /**
     * Backdrops have both a max count and a real count, unlike the other item groups here.
     * AddNewBackdrop adds an entry from a file path rather than from a uniqID.
     */
    public static native int GetRealNumBackdropData();
    public static native void AddNewBackdrop(String filepathname);
    public static native void HideBackdrop();
    public static native void ShowBackdrop();
    public static native int CheckBackdropUsed(String uniqID);
    
    
    public static native String GetCurrentSkinUniqID();
    public static native String GetCurrentHairUniqID();
    public static native String GetCurrentFacialUniqID();
    public static native String GetCurrentGlassesUniqID();
    public static native int GetCurrentMotionFrames();
    public static native String GetCurrentMotionUniqID();
    public static native String GetCurrentBackdropUniqID();
    
    public static native void SaveStoreData(); // call after all store data added
    public static native void AddStoreData2(String pID, int currency, int beNew); // (pID, n Items, isNew?)
    public static native void SetStoreDataPurchased(String pID, int beNew); // IN JNISTOREDATA, SET NEW TO 0 => PURCHASED
    public static native JNIStoreData GetCurrentStoreDataByIndex(JNIStoreData StoreData, int index); // CALL WHEN SHOW STOREDATA
    public static native int GetStoreDataCurrentNumber();
    
    public static native String RemoveAvatarByID(String uniqID); // return next default avatar uniqid
    public static native String GetCurrentAvatarName();
    public static native int ChangeAvatarByID(String uniqID); // return num snapshot
    public static native void ChangeCurrentAvatarName(String newname);
    public static native void SetGenderType(int i); // For Guys/Girls Only
    public static native String GetCurrentAvatarUniqID();
    public static native int CheckAvatarLoaded();
    public static native void CheckAssessoryList(); // for debug use
    public static native void CheckHairList(); // for debug use
    public static native void CheckGlassesList(); // for debug use
    public static native void CheckFaceList(); // for debug use
    public static native void CheckModelList(); // for debug us
    public static native void CheckMotionList(); // for debug us

    /**
     * TouchDown and TouchMove take parallel arrays, and PointerCount tells how many entries of
     * each are used. TouchUp takes a single pointer index instead.
     */
    public static native void TouchDown(int PointerCount, int PointerIDs[], float PointerXs[], float PointerYs[]);
    public static native void TouchUp(int PointerIndex);
    public static native void TouchMove(int PointerCount, int PointerIDs[], float PointerXs[], float PointerYs[]);
    public static native int CheckFlyStart();
    
    public static native void QuitFly();
    
    static {
        // This runs once, before any native method in this class can be called. If the library
        // cannot be found, it throws UnsatisfiedLinkError.
        System.loadLibrary("Fly2Avatar");
    }
}
