/*
 * Feedback screen: the user types a message, and Send hands it to any app that can handle an
 * email-style send intent, addressed to the recipient in a string resource. It also sets the app
 * status to LOGIN and keeps a Flurry session from onStart to onStop.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

public class ActivityMenuFeedback extends Activity {

  private Button mBtnBack = null;
  private Button mBtnSend = null;
  private EditText mFBContent = null;
  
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
    setContentView(R.layout.activity_menu_feedback);
    mBtnBack = (Button) findViewById(R.id.btnFeedBackBack);
    mBtnBack.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
      
    });
    mBtnSend = (Button) findViewById(R.id.btnFeedBackSend);
    mBtnSend.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Q3DGlobals.Log("d", "Send Feedback Email");
        // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in one.
        String[] target = { Q3DGlobals.getString(R.string.menuFeedbackTarget) };
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, target);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "testSubject");
        // Reads the text at click time; mFBContent is bound later in onCreate, before any click
        // can happen.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mFBContent.getText());
        // The chooser is started from the main activity returned by Q3DGlobals, not from this
        // screen, so that activity must be set.
        Activity Act_main = Q3DGlobals.getMainActivity();
        Act_main.startActivity(Intent.createChooser(emailIntent, 
            Q3DGlobals.getString(R.string.app_name)));
      }
      
    });
    mFBContent = (EditText) findViewById(R.id.textFeedbackContent);
    Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.LOGIN);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

}
