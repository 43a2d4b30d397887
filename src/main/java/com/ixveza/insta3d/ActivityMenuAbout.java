/*
 * About screen with a back button, an about dialog and a version label built from three parts.
 * Opening it sets the app status to LOGIN, and a Flurry session spans onStart to onStop.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class ActivityMenuAbout extends Activity {

  private Button mBtnBack = null;
  private Button mBtnAbout = null;
  /**
   * Cached about-dialog builder; null until the first About click and again after onDestroy.
   */
  private AlertDialog.Builder mAboutDialog = null;
  private TextView mVer = null;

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
    setContentView(R.layout.activity_menu_about);
    mBtnBack = (Button) findViewById(R.id.btnAboutBack);
    mBtnBack.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
      
    });
    mBtnAbout = (Button) findViewById(R.id.btnAboutDialog);
    mBtnAbout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The builder is made on the first click and reused; each show() creates a new dialog from
        // it, and its Confirm button only closes the dialog.
        if (mAboutDialog == null) {
          mAboutDialog = new AlertDialog.Builder(ActivityMenuAbout.this);
          mAboutDialog.setMessage(R.string.menuAboutSPE3DContent);
          mAboutDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
          });
        }
        mAboutDialog.show();
      }
      
    });
    mVer = (TextView) findViewById(R.id.textVer);
    // Joins the three version numbers with dots, e.g. 1, 2 and 0 give "1.2.0".
    mVer.setText(Integer.toString(Q3DGlobals.getVerMain())
        + "." + Integer.toString(Q3DGlobals.getVerBranch0())
        + "." + Integer.toString(Q3DGlobals.getVerBranch1()));
    Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.LOGIN);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
  }
  
  @Override
  protected void onDestroy() {
    // Drops the cached builder, which holds this activity as its context.
    mAboutDialog = null;
    super.onDestroy();
  }

}
