/*
 * Runs the sign-in screen that sits in front of the tutorial. Four buttons each start a social
 * login on one platform; once logged in, the user is offered an account binding. Confirming it, or
 * having no dialog shown, ends in checkTutorial(), which either opens the tutorial for a result or
 * reports LOGINOK to the caller and finishes. mStatusLogin moves from normal to login when a login
 * starts, and to wait when Start is pressed during a login. One second later it goes back to
 * normal through mStatusHandler on the UI thread.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.twitter.Twitter;

public class ActivityLogin extends Activity {
  
  /**
   * Request code for the tutorial; onActivityResult only acts on this code.
   */
  private final int REQUEST_TUTORIAL = 1;
  private final int MSG_WAITOVER = 20;
  private final int STATE_NORMAL = 1;
  private final int STATE_LOGIN = 2;
  private final int STATE_WAIT = 3;

  private Button mBtnLogin1 = null;
  private Button mBtnLogin2 = null;
  private Button mBtnLogin3 = null;
  private Button mBtnLogin4 = null;
  private Button mBtnLogin5 = null;
  private Button mBtnLogin6 = null;
  private Button mBtnStart = null;
  private int mStatusLogin = STATE_NORMAL;
  private Handler mStatusHandler = null;

  @Override
  protected void onStart() {
    super.onStart();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    // Runs before the buttons are bound: with the tutorial already done, this sets LOGINOK and
    // finishes at once, though the rest of onCreate still runs.
    checkTutorial();
    mBtnLogin1 = (Button) findViewById(R.id.btnLogin1);
    mBtnLogin1.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Q3DGlobals.Log("d", "Login 1 Button onClick()");
        ActivityLogin.this.processLogin(Facebook.NAME);
      }
      
    });
    mBtnLogin2 = (Button) findViewById(R.id.btnLogin2);
    mBtnLogin2.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Q3DGlobals.Log("d", "Login 2 Button onClick()");
        ActivityLogin.this.processLogin(Twitter.NAME);
      }
      
    });
    mBtnLogin3 = (Button) findViewById(R.id.btnLogin3);
    mBtnLogin3.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Q3DGlobals.Log("d", "Login 3 Button onClick()");
        ActivityLogin.this.processLogin(SinaWeibo.NAME);
      }
      
    });
    mBtnLogin4 = (Button) findViewById(R.id.btnLogin4);
    mBtnLogin4.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Q3DGlobals.Log("d",  "Login 4 Button onClick()");
        ActivityLogin.this.processLogin(TencentWeibo.NAME);
      }
      
    });
    mBtnLogin5 = (Button) findViewById(R.id.btnLogin5);
    mBtnLogin5.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Button 5 only logs; no login is started.
        Q3DGlobals.Log("d",  "Login 5 Button onClick()");
      }
      
    });
    mBtnLogin6 = (Button) findViewById(R.id.btnLogin6);
    mBtnLogin6.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Clears the tutorial-finished preference, so the next checkTutorial() opens the tutorial
        // again.
        Q3DGlobals.setPrefTutorialFinish(false);
      }
      
    });
    mBtnStart = (Button) findViewById(R.id.btnDirectStart);
    mBtnStart.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // From normal, Start skips login and goes straight to the tutorial check; from wait, a
        // press does nothing.
        if (mStatusLogin == STATE_NORMAL) {
          checkTutorial();
        } else if (mStatusLogin == STATE_LOGIN) {
          mStatusLogin = STATE_WAIT;
          // The one-second delay runs off the UI thread and hands the state change back through
          // the handler.
          new Thread() {
            public void run() {
              try {
                sleep(1000);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              mStatusHandler.sendEmptyMessage(MSG_WAITOVER);
            }
          }.start();
        }
      }
      
    });
    // Built here on the UI thread, after the Start listener that uses it; that listener only reads
    // it on a click, by which time it is set.
    mStatusHandler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
          case MSG_WAITOVER:
            mStatusLogin = STATE_NORMAL;
            break;
          default:
            break;
        }
      }
    };
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A tutorial that ends with LOGINOK is passed straight up to this screen's caller.
    if (requestCode == REQUEST_TUTORIAL && resultCode == Q3DGlobals.RESULT.LOGINOK.toInt()) {
      setResult(resultCode);
      finish();
    }
  }

  private void processLogin(String platname) {
    Q3DGlobals.Log("d", "Login " + platname);
    // The shared-SDK wrapper is started on demand the first time a login button is used.
    if (Q3DGlobals.getSS() == null) {
      Q3DGlobals.startQ3D(ActivityLogin.this);
    }
    // Already logged in on this platform: skip login and go straight to binding.
    if (Q3DGlobals.getSS().getStatusLogin(platname) == false) {
      mStatusLogin = STATE_LOGIN;
      Q3DGlobals.getSS().snLogin(platname);
      // The callback is registered after snLogin() is called. Only a completed sign-in or a
      // finished login goes on to binding.
      Q3DGlobals.getSS().setCBResAll(new Q3DShareSDK.CBResAll() {

        @Override
        public void response(int res, String platname) {
          if (res == Q3DGlobals.getSS().MSG_PAL_COMPLETE || res == Q3DGlobals.getSS().MSG_PAL_LOGINFINISH) {
            processBinding(platname);
          }
        }
        
      });
    } else {
      processBinding(platname);
    }
  }

  private void processBinding(String platname) {
    Q3DGlobals.Log("d", "In processBinding()");
    // Returns whether a binding dialog was shown; when it was, the confirm or cancel callback
    // decides what happens next.
    boolean isBinding = Q3DGlobals.showBindingDialog(ActivityLogin.this, platname, new Q3DGlobals.CBSNBindRes() {
      
          @Override
          public void onBindConfirm() {
            Q3DGlobals.showToast(null, "Binding !!!");
            checkTutorial();
          }
      
          @Override
          public void onBindCancel() {
            Q3DGlobals.showToast(null, "No Bind...");
            // Cancel stays on this screen, back in the normal state.
            mStatusLogin = STATE_NORMAL;
          }
      
    });
    if (isBinding == false) {
      checkTutorial();
    }
  }

  private void checkTutorial() {
    // An unfinished tutorial is started for a result and handled in onActivityResult; a finished
    // one ends this screen with LOGINOK.
    if (Q3DGlobals.checkPrefTutorialFinish() == false) {
      Log.d("debug", "Q3DGlobals.checkPrefTutorialFinish(): true, start Act_tutor");
      Intent tutorial = new Intent(this, ActivityTutorial.class);
      startActivityForResult(tutorial, REQUEST_TUTORIAL);
    } else {
      Log.d("debug", "Q3DGlobals.checkPrefTutorialFinish(): false, finish() ");
      setResult(Q3DGlobals.RESULT.LOGINOK.toInt());
      finish();
    }
  }
  
}
