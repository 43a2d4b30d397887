/*
 * Builds the avatar-customizing panel: a row of tab buttons above a two-row horizontal grid that
 * shows hair, glasses, facial, motion, skin or backdrop items, plus a separate store grid. Each of
 * the six item adapters is filled from FlyJNILib queries by its refresh method. A click reads the
 * item's ID from the showing adapter, tells FlyJNILib to apply it and moves the check mark. Which
 * adapter a click belongs to is read from a type string that each adapter's getView stores on the
 * grid. The store tab runs a background check and then rebuilds its list on mMsgHandler's thread,
 * which also closes the progress dialog; AddNewBackdrop turns an image file into a backdrop with a
 * thumbnail and appends it.
 */
package com.ixveza.insta3d;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewPanelContent extends FrameLayout {
	private final int     REQUEST_CAMERA   = 10;
	/**
	 * Tab codes passed to changeTab. Any value outside these seven falls through its switch and
	 * changes nothing.
	 */
	private final int     TAB_HAIR         = 1;
	private final int     TAB_GLASSES      = 2;
	private final int     TAB_FACE         = 3;
	private final int     TAB_MOTION       = 4;
	private final int     TAB_CLOTHES      = 5;
	private final int     TAB_BACKDROP     = 6;
	private final int     TAB_PURCHASE     = 7;
	/**
	 * Message codes for mMsgHandler: NOTIFY makes the purchase grid redraw from its adapter, and
	 * REFRESH_OK closes the store progress dialog.
	 */
	private final int     MSG_PURCHASE_NOTIFY = 1; 
	private final int     MSG_PURCHASE_REFRESH_OK = 2;
	
	private Context       mContext 		     = null;
	private View          mView		 	     = null;
	private LinearLayout  mBtnLayout	     = null;
	private LinearLayout  mLLAccessory       = null;
	private LinearLayout  mLLPurchase        = null;
	private TwoWayGridView  mListAccessory  = null; 
	private TwoWayGridView  mListPurchase   = null;
	private ImageButton   mBtnHair	         = null;
	private ImageButton   mBtnGlasses        = null;
	private ImageButton   mBtnFacial         = null;
	private ImageButton   mBtnMotion         = null;
	private ImageButton   mBtnSkin		     = null;
	private ImageButton   mBtnBD             = null;
	private ImageButton   mBtnPurchase       = null;
    private Handler       mMsgHandler        = null;
    private ProgressDialog mProgressDialog   = null;
        
	/**
	 * Holds the sum of the accessory grid's and the button bar's declared layout heights, set at
	 * the end of the constructor. The 100 applies only until then.
	 */
	private int           mContentHeight     = 100;
	private HairAdapter    mHairAdapter    = null;
	private GlassesAdapter mGlassesAdapter = null;
	private FacialAdapter  mFacialAdapter  = null;
	private MotionAdapter  mMotionAdapter  = null;
	private SkinAdapter    mSkinAdapter    = null;
	private BackdropAdapter mBackdropAdapter = null;
	private PurchaseAdapter mPurchaseAdapter = null;
    /**
     * Last clicked position in the accessory grid, whichever tab was showing, or -1 before any
     * click or refresh. It is not reset when the tab changes, and it is only written and logged
     * here.
     */
    private int            mCurPosition      = -1;
	/**
	 * View whose background setSelectedItemColor last highlighted, so the next call can clear it.
	 */
	private View           mPreSelectedView  = null;
	
	/**
	 * Callback run when the camera entry of the backdrop tab is clicked. The click handler calls
	 * it without a null check, so it must be set before the backdrop list can be shown.
	 */
	public interface CBBDCamera {
		public void call();
	}
    private CBBDCamera mCBBDCamera = null;
    
    public void setCBBDCamera(CBBDCamera cb) {
    	mCBBDCamera = cb;
    }
    
    /**
     * Rebuilds the six accessory lists from FlyJNILib. The purchase list is not touched here; it
     * is rebuilt only by refreshPurchaseList.
     */
    public void onRefresh(){
    	refreshHairList();
    	refreshGlassesList();
    	refreshFacialList();
    	refreshMotionList();
    	refreshSkinList();
    	refreshBackdropList();
    	
    	// Gives mCurPosition a first value only when nothing was clicked yet and the hair list is
    	// not empty; an empty hair list leaves it at -1.
    	if (mCurPosition == -1) {
    		if(mHairAdapter.getCount()>0){
    			mCurPosition = 0;
    		}
    	}
    }
    /**
     * Clears and refills the hair adapter from the native hair table, marking the entry whose ID
     * equals the current hair ID. A null result or a failed icon load skips that index, so adapter
     * positions can be fewer than native indices; clicks read the ID back from the adapter, not a
     * native index.
     */
    private void refreshHairList(){
		mHairAdapter.removeAll();
     	
        String curHairUniqID = FlyJNILib.GetCurrentHairUniqID();
        int numMax = FlyJNILib.GetMaxNumHairData();
        Log.d("Panel =====", "Refresh Hair List (" + numMax + ")");
        for(int idx=0; idx<numMax; idx++){
        	// A fresh holder is passed in and the returned reference is used; a null return means
        	// that index yields no entry.
        	JNIFaceData data = new JNIFaceData();
        	data = FlyJNILib.GetHairDataByIndex(data, idx);
        	if(data != null){
        		boolean beSelected = false;
        		if(data.uniqID.equals(curHairUniqID))
        			beSelected = true;
    			Log.d("Panel =====", "In Hair onRefresh() " + data.uniqID + " " + data.name + " " + beSelected);
        		// The "NONE" entry has no icon named after its ID, so it loads H_Q3_Hr_none_T.png
        		// instead; every other entry loads its icon from its own ID.
        		if(data.uniqID.equals("NONE"))
        			mHairAdapter.addItem(data.uniqID, "H_Q3_Hr_none", beSelected);
        		else
        			mHairAdapter.addItem(data.uniqID, data.uniqID, beSelected);
        	}
        }
    }
    /**
     * Same rebuild as refreshHairList, reading the native glasses table and the current glasses
     * ID.
     */
    private void refreshGlassesList(){
    	mGlassesAdapter.removeAll();
    	
        String curGlassesUniqID = FlyJNILib.GetCurrentGlassesUniqID();
        int numMax = FlyJNILib.GetMaxNumGlassesData();
        Log.d("Panel =====", "Refresh Glasses List (" + numMax + ")");
        for(int idx=0; idx<numMax; idx++){
        	JNIFaceData data = new JNIFaceData();
        	data = FlyJNILib.GetGlassesDataByIndex(data, idx);
        	if(data != null){
        		boolean beSelected = false;
        		if(data.uniqID.equals(curGlassesUniqID))
        			beSelected = true;
    			Log.d("Panel =====", "In Glasses onRefresh() " + data.uniqID + " " + data.name + " " + beSelected);
    			// As for hair, the "NONE" glasses entry uses the B_Q3_Acc_none icon instead of one
    			// named after its ID.
    			if(data.uniqID.equals("NONE"))
        			mGlassesAdapter.addItem(data.uniqID, "B_Q3_Acc_none", beSelected);
        		else
        			mGlassesAdapter.addItem(data.uniqID, data.uniqID, beSelected);
        	}
        }
    }
    /**
     * Rebuilds the facial list from the native face-motion table. The name passed to addItem is
     * not used by FacialAdapter, which builds the icon path from the ID.
     */
    private void refreshFacialList(){
    	mFacialAdapter.removeAll();
    	
        String curFacialUniqID = FlyJNILib.GetCurrentFacialUniqID();
        int numMax = FlyJNILib.GetMaxNumFaceMotionData();
        Log.d("Panel =====", "Refresh Facial List (" + numMax + ")");
        for(int idx=0; idx<numMax; idx++){
        	JNIFaceData data = new JNIFaceData();
        	data = FlyJNILib.GetFaceMotionDataByIndex(data, idx);
        	if(data != null){
        		boolean beSelected = false;
        		if(data.uniqID.equals(curFacialUniqID))
        			beSelected = true;
    			Log.d("Panel =====", "In Facial onRefresh() " + data.uniqID + " " + data.name + " " + beSelected);
        		mFacialAdapter.addItem(data.uniqID, data.name, beSelected);
        	}
        }    	
    }
    /**
     * Rebuilds the motion list from the native motion table; as with facial entries, the icon
     * comes from the ID, not the name.
     */
    private void refreshMotionList(){
    	mMotionAdapter.removeAll();
    	
        String curMotionUniqID = FlyJNILib.GetCurrentMotionUniqID();
        int numMax = FlyJNILib.GetMaxNumMotionData();
        Log.d("Panel =====", "Refresh Motion List (" + numMax + ")");
        for(int idx=0; idx<numMax; idx++){
        	JNIFaceData data = new JNIFaceData();
        	data = FlyJNILib.GetMotionDataByIndex(data, idx);
        	if(data != null){
        		boolean beSelected = false;
        		if(data.uniqID.equals(curMotionUniqID))
        			beSelected = true;
    			Log.d("Panel =====", "In Motion onRefresh() " + data.uniqID + " " + data.name + " " + beSelected);
        		mMotionAdapter.addItem(data.uniqID, data.name, beSelected);
        	}
        }    	
    }
    /**
     * Rebuilds the skin list from the native skin table; the icon comes from the ID, not the name.
     */
    private void refreshSkinList(){
    	mSkinAdapter.removeAll();
    	
        String curSkinUniqID = FlyJNILib.GetCurrentSkinUniqID();
        int numMax = FlyJNILib.GetMaxNumSkinData();
        Log.d("Panel =====", "Refresh Skin List (" + numMax + ")");
        for(int idx=0; idx<numMax; idx++){
        	JNIFaceData data = new JNIFaceData();
        	data = FlyJNILib.GetSkinDataByIndex(data, idx);
        	if(data != null){
        		boolean beSelected = false;
        		if(data.uniqID.equals(curSkinUniqID))
        			beSelected = true;
    			Log.d("Panel =====", "In Skin onRefresh() " + data.uniqID + " " + data.name + " " + beSelected);
        		mSkinAdapter.addItem(data.uniqID, data.name, beSelected);
        	}
        }    	
    }
    /**
     * Rebuilds the backdrop list. When present, the camera entry is added first and sits at
     * position 0, so every backdrop entry is then one position further along.
     */
    private void refreshBackdropList(){
    	mBackdropAdapter.removeAll();
    	
    	// The camera entry is added only while the current avatar ID is non-empty. The item click
    	// handler knows it by its "camera" ID.
    	if(!FlyJNILib.GetCurrentAvatarUniqID().equals("")){
			mBackdropAdapter.addItem("camera", "camera", false);
    	}
    	
        // The current ID is read once before the loop, and exactly the entries equal to it get the
        // check mark.
        String curBackdropUniqID = FlyJNILib.GetCurrentBackdropUniqID();
        Q3DGlobals.Log("d", "Current Backdrop ID: " + curBackdropUniqID);
        int numMax = FlyJNILib.GetMaxNumBackdropData();
        Log.d("Panel =====", "Refresh Backdrop List (" + numMax + ")");
        for(int idx=0; idx<numMax; idx++){
        	JNIFaceData data = new JNIFaceData();
        	data = FlyJNILib.GetBackdropDataByIndex(data, idx);
        	if(data != null){
        		boolean beSelected = false;
        		if(data.uniqID.equals(curBackdropUniqID))
        			beSelected = true;
    			Log.d("Panel =====", "In Backdrop onRefresh() " + data.uniqID + " " + data.name + " " + beSelected);
        		mBackdropAdapter.addItem(data.uniqID, data.name, beSelected);
        	}
        }    	
    }
    /**
     * Called from the store-check worker thread. The list is rebuilt on mMsgHandler's thread, the
     * one the grid reads it on. PurchaseAdapter.addItem and removeAll do not notify the grid
     * themselves, so each change is followed by a message that lets mMsgHandler call
     * notifyDataSetChanged.
     */
    public void refreshPurchaseList(){
    	mMsgHandler.post(new Runnable() {
    		public void run() {
		    	mPurchaseAdapter.removeAll();
				// This runnable itself runs on mMsgHandler's thread, so this message and the ones
				// below are handled only after the whole rebuild has finished.
				mMsgHandler.sendEmptyMessage(MSG_PURCHASE_NOTIFY);

		        // The store count and each entry come from FlyJNILib after the check loop has
		        // ended; a count of zero leaves the list empty.
		        int num = FlyJNILib.GetStoreDataCurrentNumber();
		        Log.d("Panel =====", "Refresh Purchase List (" + num + ")");
		        for(int i=0; i<num; i++){
		        	JNIStoreData data = new JNIStoreData();
		        	data = FlyJNILib.GetCurrentStoreDataByIndex(data, i);
		        	if(data != null){
		    			Log.d("Panel =====", "In Purchase onRefresh() " + data.pID + " " + data.nItems + " " + data.bePurchased + " " + data.beCurrentSale);
		    			// The stored ID is the store index as text, e.g. "0" for the first entry;
		    			// the click handler later sends it as the "name" extra. A failed icon load
		    			// skips the entry, but the notify message is still sent.
		    			mPurchaseAdapter.addItem(String.valueOf(i), data.pID);
		    			mMsgHandler.sendEmptyMessage(MSG_PURCHASE_NOTIFY);
		            }
		        }
    		}
    	});
    }
	
	/**
	 * Builds the view tree, wires the tab buttons and both grids, and creates mMsgHandler.
	 * mMsgHandler is assigned after the listeners are set, which works because those listeners
	 * only run after construction has finished.
	 */
	public ViewPanelContent(Context context) {
		super(context);
		
		mContext = context;
		// Inflating with a null parent drops the root element's layout attributes, so the root
		// takes FrameLayout's default parameters when added.
		mView = LayoutInflater.from(getContext()).inflate(R.layout.view_panelcontent, null);		
		addView(mView);

		mBtnLayout = (LinearLayout)mView.findViewById(R.id.mBtnLL);
		// Each tab button only calls changeTab with its code; the purchase button also checks the
		// network and starts a store check.
		mBtnHair= (ImageButton)mView.findViewById(R.id.btn_panel_hair);
		mBtnHair.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				changeTab(TAB_HAIR);
			}
		});
		
		mBtnGlasses = (ImageButton)mView.findViewById(R.id.btn_panel_glasses);
		mBtnGlasses.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				changeTab(TAB_GLASSES);
			}
		});
		
		mBtnFacial = (ImageButton)mView.findViewById(R.id.btn_panel_facial);
		mBtnFacial.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				changeTab(TAB_FACE);
			}
		});
		
		mBtnMotion = (ImageButton)mView.findViewById(R.id.btn_panel_motion);
		mBtnMotion.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				changeTab(TAB_MOTION);
			}
		});
		
		mBtnSkin= (ImageButton)mView.findViewById(R.id.btn_panel_skin);
		mBtnSkin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				changeTab(TAB_CLOTHES);
			}
		});

		mBtnBD = (ImageButton)mView.findViewById(R.id.btn_panel_bg);
		mBtnBD.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				changeTab(TAB_BACKDROP);
			}
		});
		
		mBtnPurchase= (ImageButton)mView.findViewById(R.id.btn_panel_purchase);
		mBtnPurchase.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
		        // Without a network the click returns here, so the tab, dialog and store check are
		        // left untouched.
		        if ( !Q3DGlobals.checkNetwork("No Network Detected") )
		            return;
		        
				changeTab(TAB_PURCHASE);
				// The dialog is shown before the worker starts, and REFRESH_OK closes it once the
				// list has been rebuilt.
				showProgressDialog("Store Checking...");
				
				// The store check is polled off the UI thread so the dialog stays responsive while
				// Q3DGlobals.IsStoreCheck reports it still running.
				new Thread() {
					public void run() {
				   		Q3DGlobals.startCheckStore();
						// Polls every 30 ms until the check ends. An interruption is only printed,
						// and the loop keeps waiting.
						while (Q3DGlobals.IsStoreCheck()) {
							try {
								sleep(30);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Runs once the check loop has ended and before the purchase list is
						// rebuilt.
						Q3DGlobals.extractSD2FaceClient();
						refreshPurchaseList();
						// Posted after the rebuild that refreshPurchaseList posts. The handler's
						// queue is first in, first out, so the dialog closes only after the list
						// is rebuilt.
						mMsgHandler.sendEmptyMessage(MSG_PURCHASE_REFRESH_OK);
					}
				}.start();		
			}
			
		});
		
		// Initial state matches the hair adapter attached to the grid below. The purchase button's
		// state is not set here.
		mBtnHair.setSelected(true);
		mBtnGlasses.setSelected(false);
		mBtnFacial.setSelected(false);
		mBtnMotion.setSelected(false);
		mBtnSkin.setSelected(false);
		mBtnBD.setSelected(false);

		mHairAdapter = new HairAdapter(context, mView);
		mGlassesAdapter = new GlassesAdapter(context, mView);
		mFacialAdapter = new FacialAdapter(context, mView);
		mMotionAdapter = new MotionAdapter(context, mView);
		mSkinAdapter = new SkinAdapter(context, mView);
		mBackdropAdapter = new BackdropAdapter(context, mView);
		
		mLLAccessory = (LinearLayout)mView.findViewById(R.id.llAccessoryList);
		mListAccessory = (TwoWayGridView) mView.findViewById(R.id.viewer_assessorylist); 
		// Two rows scrolling horizontally. The one grid is shared by all six accessory tabs;
		// changeTab swaps its adapter.
		mListAccessory.setNumRows(2);
		mListAccessory.setScrollDirectionPortrait(TwoWayGridView.SCROLL_HORIZONTAL);
		mListAccessory.setAdapter(mHairAdapter);
		// Dispatches by the type string that the current adapter's getView put on the grid, then
		// uses that adapter's ID for the position to apply the change natively and move the check
		// mark.
		mListAccessory.setOnItemClickListener(new TwoWayGridView.OnItemClickListener(){
			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View view, int position,long id) {
				mCurPosition = position;
				Q3DGlobals.Log("d", "mCurPosition = " + mCurPosition);
				// The tag is set only when a cell is inflated, so the branch taken depends on
				// which adapter last created a cell in this grid.
				String type = (String)parent.getTag();
				String uniqID = null;
				if(type.equals("Hair")){
					uniqID = mHairAdapter.getItemUID(position);
					Q3DGlobals.sendGGA("user_action",  "hair_change", uniqID, 1);
					FlyJNILib.ChangeHair(uniqID);	
					mHairAdapter.setItemSelected(position);
					// The preview refresh flag is raised for hair, glasses, motion, skin and
					// backdrop changes; the facial branch does not raise it.
					Q3DGlobals.setNeedRefreshPreview(true);
				}else if(type.equals("Glasses")){
					uniqID = mGlassesAdapter.getItemUID(position);
					Q3DGlobals.sendGGA("user_action",  "glasses_change", uniqID, 1);
					FlyJNILib.ChangeGlasses(uniqID);
					mGlassesAdapter.setItemSelected(position);
					Q3DGlobals.setNeedRefreshPreview(true);
				}else if(type.equals("Facial")){
					uniqID = mFacialAdapter.getItemUID(position);
					Q3DGlobals.sendGGA("user_action",  "facial_change", uniqID, 1);
					FlyJNILib.ChangeFaceMotion(uniqID);
					mFacialAdapter.setItemSelected(position);
				}else if(type.equals("Motion")){
					uniqID = mMotionAdapter.getItemUID(position);
					Q3DGlobals.sendGGA("user_action",  "motion_change", uniqID, 1);	
					FlyJNILib.ChangeMotion(uniqID);
					mMotionAdapter.setItemSelected(position);
					Q3DGlobals.setNeedRefreshPreview(true);
				}else if(type.equals("Skin")){
					uniqID = mSkinAdapter.getItemUID(position);
					Q3DGlobals.sendGGA("user_action",  "skin_change", uniqID, 1);		
					FlyJNILib.ChangeSkin(uniqID);
					mSkinAdapter.setItemSelected(position);
					Q3DGlobals.setNeedRefreshPreview(true);
				}else if(type.equals("Backdrop")){
					// The camera entry opens the camera through mCBBDCamera and does not change
					// the backdrop.
					if(mBackdropAdapter.getItemUID(position).equals("camera")){
						mCBBDCamera.call();
					}else{
						uniqID = mBackdropAdapter.getItemUID(position);
						Q3DGlobals.sendGGA("user_action",  "backdrop_change", uniqID, 1);		
						FlyJNILib.ChangeBackdrop(uniqID);
						mBackdropAdapter.setItemSelected(position);
						Q3DGlobals.setNeedRefreshPreview(true);
					}
				}
			}
		});
		
		// Returning true marks the long press as handled, so it does nothing further.
		mListAccessory.setLongClickable(true);
		mListAccessory.setOnItemLongClickListener(new TwoWayGridView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(TwoWayAdapterView<?> parent, View view, int position,long id) {
				return true;
			}
		});	
		
		mLLPurchase = (LinearLayout)mView.findViewById(R.id.llPurchaseList);
		// Found through this panel rather than mView; both work because mView is this panel's only
		// child.
		mListPurchase = (TwoWayGridView)findViewById(R.id.viewer_purchaselist);
		mListPurchase.setScrollDirectionPortrait(TwoWayGridView.SCROLL_HORIZONTAL);
		mPurchaseAdapter = new PurchaseAdapter(context, mView);
		mListPurchase.setAdapter(mPurchaseAdapter);
		mListPurchase.setOnItemClickListener(new TwoWayGridView.OnItemClickListener(){
			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View view, int position,long id) {
				Q3DGlobals.Log("d", "Purchase position = " + position);
				String type = (String)parent.getTag();
				// The cell's holder carries the ID and product ID that PurchaseAdapter.getView
				// bound to it. The ID is the store index as text.
				PurchaseAdapter.ViewHolder holder = (PurchaseAdapter.ViewHolder)view.getTag();
				if(type.equals("Purchase")){
					Q3DGlobals.Log("d", "Open Purchase: " + holder.pID);
					Intent purchase = new Intent(Q3DGlobals.getMainActivity(), ActivityPurchase.class);
					purchase.putExtra("name", holder.uniqID);
					purchase.putExtra("pid", holder.pID);
					// Started from the main activity with its purchase request code, so that
					// activity receives the result.
					Q3DGlobals.getMainActivity().startActivityForResult(purchase, Q3DGlobals.REQUEST.REQUEST_PURCHASE.toInt());
					Q3DGlobals.Log("d", "Waiting for Open...");
				}
			}
		});	
		
		// Created with no Looper argument, so it runs on the thread that builds the panel. The
		// store worker posts the list rebuild and both message codes here.
		mMsgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what) {
				case MSG_PURCHASE_NOTIFY:
					mPurchaseAdapter.notifyDataSetChanged();
					break;
				case MSG_PURCHASE_REFRESH_OK:		
					closeProgressDialog();
					break;
				}
			}
		};		
		
		Q3DGlobals.RegisterPanel(this);
		
		// Uses the declared layout heights rather than measured ones, so the value is available
		// before the first layout pass.
		LinearLayout.LayoutParams lp;
		lp = (LinearLayout.LayoutParams)mListAccessory.getLayoutParams();
		mContentHeight = lp.height;
		lp = (LinearLayout.LayoutParams)mBtnLayout.getLayoutParams();
		mContentHeight += lp.height;
	}

	/**
	 * Swaps the shared accessory grid's adapter and sets exactly one tab button selected.
	 * INVISIBLE hides a list while keeping its space in the layout.
	 */
	public void changeTab(int tab){
		switch(tab){
		case TAB_HAIR:
			mListAccessory.setAdapter(mHairAdapter);
			mLLAccessory.setVisibility(View.VISIBLE);
			mLLPurchase.setVisibility(View.INVISIBLE);
			mBtnHair.setSelected(true);
			mBtnGlasses.setSelected(false);
			mBtnFacial.setSelected(false);
			mBtnMotion.setSelected(false);
			mBtnSkin.setSelected(false);
			mBtnBD.setSelected(false);
			mBtnPurchase.setSelected(false);
			break;
		case TAB_GLASSES:
			mListAccessory.setAdapter(mGlassesAdapter);
			mLLAccessory.setVisibility(View.VISIBLE);
			mLLPurchase.setVisibility(View.INVISIBLE);
			mBtnHair.setSelected(false);
			mBtnGlasses.setSelected(true);
			mBtnFacial.setSelected(false);
			mBtnMotion.setSelected(false);
			mBtnSkin.setSelected(false);
			mBtnBD.setSelected(false);
			mBtnPurchase.setSelected(false);
			break;
		case TAB_FACE:
			mListAccessory.setAdapter(mFacialAdapter);
			mLLAccessory.setVisibility(View.VISIBLE);
			mLLPurchase.setVisibility(View.INVISIBLE);
			mBtnHair.setSelected(false);
			mBtnGlasses.setSelected(false);
			mBtnFacial.setSelected(true);
			mBtnMotion.setSelected(false);
			mBtnSkin.setSelected(false);
			mBtnBD.setSelected(false);
			mBtnPurchase.setSelected(false);
			break;
		case TAB_MOTION:
			mListAccessory.setAdapter(mMotionAdapter);
			mLLAccessory.setVisibility(View.VISIBLE);
			mLLPurchase.setVisibility(View.INVISIBLE);
			mBtnHair.setSelected(false);
			mBtnGlasses.setSelected(false);
			mBtnFacial.setSelected(false);
			mBtnMotion.setSelected(true);
			mBtnSkin.setSelected(false);
			mBtnBD.setSelected(false);
			mBtnPurchase.setSelected(false);
			break;
		case TAB_CLOTHES:
			mListAccessory.setAdapter(mSkinAdapter);
			mLLAccessory.setVisibility(View.VISIBLE);
			mLLPurchase.setVisibility(View.INVISIBLE);
			mBtnHair.setSelected(false);
			mBtnGlasses.setSelected(false);
			mBtnFacial.setSelected(false);
			mBtnMotion.setSelected(false);
			mBtnSkin.setSelected(true);
			mBtnBD.setSelected(false);
			mBtnPurchase.setSelected(false);
			break;
		case TAB_BACKDROP:
			mListAccessory.setAdapter(mBackdropAdapter);
			mLLAccessory.setVisibility(View.VISIBLE);
			mLLPurchase.setVisibility(View.INVISIBLE);
			mBtnHair.setSelected(false);
			mBtnGlasses.setSelected(false);
			mBtnFacial.setSelected(false);
			mBtnMotion.setSelected(false);
			mBtnSkin.setSelected(false);
			mBtnBD.setSelected(true);
			mBtnPurchase.setSelected(false);
			break;
		case TAB_PURCHASE:
			// The purchase tab only swaps visibility; the accessory grid keeps its last adapter
			// while hidden.
			mLLAccessory.setVisibility(View.INVISIBLE);
			mLLPurchase.setVisibility(View.VISIBLE);
			mBtnHair.setSelected(false);
			mBtnGlasses.setSelected(false);
			mBtnFacial.setSelected(false);
			mBtnMotion.setSelected(false);
			mBtnSkin.setSelected(false);
			mBtnBD.setSelected(false);
			mBtnPurchase.setSelected(true);
			break;
		}
	}
	
	/**
	 * Turns an image file into a new backdrop: it saves a crop scaled to the viewer in Directories
	 * and a 64-pixel thumbnail in Icons, registers the backdrop natively, applies it and appends
	 * it to the list with the check mark.
	 */
	public void AddNewBackdrop(String filepathname) {
		
		Q3DGlobals.showToast(null, filepathname);

		// Create Unique name from Current Time
    	SimpleDateFormat sdf = new SimpleDateFormat("'BD'yyyyMMddHHmmss");
    	String uniqID = sdf.format(Calendar.getInstance().getTime());
    	
    	// Copy to Data Path
	    try {
	    	// Input BMP
	    	FileInputStream fis = new FileInputStream(new File(filepathname));
			Bitmap oriBmp = BitmapFactory.decodeStream(fis);
			fis.close();
			// Cropped to the viewer's aspect ratio; a 1080 by 1920 viewer gives 1080 / 1920 =
			// 0.5625.
			Bitmap cutBmp = Q3DGlobals.ImageCutRatio(oriBmp, (float)Q3DGlobals.getViewerWidth() / (float)Q3DGlobals.getViewerHeight());
			
			// Backdrop
			float factor = Q3DGlobals.calculateInSampleSizeF(cutBmp.getHeight(), cutBmp.getWidth(), Q3DGlobals.getViewerHeight(), Q3DGlobals.getViewerWidth(), false);
			Bitmap resizeBmp = Q3DGlobals.resizeBitmap(cutBmp, factor);
			// The full backdrop goes under Directories, named after the new ID.
			String newFilepathname = Q3DGlobals.getString(R.string.dataPath) + "/Directories/" + uniqID + ".png";
			File saveFile = new File(newFilepathname);
			FileOutputStream outStream = new FileOutputStream(saveFile);
			resizeBmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
	    	outStream.close();
	    	
	    	// Backdrop Thumb
			factor = Q3DGlobals.calculateInSampleSizeF(resizeBmp.getHeight(), resizeBmp.getWidth(), 64, 64, true);
	    	Bitmap resizeBmp2 = Q3DGlobals.resizeBitmap(resizeBmp, factor);
			// The "_T.png" name under Icons is the file BackdropAdapter.addItem loads for this ID.
			newFilepathname = Q3DGlobals.getString(R.string.dataPath) + "/Icons/" + uniqID + "_T.png";
			saveFile = new File(newFilepathname);
			outStream = new FileOutputStream(saveFile);
			resizeBmp2.compress(Bitmap.CompressFormat.PNG, 100, outStream);
	    	outStream.close();

	    } catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
	    } catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// Registered natively before it is applied, then added to the list.
		FlyJNILib.AddNewBackdrop(uniqID);
		FlyJNILib.ChangeBackdrop(uniqID);
		// Added already checked; setItemSelected on the last position then clears the check on
		// every other entry.
		mBackdropAdapter.addItem(uniqID, uniqID, true);
		mBackdropAdapter.setItemSelected(mBackdropAdapter.getCount()-1);		
	}
	
	/**
	 * Returns the height summed in the constructor, in the units of the declared layout heights.
	 */
	public int getContentHeight(){
		return mContentHeight;
	}
	
	/**
	 * Clears the previous view's highlight to transparent and paints the new one light gray. The
	 * view must not be null, since it is used without a check.
	 */
	public void setSelectedItemColor(View view) {
		if (mPreSelectedView != null)
			mPreSelectedView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		
		mPreSelectedView = view;
		mPreSelectedView.setBackgroundColor(Color.argb(255, 200, 200, 200));
	}
	
	/**
	 * Reuses an existing dialog and only changes its message. With a null context nothing is
	 * shown.
	 */
	private void showProgressDialog(String msg) {
        if (mContext != null) {
            if (mProgressDialog == null)
                mProgressDialog = new ProgressDialog(mContext);
            
            mProgressDialog.setMessage(msg);
            mProgressDialog.setCanceledOnTouchOutside(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
	}
	/**
	 * Dropping the reference makes the next showProgressDialog create a fresh dialog; a second
	 * call does nothing.
	 */
	private void closeProgressDialog() {
	    if (mProgressDialog != null) {
	        mProgressDialog.dismiss();
	        mProgressDialog = null;
	    }
	}
	
	/**
	 * Each item is a map holding "id", "thumb" (decoded icon) and "beSelected". At most one entry
	 * is checked once setItemSelected has run; refreshes mark whichever entries match the current
	 * ID.
	 */
	private class HairAdapter extends BaseAdapter {
	    private Context mContext = null;
	    private List<Map<String, Object>> mItems = new ArrayList<Map<String,Object>>();
	    
	    public HairAdapter(Context context, View view) {
	        mContext = context;
	    }

        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                Log.d("Panel =====", "Generate New View at Position " + position);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_item_assessory, null);
                
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.thumb = (ImageView)view.findViewById(R.id.itemlist_thumb);
                viewHolder.check = (ImageView)view.findViewById(R.id.itemlist_check);
                
                // Tags the grid with this adapter's type for the shared click listener; this
                // happens only when a new cell is inflated, not when one is reused.
                parent.setTag("Hair");
                view.setTag(viewHolder);
            }
            
            ViewHolder holder = (ViewHolder)view.getTag();
            // The holder is rebound on every call, because reused cells arrive with the previous
            // position's data.
            holder.position = position;
            holder.uniqID = getItemUID(position);
            
            Bitmap bitmap = getItemThumb(position);
            // The cell shows a bitmap made from the stored thumbnail rather than the stored object
            // itself.
            holder.thumb.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()));

            // The check image stays in the layout either way; INVISIBLE only hides it.
            if(getItemSelected(position)){
            	holder.check.setVisibility(View.VISIBLE);
            }else{
            	holder.check.setVisibility(View.INVISIBLE);
            }
            return view;
        }
	    
        class ViewHolder {
	        protected int    position;
	        protected String uniqID;
	        protected ImageView thumb;
	        protected ImageView check;
	    }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @SuppressWarnings("unchecked")
		@Override
        public HashMap<String, Object> getItem(int position) {
            return (HashMap<String, Object>)mItems.get(position);
        }
        
        public String getItemUID(int position) {
            // Throws on a position outside the list, as ArrayList.get does.
            return getItem(position).get("id").toString();
        }

        public Bitmap getItemThumb(int position) {
            return (Bitmap)getItem(position).get("thumb");
        }

        public boolean getItemSelected(int position) {
            // Unboxes the flag that addItem always stores.
            return (Boolean)getItem(position).get("beSelected");
        }
        /**
         * Checks exactly the given position and unchecks all others; for position 2 of 5, entry 2
         * becomes true and entries 0, 1, 3 and 4 false. An out-of-range position such as -1
         * unchecks everything and skips the redraw.
         */
        public void setItemSelected(int position) {
        	boolean needNotify = false;
        	for(int i=0; i<getCount(); i++){
        		if(i == position){
        			getItem(i).put("beSelected", true);
        			needNotify = true;
        		}else{
        			getItem(i).put("beSelected", false);
        		}
        	}
        	if(needNotify){
        		notifyDataSetChanged();
        	}
        }
	    
	    /**
	     * Loads Icons/<name>_T.png under the data path. On an I/O failure it returns false and
	     * adds nothing; on success the entry is appended and the grid is notified once per item.
	     */
	    public boolean addItem(String uniqID, String name, boolean beSelected) {
	        String tmp;
	        tmp = name + "_T.png";
 
	        Bitmap bitmap = null;
	        String filepathname = mContext.getString(R.string.dataPath) + "/Icons/" + tmp;
	        try {
	        	FileInputStream fis = Q3DGlobals.getIconFIS(filepathname);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    	
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id",   uniqID);
            item.put("thumb", bitmap);
            item.put("beSelected", beSelected);
            
            mItems.add(item);
            
            notifyDataSetChanged();
            
	    	return true;
	    }
	    
	        
	    /**
	     * A negative index is ignored; an index at or past the end throws from ArrayList.remove.
	     */
	    public void remove(int index) {
	        if(index>=0){
	        	mItems.remove(index);
	        	notifyDataSetChanged();
	        }
	    }
	    
	    /**
	     * Empties the list and redraws the grid as empty.
	     */
	    public void removeAll() {
	        mItems.clear();
	        notifyDataSetChanged();
	    }
	}     
	
	/**
	 * Same as HairAdapter, except the grid tag is "Glasses".
	 */
	private class GlassesAdapter extends BaseAdapter {
	    private Context mContext = null;
	    private List<Map<String, Object>> mItems = new ArrayList<Map<String,Object>>();
	    
	    public GlassesAdapter(Context context, View view) {
	        mContext = context;
	    }

        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                Log.d("Panel =====", "Generate New View at Position " + position);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_item_assessory, null);
                
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.thumb = (ImageView)view.findViewById(R.id.itemlist_thumb);
                viewHolder.check = (ImageView)view.findViewById(R.id.itemlist_check);
                
                parent.setTag("Glasses");
                view.setTag(viewHolder);
            }
            
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.position = position;
            holder.uniqID = getItemUID(position);
            
            Bitmap bitmap = getItemThumb(position);
            holder.thumb.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()));
            
            if(getItemSelected(position)){
            	holder.check.setVisibility(View.VISIBLE);
            }else{
            	holder.check.setVisibility(View.INVISIBLE);
            }
            return view;
        }
	    
        class ViewHolder {
	        protected int    position;
	        protected String uniqID;
	        protected ImageView thumb;
	        protected ImageView check;
	    }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @SuppressWarnings("unchecked")
		@Override
        public HashMap<String, Object> getItem(int position) {
            return (HashMap<String, Object>)mItems.get(position);
        }
 
        public String getItemUID(int position) {
            return getItem(position).get("id").toString();
        }

        public Bitmap getItemThumb(int position) {
            return (Bitmap)getItem(position).get("thumb");
        }

        public boolean getItemSelected(int position) {
            return (Boolean)getItem(position).get("beSelected");
        }
        public void setItemSelected(int position) {
        	boolean needNotify = false;
        	for(int i=0; i<getCount(); i++){
        		if(i == position){
        			getItem(i).put("beSelected", true);
        			needNotify = true;
        		}else{
        			getItem(i).put("beSelected", false);
        		}
        	}
        	if(needNotify){
        		notifyDataSetChanged();
        	}
        }
	    
	    public boolean addItem(String uniqID, String name, boolean beSelected) {
	        String tmp;
	        tmp = name + "_T.png";
	        
	        Bitmap bitmap = null;
	        String filepathname = mContext.getString(R.string.dataPath) + "/Icons/" + tmp;
			try {
				FileInputStream fis = Q3DGlobals.getIconFIS(filepathname);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    	
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id",   uniqID);
            item.put("thumb", bitmap);
            item.put("beSelected", beSelected);
            
            mItems.add(item);
            
            notifyDataSetChanged();
            
	    	return true;
	    }
	    
	        
	    public void remove(int index) {
	        if(index>=0){
	        	mItems.remove(index);
	        	notifyDataSetChanged();
	        }
	    }
	    
	    public void removeAll() {
	        mItems.clear();
	        notifyDataSetChanged();
	    }
	}     

	/**
	 * Same as HairAdapter, except the grid tag is "Facial" and addItem builds the icon path from
	 * the ID, ignoring the name argument.
	 */
	private class FacialAdapter extends BaseAdapter {
	    private Context mContext = null;
	    private List<Map<String, Object>> mItems = new ArrayList<Map<String,Object>>();
	    
	    public FacialAdapter(Context context, View view) {
	        mContext = context;
	    }

        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                Log.d("Panel =====", "Generate New View at Position " + position);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_item_assessory, null);
                
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.thumb = (ImageView)view.findViewById(R.id.itemlist_thumb);
                viewHolder.check = (ImageView)view.findViewById(R.id.itemlist_check);
                
                parent.setTag("Facial");
                view.setTag(viewHolder);
            }
            
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.position = position;
            holder.uniqID = getItemUID(position);
            
            Bitmap bitmap = getItemThumb(position);
            holder.thumb.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()));
            
            if(getItemSelected(position)){
            	holder.check.setVisibility(View.VISIBLE);
            }else{
            	holder.check.setVisibility(View.INVISIBLE);
            }
            return view;
        }
	    
        class ViewHolder {
	        protected int    position;
	        protected String uniqID;
	        protected ImageView thumb;
	        protected ImageView check;
	    }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @SuppressWarnings("unchecked")
		@Override
        public HashMap<String, Object> getItem(int position) {
            return (HashMap<String, Object>)mItems.get(position);
        }
 
        public String getItemUID(int position) {
            return getItem(position).get("id").toString();
        }

        public Bitmap getItemThumb(int position) {
            return (Bitmap)getItem(position).get("thumb");
        }

        public boolean getItemSelected(int position) {
            return (Boolean)getItem(position).get("beSelected");
        }
        public void setItemSelected(int position) {
        	boolean needNotify = false;
        	for(int i=0; i<getCount(); i++){
        		if(i == position){
        			getItem(i).put("beSelected", true);
        			needNotify = true;
        		}else{
        			getItem(i).put("beSelected", false);
        		}
        	}
        	if(needNotify){
        		notifyDataSetChanged();
        	}
        }
	    
	    /**
	     * The name argument is not used; e.g. ID "X" loads Icons/X_T.png.
	     */
	    public boolean addItem(String uniqID, String name, boolean beSelected) {
	        Bitmap bitmap = null;
	        String filepathname = mContext.getString(R.string.dataPath) + "/Icons/" + uniqID + "_T.png";
			try {
				FileInputStream fis = Q3DGlobals.getIconFIS(filepathname);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    	
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id",   uniqID);
            item.put("thumb", bitmap);
            item.put("beSelected", beSelected);
            
            mItems.add(item);
            
            notifyDataSetChanged();
            
	    	return true;
	    }
	    
	        
	    public void remove(int index) {
	        if(index>=0){
	        	mItems.remove(index);
	        	notifyDataSetChanged();
	        }
	    }
	    
	    public void removeAll() {
	        mItems.clear();
	        notifyDataSetChanged();
	    }
	}     

	/**
	 * Same as FacialAdapter, except the grid tag is "Motion".
	 */
	private class MotionAdapter extends BaseAdapter {
	    private Context mContext = null;
	    private List<Map<String, Object>> mItems = new ArrayList<Map<String,Object>>();
	    
	    public MotionAdapter(Context context, View view) {
	        mContext = context;
	    }

        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                Log.d("Panel =====", "Generate New View at Position " + position);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_item_assessory, null);
                
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.thumb = (ImageView)view.findViewById(R.id.itemlist_thumb);
                viewHolder.check = (ImageView)view.findViewById(R.id.itemlist_check);
                
                parent.setTag("Motion");
                view.setTag(viewHolder);
            }
            
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.position = position;
            holder.uniqID = getItemUID(position);
            
            Bitmap bitmap = getItemThumb(position);
            holder.thumb.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()));
            
            if(getItemSelected(position)){
            	holder.check.setVisibility(View.VISIBLE);
            }else{
            	holder.check.setVisibility(View.INVISIBLE);
            }
            return view;
        }
	    
        class ViewHolder {
	        protected int    position;
	        protected String uniqID;
	        protected ImageView thumb;
	        protected ImageView check;
	    }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @SuppressWarnings("unchecked")
		@Override
        public HashMap<String, Object> getItem(int position) {
            return (HashMap<String, Object>)mItems.get(position);
        }
 
        public String getItemUID(int position) {
            return getItem(position).get("id").toString();
        }

        public Bitmap getItemThumb(int position) {
            return (Bitmap)getItem(position).get("thumb");
        }

        public boolean getItemSelected(int position) {
            return (Boolean)getItem(position).get("beSelected");
        }
        public void setItemSelected(int position) {
        	boolean needNotify = false;
        	for(int i=0; i<getCount(); i++){
        		if(i == position){
        			getItem(i).put("beSelected", true);
        			needNotify = true;
        		}else{
        			getItem(i).put("beSelected", false);
        		}
        	}
        	if(needNotify){
        		notifyDataSetChanged();
        	}
        }
	    
	    public boolean addItem(String uniqID, String name, boolean beSelected) {
	        Bitmap bitmap = null;
	        String filepathname = mContext.getString(R.string.dataPath) + "/Icons/" + uniqID + "_T.png";
			try {
				FileInputStream fis = Q3DGlobals.getIconFIS(filepathname);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    	
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id",   uniqID);
            item.put("thumb", bitmap);
            item.put("beSelected", beSelected);
            
            mItems.add(item);
            
            notifyDataSetChanged();
            
	    	return true;
	    }
	    
	        
	    public void remove(int index) {
	        if(index>=0){
	        	mItems.remove(index);
	        	notifyDataSetChanged();
	        }
	    }
	    
	    public void removeAll() {
	        mItems.clear();
	        notifyDataSetChanged();
	    }
	}     

	/**
	 * Same as FacialAdapter, except the grid tag is "Skin".
	 */
	private class SkinAdapter extends BaseAdapter {
	    private Context mContext = null;
	    private List<Map<String, Object>> mItems = new ArrayList<Map<String,Object>>();
	    
	    public SkinAdapter(Context context, View view) {
	        mContext = context;
	    }

        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                Log.d("Panel =====", "Generate New View at Position " + position);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_item_assessory, null);
                
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.thumb = (ImageView)view.findViewById(R.id.itemlist_thumb);
                viewHolder.check = (ImageView)view.findViewById(R.id.itemlist_check);
                
                parent.setTag("Skin");
                view.setTag(viewHolder);
            }
            
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.position = position;
            holder.uniqID = getItemUID(position);
            
            Bitmap bitmap = getItemThumb(position);
            holder.thumb.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()));
            
            if(getItemSelected(position)){
            	holder.check.setVisibility(View.VISIBLE);
            }else{
            	holder.check.setVisibility(View.INVISIBLE);
            }
            return view;
        }
	    
        class ViewHolder {
	        protected int    position;
	        protected String uniqID;
	        protected ImageView thumb;
	        protected ImageView check;
	    }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @SuppressWarnings("unchecked")
		@Override
        public HashMap<String, Object> getItem(int position) {
            return (HashMap<String, Object>)mItems.get(position);
        }
 
        public String getItemUID(int position) {
            return getItem(position).get("id").toString();
        }

        public Bitmap getItemThumb(int position) {
            return (Bitmap)getItem(position).get("thumb");
        }

        public boolean getItemSelected(int position) {
            return (Boolean)getItem(position).get("beSelected");
        }
        public void setItemSelected(int position) {
        	boolean needNotify = false;
        	for(int i=0; i<getCount(); i++){
        		if(i == position){
        			getItem(i).put("beSelected", true);
        			needNotify = true;
        		}else{
        			getItem(i).put("beSelected", false);
        		}
        	}
        	if(needNotify){
        		notifyDataSetChanged();
        	}
        }

	    public boolean addItem(String uniqID, String name, boolean beSelected) {
	        Bitmap bitmap = null;
	        String filepathname = mContext.getString(R.string.dataPath) + "/Icons/" + uniqID + "_T.png";
			try {
				FileInputStream fis = Q3DGlobals.getIconFIS(filepathname);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    	
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id",   uniqID);
            item.put("thumb", bitmap);
            item.put("beSelected", beSelected);
            
            mItems.add(item);
            
            notifyDataSetChanged();
            
	    	return true;
	    }

        
	    public void remove(int index) {
	        if(index>=0){
	        	mItems.remove(index);
	        	notifyDataSetChanged();
	        }
	    }
	    
	    public void removeAll() {
	        mItems.clear();
	        notifyDataSetChanged();
	    }
	}     

	/**
	 * Same as FacialAdapter, except the grid tag is "Backdrop", thumbnails are sized to 50 dp
	 * squares, and the "camera" entry gets a fixed icon.
	 */
	private class BackdropAdapter extends BaseAdapter {
	    private Context mContext = null;
	    private List<Map<String, Object>> mItems = new ArrayList<Map<String,Object>>();
	    
	    public BackdropAdapter(Context context, View view) {
	        mContext = context;
	    }

        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                Log.d("Panel =====", "Generate New View at Position " + position);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_item_assessory, null);
                
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.thumb = (ImageView)view.findViewById(R.id.itemlist_thumb);

                // The 50 dp square size is set only on newly inflated cells; reused cells keep it
                // from their first inflation.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)viewHolder.thumb.getLayoutParams();
                int width = Q3DGlobals.dp2px(50);
                lp.width = width;
                lp.height = width;
                viewHolder.thumb.setLayoutParams(lp);
                
                viewHolder.check = (ImageView)view.findViewById(R.id.itemlist_check);
                
                parent.setTag("Backdrop");
                view.setTag(viewHolder);
            }
            
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.position = position;
            holder.uniqID = getItemUID(position);
            
            Bitmap bitmap = getItemThumb(position);
            holder.thumb.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()));

            if(getItemSelected(position)){
            	holder.check.setVisibility(View.VISIBLE);
            }else{
            	holder.check.setVisibility(View.INVISIBLE);
            }
            return view;
        }
	    
        class ViewHolder {
	        protected int    position;
	        protected String uniqID;
	        protected ImageView thumb;
	        protected ImageView check;
	    }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @SuppressWarnings("unchecked")
		@Override
        public HashMap<String, Object> getItem(int position) {
            return (HashMap<String, Object>)mItems.get(position);
        }
 
        public String getItemUID(int position) {
            return getItem(position).get("id").toString();
        }

        public Bitmap getItemThumb(int position) {
            return (Bitmap)getItem(position).get("thumb");
        }

        public boolean getItemSelected(int position) {
            return (Boolean)getItem(position).get("beSelected");
        }
        public void setItemSelected(int position) {
        	boolean needNotify = false;
        	for(int i=0; i<getCount(); i++){
        		if(i == position){
        			getItem(i).put("beSelected", true);
        			needNotify = true;
        		}else{
        			getItem(i).put("beSelected", false);
        		}
        	}
        	if(needNotify){
        		notifyDataSetChanged();
        	}
        }

	    public boolean addItem(String uniqID, String name, boolean beSelected) {
	    	String tmp;
	    	// The camera entry has no backdrop files, so it loads the fixed ic_shotbg.png; others
	    	// load <ID>_T.png.
	    	if (uniqID.equals("camera"))
	    		tmp = "ic_shotbg.png";
	    	else
	    		tmp = uniqID + "_T.png";
	    	
			String filepathname = mContext.getString(R.string.dataPath) + "/Icons/" + tmp;
	        Bitmap bitmap = null;
			try {
				FileInputStream fis = Q3DGlobals.getIconFIS(filepathname);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    	
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id",   uniqID);
            item.put("thumb", bitmap);
            item.put("beSelected", beSelected);
            
            mItems.add(item);
            
            notifyDataSetChanged();
            
	    	return true;
	    }

        
	    public void remove(int index) {
	        if(index>=0){
	        	mItems.remove(index);
	        	notifyDataSetChanged();
	        }
	    }
	    
	    public void removeAll() {
	        mItems.clear();
	        notifyDataSetChanged();
	    }
	}     
	
	/**
	 * Holds store entries as maps with "id" (store index as text), "pid" and "pic". There is no
	 * selection state, and the cell has no check image.
	 */
	private class PurchaseAdapter extends BaseAdapter {
	    private Context mContext = null;
	    private List<Map<String, Object>> mItems = new ArrayList<Map<String,Object>>();
	    
	    public PurchaseAdapter(Context context, View view) {
	        mContext = context;
	    }

        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                Log.d("Panel =====", "Generate New View at Position " + position);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_item_purchase, null);
                
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.pic = (ImageView)view.findViewById(R.id.itemlist_pic);
                
                // Tags the store grid "Purchase", which its click listener requires before it
                // opens the purchase screen.
                parent.setTag("Purchase");
                view.setTag(viewHolder);
            }
            
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.position = position;
            holder.uniqID = getItemUID(position);
            holder.pID = getItemPID(position);
            
            Bitmap bitmap = getItemPic(position);
            // Only the picture is shown; the ID and product ID are kept on the holder for the
            // click listener.
            holder.pic.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()));
            
            return view;
        }
	    
        class ViewHolder {
	        protected int    position;
	        protected String uniqID;
	        protected String pID;
	        protected ImageView pic;
	    }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @SuppressWarnings("unchecked")
		@Override
        public HashMap<String, Object> getItem(int position) {
            return (HashMap<String, Object>)mItems.get(position);
        }
 
        public String getItemUID(int position) {
            return getItem(position).get("id").toString();
        }
        public String getItemPID(int position) {
            return getItem(position).get("pid").toString();
        }
        public Bitmap getItemPic(int position) {
            return (Bitmap)getItem(position).get("pic");
        }

	    /**
	     * Loads the picture from Icons/<pID>/<pID>_B0.png under the data path; an I/O failure
	     * returns false and adds nothing.
	     */
	    public boolean addItem(String uniqID, String pID) {
	        Bitmap bitmap = null;
	        String filepathname = mContext.getString(R.string.dataPath) + "/Icons/" + pID + "/" + pID + "_B0.png";
			try {
				FileInputStream fis = Q3DGlobals.getIconFIS(filepathname);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    	
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id",   uniqID);
            item.put("pid", pID);
            item.put("pic", bitmap);
            
            mItems.add(item);
            
	    	return true;
	    }
	    
	        
	    /**
	     * A negative index is ignored; unlike addItem and removeAll, this method notifies the grid
	     * itself.
	     */
	    public void remove(int index) {
	        if(index>=0){
	        	mItems.remove(index);
	        	notifyDataSetChanged();
	        }
	    }
	    
	    public void removeAll() {
	        mItems.clear();
	    }
	} 
	
}
