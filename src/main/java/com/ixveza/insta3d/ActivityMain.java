/*
 * Launch screen: starts crash reporting and analytics, records the device language on the push
 * installation, and shows a progress dialog while a worker thread makes the app folders on
 * external storage. When the worker posts MSG_DIR_OK, mMsgHandler on the UI thread calls
 * exitToViewer(), which opens ActivityViewer and closes this screen. Flurry sessions are opened in
 * onStart and closed in onStop.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.parse.PushService;

import java.io.File;
import java.util.Locale;

public class ActivityMain extends Activity {
  
  /**
   * Codes read by mMsgHandler; each of the three ends in exitToViewer(), and only the failure code
   * also shows a toast.
   */
  private final int MSG_GET_JSON_FAILED = -1;
  private final int MSG_ALL_OK = 1;
  private final int MSG_DIR_OK = 10;

  ProgressDialog mProgressDialog = null;
  Q3DHttpURLConnection mConn = null;
  Handler mMsgHandler = null;
  
  @Override
  protected void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Crashlytics.start(this);
    setContentView(R.layout.activity_main);
    Q3DGlobals.preStartQ3D(this);

    // Send app opened data to Parse Analytics
    ParseAnalytics.trackAppOpened(getIntent());
    
    // Register for push notifications to this class
    PushService.setDefaultPushCallback(this, ActivityMain.class);
    
    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
    installation.put("language", Locale.getDefault().getDisplayLanguage());
    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setCanceledOnTouchOutside(true);
    // Not cancelable by the user; it is dismissed only in exitToViewer() or by the exit dialog's
    // confirm button.
    mProgressDialog.setCancelable(false);
    mProgressDialog.show();
    mConn = new Q3DHttpURLConnection(ActivityMain.this);
    // Created before the worker starts, because the worker posts to it; built on the UI thread, so
    // handleMessage runs there.
    mMsgHandler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
          case MSG_ALL_OK:
            Q3DGlobals.Log("d", "MSG_ALL_OK");
            exitToViewer();
            break;
          case MSG_GET_JSON_FAILED:
            Q3DGlobals.Log("d", "MSG_GET_JSON_FAILED");
            Q3DGlobals.showToast(null, "MSG_GET_JSON_FAILED");
            exitToViewer();
            break;
          case MSG_DIR_OK:
            exitToViewer();
            break;
          default:
            break;
        }
      }
      
    };
    // Create the app folders on external storage, then continue to the viewer
    new Thread() {
      @Override
      public void run() {
        String dirpathname = Environment.getExternalStorageDirectory().getPath() + "/Insta3D/Camera";
        File dirCamera = new File(dirpathname);
        // The exists() check comes first because mkdirs() also returns false for a folder that is
        // already there. A failed create is only logged and startup carries on. mkdirs() also
        // makes the /Insta3D parent.
        if (dirCamera.exists() == false) {
          Q3DGlobals.Log("d", "/Insta3D/Camera/ isn't exist");
          if (dirCamera.mkdirs() == false) {
            Q3DGlobals.Log("d", "Create /Insta3D/Camera/ failed");
          }
        }
        dirpathname = Environment.getExternalStorageDirectory().getPath() + "/Insta3D/Share";
        File dirShare = new File(dirpathname);
        if (dirShare.exists() == false) {
          Q3DGlobals.Log("d", "/Insta3D/Share/ isn't exist");
          if (dirShare.mkdirs() == false) {
            Q3DGlobals.Log("d", "Create /Insta3D/Share/ failed");
          }
        }
        dirpathname = Environment.getExternalStorageDirectory().getPath() + "/Insta3D/Tmp";
        File dirTmp = new File(dirpathname);
        if (dirTmp.exists() == false) {
          Q3DGlobals.Log("d", "/Insta3D/Tmp/ isn't exist");
          if (dirTmp.mkdirs() == false) {
            Q3DGlobals.Log("d", "Create /Insta3D/Tmp/ failed");
          }
        }
        // Posted whether or not the folders were created.
        mMsgHandler.sendEmptyMessage(MSG_DIR_OK);
      }
    }.start();
    
  }

  @Override
  public void onDestroy() {
    super.onDestroy();                  
  }

  /**
   * On confirm, drops the connection and progress dialog and finishes without opening the viewer.
   */
  private void showExitDialog(String msg) {
    AlertDialog.Builder dialogExit = new AlertDialog.Builder(ActivityMain.this); 
    dialogExit.setMessage(msg); 
    dialogExit.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() { 
      @Override 
      public void onClick(DialogInterface dialog, int which) {
        mConn = null;
        mProgressDialog.dismiss();
        mProgressDialog = null;
        finish();
      } 
    }); 
    dialogExit.show(); 
  }

  /**
   * Dismisses and then nulls mProgressDialog, so it must run at most once; the worker posts
   * MSG_DIR_OK only once.
   */
  private void exitToViewer() {
    mConn = null;
    Intent viewer = new Intent();
    viewer.setClass(ActivityMain.this, ActivityViewer.class);
    startActivity(viewer);
    mProgressDialog.dismiss();
    mProgressDialog = null;
    finish();
  }
  
}
