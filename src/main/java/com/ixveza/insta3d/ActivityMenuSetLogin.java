/*
 * Lists social platforms and runs a sign-in followed by an account binding dialog for the chosen
 * one. Each row pairs a label with a platform name by index. A tap either starts a sign-in through
 * the shared Q3DShareSDK object and waits for its callback, or, when that platform is already
 * signed in, goes straight to processBinding. A small state value, changed by clicks, callbacks
 * and a Handler message, decides whether the back button closes the screen. A confirmed binding
 * that Q3DGlobals.checkSNBinding accepts sets the BINDOK result and finishes.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.twitter.Twitter;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMenuSetLogin extends Activity {
	
	//	UI variables
	private Button mBtnBack = null;

	/**
	 * Row data for the SimpleAdapter; "laPlat" is stored, but only "laCheck" and "laText" are
	 * bound to views.
	 */
	private List<Map<String, Object>> mItems = null;		//	Data for the list view
	private SimpleAdapter mSimpleAdapter = null;
	
	//	settings variables

	private final int STATE_NORMAL = 1;			//	Initial and normal state
	private final int STATE_LOGIN = 2;			//	After click login button
	private final int STATE_WAIT = 3;			//	Wait for handle
	private final int MSG_WAITOVER = 20;

	/**
	 * Labels by row index; the list loop reads only the first mPlatName.length entries.
	 */
	private int[] mLoginAccountName = {
			R.string.menuSetFacebook,
			R.string.menuSetTwitter,
			R.string.menuSetSWeibo,
			R.string.menuSetTWeibo,
			R.string.menuSetEsurfing
	};
	
	private String[] mPlatName = {
			Facebook.NAME,
			Twitter.NAME,
			SinaWeibo.NAME,
			TencentWeibo.NAME
	};

	/**
	 * Moves from NORMAL to LOGIN on a tap that starts sign-in and from LOGIN to WAIT on back. It
	 * returns to NORMAL through MSG_WAITOVER or a cancelled binding.
	 */
	private int mStatusLogin = STATE_NORMAL;
	private Handler mStatusHandler = null;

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
		
		setContentView(R.layout.activity_menu_set_login);
		
		// Created in onCreate without a Looper argument, so it is bound to the main thread and the
		// state reset sent from the sleeping thread runs there.
		mStatusHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
				case MSG_WAITOVER:
					mStatusLogin = STATE_NORMAL;
					break;
				default:
					break;
				}
			}
		};
		
		//	Button to back to previous activity
		mBtnBack = (Button)findViewById(R.id.btnSetLoginBack);
		//	Click to go back; while logging in, only reset the state after a delay
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In STATE_WAIT neither branch matches, so clicks are ignored until the delayed
				// message resets the state; the next click then closes the screen.
				if( mStatusLogin==STATE_NORMAL ){
					finish();
				}
				else if( mStatusLogin==STATE_LOGIN ){
					mStatusLogin = STATE_WAIT;
					Thread threadLog = new Thread(){
						public void run(){
					        try{
					        	sleep(1000);
				            }
				            catch(InterruptedException e){
				                e.printStackTrace();
				            }
				        	// Sent even if the sleep is interrupted, so the state still returns to
				        	// normal.
				        	mStatusHandler.sendEmptyMessage(MSG_WAITOVER);
				        }
					};
					threadLog.start();
				}
			}
		});
		
		//-------------------------------------------------------
		ListView lv = (ListView)this.findViewById(R.id.lvLoginAccount);
		mItems = new ArrayList<Map<String, Object>>();
		// One row per platform name, so a row's position indexes mPlatName directly.
		for( int i=0; i<mPlatName.length; i++ ){
	        Map<String, Object> item = new HashMap<String, Object>();
			// Every row shows the same selected icon.
			item.put("laCheck", R.drawable.ic_selected);
			item.put("laText", getResources().getString(mLoginAccountName[i]));
			item.put("laPlat", mPlatName[i]);
			
	        mItems.add(item);
		}
		
		mSimpleAdapter = new SimpleAdapter(
				this,
				mItems,
				R.layout.cell_item_loginaccount,
				new String[] {"laCheck", "laText"},
				new int[] {R.id.laCheck, R.id.laText});

		lv.setAdapter(mSimpleAdapter);
		
		//	OnItemClick
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long rowID) {
				final String platname = mPlatName[position];
				// Only platforms not yet signed in go through snLogin; signed-in ones go straight
				// to binding.
				if( Q3DGlobals.getSS().getStatusLogin(platname)==false ){
					mStatusLogin = STATE_LOGIN;
					Q3DGlobals.getSS().snLogin(platname);
					Q3DGlobals.getSS().setCBResAll(new Q3DShareSDK.CBResAll(){
						@Override
						public void response(int res, String platform) {
							// Only a completed sign-in or a finished login leads to binding; any
							// other result leaves the state at STATE_LOGIN.
							if( res==Q3DGlobals.getSS().MSG_PAL_COMPLETE || res==Q3DGlobals.getSS().MSG_PAL_LOGINFINISH ){
								// Binding uses the platform name reported by the callback, not the
								// name of the tapped row.
								processBinding(platform);
							}
						}
					});
				}
				else{
					processBinding(platname);
				}
		    }
		});
		
		//-------------------------------------------------------
		Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.LOGIN);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//	Pop the binding dialog for the platform
	private void processBinding(String platname){
		Q3DGlobals.Log("d", "In processBinding()");
		Q3DGlobals.showBindingDialog(this, platname, new Q3DGlobals.CBSNBindRes() {
			@Override
			public void onBindConfirm() {
				Q3DGlobals.showToast(null, "Binding !!!");
				// If the check fails, the screen stays open and mStatusLogin is left unchanged.
				if( Q3DGlobals.checkSNBinding()==true ){	
					ActivityMenuSetLogin.this.setResult(Q3DGlobals.RESULT.BINDOK.toInt());
					ActivityMenuSetLogin.this.finish();
				}
			}
			@Override
			public void onBindCancel() {
				Q3DGlobals.showToast(null, "No Bind...");
				// Returning to STATE_NORMAL lets the back button close the screen at once.
				mStatusLogin = STATE_NORMAL;
			}
		});
	}
	
	//=======================================================================
	//	ListViewAdapter for display
	//=======================================================================
	private class LoginAdapter extends BaseAdapter {
		
		private Context mContext = null;
		private List<Map<String, Object>> mItems = null;
		
		public LoginAdapter(Context context){
			mContext = context;
		}
		
		//	The view displayed in each cell
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if( v==null ){
				String vsName = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(vsName);
				v = vi.inflate(R.layout.cell_item_preview, null);
				holder = new ViewHolder();
				holder.check = (ImageView)v.findViewById(R.id.pvcheck);
				v.setTag(holder);
			}
			else{
				holder = (ViewHolder)v.getTag();
			}
			return v;
		}
		class ViewHolder{
			protected String platname;
			protected int position;
			protected ImageView check;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

	}


}
