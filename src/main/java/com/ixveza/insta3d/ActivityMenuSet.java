package com.ixveza.insta3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

/**
 * Settings menu; each button opens a sub-screen and waits for its result.
 */
public class ActivityMenuSet extends Activity {
	
	/**
	 * Request codes tell onActivityResult which sub-screen returned; each must stay distinct.
	 */
	private final int REQUEST_LOGINACCOUNT = 1;		//	To ActivityMenuSetLogin
	private final int REQUEST_EMAIL = 2;			//	To ActivityMenuSetEmail
	private final int REQUEST_PAYINFO = 3;			//	To ActivityMenuSetPayInfo

	private Button mBtnBack = null;					//	Back to previous activity
	private Button mBtnLoginAccount = null;			//	Go to another activity to login
	private Button mBtnEmail = null;				//	Go to another activity to input email
	private Button mBtnPayInfo = null;				//	Go to another activity to list payment users
	
	@Override
	protected void onStart(){
		super.onStart();
		// Paired with onEndSession in onStop so every visible period is one Flurry session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
    
	@Override
	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_menu_set);
		
		//	Button to back to previous activity
		mBtnBack = (Button)findViewById(R.id.btnSetBack);
		//	Click to go back
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//	Button to login activity
		mBtnLoginAccount = (Button)findViewById(R.id.btnSetLoginAccount);
		//	Click to login
		mBtnLoginAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentLA = new Intent();
				intentLA.setClass(ActivityMenuSet.this, ActivityMenuSetLogin.class);
				startActivityForResult(intentLA, REQUEST_LOGINACCOUNT);
			}
		});
		
		//	Button to email activity
		mBtnEmail = (Button)findViewById(R.id.btnSetEmail);
		//	Click to input email
		mBtnEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentE = new Intent();
				intentE.setClass(ActivityMenuSet.this, ActivityMenuSetEmail.class);
				startActivityForResult(intentE, REQUEST_EMAIL);
			}
		});
		
		//	Button to user list activity
		mBtnPayInfo = (Button)findViewById(R.id.btnSetPayInfo);
		//	Click to user list activity
		mBtnPayInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentPI = new Intent();
				intentPI.setClass(ActivityMenuSet.this, ActivityMenuSetPayInfo.class);
				startActivityForResult(intentPI, REQUEST_PAYINFO);
			}
		});
		
		//-------------------------------------------------------
		Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.LOGIN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the sub-screens get no handling beyond the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
