/*
 * Shows an about screen with a back button, a terms button and the version text. The back button
 * hands control to whatever CBMenu was registered. The terms button builds an AlertDialog.Builder
 * on first use and reuses it for every later tap. The version label joins the three version parts
 * from Q3DGlobals with dots, and constructing the view sets the app status to LOGIN.
 */
package com.ixveza.insta3d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ViewMenuAbout extends FrameLayout {
	private Context					mContext		= null;
	private View					mView			= null;	
	private Button 					mBtnBack		= null;
	private Button 					mBtnAbout		= null;
	/**
	 * Built on the first tap only; later taps call show() on the same builder, which makes a new
	 * dialog each time.
	 */
	private AlertDialog.Builder		mAboutDialog	= null;
	private TextView				mVer			= null;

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
	public ViewMenuAbout(Context context) {
		super(context);
		
		mContext = context;
        mView = LayoutInflater.from(getContext()).inflate(R.layout.view_menu_about, null);
        addView(mView);
        /*
        * Btn Back
        */
        mBtnBack = (Button) findViewById(R.id.btnAboutBack);
        mBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// setCBMenu must be called before this button can be tapped.
            	mCBMenu.call();
            }
        });
        /*
         * Btn About
         */
        mBtnAbout = (Button) findViewById(R.id.btnAboutDialog);
        mBtnAbout.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		if (mAboutDialog==null) {
        			mAboutDialog = new AlertDialog.Builder(mContext);
       				mAboutDialog.setMessage(R.string.menuAboutTerms);
       				// The listener does nothing; pressing the positive button just closes the
       				// dialog.
       				mAboutDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
       		            public void onClick(DialogInterface dialog,
       		            		int which) {
       		            }
       		        });
        		}
        		mAboutDialog.show();
        	}
        });
        
        mVer = (TextView) findViewById(R.id.textVer);
        // For parts 1, 2 and 3 this shows "1.2.3".
        mVer.setText(Q3DGlobals.getVerMain()+"."+
        			 Q3DGlobals.getVerBranch0()+"."+
        			 Q3DGlobals.getVerBranch1());
        
        Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.LOGIN);
    }	
	
    public void setCBMenu(CBMenu cb) {
        mCBMenu = cb;
    }
}
