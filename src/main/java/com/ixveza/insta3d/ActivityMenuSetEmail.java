/*
 * Lets the user view and change the email address kept in preferences through Q3DGlobals. onCreate
 * pre-fills the field with the stored address. The send button saves the text and closes the
 * screen only if Q3DGlobals.isEmail accepts it or the field is empty; otherwise an error dialog is
 * shown and the screen stays open. A Flurry session runs from onStart to onStop.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class ActivityMenuSetEmail extends Activity {
	
	//	UI variables
	private Button mBtnBack = null;
	private Button mBtnSend = null;
	private EditText mETxtEmail = null;
	
	//	settings variables
	private AlertDialog.Builder mAboutDialog = null;
	private TextView mVer = null;
	
	@Override
	protected void onStart(){
		super.onStart();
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
		
		setContentView(R.layout.activity_menu_set_email);
		
		//	Button to back to previous activity
		mBtnBack = (Button)findViewById(R.id.btnSetEmailBack);
		//	Click to go back
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//	Button to save the email
		mBtnSend = (Button)findViewById(R.id.btnSetEmailSend);
		//	Click to save a valid or empty email
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strEmail = mETxtEmail.getText().toString();
				if( Q3DGlobals.isEmail(strEmail)==true || strEmail.equals("")==true ){
					// The value is saved before finish, so it is already stored when the previous
					// screen resumes.
					Q3DGlobals.setPrefEmail(strEmail);
					finish();
				}
				else{
					showErrEmailDialog();
				}
			}
		});
		
		//	input email
		mETxtEmail = (EditText)findViewById(R.id.editSetEmail);
		 String sEmail =  Q3DGlobals.getPrefEmail();
		// An empty stored value leaves the field with its layout default.
		if( sEmail.equals("")==false ){
			mETxtEmail.setText(sEmail);
		}
		
		//-------------------------------------------------------
		Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.LOGIN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		mAboutDialog = null;
		super.onDestroy();
	}

	//	pop dialog for invalid email
	private void showErrEmailDialog(){
		AlertDialog.Builder dialogBack = new AlertDialog.Builder(this);
		dialogBack.setMessage(Q3DGlobals.getString(R.string.menuSetEmailErrType));
        // With a null listener the button only dismisses the dialog, so the user stays on this
        // screen to correct the address.
        dialogBack.setPositiveButton(R.string.confirm, null);
        dialogBack.show();
	}
	

}
