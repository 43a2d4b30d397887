/*
 * Builds a bottom-anchored panel that slides its content up and down behind a visible handle image
 * by animating its own bottom margin. The view is sized to handle height plus content height. A
 * negative bottom margin equal to the content height pushes the content below the bottom edge, so
 * only the handle shows. Touches on the handle go through onTouch into a GestureDetector, and a
 * single tap starts an AsynMove that steps the margin toward 0 (open) or minus the content height
 * (closed), firing the matching listener at each limit. fillPanelContainer must supply content and
 * its height before a tap can move anything.
 */
package com.ixveza.insta3d;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ViewPanelManager extends FrameLayout implements GestureDetector.OnGestureListener, View.OnTouchListener {
	private final String TAGDEBUG = "PanelDebug =====";
	/**
	 * Number of handle and container pairs; every array below is sized by it, and the constructor
	 * wires only slot 0.
	 */
	private final int NUM_CONTAINS = 1; //Panel Size
	
	private Context mContext = null;
	private View mView = null;
	private GestureDetector mGestureDetector;
	private float mScrollY;
	private boolean mIsScrolling = false;
	private ImageView[] btnHandles = null;
	private LinearLayout[] panelContainer = null;
	private int mHandleHeight = 0;
	private int mCurIndex = 0; //For records which panel be showed. 
	/**
	 * Pixels the bottom margin moves per animation step; the sign passed to AsynMove picks opening
	 * (positive) or closing (negative).
	 */
	private static final int MOVE_HEIGHT = 20;
	/**
	 * Set on the first press of the handle while closed, and cleared only when the animation
	 * reaches the fully closed margin.
	 */
	private boolean mBeOpen = false;
	private int mMoveDir = 0;		//1 for show, -1 for hide
	
	 //state event arguments
	 private PanelClosedEvent panelClosedEvent = null; //listener that will catch the event 
	 private PanelOpenedEvent panelOpenedEvent = null;
	 /**
	  * Content height per slot, which is also the distance the panel travels between closed and
	  * open.
	  */
	 private int[] mPanelHeight;

	private Toast mToast = null;;
	private FrameLayout.LayoutParams mBP = null;

	
	public ViewPanelManager(Context context, int width, int height) {
		super(context);
		mContext = context;
		mView = LayoutInflater.from(getContext()).inflate(R.layout.view_panelmanager, null);
		addView(mView);

		//Gesture for scroll panel
		mGestureDetector = new GestureDetector(context, this);
		mGestureDetector.setIsLongpressEnabled(false);
		//================================= handler definition
		btnHandles = new ImageView[NUM_CONTAINS];
		btnHandles[0] = (ImageView) mView.findViewById(R.id.pn_btn1);
		btnHandles[0].setOnTouchListener(this);

		panelContainer = new LinearLayout[NUM_CONTAINS];
		panelContainer[0] = (LinearLayout) mView.findViewById(R.id.panelContent1);
		mPanelHeight = new int[NUM_CONTAINS];

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)btnHandles[0].getLayoutParams();
		mHandleHeight = lp.height;

		// Kept as a field and reused by fillPanelContainer and AdjustLayout, so later size changes
		// mutate this one params object.
		mBP = new FrameLayout.LayoutParams(width, height);
		mBP.gravity = Gravity.BOTTOM;
		setLayoutParams(mBP);
		
	}

    public void setPanelClosedEvent(PanelClosedEvent v) { 
		  panelClosedEvent = v; 
	} 
	
    public void setPanelOpenedEvent(PanelOpenedEvent v) { 
		  panelOpenedEvent = v; 
	} 
	
	/**
	 * Out-of-range indexes are ignored. The view is sized to handle plus h_size and pushed down by
	 * h_size, so it starts collapsed: handle 40 and h_size 150 give height 190 and bottomMargin
	 * -150.
	 */
	public void fillPanelContainer(int index,View v, int h_size) {
		
		if((index<0) || (index >=NUM_CONTAINS)){
			return;
		}
		//Set all invisible
		for(int i=0; i<panelContainer.length; i++){
			panelContainer[i].setVisibility(View.INVISIBLE);
		}
		// The view is appended, so repeated calls stack views in the same container.
		panelContainer[index].addView(v);
		panelContainer[index].setVisibility(View.VISIBLE);
		
		Log.d(TAGDEBUG, "Panel height: "+h_size);
		mBP.height=mHandleHeight+h_size;
		mBP.bottomMargin=-h_size;
		setLayoutParams(mBP);			
		mPanelHeight[index]= h_size;

		mCurIndex = index;
	}
	
	private void showContainerByIndex(int index){
		//Set invisible
		for(int i=0; i<panelContainer.length; i++){
			panelContainer[i].setVisibility(View.INVISIBLE);
			btnHandles[i].setVisibility(View.INVISIBLE);
		}
		
		panelContainer[index].setVisibility(View.VISIBLE);
		btnHandles[index].setVisibility(View.VISIBLE);
		 mCurIndex = index;
		 
		 AdjustLayout();
	}
	
	/**
	 * Applies the fillPanelContainer sizing rule to the stored height of the current slot.
	 */
	private void AdjustLayout(){
		
		mBP.height=mPanelHeight[mCurIndex]+mHandleHeight;
		mBP.bottomMargin=-mPanelHeight[mCurIndex];
		setLayoutParams(mBP);	
		Log.d(TAGDEBUG, "Width:"+mBP.width +"Height:"+mBP.height);		
	}
	
	/**
	 * Runs when closing finishes, restoring every handle and container that showContainerByIndex
	 * may have hidden.
	 */
	private void showAllHandlers(){
		for(int i = 0; i<btnHandles.length; i++){
			panelContainer[i].setVisibility(View.VISIBLE);
			btnHandles[i].setVisibility(View.VISIBLE);
		}
	}
			
	/**
	 * Always ends by passing the event to the gesture detector, whose result decides whether the
	 * handle keeps receiving the rest of the touch.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mIsScrolling) {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();

				if(mMoveDir > 0)
				 {
						ShowToast("In onTouch() -- ("+mMoveDir+") Move to Expand");
						new AsynMove().execute(MOVE_HEIGHT);
				 }
				 else
				 {
					ShowToast("In onTouch() -- ("+mMoveDir+") Move to Collapse");
					new AsynMove().execute(-MOVE_HEIGHT);
				 }
			}
		}
		else if(mBeOpen==false && event.getAction() == MotionEvent.ACTION_DOWN)
		{
				Log.d(TAGDEBUG, "v.getID():"+v.getId()+"   R.id.pn_btn1:"+R.id.pn_btn1);
				if(v.getId() == R.id.pn_btn1) {
					FlyJNILib.CheckAssessoryList();
				}
				mBeOpen = true;
		}
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Returning true claims the gesture, so the matching up event still arrives and can produce
	 * onSingleTapUp.
	 */
	public boolean onDown(MotionEvent e) {
		mScrollY = 0;
		mIsScrolling = false;
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Any negative margin counts as not fully open and opens the panel; a margin of 0 closes it.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
		
		if (lp.bottomMargin < 0){
			new AsynMove().execute(MOVE_HEIGHT);
		} else if(lp.bottomMargin >= 0){
			new AsynMove().execute(-MOVE_HEIGHT);
		}
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * The background thread only counts steps and sleeps 5 ms between them, while each published
	 * step moves the margin on the UI thread in onProgressUpdate.
	 */
	class AsynMove extends AsyncTask<Integer, Integer, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			int times;
			Log.d(TAGDEBUG, "params[0] = " + params[0]);
			// Rounds the step count up so the last step reaches the limit. For height 150 and step
			// 20 this gives 7 plus 1, so 8 steps, and the clamp trims the final 20 to land exactly
			// on 0. A height of 0 gives 0 steps, so nothing moves.
			if (mPanelHeight[mCurIndex] % Math.abs(params[0]) == 0){
				times = mPanelHeight[mCurIndex] / Math.abs(params[0]);
			} else{
				times = mPanelHeight[mCurIndex] / Math.abs(params[0]) + 1;
			}
			for (int i = 0; i < times; i++) {
				publishProgress(params);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();

			// Already at the target limit, so the step is dropped and no listener fires again.
			if (values[0] > 0 && lp.bottomMargin == 0 || values[0] < 0 && lp.bottomMargin == -mPanelHeight[mCurIndex]){

			}else{
				if (values[0] < 0){
					// Clamped so the margin never passes the fully closed value.
					lp.bottomMargin = Math.max(lp.bottomMargin + values[0], -mPanelHeight[mCurIndex]);
				}else{
					lp.bottomMargin = Math.min(lp.bottomMargin + values[0], 0);
				}

				// A margin of 0 means fully open; minus the content height means fully closed.
				if (lp.bottomMargin == 0 && panelOpenedEvent != null){
					panelOpenedEvent.onPanelOpened(ViewPanelManager.this);
					Q3DGlobals.Log("d", "params[0]="+values[0]+"   lp.bottomMargin="+lp.bottomMargin);
				} else if (lp.bottomMargin == -mPanelHeight[mCurIndex]){
					if (panelClosedEvent != null)
						panelClosedEvent.onPanelClosed(ViewPanelManager.this);
					showAllHandlers();
					mBeOpen = false;
					Q3DGlobals.Log("d", "params[0]="+values[0]+"   lp.bottomMargin="+lp.bottomMargin);
				}
				setLayoutParams(lp);
			}
		}
	}
	
	private void ShowToast(String msg)
	{
		Q3DGlobals.showToast(mContext, msg);
	}
	/**
	 * Only starts closing from the fully open position, so a panel that is partway through moving
	 * is left alone.
	 */
	public void closePanel(){
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
		if (lp.bottomMargin >= 0){
			new AsynMove().execute(-MOVE_HEIGHT);
		}
	}

	public static interface PanelClosedEvent { 
		void onPanelClosed(View panel); 
	} 

	public static interface PanelOpenedEvent { 
	    void onPanelOpened(View panel); 
	} 
	public boolean isOpen() {
		return mBeOpen;
	}
}
