/*
 * Holds the app's process-wide static state and helpers: the main Activity, preferences, analytics
 * trackers, the share and HTTP helpers, a sound pool, first-install asset copying, file and URI
 * utilities, the store-description download chain and bitmap sizing math. preStartQ3D or startQ3D
 * must run before almost anything else, because most helpers dereference the stored Activity.
 * stopQ3D releases what startQ3D created. A store check runs as a chain: startCheckStore downloads
 * the description file, and checkSDFile compares it with the local copy. Results are posted to a
 * Handler, which may then download and unzip the icons and mark the JSON for a later
 * extractSD2FaceClient pass into the native library.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.ixveza.insta3d.Q3DHttpURLConnection.CBBindAccount;
import com.ixveza.insta3d.Q3DHttpURLConnection.CBResDLSDFile;
import com.ixveza.insta3d.Q3DHttpURLConnection.CBResDLStoreData;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Q3DGlobals {
	
	/**
	 * Coarse app phase kept in m_appStatus; both start paths reset it to START, and other code
	 * moves it with setStatus.
	 */
	public enum APPSTATUS {
		START, LOGIN, TUTORIAL, CAMERA, VIEWER, CLOSE
	};

	/**
	 * Request codes carry explicit values, so toInt() differs from ordinal(): REQUEST_LOGIN has
	 * ordinal 0 but toInt() returns 1.
	 */
	public enum REQUEST {
		REQUEST_LOGIN(1), REQUEST_CAMERA_FACE(2), REQUEST_CAMERA_BD(3), REQUEST_MENU_PREVIEW(4), REQUEST_MENU_SET(5), REQUEST_MENU_TUTORIAL(6), REQUEST_MENU_FEEDBACK(
				7), REQUEST_MENU_ABOUT(8), REQUEST_ALBUM(9), REQUEST_SHARE_EDIT(
				10), REQUEST_LOGINACCOUNT(11), REQUEST_EMAIL(12), REQUEST_PAYINFO(
				13), REQUEST_PURCHASE(14);

		private int eNum = 0;

		private REQUEST(int num) {
			this.eNum = num;
		}

		public int toInt() {
			return this.eNum;
		}
	}

	/**
	 * Result codes start at 0 (LOGINNONE); callers compare with toInt(), which returns the stored
	 * value, not the ordinal.
	 */
	public enum RESULT {
		LOGINNONE(0), LOGINOK(1), CAMCANCEL(2), CAMOK(3), SHAREEDITOK(4), SHAREEDITCANCEL(
				5), BINDOK(6), EMAILSETOK(7), EXITAPP(8);

		private int eNum = 0;

		private RESULT(int num) {
			this.eNum = num;
		}

		public int toInt() {
			return this.eNum;
		}
	}

	/**
	 * Callback for unzip2Dir: process() is called once per extracted file, then exactly one of
	 * success() or fail() ends the run.
	 */
	public static interface CBFileProcess {
		public void success();

		public void fail();

		public void process(String filename);
	}

	/**
	 * Keys of mGGATrackers; getTracker builds one Tracker per key on first use, all with the same
	 * property id.
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER, ECOMMERCE_TRACKER,
	}

	public static final String TAGDEBUG = "Q3DDebug =====";
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	/**
	 * Shared by nearly every helper here for context, resources and services; it is null before a
	 * start call and after stopQ3D, and calls that use it then throw.
	 */
	static Activity mMainActivity = null;
	private static Q3DShareSDK mShareSDK = null;
	/**
	 * Created by startQ3D, or lazily by downloadSDFile when only preStartQ3D ran.
	 */
	static Q3DHttpURLConnection mConn = null;

	/**
	 * Lighter start path: resets the store-check flags and loads preferences, the install data,
	 * the app name and the status, but creates no analytics session, share SDK or HTTP connection.
	 */
	public static void preStartQ3D(Activity activity) {
		mMainActivity = activity;
		Log("d", "MainActivity: " + mMainActivity);

		// initParam runs first so a new session can run a store check again even if the previous
		// one finished.
		initParam();
		initPreference();
		installFirst();
		setAppName(mMainActivity.getString(R.string.app_name));
		setStatus(APPSTATUS.START);
	}

	/**
	 * Full start: opens the analytics session, the share SDK and the HTTP connection before
	 * preferences and install, and unlike preStartQ3D it leaves the store-check flags as they are.
	 */
	public static void startQ3D(Activity activity) {
		mMainActivity = activity;
		Log("d", "MainActivity: " + mMainActivity);

		startGGA();
		mShareSDK = new Q3DShareSDK();
		mShareSDK.startShareSDK(activity);

		mConn = new Q3DHttpURLConnection(mMainActivity);

		initPreference();
		installFirst();
		setAppName(mMainActivity.getString(R.string.app_name));
		setStatus(APPSTATUS.START);
	}

	/**
	 * Expects startQ3D to have run, since it dereferences mShareSDK and mConn; the Activity is
	 * cleared last because stopGGA still needs it.
	 */
	public static void stopQ3D() {
		stopGGA();
		mShareSDK.stopShareSDK();
		mShareSDK = null;

		mConn.onDestroy();

		mMainActivity = null;
	}

	/**
	 * Clearing both flags lets startCheckStore run the whole download chain again.
	 */
	private static void initParam() {
		beChecked = false;
		beStoreChecking = false;
	}

	public static Activity getMainActivity() {
		return mMainActivity;
	}

	/**
	 * Reads the default display's metrics on each call, so the value follows rotation; the height
	 * getter below works the same way.
	 */
	public static int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public static int getScreenHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * Set by whoever lays out the viewer; stays 0 until setViewerWH is called.
	 */
	private static int mViewerWidth = 0;
	private static int mViewerHeight = 0;

	public static void setViewerWH(int w, int h) {
		mViewerWidth = w;
		mViewerHeight = h;
	}

	public static int getViewerWidth() {
		return mViewerWidth;
	}

	public static int getViewerHeight() {
		return mViewerHeight;
	}

	public static String getString(int r, Object... objArray) {
		return mMainActivity.getString(r, objArray);
	}

	public static int getInteger(int r) {
		return mMainActivity.getResources().getInteger(r);
	}

	/**
	 * Looks up a static field of R.drawable by name through reflection; for a static field the
	 * object passed to getInt is ignored. A name with no such field is logged and yields -1.
	 */
	public static int getDrawableID(String filename) {
		try {
			Field field = R.drawable.class.getField(filename);
			return field.getInt(field);
		} catch (Exception e) {
			Log.e("MyTag", "Failure to get drawable id.", e);
		}
		return -1;
	}

	public static Bitmap getBitmapFromDrawable(int resID) {
		Drawable d = mMainActivity.getResources().getDrawable(resID);
		return drawableToBitmap(d);
	}

	/**
	 * The bitmap takes the drawable's intrinsic size, so both sizes must be positive for
	 * createBitmap; opaque drawables use RGB_565, half the bytes per pixel of ARGB_8888.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must be set before draw, or the drawable paints into its previous bounds.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Default name until setAppName stores the app_name string during start.
	 */
	private static String m_appName = "Insta3D";

	public static void setAppName(String string) {
		m_appName = string;
	}

	public static String getAppName() {
		return m_appName;
	}

	private static Toast mToast = null;

	/**
	 * Cancels any toast still showing so only the newest message appears; with a null context it
	 * falls back to the main Activity, and does nothing when that is null too.
	 */
	public static void showToast(Context context, String string) {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}

		if (context == null) {
			if (mMainActivity == null)
				return;

			mToast = Toast.makeText(mMainActivity, string, Toast.LENGTH_SHORT);
		} else {
			mToast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
		}

		mToast.show();
	}

	/**
	 * Only "d" and "e" reach logcat; any other level string is dropped.
	 */
	public static void Log(String level, String strMsg) {
		if (level.equals("d"))
			Log.d(TAGDEBUG, strMsg);
		else if (level.equals("e"))
			Log.e(TAGDEBUG, strMsg);
	}

	private static SharedPreferences m_preference = null;

	private static void initPreference() {
		m_preference = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
	}

	/**
	 * Built lazily from the main Activity, so a call before any start method throws.
	 */
	public static SharedPreferences getPreference() {
		if (m_preference == null) {
			initPreference();
		}

		return m_preference;
	}

	static HashMap<TrackerName, Tracker> mGGATrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so two threads asking for the same key don't both create a tracker; once
	 * stored, a tracker is reused for the rest of the process.
	 */
	synchronized static Tracker getTracker(TrackerName trackerId) {
		if (!mGGATrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(mMainActivity);

			analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			// The local dispatch period is in seconds, so hits are sent about once a second.
			analytics.setLocalDispatchPeriod(1);
			Tracker t = analytics.newTracker("UA-XXXXXXXX-X");
			t.enableExceptionReporting(true);
			t.enableAdvertisingIdCollection(true);
			t.enableAutoActivityTracking(true);
			mGGATrackers.put(trackerId, t);
		}
		return mGGATrackers.get(trackerId);
	}

	private static void startGGA() {
		GoogleAnalytics.getInstance(mMainActivity).reportActivityStart(mMainActivity);
	}

	/**
	 * Every event goes through GLOBAL_TRACKER, whatever the caller's context.
	 */
	public static void sendGGA(String category, String action, String label, int value) {
		Tracker t = getTracker(TrackerName.GLOBAL_TRACKER);
		t.send(new HitBuilders.EventBuilder()
						.setCategory(category)
						.setAction(action)
						.setLabel(label)
						.setValue(value)
				.build());
	}

	/**
	 * Sends six events in category "shared_as", one per outfit part; the label is that part's
	 * current id from the native library and the value is fixed at 3.
	 */
	public static void sendCurOutfit() {
		int appIT = 3;

		sendGGA("shared_as", "hair", FlyJNILib.GetCurrentHairUniqID(), appIT);
		sendGGA("shared_as", "glasses", FlyJNILib.GetCurrentGlassesUniqID(), appIT);
		sendGGA("shared_as", "facial", FlyJNILib.GetCurrentFacialUniqID(), appIT);
		sendGGA("shared_as", "motion", FlyJNILib.GetCurrentMotionUniqID(), appIT);
		sendGGA("shared_as", "skin", FlyJNILib.GetCurrentSkinUniqID(), appIT);
		sendGGA("shared_as", "backdrop", FlyJNILib.GetCurrentBackdropUniqID(), appIT);
	}

	private static void stopGGA() {
		GoogleAnalytics.getInstance(mMainActivity).reportActivityStop(mMainActivity);
	}

	private static APPSTATUS m_appStatus = APPSTATUS.START;

	public static void setStatus(APPSTATUS status) {
		m_appStatus = status;
	}

	public static APPSTATUS getStatus() {
		return m_appStatus;
	}

	/**
	 * Tutorial flags live in default preferences and read false until set.
	 */
	public static boolean checkPrefTutorialFinish() {
		return getPreference().getBoolean("tut_finish", false);
	}

	public static void setPrefTutorialFinish(boolean beTrue) {
		getPreference().edit().putBoolean("tut_finish", beTrue).commit();
	}

	/**
	 * The native face-data count is read only when CheckFlyStart() is nonzero; otherwise the
	 * answer is false without asking the library.
	 */
	public static boolean checkHasAnyAvatar() {
		boolean hasAvatar = false;
		
		if (FlyJNILib.CheckFlyStart() != 0) {
			int num = FlyJNILib.GetNumFaceData();
			Log("d", "Avatar Number is " + num);
			hasAvatar = (num > 0) ? true : false;
		}
		return hasAvatar;
	}

	public static boolean checkPrefViewerTutorialFinish() {
		return getPreference().getBoolean("tutviewer_finish", false);
	}

	public static void setPrefViewerTutorialFinish(boolean beTrue) {
		getPreference().edit().putBoolean("tutviewer_finish", beTrue).commit();
	}

	public static boolean getNeedRefreshPreview() {
		return mNeedRefresh;
	}

	/**
	 * Flag polled through getNeedRefreshPreview; nothing here clears it on its own.
	 */
	private static boolean mNeedRefresh = false;

	public static void setNeedRefreshPreview(boolean beRefresh) {
		mNeedRefresh = beRefresh;
	}

	public static String getPrefEmail() {
		return getPreference().getString("set_email", "");
	}

	public static void setPrefEmail(String email) {
		getPreference().edit().putString("set_email", email).commit();
	}

	/**
	 * Accepts one "@" with a non-empty run of letters, digits, ".", "_" or "-" on each side:
	 * "a.b@c-d" matches, "a@b@c" does not since "@" is outside the class, and "a@b" matches since
	 * no domain dot is required.
	 */
	public static boolean isEmail(String email) {
		String strPattern = "^[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(email);

		return m.matches();
	}

	// Last Selected Face Data
	private static String m_texThumb = "";
	private static String m_texHead = "";
	private static String m_texHand = "";
	private static String m_refInfo = "";
	private static String m_uniqID = "";
	/**
	 * Set by saveFaceData and cleared only by sendFaceData, so a selection made before the native
	 * engine starts is kept and sent later.
	 */
	private static boolean m_BeNeedSendNewFaceData = false;

	/**
	 * Expects at least four URIs in the order thumb, head, hand, reference info. Each keeps its
	 * last path segment without "undefined-", and the id is the head name before its first "_":
	 * ".../undefined-ab12_0_0_Hd.jpg" gives "ab12_0_0_Hd.jpg" and id "ab12".
	 */
	public static void saveFaceData(String[] FaceDataInfo) {
		m_texThumb = Uri.parse(FaceDataInfo[0]).getLastPathSegment().replace(
				"undefined-", "");
		m_texHead = Uri.parse(FaceDataInfo[1]).getLastPathSegment().replace(
				"undefined-", "");
		m_texHand = Uri.parse(FaceDataInfo[2]).getLastPathSegment().replace(
				"undefined-", "");
		m_refInfo = Uri.parse(FaceDataInfo[3]).getLastPathSegment().replace(
				"undefined-", "");
		m_uniqID = m_texHead.split("_")[0];
		m_BeNeedSendNewFaceData = true;
		Log.d(TAGDEBUG, "m_texThumb: " + m_texThumb);
		Log.d(TAGDEBUG, "m_texHead: " + m_texHead);
		Log.d(TAGDEBUG, "m_texHand: " + m_texHand);
		Log.d(TAGDEBUG, "m_refInfo: " + m_refInfo);
		Log.d(TAGDEBUG, "m_uniqID: " + m_uniqID);
	}

	/**
	 * Sends only when the engine reports exactly 1 and a selection is pending; otherwise the saved
	 * data waits for a later call.
	 */
	public static void checkSendNewFaceData() {
		if ((FlyJNILib.CheckFlyStart() == 1) & (m_BeNeedSendNewFaceData == true))
			sendFaceData();
	}

	/**
	 * The native call takes head, hand, reference info, thumb, id, an order different from the
	 * saveFaceData array.
	 */
	public static void sendFaceData() {
		FlyJNILib.SetFaceData(m_texHead, m_texHand, m_refInfo, m_texThumb,
				m_uniqID);
		m_BeNeedSendNewFaceData = false;
	}

	/**
	 * One panel at a time; the last RegisterPanel call wins and refreshes go only to it.
	 */
	static ViewPanelContent mPanel = null;

	public static void RegisterPanel(ViewPanelContent panel) {
		mPanel = panel;
	}

	/**
	 * Both steps are skipped when no panel is registered; the measured width is logged after the
	 * refresh request.
	 */
	public static void refreshAssessoryList() {

		Log.d(TAGDEBUG, "Global Refresh all List");
		if (mPanel != null)
			mPanel.onRefresh();

		if (mPanel != null)
			Log.d(TAGDEBUG, "Panel Widith=" + mPanel.getMeasuredWidth());
	}

	public static void refreshPurchaseList() {
		Log.d(TAGDEBUG, "Global Refresh Purchase List");
		if (mPanel != null)
			mPanel.refreshPurchaseList();
	}

	/**
	 * Counts only whether an active network exists, not whether it is connected; when none exists
	 * it toasts errMsg through the main Activity.
	 */
	public static boolean checkNetwork(String errMsg) {
		ConnectivityManager cm = (ConnectivityManager) mMainActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			showToast(null, errMsg);
			return false;
		}

		return true;
	}

	public static Q3DShareSDK getSS() {
		return mShareSDK;
	}

	/**
	 * The QQ, WeChat and Yixin flags are independent booleans that default to false.
	 */
	public static boolean checkPrefQQUsed() {
		return getPreference().getBoolean("sn_qq_used", false);
	}

	public static void setPrefQQUsed(boolean beTrue) {
		getPreference().edit().putBoolean("sn_qq_used", beTrue).commit();
	}

	public static boolean checkPrefWeChatUsed() {
		return getPreference().getBoolean("sn_wechat_used", false);
	}

	public static void setPrefWeChatUsed(boolean beTrue) {
		getPreference().edit().putBoolean("sn_wechat_used", beTrue).commit();
	}

	public static boolean checkPrefYixinUsed() {
		return getPreference().getBoolean("sn_yixin_used", false);
	}

	public static void setPrefYixinUsed(boolean beTrue) {
		getPreference().edit().putBoolean("sn_yixin_used", beTrue).commit();
	}

	public static interface CBSNBindRes {
		public void onBindConfirm();

		public void onBindCancel();
	}

	/**
	 * Shared with the dialog callbacks; a non-null mProgressDialog marks a binding in progress and
	 * blocks a second one.
	 */
	static CBSNBindRes mCBSNBindRes = null;
	static ProgressDialog mProgressDialog = null;

	/**
	 * Returns true only when the dialogs were shown; it returns false when an account is already
	 * bound, no network is active, or another binding holds the progress dialog. The callback is
	 * stored before the dialogs open and is called once the user or the server ends the binding.
	 */
	public static boolean showBindingDialog(Context context, final String platname,
			CBSNBindRes cb) {
		boolean startBinding = false;

		if (!checkSNBinding() && checkNetwork("No Network Detected")) {
			mCBSNBindRes = cb;
			Log("d", "showBindingDialog intput context: " + context);

			// A null context falls back to the main Activity for both dialogs.
			if (context == null)
				context = mMainActivity;

			if (mProgressDialog != null) {
				Log("d", "mProgressDialog: " + mProgressDialog);
				Log("d", "Has another progress dialog !!");
			} else {
				// The progress dialog can't be cancelled by touch or back, so only the alert's
				// buttons or the upload callbacks dismiss it and clear the busy marker.
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setMessage("Binding...");
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();

				AlertDialog.Builder dialogBinding = new AlertDialog.Builder(context);
				dialogBinding.setMessage(Q3DGlobals.getString(R.string.shareBinding,
						platname));
				dialogBinding.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The platform is fetched with the main Activity, not the dialog
								// context, so this needs a live Activity when the button is
								// pressed.
								Platform plat = ShareSDK.getPlatform(mMainActivity,
										platname);
								if (plat.isValid()) {
									final String platname = plat.getName();
									final String userID = plat.getDb().getUserId();
									final String userName = plat.getDb().getUserName();
									final String token = plat.getDb().getToken();
									// The expiry is stored as a formatted string in this pattern,
									// not as a timestamp.
									final String expire = new SimpleDateFormat(
											"yyyy/MM/dd hh:mm:ss")
											.format(plat.getDb().getExpiresTime());
									// The server returns the app's own id for this account; only
									// on success is the local binding written.
									mConn.uploadBindAccount(userID, platname, userName,
											new CBBindAccount() {
												@Override
												public void cbULBindSuccess(
														String uniqID, boolean beNew) {
													Log("d", "cbULBindSuccess()");
													Log("d", platname + " UniqeID: "
															+ uniqID);
													Log("d", platname + " UserID: "
															+ userID);
													Log("d", platname + " UserName: "
															+ userName);
													Log("d", platname + " Token: "
															+ "<hidden>");
													Log("d", platname
															+ " ExpiredDate: "
															+ expire);
													Log("d", "New: " + beNew);
													setSNBindData(uniqID, platname,
															userID, userName, token,
															expire);
													// Dismiss and null together, so the next
													// showBindingDialog sees no binding in progress.
													mProgressDialog.dismiss();
													mProgressDialog = null;
													mCBSNBindRes.onBindConfirm();
												}

												@Override
												public void cbULBindFail() {
													Log("d", "cbULBindFail()");
													// Any earlier partial binding is removed so
													// checkSNBinding stays false after a failed upload.
													deleteSNBindData();
													mCBSNBindRes.onBindCancel();
													mProgressDialog.dismiss();
													mProgressDialog = null;
												}
											});
								} else {
									// A platform no longer signed in ends the binding as a
									// cancel does.
									deleteSNBindData();
									mCBSNBindRes.onBindCancel();
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
							}
						});
				dialogBinding.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel clears stored binding data the same way a failed upload
								// does.
								deleteSNBindData();
								mCBSNBindRes.onBindCancel();
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
						});
				dialogBinding.show();
				startBinding = true;
			}
		}

		return startBinding;
	}

	/**
	 * The single bind_is flag decides whether an account counts as bound; the other keys are not
	 * checked.
	 */
	public static boolean checkSNBinding() {
		boolean res = getPreference().getBoolean("bind_is", false);
		Log("d", "Check bind_is " + res);

		return res;
	}

	/**
	 * Seven separate commits with bind_is last, so the flag turns true only after every other
	 * value is on disk.
	 */
	public static void setSNBindData(String userUniqID, String platname,
			String userID, String userName, String Token, String Expire) {
		getPreference().edit().putString("insta3D_uniqID", userUniqID).commit();
		getPreference().edit().putString("bind_plat", platname).commit();
		getPreference().edit().putString("bind_userID", userID).commit();
		getPreference().edit().putString("bind_userName", userName).commit();
		getPreference().edit().putString("bind_token", Token).commit();
		getPreference().edit().putString("bind_expiredDate", Expire).commit();
		getPreference().edit().putBoolean("bind_is", true).commit();
	}

	/**
	 * The upload and download flags are not among the keys deleteSNBindData removes, so they
	 * outlive an unbind.
	 */
	public static void setSNNeedUpload(boolean beNeed) {
		getPreference().edit().putBoolean("bind_needUpload", beNeed).commit();
	}

	public static void setSNNeedDownload(boolean beNeed) {
		getPreference().edit().putBoolean("bind_needDownload", beNeed).commit();
	}

	/**
	 * Also removes bind_syncOK, which none of the setters shown here write.
	 */
	public static void deleteSNBindData() {
		getPreference().edit().remove("insta3D_uniqID").commit();
		getPreference().edit().remove("bind_plat").commit();
		getPreference().edit().remove("bind_userID").commit();
		getPreference().edit().remove("bind_userName").commit();
		getPreference().edit().remove("bind_token").commit();
		getPreference().edit().remove("bind_expiredDate").commit();
		getPreference().edit().remove("bind_is").commit();
		getPreference().edit().remove("bind_syncOK").commit();
	}

	/**
	 * Each binding getter returns an empty string when the key is absent, such as after
	 * deleteSNBindData.
	 */
	public static String getSNBindUserUniqID() {
		return getPreference().getString("insta3D_uniqID", "");
	}

	public static String getSNBindPlatname() {
		return getPreference().getString("bind_plat", "");
	}

	public static String getSNBindUserID() {
		return getPreference().getString("bind_userID", "");
	}

	public static String getSNBindUserName() {
		return getPreference().getString("bind_userName", "");
	}

	public static String getSNBindToken() {
		return getPreference().getString("bind_token", "");
	}

	public static String getSNBindExpireDate() {
		return getPreference().getString("bind_expiredDate", "");
	}

	public static boolean getSNNeedUpload() {
		return getPreference().getBoolean("bind_needUpload", false);
	}

	public static boolean getSNNeedDownload() {
		return getPreference().getBoolean("bind_needDownload", false);
	}

	// Share-SDK
	private static String m_tokenFB = "";

	/**
	 * The Facebook and Tencent Weibo tokens are kept in memory only and are lost when the process
	 * ends.
	 */
	public static void setTokenFB(String token) {
		m_tokenFB = token;
	}

	public static String getTokenFB() {
		return m_tokenFB;
	}

	private static String m_tokenTWB = "";

	public static void setTokenTWB(String token) {
		m_tokenTWB = token;
	}

	public static String getTokenTWB() {
		return m_tokenTWB;
	}

	// //// SOUND ////////
	static final int MAXNUM_SOUND = 10;

	/**
	 * Pairs a SoundPool sample id with the raw resource it came from, so a resource is loaded
	 * once.
	 */
	static class SoundData {
		int sID;
		int resID;

		public SoundData(int sid, int resid) {
			this.sID = sid;
			this.resID = resid;
		}
	}

	private static List<SoundData> mSoundID = new ArrayList<SoundData>();
	/**
	 * Built when the class loads, so it exists before any start call; sounds play on the system
	 * stream.
	 */
	private static SoundPool mSoundPool = new SoundPool(MAXNUM_SOUND,
			AudioManager.STREAM_SYSTEM, 5);

	/**
	 * A resource already in the cache returns its stored id, whatever priority is passed.
	 * Otherwise a positive id from load() is cached and returned, and any other result gives -1.
	 */
	public static int LoadSound(int resID, int priority) {

		for (int idx = 0; idx < mSoundID.size(); idx++) {
			if (mSoundID.get(idx).resID == resID)
				return mSoundID.get(idx).sID;
		}

		if (mSoundPool == null)
			return -1;

		int sID = -1;
		int res = mSoundPool.load(mMainActivity, resID, priority);
		if (res > 0) {
			sID = res;
			SoundData data = new SoundData(sID, resID);
			mSoundID.add(data);
			Log.d(TAGDEBUG, "mSoundID.get(idx).sID=" + mSoundID.get(mSoundID.size() - 1).sID);
		}
		return sID;
	}

	/**
	 * Ids of 0 or less are skipped and give 0; otherwise the result of SoundPool.play is returned,
	 * where 0 means it did not play.
	 */
	public static int PlaySound(int sID, float leftVol, float rightVol,
			int priority, int loop, float rate) {
		int res = 0;
		if (sID > 0) {
			res = mSoundPool.play(sID, leftVol, rightVol, priority, loop, rate);
			Log.d(TAGDEBUG, "Play Sound Result: " + res);
		}
		return res;
	}

	// Install Process
	private static int mVerMain = -1;
	private static int mVerBranch0 = -1;
	private static int mVerBranch1 = -1;

	public static int getVerMain() {
		return mVerMain;
	}

	public static int getVerBranch0() {
		return mVerBranch0;
	}

	public static int getVerBranch1() {
		return mVerBranch1;
	}

	/**
	 * Compares the stored verMain and verBranch0 with the resource values and copies eight asset
	 * folders to dataPath when either stored value is lower; verBranch1 is not compared. On first
	 * install both read -1, so the copy always runs.
	 */
	public static void installFirst() {
		Log.d(TAGDEBUG,
				"Pre Version: "
						+ getPreference().getInt("verMain", -1)
						+ "."
						+ getPreference()
								.getInt("verBranch0", -1));
		mVerMain = mMainActivity.getResources().getInteger(R.integer.ver_main);
		mVerBranch0 = mMainActivity.getResources().getInteger(
				R.integer.ver_branch0);
		mVerBranch1 = mMainActivity.getResources().getInteger(
				R.integer.ver_branch1);
		if ((getPreference().getInt("verMain", -1) < mVerMain)
				|| (getPreference()
						.getInt("verBranch0", -1) < mVerBranch0)) {
			Log.d(TAGDEBUG, "Install Starting...");
			copyAssetFolder(mMainActivity.getAssets(), "Bundle",
					mMainActivity.getString(R.string.dataPath));
			copyAssetFolder(mMainActivity.getAssets(), "Cache",
					mMainActivity.getString(R.string.dataPath));
			copyAssetFolder(mMainActivity.getAssets(), "Characters",
					mMainActivity.getString(R.string.dataPath));
			copyAssetFolder(mMainActivity.getAssets(), "Data",
					mMainActivity.getString(R.string.dataPath));
			copyAssetFolder(mMainActivity.getAssets(), "Directories",
					mMainActivity.getString(R.string.dataPath));
			copyAssetFolder(mMainActivity.getAssets(), "Icons",
					mMainActivity.getString(R.string.dataPath));
			copyAssetFolder(mMainActivity.getAssets(), "Shaders",
					mMainActivity.getString(R.string.dataPath));
			copyAssetFolder(mMainActivity.getAssets(), "Textures",
					mMainActivity.getString(R.string.dataPath));
			// The versions are written only after all copies, so a run cut off earlier copies
			// again on the next start.
			getPreference().edit().putInt("verMain", mVerMain).commit();
			getPreference().edit().putInt("verBranch0", mVerBranch0).commit();
			Log.d(TAGDEBUG,
					"Current Version: "
							+ getPreference().getInt("verMain", -1) + "."
							+ getPreference().getInt("verBranch0", -1));
		}
	}

	// Read files from assets folder and copy to application path
	private static boolean copyAssetFolder(AssetManager assetManager,
			String fromAssetPath, String toPath) {
		try {
			String[] files = assetManager.list(fromAssetPath);
			boolean res = true;

			// Creates the target folder first, so the copied files and subfolders have a parent.
			new File(toPath + "/" + fromAssetPath).mkdirs();

			Log.d(TAGDEBUG, "File Number: " + files.length);

			for (String file : files) {
				Log.d(TAGDEBUG, "File: " + file);
				// Assets have no directory flag, so a name with a dot is treated as a file and any
				// other name as a folder to recurse into.
				if (file.contains(".")) {
					res &= copyAsset(assetManager, fromAssetPath + "/" + file,
							toPath + "/" + fromAssetPath + "/" + file);
				} else {
					res &= copyAssetFolder(assetManager, fromAssetPath + "/"
							+ file, toPath + "/" + fromAssetPath + "/" + file);
				}
				Log.d(TAGDEBUG, "File Copy Result: " + res);
			}
			Log.d(TAGDEBUG, "Result: " + res);
			return res;
		} catch (Exception e) {
			Log.d(TAGDEBUG, "flag1");
			e.printStackTrace();
			return false;
		}
	}

	// Read file from assets folder and copy to application path
	private static boolean copyAsset(AssetManager assetManager,
			String fromAssetPath, String toPath) {
		try {
			Log.d(TAGDEBUG, "Asset Path: " + fromAssetPath + ",  toPath: "
					+ toPath);
			InputStream in = null;
			OutputStream out = null;
			in = assetManager.open(fromAssetPath);
			new File(toPath).createNewFile();
			out = new FileOutputStream(toPath);
			copyFile(in, out);
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
			return true;
		} catch (Exception e) {
			Log.d(TAGDEBUG, "flag2");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies 1 KB at a time until end of stream; neither stream is closed here.
	 */
	private static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	
	/**
	 * Overwrites the target; its parent folder must already exist or FileOutputStream throws.
	 */
	public static void copyFile(String filepathnameSrc, String filepathnameTar) throws IOException {
		Log("d", "Source File: " + filepathnameSrc);
		Log("d", "Target File: " + filepathnameTar);

		File fileSrc = new File(filepathnameSrc);
		FileInputStream fis = new FileInputStream(fileSrc);
		Log("d", "fis: " + fis);
		
		File fileTar = new File(filepathnameTar);
		fileTar.createNewFile();
		FileOutputStream fos = new FileOutputStream(fileTar);
		Log("d", "fos: " + fos);
		
		int read;
		byte[] buffer = new byte[1024];
		while ((read = fis.read(buffer)) != -1) {
			fos.write(buffer, 0, read);
		}

		fos.flush();
		fos.close();
		fis.close();		
	}
	
	/**
	 * Same result as copyFile but moves the data with one FileChannel.transferTo call over the
	 * source's full size.
	 */
	public static void copyFileFast(String filepathnameSrc, String filepathnameTar) throws IOException {
		Log("d", "Source File: " + filepathnameSrc);
		Log("d", "Target File: " + filepathnameTar);

		File fileSrc = new File(filepathnameSrc);
		FileInputStream fis = new FileInputStream(fileSrc);
		Log("d", "fis: " + fis);
		
		File fileTar = new File(filepathnameTar);
		fileTar.createNewFile();
		FileOutputStream fos = new FileOutputStream(fileTar);
		Log("d", "fos: " + fos);

		FileChannel inChannel = fis.getChannel();
		FileChannel outChannel = fos.getChannel();
		inChannel.transferTo(0, inChannel.size(), outChannel);
		
		fos.flush();
		inChannel.close();
		outChannel.close();
		fos.close();
		fis.close();		
	}

	/**
	 * Walks depth first, so every child is gone before its folder; with beDelSelf false a folder
	 * is emptied and kept. A null or missing path does nothing.
	 */
	public static void deleteFiles(File thePath, boolean beDelSelf) {
		if (thePath == null || !thePath.exists())
			return;
		if (thePath.isDirectory()) {
			for (File file : thePath.listFiles())
				deleteFiles(file, true);
		}
		if (beDelSelf)
			thePath.delete();
	}
	
	/**
	 * Removes the five files named from one avatar id under Cache; each delete result is only
	 * logged, so a missing file gives false and the others are still tried.
	 */
	public static void deleteAvatarFile(String UniqID) {
		String filePath = getString(R.string.dataPath) + "/Cache";
		File file;
		boolean res;

		// Picture File
		file = new File(filePath + "/" + UniqID + ".png");
		Log.d(TAGDEBUG, "file: " + file);
		res = file.delete();
		Log.d(TAGDEBUG, "Picture Delete Result: " + res);

		// Texture: Hand
		file = new File(filePath + "/" + UniqID + "_0_0_Bd.jpg");
		Log.d(TAGDEBUG, "file: " + file);
		res = file.delete();
		Log.d(TAGDEBUG, "Hand Texture Delete Result: " + res);

		// Texture: Head
		file = new File(filePath + "/" + UniqID + "_0_0_Hd.jpg");
		Log.d(TAGDEBUG, "file: " + file);
		res = file.delete();
		Log.d(TAGDEBUG, "Head Texture Delete Result: " + res);

		// Reference information of Head
		file = new File(filePath + "/" + UniqID + "_0_0_RefInfo.txt");
		Log.d(TAGDEBUG, "file: " + file);
		res = file.delete();
		Log.d(TAGDEBUG, "RefHeadInfo File Delete Result: " + res);

		// Thumb of Picture
		file = new File(filePath + "/" + UniqID + "_thumb.jpg");
		Log.d(TAGDEBUG, "file: " + file);
		res = file.delete();
		Log.d(TAGDEBUG, "Thumb Picture Delete Result: " + res);
	}

	/**
	 * A backdrop id maps to Directories/<id>.png and its icon Icons/<id>_T.png.
	 */
	public static void deleteBackdropFile(String UniqID) {
		String filePath;
		File file;
		boolean res;

		// Backdrop File
		filePath = Q3DGlobals.getString(R.string.dataPath) + "/Directories";
		file = new File(filePath + "/" + UniqID + ".png");
		Log("d", "Backdrop file: " + file);
		res = file.delete();
		Log("d", "Backdrop Delete Result: " + res);

		// Backdrop Icon File
		filePath = Q3DGlobals.getString(R.string.dataPath) + "/Icons";
		file = new File(filePath + "/" + UniqID + "_T.png");
		Log("d", "Backdrop Icon file: " + file);
		res = file.delete();
		Log("d", "Backdrop Icon Delete Result: " + res);
	}

	/**
	 * Deletes the files of every backdrop slot the native library reports, then empties the Data
	 * folder but keeps the folder itself.
	 */
	public static void deleteOldDataFiles() {
		/// Delete Backdrop images and their icons
		int numMax = FlyJNILib.GetMaxNumBackdropData();
		for (int idx = 0; idx < numMax; idx++) {
			JNIFaceData data = new JNIFaceData();
			// Slots for which the native call returns null are skipped.
			data = FlyJNILib.GetBackdropDataByIndex(data, idx);
			if (data != null)
				deleteBackdropFile(data.uniqID);
		}
		
		/// Delete everything inside the Data folder
		File files = new File(Q3DGlobals.getString(R.string.dataPath) + "/Data");
		deleteFiles(files, false);		
	}
	
	private static boolean mBeLogFileOpen = false;
	private static BufferedWriter mLogBuf = null;

	/**
	 * Writes one timestamp line, replacing any earlier content, only when external storage is
	 * writable.
	 */
	private static void OpenLogFile() {
		File root = android.os.Environment.getExternalStorageDirectory();
		FileWriter LogWriter;

		if (root.canWrite()) {
			File LogFile = new File(root, "Insta3D/Log.txt");
			try {
				LogWriter = new FileWriter(LogFile, false);
				mLogBuf = new BufferedWriter(LogWriter);
				Date date = new Date();
				mLogBuf.write("Logged at"
						+ date.getHours() + ":"
						+ date.getMinutes() + ":" + date.getSeconds() + "\n");
				mLogBuf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void WriteToLog(String log) {
	}

	private static void CloseLogFile() {
	}
	
	/**
	 * Reads the DATA column from the first row the resolver returns for the URI.
	 */
	public static String getFilePathFromContentUri(Uri selectedVideoUri, ContentResolver contentResolver) {
		Log("d", "URI: " + selectedVideoUri);
        String filePath;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
        Log("d", "Cursor: " + cursor);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        filePath = cursor.getString(columnIndex);
        cursor.close();
		
        return filePath;
	}
	
	/**
	 * A URI without a scheme or with "file" gives its last path segment; "content" gives the last
	 * segment of the DATA column; any other scheme, or a null URI, gives null.
	 */
	public static String getRealFilename(Uri fileUri) {
		String fileName = null;
		
		if (fileUri != null) {
			String scheme = fileUri.getScheme();
			
			if (scheme == null) {
				fileName = fileUri.getLastPathSegment();				
			}
			else if (fileUri.getScheme().compareTo("content")==0)
			{			
				Cursor cursor = mMainActivity.getContentResolver().
						query(fileUri, null, null, null, null);
				
				if (cursor != null && cursor.moveToFirst())
				{
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					fileName = Uri.parse(cursor.getString(column_index)).getLastPathSegment();
				}
				if (cursor != null)
					cursor.close();
			} 
			else if (fileUri.getScheme().compareTo("file")==0) {
				fileName = fileUri.getLastPathSegment();
			}
		}
		
		return fileName;
	}
	
	/**
	 * Same scheme handling as getRealFilename but returns the full path; a content row whose DATA
	 * is null gives null.
	 */
	public static String getRealFilepathname(Uri fileUri) {
		String filePathName = null;
		
		if (fileUri != null) {
			String scheme = fileUri.getScheme();
			
			if (scheme == null) {
				filePathName = fileUri.getLastPathSegment();				
			}
			else if (fileUri.getScheme().compareTo("content")==0)
			{			
				
				Cursor cursor = mMainActivity.getContentResolver()
						.query(fileUri, new String[]{MediaStore.Images.Media.DATA},
								null,null,null);
				
				if (cursor != null && cursor.moveToFirst())
				{
					String sTemp = cursor.getString(0);
					if (sTemp != null)
						filePathName = Uri.parse(sTemp).getPath();
					
				}
				if (cursor != null)
					cursor.close();
			} 
			else if (fileUri.getScheme().compareTo("file")==0) {
				filePathName = fileUri.getPath();
			}
		}
		
		return filePathName;
	}

	/**
	 * A scan-file broadcast makes the media scanner index the new file so gallery apps see it.
	 */
	public static void broadcastNewFile(String filepathname) {
		Uri uriUpdate = Uri.fromFile(new File(filepathname));
		Intent intentUpdate = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intentUpdate.setData(uriUpdate);
		mMainActivity.sendBroadcast(intentUpdate);
	}
	
	public static boolean isFileExit(String filepathname) {
    	boolean isExit;
    	
    	File f = new File(filepathname);
    	if (f.exists()) {
    		isExit = true;
    	} else {
    		Log("d", "FileNotFound: " + f);
    		isExit = false;
    	}
    	
    	return isExit;
    }
	
	/**
	 * Falls back to NoIcon_T.png under Icons when the file is missing; if that file is also
	 * missing the FileNotFoundException reaches the caller.
	 */
	public static FileInputStream getIconFIS(String filepathname) throws FileNotFoundException {
		FileInputStream fis;
		
    	if (isFileExit(filepathname)) {
			fis = new FileInputStream(new File(filepathname));
    	} else {
    		Log("d", filepathname + " is not found");
    		String s = mMainActivity.getString(R.string.dataPath) + "/Icons/NoIcon_T.png";
			fis = new FileInputStream(new File(s));
    	}
    	
    	return fis;
	}

	/**
	 * Holds the callback for the unzip2Dir call in progress and is cleared when it returns.
	 */
	private static CBFileProcess mCBFileProcess = null;

	/**
	 * Extracts every entry of the zip into outputDirectory and reports each written file to
	 * cb.process() with its entry name. success() fires only when all entries were read without an
	 * exception, and fail() otherwise. The stored callback is cleared in both cases.
	 */
	public static void unzip2Dir(String zipFileName, String outputDirectory,
			CBFileProcess cb) {
		mCBFileProcess = cb;
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(
					zipFileName));
			ZipEntry z;
			String name;
			while ((z = in.getNextEntry()) != null) {
				name = z.getName();
				Log("d", "unzipping file: " + name);

				if (z.isDirectory()) {
					Log("d", "Folder: " + name);
					// Directory entry names end with "/", which is dropped: "Icons/" becomes
					// "Icons".
					name = name.substring(0, name.length() - 1);
					File folder = resolveZipEntry(outputDirectory, name);
					// mkdir makes one level only, relying on the archive listing a parent folder
					// before its children.
					folder.mkdir();
					Log("d", "mkdir " + outputDirectory + File.separator + name);
				} else {
					Log("d", "File: " + name);
					File file = resolveZipEntry(outputDirectory, name);
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int read;
					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies just one file.
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						out.flush();
					}
					out.close();
					// process() gets the entry's name inside the archive, not the full output
					// path.
					if (mCBFileProcess != null)
						mCBFileProcess.process(name);
					out = null;
				}
			}
			in.close();
			in = null;
			if (mCBFileProcess != null)
				mCBFileProcess.success();
		} catch (Exception e) {
			e.printStackTrace();
			if (mCBFileProcess != null)
				mCBFileProcess.fail();
		}
		mCBFileProcess = null;
	}

	/**
	 * Same extraction with no callback, so progress and outcome are only logged.
	 */
	public static void unzip2Dir(String zipFileName, String outputDirectory) {
		unzip2Dir(zipFileName, outputDirectory, null);
	}

	/**
	 * Canonicalizes the folder and the entry's path and rejects any entry that resolves outside
	 * it: "../x" under /d/Icons becomes /d/x and throws. The trailing separator on the prefix
	 * keeps a sibling such as /d/Icons2 from passing.
	 */
	private static File resolveZipEntry(String outputDirectory, String name)
			throws IOException {
		String basePath = new File(outputDirectory + File.separator)
				.getCanonicalPath();
		File target = new File(outputDirectory + File.separator + name);
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("Zip entry is outside of the target directory: "
					+ name);
		}
		return target;
	}

	/**
	 * Joins the lines without newlines; after an IOException it returns what was read so far,
	 * possibly empty, which JSONObject then fails to parse.
	 */
	public static String getJsonString(String filepathname) {
		StringBuilder stringBuilder = new StringBuilder();

		try {
			InputStream in = new FileInputStream(filepathname);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = null;

			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}

			reader.close();
			in = null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return stringBuilder.toString();
	}
	
	/**
	 * Network callbacks post here, so the store-check flags change on this Handler's thread, which
	 * is the thread that loaded the class. Each failure clears beStoreChecking but leaves
	 * beChecked false, so startCheckStore can try again.
	 */
	static private Handler mStoreMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_ALL_OK:
				Log("d", "MSG_ALL_OK");
				beChecked = true;
				beStoreChecking = false;
				break;
			case MSG_STORE_DESC_OK:
				downloadStoreData();
				break;
			case MSG_STORE_ICON_OK:
				setupStoreIcons();
				break;
			case MSG_GET_JSON_FAIL:
				Log("d", "MSG_GET_JSON_FAILED");
				showToast(null, "MSG_GET_JSON_FAILED");
				beStoreChecking = false;

				break;
			case MSG_GET_SICON_FAIL:
				Log("d", "MSG_GET_SICON_FAILED");
				showToast(null, "MSG_GET_SICON_FAILED");
				beStoreChecking = false;
				break;
			case MSG_GET_SIUNZIP_FAIL:
				Log("d", "MSG_GET_SUNZIP_FAILED");
				showToast(null, "MSG_GET_SUNZIP_FAILED");
				beStoreChecking = false;
				break;
			}
		}
	};

	/**
	 * Values of Message.what: positive codes move the chain forward, negative ones end it with a
	 * toast.
	 */
	private static final int MSG_ALL_OK = 1;
	private static final int MSG_STORE_DESC_OK = 20;
	private static final int MSG_STORE_ICON_OK = 21;
	private static final int MSG_GET_JSON_FAIL = -1;
	private static final int MSG_GET_SICON_FAIL = -2;
	private static final int MSG_GET_SIUNZIP_FAIL = -3;

	/**
	 * beChecked turns true only after a full successful pass in this process; beStoreChecking
	 * stays true from the start of a check until its final message is handled.
	 */
	private static boolean beChecked = false;
	private static boolean beStoreChecking = false;

	/**
	 * Does nothing once a check has succeeded; otherwise it marks a check in progress and starts
	 * the download.
	 */
	public static void startCheckStore() {
		if (!beChecked) {
			Log("d", "Start Store Checking...");
			beStoreChecking = true;

			downloadSDFile();
		}
	}

	public static boolean IsStoreCheck() {
		return beStoreChecking;
	}

	/**
	 * Creates the connection lazily so a check also works after preStartQ3D alone.
	 */
	private static void downloadSDFile() {
		if (mConn == null)
			mConn = new Q3DHttpURLConnection(mMainActivity);

		mConn.downloadStoreDesc(new CBResDLSDFile() {

			@Override
			public void cbDLSDFileSuccess() {
				// checkSDFile decides the next step: -1 is a failure, 0 means nothing new, 1 means
				// a newer description was installed and its icons must be downloaded.
				switch (checkSDFile()) {
				case -1:
					mStoreMsgHandler.sendEmptyMessage(MSG_GET_JSON_FAIL);
					break;
				case 0:
					mStoreMsgHandler.sendEmptyMessage(MSG_ALL_OK);
					break;
				case 1:
					Log("d", "Need Update Json Icons");
					mStoreMsgHandler.sendEmptyMessage(MSG_STORE_DESC_OK);
					break;
				}
			}

			@Override
			public void cbDLSDFileFail() {
				mStoreMsgHandler.sendEmptyMessage(MSG_GET_JSON_FAIL);
			}
		});
	}

	private static void downloadStoreData() {
		mConn.downloadStoreIcons(new CBResDLStoreData() {

			@Override
			public void cbDLStoreDataSuccess() {
				Log("d", "Download Store Icons Success");
				mStoreMsgHandler.sendEmptyMessage(MSG_STORE_ICON_OK);
			}

			@Override
			public void cbDLStoreDataFail() {
				Log("d", "Download Store Icons Failed");
				mStoreMsgHandler.sendEmptyMessage(MSG_GET_SICON_FAIL);
			}
		});
	}

	/**
	 * Unzips the downloaded icon archive into Icons; success marks the JSON for extraction and
	 * completes the check.
	 */
	private static void setupStoreIcons() {
		String source = getString(R.string.dataPath) + "/Data/StoreIcons.zip";
		String target = getString(R.string.dataPath) + "/Icons";

		unzip2Dir(source, target, new CBFileProcess() {
			@Override
			public void success() {
				setNeedToExtractSD(true);
				mStoreMsgHandler.sendEmptyMessage(MSG_ALL_OK);
			}

			@Override
			public void fail() {
				mStoreMsgHandler.sendEmptyMessage(MSG_GET_SIUNZIP_FAIL);
			}

			@Override
			public void process(String filename) {
			}
		});
	}

	/**
	 * Returns 1 when SDTmp.json was installed as SD.json: with no old file it is renamed; with
	 * both, it is kept only when its Features.Version is higher (old 3, new 4 gives 1; new 3
	 * deletes the download and gives 0). It returns -1 when no download exists or either file
	 * fails to parse.
	 */
	private static int checkSDFile() {
		int val = 1;
		String filepathnameOld = getString(R.string.dataPath) + "/Data/SD.json";
		String filepathnameNew = getString(R.string.dataPath) + "/Data/SDTmp.json";
		File fileOld = new File(filepathnameOld);
		File fileNew = new File(filepathnameNew);

		if (!fileOld.exists()) {
			// There no old file, check is that the new download exist
			if (fileNew.exists()) {
				fileNew.renameTo(fileOld);
			} else {
				val = -1;
			}
		} else if (fileNew.exists()) {
			// Both files exist
			try {
				JSONObject jsonObjOld = new JSONObject(
						getJsonString(filepathnameOld));
				JSONObject jsonObjNew = new JSONObject(
						getJsonString(filepathnameNew));

				// Compare Version (old vs new)
				int verOld = jsonObjOld.getJSONObject("Features").getInt(
						"Version");
				int verNew = jsonObjNew.getJSONObject("Features").getInt(
						"Version");

				Log("d", "SD Old Version: " + verOld);
				Log("d", "SD New Version: " + verNew);

				if (verNew > verOld) {
					Log("d", "Cover over by New Store Desc File");
					fileOld.delete();
					fileNew.renameTo(fileOld);
				} else {
					Log("d", "Use Old Store Desc File");
					fileNew.delete();
					val = 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				val = -1;
			}
		} else {
			val = -1;
		}

		return val;
	}

	/**
	 * Set after the icons unzip; extractSD2FaceClient clears it only after the native save.
	 */
	private static boolean mNeedToExtractSD = false;

	public static void setNeedToExtractSD(boolean beNeed) {
		mNeedToExtractSD = beNeed;
	}

	/**
	 * Passes each entry of the Products array to the native store as ID, ItemNumber and Sale, then
	 * saves. A JSON error leaves the flag set, so a later call tries again.
	 */
	public static void extractSD2FaceClient() {
		if (mNeedToExtractSD) {
			String jsonString = getJsonString(getString(R.string.dataPath)
					+ "/Data/SD.json");
			JSONObject jsonObj, jsonObjCur;
			JSONArray jsonAryPd;

			try {
				jsonObj = new JSONObject(jsonString);
				jsonAryPd = jsonObj.getJSONArray("Products");
				Log("d", "Extracting... JSON List has " + jsonAryPd.length() + " products.");

				for (int i = 0; i < jsonAryPd.length(); i++) {
					jsonObjCur = jsonAryPd.getJSONObject(i);
					FlyJNILib.AddStoreData2(jsonObjCur.getString("ID"),
							jsonObjCur.getInt("ItemNumber"),
							jsonObjCur.getInt("Sale"));
				}

				FlyJNILib.SaveStoreData();
				setNeedToExtractSD(false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sorts a file name by extension and "_" fields and registers it with the native library. The
	 * name must contain a dot, or tmps[1] throws. For .cw4, five fields with "Hr" or "Acc" at
	 * index 3 add hair or glasses: "x_y_M_Hr_z.cw4" is male hair.
	 */
	public static void checkAssetFile(String filename) {
		String[] tmps = filename.split("\\.");
		String[] tmps2;
		int beMale = 0;

		if (tmps[1].equals("cw4")) {
			tmps2 = tmps[0].split("_");
			if (tmps2.length == 5) {
				// Gender is the third field, and only "M" counts as male.
				beMale = (tmps2[2].equals("M")) ? 1 : 0;

				if (tmps2[3].equals("Hr")) {
					// Model is hair
					Log("d", "--> Add Hair Model: " + filename);
					FlyJNILib.AddHairData(tmps[0], beMale);
				} else if (tmps2[3].equals("Acc")) {
					// Model is glasses
					Log("d", "--> Add Glasses Model: " + filename);
					FlyJNILib.AddGlassesData(tmps[0], beMale);
				}

			} else if (tmps2.length == 6) {
				beMale = (tmps2[2].equals("M")) ? 1 : 0;

				if (tmps2[3].equals("S") && tmps2[5].equals("0")) {
					// Model is cloth
					Log("d", "--> Add Cloth Model: " + filename);
					// Cloth ids drop the trailing "0" field: "a_b_F_S_c_0" registers as
					// "a_b_F_S_c".
					FlyJNILib.AddClothData(tmps2[0] + "_" + tmps2[1] + "_"
							+ tmps2[2] + "_" + tmps2[3] + "_" + tmps2[4], beMale);
				}
			}
		} else if (tmps[1].equals("cwf")) {
			tmps2 = tmps[0].split("_");
			if (tmps2.length > 1) {
				Log("d", "--> Add Face Motion: " + filename);
				// Face motions never set beMale, so they are always registered with 0.
				FlyJNILib.AddFaceMotionData(tmps[0], beMale);
			}
		} else if (tmps[1].equals("cwm")) {
			tmps2 = tmps[0].split("_");
			if (tmps2.length > 2) {
				Log("d", "--> Add Motion: " + filename);
				// Body motions carry gender in the second field, not the third as models do.
				beMale = tmps2[1].equals("M") ? 1 : 0;
				FlyJNILib.AddMotionData(tmps[0], beMale);
			}
		} else if (tmps[1].equals("png")) {
			tmps2 = tmps[0].split("_");
			// A png whose last field is "T" is an icon; it is moved from Cache to Icons and not
			// registered.
			if (tmps2[tmps2.length - 1].equals("T")) {
				String source = Q3DGlobals.getString(R.string.dataPath)
						+ "/Cache/" + filename;
				String target = Q3DGlobals.getString(R.string.dataPath)
						+ "/Icons/" + filename;
				try {
					// Icon File
					Log("d", "--> Copy icon: " + filename);
					copyFileFast(source, target);
					deleteFiles(new File(source), true);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (tmps2.length > 3) {
				if (tmps2[2].equals("Bg")) {
					Log("d", "--> Add BD Data: " + filename);
					beMale = (tmps2[2].equals("M")) ? 1 : 0;
					FlyJNILib.AddBDData(tmps[0], beMale);
				}
			}
		}
	}
	
	/**
	 * Scales both axes by 1/resizeFactor: a factor of 2 turns 800x600 into 400x300.
	 */
	static public Bitmap resizeBitmap(Bitmap bitmap, float resizeFactor) {
		Matrix matrix = new Matrix();
		matrix.postScale(1f/resizeFactor, 1f/resizeFactor);

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		
		return resizedBitmap;
	}

	/**
	 * Center-crops to the width/height ratio: 400x300 (1.33) with ratio 1 keeps 300x300 from x
	 * offset 50; 300x400 with ratio 1 keeps 300x300 from y offset 50.
	 */
	static public Bitmap ImageCutRatio(Bitmap bmp, float ratio) {
		int newW, newH, offsetX, offsetY;
		int bmpW = bmp.getWidth();
		int bmpH = bmp.getHeight();
		float bmpR = (float)bmpW/bmpH;
		
		Log("d", "Viewer Ratio: " + ratio);
		Log("d", "Original W/H/R: " + bmpW + "/" + bmpH + "/" + bmpR);
		
		if (bmpR > ratio) {
			newH = bmpH;
			newW = (int) (newH * ratio);
			offsetX = (bmpW - newW) / 2;
			offsetY = 0;
		} else {
			newW = bmpW;
			newH = (int) (newW * 1 / ratio);
			offsetX = 0;
			offsetY = (bmpH - newH) / 2;
		}
		
		Log("d", "New W/H/offsetXY: " + newW + "/" + newH + "/" + offsetX + "/" + offsetY);
		
		return Bitmap.createBitmap(bmp, offsetX, offsetY, newW, newH, null, false);
	}
	
	/**
	 * Decodes twice: the bounds-only pass fills outWidth and outHeight for calculateInSampleSize,
	 * then the real decode applies the sample size. Note the height comes before the width in the
	 * arguments.
	 */
	public static void convertImageSize(String filepathname, String newFilepathname, int newH, int newW) {
		// Get image size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepathname, options);

		// Resize image.
		options.inSampleSize = Q3DGlobals.calculateInSampleSize(options, newH, newW);
		options.inJustDecodeBounds = false; // true will return empty data
		Bitmap resizeBitmap = BitmapFactory.decodeFile(filepathname, options);

		// Save resize image.
		Log.d(TAGDEBUG, "New Image saving...");
		File saveFile = new File(newFilepathname);
		try {
			FileOutputStream outStream = new FileOutputStream(saveFile);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			resizeBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
			Log.d(TAGDEBUG, "New Image Accomplishment !");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		resizeBitmap.recycle();
	}

	/**
	 * Divides along the shorter side: 4000x3000 asked for 1000x1000 uses 3000/1000 and gives 3.
	 * Images already within both limits give 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options option,
			int reqH, int reqW) {
		int oriH = option.outHeight;
		int oriW = option.outWidth;
		int inSampleSize = 1;

		if (oriH > reqH || oriW > reqW) {
			if (oriW > oriH) {
				inSampleSize = Math.round((float) oriH / (float) reqH);
			} else {
				inSampleSize = Math.round((float) oriW / (float) reqW);
			}
		}

		return inSampleSize;
	}

	/**
	 * beShortLead picks the shorter side's ratio, otherwise the longer one: 4000x3000 asked for
	 * 1000x1000 gives 3 with it and 4 without.
	 */
	public static int calculateInSampleSize(int oriH, int oriW, int reqH,
			int reqW, boolean beShortLead) {
		int inSampleSize = 1;

		Log("d", "Original W/H: " + oriW + "/" + oriH + "   Required W/H: " + reqW + "/" + reqH + "   beShortLead: " + beShortLead);
		if (oriH > reqH || oriW > reqW) {
			if (oriW > oriH) {
				inSampleSize = (beShortLead) ? Math.round((float) oriH / (float) reqH)
						: Math.round((float) oriW / (float) reqW);
			} else {
				inSampleSize = (beShortLead) ? Math.round((float) oriW / (float) reqW) 
						: Math.round((float) oriH / (float) reqH);
			}
		}

		Log("d", "inSampleSize: " + inSampleSize);
		return inSampleSize;
	}

	/**
	 * Float form of the same choice with no rounding: 4000x3000 asked for 800x800 gives 3.75 with
	 * beShortLead and 5.0 without.
	 */
	public static float calculateInSampleSizeF(int oriH, int oriW, int reqH,
			int reqW, boolean beShortLead) {
		float inSampleSize = 1;

		Log("d", "Original W/H: " + oriW + "/" + oriH + "   Required W/H: " + reqW + "/" + reqH + "   beShortLead: " + beShortLead);
		if (oriH > reqH || oriW > reqW) {
			if (oriW > oriH) {
				inSampleSize = (beShortLead) ? (float)oriH / reqH
						: (float)oriW / reqW;
			} else {
				inSampleSize = (beShortLead) ? (float)oriW / reqW 
						: (float)oriH / reqH;
			}
		}

		Log("d", "inSampleSize: " + inSampleSize);
		return inSampleSize;
	}

	/**
	 * Decodes with the given inSampleSize as is, with no bounds pass.
	 */
	public static Bitmap getResizeBitmap(String filepathname, int iResizeFactor) {
		Bitmap res;
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inSampleSize = iResizeFactor;
		res = BitmapFactory.decodeFile(filepathname, options);

		return res;
	}
	
	/**
	 * Multiplies by display density and adds 0.5 before truncating, which rounds positive values:
	 * 10.3 dp at density 2.0 gives 21 px.
	 */
	public static int dp2px(float dpValue) {
		final float scale = mMainActivity.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

}
