/*
 * Shows a feedback form whose send button hands the typed text to an email app. The back button
 * first invokes the registered CBMenu, then hides the soft keyboard. The send button hides the
 * keyboard, then builds an ACTION_SEND intent with a recipient from resources, a fixed subject and
 * the field's text, and opens a chooser from the main activity. checkEmail is separate: it reports
 * whether an email address is stored in preferences and shows a prompt if it is empty.
 */
package com.ixveza.insta3d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

public class ViewMenuFeedback extends FrameLayout{
	private Context					mContext		= null;
	private View					mView			= null;
	private Button 					mBtnBack		= null;
	private Button 					mBtnSend		= null;
	private EditText 				mFBContent		= null;
	/**
	 * Obtained from the main activity at the end of the constructor; both listeners use it to hide
	 * the keyboard.
	 */
	private InputMethodManager 		mImm		= null;
	
	/*
	 * Custom class
	 */
	private CBMenu					mCBMenu = null;
	public interface CBMenu 
	{
		void call();
	}	
	
	/*
	 * Constructor
	 */
	public ViewMenuFeedback(Context context) {
		super(context);

		mContext = context;
        mView = LayoutInflater.from(getContext()).inflate(R.layout.view_menu_feedback, null);
        addView(mView);
        /*
        * Btn Back
        */
        mBtnBack = (Button) findViewById(R.id.btnFeedBackBack);
        mBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The callback runs before the keyboard is hidden, and setCBMenu must have been
            	// called first.
            	mCBMenu.call();
            	/*
            	 * Hide soft keyboard
            	 */
            	mImm.hideSoftInputFromWindow(mFBContent.getWindowToken(), 0);
            }
        });
        /*
         * Btn Send
         */
        mBtnSend = (Button) findViewById(R.id.btnFeedBackSend);
        mBtnSend.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View view) {
            	/*
            	 * Hide soft keyboard
            	 */
        		mImm.hideSoftInputFromWindow(mFBContent.getWindowToken(), 0);
                Q3DGlobals.Log("d", "Send Feedback Email");
               	// EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in
               	// one.
               	String TO[]	= {Q3DGlobals.getString(R.string.menuFeedbackTarget)};
               	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
               	emailIntent.setType("text/plain");
               	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,TO);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "testSubject");
				// Passes the field's current contents as the body text.
				emailIntent.putExtra(Intent.EXTRA_TEXT, mFBContent.getText());
				// The chooser is titled with the app name and started from the main activity.
				Q3DGlobals.getMainActivity().startActivity(Intent.createChooser(emailIntent,Q3DGlobals.getString(R.string.app_name)));
        	}
        });
        
        // Assigned after the listeners are set up, but the constructor finishes before any click
        // can run, so both fields are set by then.
        mFBContent = (EditText) findViewById(R.id.textFeedbackContent);
        
        mImm = (InputMethodManager)Q3DGlobals.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.LOGIN);
    }
	
    public void setCBMenu(CBMenu cb) {
        mCBMenu = cb;
    }	
    
    public boolean checkEmail()
    {
    	boolean ret = true;    	
    	String 	email = Q3DGlobals.getPrefEmail();
    	
    	// An empty stored address returns false and shows a prompt; any other value returns true.
    	if(email.equals(""))
    	{
    		showNoEmailDialog();
    		ret = false;
    	}    	
    	return ret;
    }
    
    private void showNoEmailDialog()
    {
		AlertDialog.Builder dialogBack = new AlertDialog.Builder(mContext);
		dialogBack.setMessage("Set Email Firstly");
		// A null listener means the confirm button only closes the dialog.
		dialogBack.setPositiveButton(R.string.confirm, null);
		dialogBack.show();    	
    }
}
