/*
 * Runs the main viewer screen. It starts the native Fly engine view and layers a decorate panel, a
 * backdrop camera, a left drawer menu and share popups over it, switching their visibility through
 * SwitchUI. Long jobs run on plain threads that poll engine flags, then post a message to one of
 * four Handlers so that every view change happens back on the main thread; these jobs are engine
 * start-up, snapshot, GIF and video generation, avatar deletion and sharing. Share output goes to
 * fixed temporary files on external storage, and the share-panel listeners read those paths
 * according to mShareType. Sign-in, avatar capture, album picking and share editing run as
 * separate activities whose results return through onActivityResult, keyed by Q3DGlobals request
 * codes.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.yixin.friends.Yixin;

import com.flurry.android.FlurryAgent;
import com.navdrawer.SimpleSideDrawer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityViewer extends Activity {

	/**
	 * Layout modes accepted by SwitchUI; each one selects which of the camera, viewer, UI,
	 * decorate and share layers are visible.
	 */
	private final int UI_NORMAL = 1;
	private final int UI_BDCAMERA = 2;
	private final int UI_SHARE_MENU = 3;
	private final int UI_SHARE_TO = 4;
	
	/**
	 * Message codes for the four Handlers; each handler acts only on the codes in its own switch,
	 * and the negative MSG_SHARE_VIDEOERROR is handled like any other what value.
	 */
	private final int MSG_ALBUMBACK = 1;
	private final int MSG_ALBUMBACK2 = 2;
	private final int MSG_SHARE_PICTUREOK = 10;
	private final int MSG_SHARE_GIFOK = 11;
	private final int MSG_SHARE_VIDEOOK = 12;
	private final int MSG_SHARE_OVER = 13;
	private final int MSG_SHARE_VIDEOERROR = -12;
	private final int MSG_LAYOUT_MIMG = 20;
	private final int MSG_LAYOUT_PREVIEW = 21;
	private final int MSG_DELETE_OVER = 30;
	
	/**
	 * Kind of output being shared; checkPlatform, openEditPage and the album and LINE listeners
	 * all branch on it.
	 */
	private final int SHARE_IMAGE = 1;
	private final int SHARE_GIF = 2;
	private final int SHARE_VIDEO = 3;
	
	/**
	 * Pages the left menu can put into mVM; the back key returns to LMENU_VIEWER before it lets
	 * the activity close.
	 */
	private final int LMENU_VIEWER = 1;
	private final int LMENU_PREVIEW = 2;
	private final int LMENU_SET = 3;
	private final int LMENU_ABOUT = 4;
	
	/**
	 * Actions for OpenCloseLMenu. They reuse the values 1 to 3 of the page ids above, so a number
	 * means an action only when it is passed to OpenCloseLMenu.
	 */
	private final int LMENU_OPEN = 1;
	private final int LMENU_CLOSE = 2;
	private final int LMENU_OC = 3;
	
	/**
	 * Set by the progress dialog's cancel listener and read by the GIF and video worker threads,
	 * so a job that finishes after a cancel posts no share message; each worker clears the flag
	 * again.
	 */
	private boolean beCancelSharing = false;
	
    //Touch Android Backdrop Camera Layout
    private FrameLayout mVBDC = null;
    /**
     * Null whenever the backdrop camera is closed; CallbackBDCamera relies on that to avoid
     * opening a second camera.
     */
    private ViewBDCamera mBDCamera = null;
    /**
     * Holds the value returned by the last switchCamera call.
     */
    private int mBDCamFace = 0;
    
    //Essential Layout(Fly2View)
    private FrameLayout mVV = null;      //Viewer Layout
    /**
     * Created by FlyJNILib.FeStartFlyAndroid in onCreate; every lifecycle method below forwards to
     * it, so it must exist before onStart.
     */
    private FlyGLView mFly2View = null;  //Fly Engine

    //Viewer UI Layout by RelativeLayout
    private RelativeLayout mVUI = null;
    
    //Dialog
    private ProgressDialog mProgressDialog = null;
    
    private Button mBtnShareOpen = null;	   //At top layer
    private Button mBtnShareClose = null;      //At bottom layer
    private Button mBtnDecorate = null;        //At top layer
    private Button mBtnDelete = null;          //At top layer
    private Button mBtnLMenu = null;           //At top layer
    
    //Backdrop Camera UI Layout by RelativeLayout
    private RelativeLayout mVBDCUI = null;
    private Button mBtnBDCamClose = null;
    private Button mBtnBDAlbum = null;
    private Button mBtnBDTake = null;
    private Button mBtnBDSwitch = null;
    
    /**
     * True after an album pick was cancelled; CallbackBDCameraRestart consumes it to rebuild the
     * camera once, and the camera close button clears it.
     */
    private boolean mBeNeedRestartBDCam = false;
    
    //Menu Layout
    private SimpleSideDrawer mLMenu = null;
    private LinearLayout mBtnMenuAdd = null;   //Make Avatar
    private LinearLayout mBtnMenuViewer = null;   //Viewer
    private LinearLayout mBtnMenuPreView = null;  //Preview
    private LinearLayout mBtnMenuSetting = null;  //Setting
    private LinearLayout mBtnMenuTutorial = null;  //Tutorial
    private LinearLayout mBtnMenuFeedback = null;  //Feedback
    private LinearLayout mBtnMenuAbout = null;  //About
    
    //Menu Main used by FrameLayout
    private FrameLayout mVM = null;
    
    //Each Menu Layout
    private ViewMenuPreview mMenuPreview = null;
    private ViewMenuSet mMenuSet =null;
    private ViewMenuFeedback mMenuFeedback = null;
    private ViewMenuAbout mMenuAbout =null;
    
    /**
     * Anything other than LMENU_VIEWER means a menu page is showing in mVM, which the back key
     * closes first.
     */
    private int mLMenuStatus = LMENU_VIEWER;  //Menu Status
    
    //Decorate Main UI
    private FrameLayout mVD = null;
    private ViewPanelManager mMainPanel = null;
    private ViewPanelContent mPanel0 = null;
    
    //Share Status
    private boolean mBeShowShare = false;
    
    //Share UI Layout by RelativeLayout
    private RelativeLayout mVS = null;		   //Root Layout
   
    private PopupWindow mShareMenu = null;             //Share Picture Menu
    private Button mBtnSPic = null;		               //At top layer
    private Button mBtnSGif = null;		               //At top layer
    private Button mBtnSVideo = null;		               //At top layer
    
    /**
     * Set only when generation finishes in mShareMsgHandler, so it matches the output the share
     * panel was opened for.
     */
    private int mShareType = SHARE_IMAGE;
    
    /**
     * Output paths of the last generated picture, GIF and video, filled by the startGen methods
     * and read by openEditPage.
     */
    private String mSharePicFPN = null;
    private String mShareGifFPN = null;
    private String mShareVideoFPN = null;
    
    /**
     * Popup shown after generation; checkPlatform decides which of the platform buttons below it
     * shows.
     */
    private Q3DSharePanel mSharePanel = null;
	private Button mBtnPfCancel = null;
	private Button mBtnPfAlbum = null;
	private Button mBtnPfFacebook = null;
	private Button mBtnPfTwitter = null;
	private Button mBtnPfSWeibo = null;
	private Button mBtnPfTWeibo = null;
	private Button mBtnPfQQ = null;
	private Button mBtnPfWechat = null;
	private Button mBtnPfYixin = null;
	private Button mBtnPfLine = null;
  
    //Backdrop Main Image View
    private ImageView mMainImage= null;
    
    //Viewer Tutorial
    private RelativeLayout mViewTut=null;
    private Button mBtnEndTut=null;
    
    // ============ Constructor =============
	public ActivityViewer(){
	}
	
    /**
     * Builds every layer, wires the listeners, and starts a thread that waits for the engine, so
     * the start image stays up until MSG_LAYOUT_MIMG arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below, which finds nothing until this layout is
        // inflated.
        setContentView(R.layout.activity_viewer);
        
        Q3DGlobals.startQ3D(this);
        
		Log.d("AppDebug =====", "Fly2 Viewer is onCreate()");
		
		//Set BDCamera Layout
		mVBDC = (FrameLayout)findViewById( R.id.BDCameraContent );
        // Startup Fly Engine
        mFly2View = FlyJNILib.FeStartFlyAndroid( this );
        
        // Lets the engine view ask for the backdrop camera to be rebuilt; see
        // CallbackBDCameraRestart.
        mFly2View.setCBBDCameraRestart(mCBBDCameraRestart);
        
        // Set Main MotherBoard
        mVV = (FrameLayout)findViewById( R.id.ViewerContent );
        // Return the view was associated with your Fly2
		if (mFly2View.getParent() == null) {
			// addView throws if the child already has a parent, so the engine view is attached
			// only when it is free; the decorate panel below uses the same check.
			mVV.addView( mFly2View);
		}
		
        //Using Decorate Panel Group
        mMainPanel = new ViewPanelManager(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        //Create FX PanelContent
		mPanel0 = new ViewPanelContent(this);
		// The panel content requests the backdrop camera through this callback.
		mPanel0.setCBBDCamera(mCBBDCamera);
		// Panel slot 0 gets the effects content at the height that content reports.
		mMainPanel.fillPanelContainer( 0, mPanel0, mPanel0.getContentHeight() );
        
        //Assign PanelEvent CallBack
        mMainPanel.setPanelClosedEvent( panelClosedEvent );
        mMainPanel.setPanelOpenedEvent( panelOpenedEvent );
		
        mVD = (FrameLayout)findViewById( R.id.ViewerDecorate );
        if (mMainPanel.getParent() == null) {
        	mVD.addView( mMainPanel );
		}
        
        // One progress dialog serves the picture, GIF, video, delete and direct-share waits; its
        // message is reset before each show.
        mProgressDialog = new ProgressDialog(this);
        
        // Touches outside are disabled before each show, so this runs mainly on the back key. It
        // stops whichever of video or GIF generation is still pending, checking video first; when
        // both report OK nothing is stopped.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
        	@Override
        	public void onCancel(DialogInterface dialog) {
        		
        		if( mFly2View != null )
        		{
        			if( mFly2View.checkShareVideoOK() != true )
        			{
        				// Set before StopGenVideo so that the video worker, once it leaves its
        				// wait loop, sees the cancel and posts nothing.
        				beCancelSharing = true;
        				mFly2View.StopGenVideo();
        				
        				if( mProgressDialog.isShowing() )
        					mProgressDialog.dismiss();
        				// Dismissing the share menu fires its dismiss listener, which restores
        				// UI_NORMAL.
        				if( mShareMenu.isShowing() )
        					mShareMenu.dismiss();
        			}
        			else if( mFly2View.checkShareGIFOK() != true )
        			{	
        				beCancelSharing = true;
        				mFly2View.StopGenGIF();
        				
        				if( mProgressDialog.isShowing() )
        					mProgressDialog.dismiss();	
        				if( mShareMenu.isShowing() )
        					mShareMenu.dismiss();
        			}
        		}
        	}
        });
        
        mVUI = (RelativeLayout)findViewById( R.id.ViewerUIs );
        
        mBtnLMenu = (Button)findViewById( R.id.btnMenu );
        mBtnLMenu.setOnClickListener(new Button.OnClickListener(){
		
        	@Override
        	public void onClick(View arg0) {
        		
        		//Left Side Menu
        		mMainPanel.closePanel();
        		
        		// LMENU_OPEN toggles only when the drawer is closed, so repeated taps never close
        		// it; the decorate panel is closed first so it is not left open under the drawer.
        		OpenCloseLMenu( LMENU_OPEN );
        	}
           
		});//End mBtnLMenu Listener
        
        mBtnShareOpen = (Button)findViewById( R.id.btnShareOpen );
        mBtnShareOpen.setOnClickListener(new Button.OnClickListener(){
        	
        	@Override
            public void onClick( View v) {
        		
        		// The popup drops below the share button, and SwitchUI then shows mVS, the layer
        		// the share panel is later anchored to.
        		mShareMenu.showAsDropDown( v );
        		
        		SwitchUI( UI_SHARE_MENU );
        	}
        });
        
        mBtnDelete = (Button)findViewById( R.id.btnDelete );
        mBtnDelete.setOnClickListener(new Button.OnClickListener(){
        	
        	@Override
        	public void onClick( View v) {
        		
                // Nothing is deleted unless the user confirms in this dialog.
                showDelAvaDialog();
        	}
        });
        
        //Backdrop Camera UI Layout
        mVBDCUI = (RelativeLayout)findViewById( R.id.BDCameraUIs );
        
        mBtnBDCamClose = (Button)findViewById( R.id.btnBDCameraClose );
        mBtnBDCamClose.setOnClickListener(new Button.OnClickListener(){
        	
        	@Override
        	public void onClick( View v) {
        		
        		Q3DGlobals.Log( "d", "Unlink Backdrop Camera" );
        		
            	// The restart flag is cleared as well, so a pending engine restart request cannot
            	// reopen a camera the user just closed.
            	bdcamClose();
            	mBeNeedRestartBDCam = false;
        	}
        });//End mBtnBDCamClose Listener
        
        mBtnBDAlbum = (Button)findViewById( R.id.btnBDCamAlbum );
        mBtnBDAlbum.setOnClickListener(new Button.OnClickListener()
	    {
	    	@Override
	    	public void onClick(View view) {
	    		
	            Intent intent, destIntent;
	            
	            // Image picker wrapped in a chooser. The result returns as REQUEST_ALBUM, which
	            // either adds the picked image as a backdrop or, on cancel, rebuilds the camera.
	            intent = new Intent(Intent.ACTION_PICK);
	            intent.setType("image/*");
	            destIntent = Intent.createChooser(intent, "Choose Files");
	  
	            startActivityForResult( destIntent, Q3DGlobals.REQUEST.REQUEST_ALBUM.toInt() );	
	    	}
	    });//End mBtnBdcamAlbum Listener
	   
        mBtnBDTake = (Button)findViewById( R.id.btnBDCamTake );
        mBtnBDTake.setOnClickListener(new Button.OnClickListener(){
        	
        	@Override
        	public void onClick( View v) {
        		
        		bdcamTake();
        	}
        });//End mBtnBDTake Listener
        
        mBtnBDSwitch = (Button)findViewById( R.id.btnBDCamSwitch );
        mBtnBDSwitch.setOnClickListener(new Button.OnClickListener(){
        	
        	@Override
        	public void onClick( View v) {
        		
        	    bdcamSwitch();
        	}
        });//End mBtnBDSwitch Listener
        
        //Share UI Layout 
        mVS = (RelativeLayout)findViewById( R.id.ShareRL );
        
        //Share Menu
        LayoutInflater shareMenu = getLayoutInflater();
        // Inflated without a parent because the view lives in a PopupWindow, not in the activity
        // layout.
        final View rlShareMenu = shareMenu.inflate( R.layout.view_share_menu, null );
        // A focusable popup receives key events, so the back key closes it.
        mShareMenu = new PopupWindow( rlShareMenu, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true );
        mShareMenu.setTouchable( true );
        mShareMenu.setOutsideTouchable( true );
        // A non-null background, here a BitmapDrawable with no bitmap, is what PopupWindow needs
        // on older platform versions before outside touches and the back key dismiss it.
        mShareMenu.setBackgroundDrawable(new BitmapDrawable( getResources(), (Bitmap)null ) );
        // Every way the menu closes, including dismissals from mShareMsgHandler and the cancel
        // listener, brings the layout back to UI_NORMAL.
        mShareMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
        
        	@Override
        	public void onDismiss() {
        		
        		SwitchUI( UI_NORMAL );
        	}
        });
        mBtnSPic = (Button)rlShareMenu.findViewById( R.id.btnSharePic );
        mBtnSPic.setTag( "SharePicture" );
        mBtnSPic.setOnClickListener(new Button.OnClickListener()
        {
        	@Override
        	public void onClick(View v) {
        		
        	   // Starts the snapshot and returns at once; the share panel opens from
        	   // mShareMsgHandler once the file is ready.
        	   startGenPicture();
        	   Q3DGlobals.sendGGA("user_action", "share", "image", 0);
           }
        });
        
        mBtnSGif = (Button)rlShareMenu.findViewById( R.id.btnShareGif );
        // Hidden from the start, but its listener is wired anyway, so showing the button is enough
        // to enable GIF sharing.
        mBtnSGif.setVisibility( View.GONE );
        mBtnSGif.setTag( "ShareGIF" );
        mBtnSGif.setOnClickListener(new Button.OnClickListener()
        {
        	@Override
        	public void onClick(View v) {
                // Generate GIF (include Thread)
                startGenGif();
                Q3DGlobals.sendGGA("user_action", "share", "gif", 0);
            }//End onClick
        });
        
        mBtnSVideo = (Button)rlShareMenu.findViewById( R.id.btnShareVideo );
        mBtnSVideo.setVisibility( View.GONE );
        mBtnSVideo.setTag( "ShareVideo" );
        mBtnSVideo.setOnClickListener(new Button.OnClickListener()
    	{
    		@Override
    		public void onClick(View v) {
    			// Generate Video (include Thread)
	    		startGenVideo();
	    		Q3DGlobals.sendGGA("user_action", "share", "video", 0);
    		}//End onClick
	    	}
    	);
        
        //Share Panel
        LayoutInflater sharePanel = getLayoutInflater();
        final View rlSharePanel = sharePanel.inflate( R.layout.view_share_panel, null );
        // Configured like the share menu; it is shown at the bottom of mVS once an output file is
        // ready.
        mSharePanel = new Q3DSharePanel( rlSharePanel , LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true );
        mSharePanel.setTouchable( true );
        mSharePanel.setAnimationStyle(R.style.FadeUpAnimation);
        mSharePanel.setOutsideTouchable( true );
        mSharePanel.setBackgroundDrawable(new BitmapDrawable( getResources(), (Bitmap)null ) );
        
        mBtnPfCancel = (Button)rlSharePanel.findViewById( R.id.btnPlatformCancel );
        mBtnPfCancel.setOnClickListener( new Button.OnClickListener(){
        	
        	@Override
        	public void onClick(View view) {
        		
        		// SwitchUI is called directly because no dismiss listener is set on this panel.
        		mSharePanel.dismiss();
    			Q3DGlobals.sendGGA("user_action", "cancel", "share_cancel", 0);
        		SwitchUI( UI_NORMAL );
        	}
        });
        
        mBtnPfAlbum = (Button)rlSharePanel.findViewById( R.id.btnPFalbum );
        mBtnPfAlbum.setTag( "Album" );
        // Saving to the album copies the file locally and needs no login, so it uses its own
        // listener.
        mBtnPfAlbum.setOnClickListener( mShareAlbumClick );
        
        mBtnPfFacebook = (Button)rlSharePanel.findViewById( R.id.btnPFfacebook );
        // Each platform button's tag is the SDK platform name. mSharePFClick passes that name to
        // processLogin, and openEditPage compares it with the QQ, Wechat and Yixin names.
        mBtnPfFacebook.setTag( Facebook.NAME );
        mBtnPfFacebook.setOnClickListener( mSharePFClick );
        
        mBtnPfTwitter = (Button)rlSharePanel.findViewById( R.id.btnPFtwitter );
        mBtnPfTwitter.setTag( Twitter.NAME );
        mBtnPfTwitter.setOnClickListener( mSharePFClick );
        
        mBtnPfSWeibo = (Button)rlSharePanel.findViewById( R.id.btnPFsinaweibo );
        mBtnPfSWeibo.setTag( SinaWeibo.NAME );
        mBtnPfSWeibo.setOnClickListener( mSharePFClick );
        
        mBtnPfTWeibo = (Button)rlSharePanel.findViewById( R.id.btnPFtencentweibo );
        mBtnPfTWeibo.setTag( TencentWeibo.NAME);
        mBtnPfTWeibo.setOnClickListener( mSharePFClick );

        mBtnPfQQ = (Button)rlSharePanel.findViewById( R.id.btnPFqq );
        mBtnPfQQ.setTag( QQ.NAME );
        mBtnPfQQ.setOnClickListener( mSharePFClick );

        mBtnPfWechat = (Button)rlSharePanel.findViewById( R.id.btnPFwechat );
        mBtnPfWechat.setTag( Wechat.NAME );
        mBtnPfWechat.setOnClickListener( mSharePFClick );

        mBtnPfYixin = (Button)rlSharePanel.findViewById( R.id.btnPFyixin );
        mBtnPfYixin.setTag( Yixin.NAME );
        mBtnPfYixin.setOnClickListener( mSharePFClick );

        mBtnPfLine = (Button)rlSharePanel.findViewById( R.id.btnPFline );
        // LINE uses a separate listener that hands the file over without the login step.
        mBtnPfLine.setTag( "LINE" );
        mBtnPfLine.setOnClickListener( mShareLineClick );
        
        
        //Left Side Menu Layout
        mLMenu = new SimpleSideDrawer(this);
        // Set before the menu items are looked up, since they belong to view_leftmenu.
        mLMenu.setLeftBehindContentView( R.layout.view_leftmenu );
        
        mBtnMenuAdd = (LinearLayout)findViewById( R.id.menu_item_add );
        mBtnMenuAdd.setOnClickListener(new Button.OnClickListener(){
        	
        	@Override
        	public void onClick(View view) {
        		
        		OpenCloseLMenu(LMENU_CLOSE);
        		
        	    // Close Decorate Panel
        		mMainPanel.closePanel();
        		
        		// Opens face capture; a CAMOK result renders the new avatar's snapshot in
        		// onActivityResult. The page area is cleared after the call because
        		// startActivityForResult only queues the launch.
        		Intent login = new Intent();
    			login.setClass( ActivityViewer.this, ActivityCamera.class);
    			login.putExtra( "type", "Face" );
    			startActivityForResult( login, Q3DGlobals.REQUEST.REQUEST_CAMERA_FACE.toInt() );
    			
    			mVM.removeAllViews();
    		    mVM.setVisibility(View.INVISIBLE);
        	}
        });
        
        mBtnMenuViewer = (LinearLayout)findViewById( R.id.menu_item0 );
        mBtnMenuViewer.setOnClickListener(new Button.OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		
        		// Returning to the viewer empties and hides the page area over the engine view.
        		mVM.removeAllViews();
			    mVM.setVisibility(View.INVISIBLE);
        		
        		OpenCloseLMenu(LMENU_CLOSE);
        		mLMenuStatus = LMENU_VIEWER;
        	}
        });
        
        mBtnMenuPreView = (LinearLayout)findViewById( R.id.menu_item1 );
        mBtnMenuPreView.setOnClickListener(new Button.OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		
        		// Same path as the snapshot taken after a face capture, one PNG per avatar id; for
        		// example, id abc gives dataPath/Cache/abc.png.
        		String filepathname = new StringBuilder( Q3DGlobals.getString(R.string.dataPath) ).append( "/Cache/" ).append( FlyJNILib.GetCurrentAvatarUniqID() ).append( "." )
        				.append( Bitmap.CompressFormat.PNG.toString().toLowerCase() ).toString();
        		mFly2View.needGenAPicture( filepathname, 3.f, 50, Bitmap.CompressFormat.PNG );
        		
        		// Waits off the main thread until the engine reports the snapshot done, then posts
        		// MSG_LAYOUT_PREVIEW so the page is built on the main thread with the file already
        		// written.
        		new Thread(){

					public void run() {

						// Spins without sleeping until the engine sets its flag.
						while( !mFly2View.checkGenAPictureOK() ) {}
						
						Q3DGlobals.Log("d", "Preview Snapshot finished!!");
						
						Message msg = new Message();
						msg.what = MSG_LAYOUT_PREVIEW;
						mLayoutMsgHandler.sendMessage(msg);
					}
        		}.start();
        	}
        });
        
        mBtnMenuSetting = (LinearLayout)findViewById( R.id.menu_item2 );
        mBtnMenuSetting.setOnClickListener(new Button.OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		
        		mVM.removeAllViews();
        		
        		// The settings page is built once and reused; later visits only ask it to refresh.
        		if (mMenuSet == null)
        		{
        			mMenuSet = new ViewMenuSet( ActivityViewer.this );
        			mMenuSet.setCBMenu( mCBSet );
        		}
        		else
        		{
        			Q3DGlobals.Log( "d", "Menu/Set Check Refresh" );
        			mMenuSet.checkRefresh();
        		}
        		// removeAllViews above detaches the reused page, so adding it again doesn't fail
        		// for having a parent.
        		mVM.addView(mMenuSet);
    			mVM.setVisibility(View.VISIBLE);
        		
        		OpenCloseLMenu(LMENU_CLOSE);
        		mLMenuStatus = LMENU_SET;
        	}
        });

        mBtnMenuTutorial = (LinearLayout)findViewById( R.id.menu_item3 );
        mBtnMenuTutorial.setOnClickListener(new Button.OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		
        		// Opens the tutorial address from resources in whatever app handles ACTION_VIEW.
        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( getResources().getString(R.string.tutorial_youtube) )));
        	}
        });

        mBtnMenuFeedback = (LinearLayout)findViewById( R.id.menu_item4 );
        mBtnMenuFeedback.setOnClickListener(new Button.OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		
        		// Builds a plain-text mail whose recipient and subject come from resources; the
        		// chooser lets the user pick the mail app.
        		String targetEmail = Q3DGlobals.getString( R.string.menuFeedbackTarget );
        		String[] target = { targetEmail };

        		Intent emailIntent = new Intent( Intent.ACTION_SEND );

        		emailIntent.setType( "text/plain" );
        		emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, target );
        		emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, Q3DGlobals.getString( R.string.menuFeedbackSubject ) );

        		startActivityForResult( Intent.createChooser( emailIntent, Q3DGlobals.getString(R.string.app_name) ), Q3DGlobals.REQUEST.REQUEST_MENU_FEEDBACK.toInt() );
        	}
        });
        
        mBtnMenuAbout = (LinearLayout)findViewById( R.id.menu_item5 );
        mBtnMenuAbout.setOnClickListener(new Button.OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		
        		mVM.removeAllViews();
        		
        		// The about page is built once and reused as it is, without a refresh call.
        		if (mMenuAbout == null)
        		{
        			mMenuAbout = new ViewMenuAbout(ActivityViewer.this);
        			mMenuAbout.setCBMenu(mCBAbout);
        		}
        		mVM.addView(mMenuAbout);
    			mVM.setVisibility(View.VISIBLE);
        		
        		OpenCloseLMenu(LMENU_CLOSE);
        		mLMenuStatus = LMENU_ABOUT;
        	}
        });
        
        //Main Menu Layout
        mVM = (FrameLayout)findViewById( R.id.MenuContent );
        //Set non-touch
        mVM.setOnTouchListener( new View.OnTouchListener() {
        	
        	// Returning true consumes touches that reach the page area itself, so they don't pass
        	// to the layers below it.
        	@Override
        	public boolean onTouch(View view, MotionEvent event) {

        		return true;
        	}
        });
        
        // Hidden until a menu item fills it.
        mVM.setVisibility( View.INVISIBLE );
        
        mMainImage = (ImageView)findViewById( R.id.StartImage );
        // The start image covers the viewer until the engine is ready; touches on it only show a
        // wait toast and are consumed.
        mMainImage.setOnTouchListener( new View.OnTouchListener() {
        	
        	@Override
        	public boolean onTouch(View view, MotionEvent event) {

				Q3DGlobals.showToast( null, "Please Waiting for Loading..." );
        		return true;
        	}
        });
        
        mViewTut = (RelativeLayout)findViewById( R.id.rlViewerTut );
        // The tutorial overlay swallows touches, so only its end button reacts.
        mViewTut.setOnTouchListener( new View.OnTouchListener() {
        	
        	@Override
        	public boolean onTouch(View view, MotionEvent event) {

        		return true;
        	}
        });
        
        // The stored flag hides the tutorial on later launches; the end button below sets it.
        if( Q3DGlobals.checkPrefViewerTutorialFinish() )
        {
			mViewTut.setVisibility( View.INVISIBLE );
			Log.d("debug", "Hide rlViewerTut" );
        }
        
        mBtnEndTut = (Button)findViewById( R.id.btnViewTutEnd );
        mBtnEndTut.setOnClickListener( new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View view) {

        		Q3DGlobals.setPrefViewerTutorialFinish( true );
				mViewTut.setVisibility( View.INVISIBLE );
        	}
        });

        ////Check Fly Engine is OK or not
    	new Thread(){
            // Polls the native start flag once a second; when it turns non-zero, MSG_LAYOUT_MIMG
            // removes the start image and starts login or capture on the main thread.
            public void run() {
                try {
                	
            		// Check if the executed Fly's initialization thread is OK or not.
                	while( FlyJNILib.CheckFlyStart() == 0 )
                	{
                		sleep( 1000 );
                	}
                	
                	Message msg = new Message();
                	msg.what = MSG_LAYOUT_MIMG;
                	mLayoutMsgHandler.sendMessage(msg);

                } catch (InterruptedException e) {
                	e.printStackTrace();
                }
            }
    	}.start();
    	
        Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.VIEWER);
    }
    
    /**
     * Forwards to the engine view, then opens an analytics session that onStop closes.
     */
    @Override
    public void onStart()
    {
    	Log.d("AppDebug =====", "Fly2 Viewer is onStart()");
    	super.onStart();
    	
    	mFly2View.onStart();
    	
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY" );
    }
    
    /**
     * The engine resumes before the platform's own onResume, and onPause pauses it first, before
     * super.
     */
    @Override
    public void onResume()
    {
    	Log.d("AppDebug =====", "Fly2 Viewer is onResume()");
    	mFly2View.onResume();
    	super.onResume();
    }
    
    @Override
    public void onPause()
    {
    	Log.d("AppDebug =====", "Fly2 Viewer is onPause()");
    	mFly2View.onPause();
    	super.onPause();
    }
    
    @Override
    public void onStop()
    {
    	Log.d("AppDebug =====", "Fly2 Viewer is onStop()");
    	mFly2View.onStop();
    	
    	FlurryAgent.onEndSession(this);
    	
    	super.onStop();
    }
    
    /**
     * Tears down in the reverse of onCreate's start order: native engine first, then its view,
     * then the global helpers.
     */
    @Override
    public void onDestroy()
    {
    	Log.d("AppDebug =====", "Begin (FlyJNILib.QuitFly())");
    	FlyJNILib.QuitFly();
    	Log.d("AppDebug =====", "End   (FlyJNILib.QuitFly())");
    	mFly2View.onDestroy();
    	
    	Q3DGlobals.stopQ3D();
    	
    	super.onDestroy();
    }

	/**
	 * Dispatches on the request code; each branch reacts only to the result codes it knows, and
	 * unknown request codes fall through untouched.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    	
    	super.onActivityResult( requestCode, resultCode, data );
		
		if (requestCode == Q3DGlobals.REQUEST.REQUEST_LOGIN.toInt()) {

    		// Any result other than LOGINOK closes the viewer, including backing out of the login
    		// screen.
    		if (resultCode == Q3DGlobals.RESULT.LOGINOK.toInt()) {
    			
    			mMainImage.setVisibility(View.GONE);
    			
    			checkNoAvatarToOpenCam();
    		}
    		else {
    			
    			finish();
    		}

		}
		else if (requestCode == Q3DGlobals.REQUEST.REQUEST_CAMERA_FACE.toInt()) {

    		// A new avatar was captured: its snapshot is rendered to the preview cache path, and
    		// the preview page is flagged for refresh only if it has already been built.
    		if (resultCode == Q3DGlobals.RESULT.CAMOK.toInt()) {

    			String filepathname = new StringBuilder( Q3DGlobals.getString(R.string.dataPath) ).append( "/Cache/" ).append( FlyJNILib.GetCurrentAvatarUniqID() ).append( "." )
    					.append( Bitmap.CompressFormat.PNG.toString().toLowerCase() ).toString();
    			
    			Q3DGlobals.sendGGA("user_action", "avatar_create", FlyJNILib.GetCurrentAvatarUniqID(), 1);
    			
    			mFly2View.needGenAPicture( filepathname, 3.f, 50, Bitmap.CompressFormat.PNG );
    			
    			if (mMenuPreview != null)
    			{
    				Q3DGlobals.setNeedRefreshPreview(true);
    			}
    		}
    		else if (resultCode == Q3DGlobals.RESULT.EXITAPP.toInt()) {
    			
    			finish();
    		}
   
		}
		else if (requestCode == Q3DGlobals.REQUEST.REQUEST_ALBUM.toInt()) {
			
			// RESULT_OK with a URI adds the picture as a backdrop and closes the camera; a missing
			// URI only shows a toast and leaves the camera open.
			if (resultCode == RESULT_OK) {
				
				Uri curURI = data.getData();
				if (curURI != null) {

					mPanel0.AddNewBackdrop(Q3DGlobals.getFilePathFromContentUri(curURI, getContentResolver()));
					
					bdcamClose();
				}
				else {
					
					Q3DGlobals.showToast( this, "Failed Path" );
				}
			}
			else {
				
				// On cancel the camera is rebuilt and the flag is set, so CallbackBDCameraRestart
				// can rebuild it once more when the engine view calls it.
				bdcamRestart();
				mBeNeedRestartBDCam = true;
			}
		}
		else if (requestCode == Q3DGlobals.REQUEST.REQUEST_LOGINACCOUNT.toInt()) {

			Q3DGlobals.Log( "d", "Back from Login Account Binding " + resultCode );
			
			if (resultCode == Q3DGlobals.RESULT.BINDOK.toInt()) {

				mMenuSet.setBindLayout();
			}
			
			mMenuSet.checkRefresh();
		}
		else if (requestCode == Q3DGlobals.REQUEST.REQUEST_MENU_TUTORIAL.toInt()) {

			// Brings back the in-viewer tutorial overlay with the drawer closed.
			OpenCloseLMenu(LMENU_CLOSE);
			mViewTut.setVisibility( View.VISIBLE );
		}
	}
    
    /**
     * The back key closes one layer per press, in order: the open drawer, then the open decorate
     * panel, then a menu page. Only when all are closed and the viewer page is showing does super
     * handle it. Returning false without calling super keeps the default back action from running
     * on a press that closed a layer.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		
    		Q3DGlobals.Log("d", "Back Key");
    		Q3DGlobals.Log("d", "mLMenuStatus: " + mLMenuStatus);
    		Q3DGlobals.Log("d", "Left Menu: " + mLMenu.isClosed());
    		
    		if( !mLMenu.isClosed() )
    		{
    			OpenCloseLMenu(LMENU_CLOSE);
    		}
    		else
    		{
    			if( mMainPanel.isOpen() )
    			{
    				mMainPanel.closePanel();
    			}
    			else
    			{
    				if (mLMenuStatus != LMENU_VIEWER)
    				{
    					//Close From Left Menu
    					mVM.removeAllViews();
				        mVM.setVisibility(View.INVISIBLE);
    					mLMenuStatus = LMENU_VIEWER;
    				}
    				else
    				{
    					return super.onKeyDown(keyCode, event);
    				}
    			}
    		}
    		
    		return false;
    	}
    	else {
    		
    		return super.onKeyDown(keyCode, event);
    	}
    }

    //================ GF Function ==============
	private void SwitchShareUI()
	{
		// Toggles the share layer and the picture button together.
		mBeShowShare = !mBeShowShare;
		if( mBeShowShare )
		{
			mVS.setVisibility( View.VISIBLE );
			mBtnSPic.setVisibility( View.VISIBLE );
		}
		else
		{
			mVS.setVisibility( View.INVISIBLE );
			mBtnSPic.setVisibility( View.INVISIBLE );
		}
	}
    /**
     * UI_SHARE_TO, like any unknown type, leaves every layer as it is.
     */
    private void SwitchUI( int type )
    {
		switch( type )
		{
		case UI_NORMAL:
			mVBDC.setVisibility( View.INVISIBLE );
			mVBDCUI.setVisibility( View.INVISIBLE );
			mVV.setVisibility( View.VISIBLE );
			mVUI.setVisibility( View.VISIBLE );
			mVD.setVisibility( View.VISIBLE );
			mVS.setVisibility( View.INVISIBLE );
			break;
		case UI_BDCAMERA:
			mVBDC.setVisibility( View.VISIBLE );
			mVBDCUI.setVisibility( View.VISIBLE );
			mVV.setVisibility( View.VISIBLE );
			mVUI.setVisibility( View.INVISIBLE );
			mVD.setVisibility( View.INVISIBLE );
			mVS.setVisibility( View.INVISIBLE );
			break;
		case UI_SHARE_MENU:
			mVBDC.setVisibility( View.INVISIBLE );
			mVBDCUI.setVisibility( View.INVISIBLE );
			mVV.setVisibility( View.VISIBLE );
			mVUI.setVisibility( View.VISIBLE );
			mVD.setVisibility( View.VISIBLE );
			mVS.setVisibility( View.VISIBLE );
			break;
		case UI_SHARE_TO:
			break;
		}
    }
    
    /**
     * OPEN and CLOSE check isClosed first, so repeating them changes nothing, while LMENU_OC
     * always toggles; for example, LMENU_CLOSE on a closed drawer does nothing, but LMENU_OC on it
     * opens it.
     */
    private void OpenCloseLMenu( int type )
    {
    	Q3DGlobals.Log( "d", "OpenCloseLMenu.type: " + type );
    	Q3DGlobals.Log( "d", "Left Menu is close: " + mLMenu.isClosed() );
    	
    	if( type == LMENU_OPEN )
    	{
    		if( mLMenu.isClosed() )	mLMenu.toggleLeftDrawer();
    	}
    	else if( type == LMENU_CLOSE )
    	{
    		if( !mLMenu.isClosed() ) mLMenu.toggleLeftDrawer();
    	}
    	else
    	{
    		mLMenu.toggleLeftDrawer();
    	}
    }
    
    /**
     * Hides the engine backdrop while the live camera shows; the camera object is created once and
     * reused until bdcamClose nulls it.
     */
    private void bdcamOpen()
    {
    	SwitchUI( UI_BDCAMERA );
		
		FlyJNILib.HideBackdrop();
		
		//Start Android Custom Backdrop Camera
		if (mBDCamera == null)
		{
			mBDCamera = new ViewBDCamera(mVBDC);
			mBDCamera.setCBBDCameraTake(mCBBDCameraTake);
		}
		mBDCamera.openCamera();
    }
    
    /**
     * Also works when no camera is open; it then only restores UI_NORMAL and the engine backdrop.
     */
    private void bdcamClose()
    {
    	//Remove Custom Camera View
    	if (mBDCamera != null)
    	{
    		mBDCamera.closeCamera();
    		mVBDC.removeAllViews();
    		mBDCamera = null;
    	}
    	
    	SwitchUI( UI_NORMAL );
    	
    	FlyJNILib.ShowBackdrop();
    }
    
    /**
     * Rebuilds the camera from scratch rather than reopening it; when no camera exists, it only
     * switches the layout to UI_BDCAMERA without creating one.
     */
    private void bdcamRestart()
    {
    	if (mBDCamera != null)
    	{
    		Q3DGlobals.Log( "d", "Restart Camera" );
    		
    		mBDCamera.closeCamera();
			mVBDC.removeAllViews();
			mBDCamera = null;
    		
    		mBDCamera = new ViewBDCamera(mVBDC);
    		mBDCamera.setCBBDCameraTake(mCBBDCameraTake);
    		mBDCamera.openCamera();
    	}
    	
    	SwitchUI( UI_BDCAMERA );
    }
    
    /**
     * The result arrives later through CallbackBDCameraTake with the saved file path; nothing
     * happens while the camera is closed.
     */
    private void bdcamTake()
    {
    	if (mBDCamera != null)
    	{
    		mBDCamera.takePicture();
    	}
    }
    
    private void bdcamSwitch()
    {
    	if (mBDCamera != null)
    	{
    		mBDCamFace = mBDCamera.switchCamera();
    	}
    }
    
    /**
     * Closes the panel and picks the file for mShareType; the video path is the fallback for any
     * type other than image or GIF.
     */
    private void openEditPage( String platname )
    {
    	mSharePanel.dismiss();
    	SwitchUI( UI_NORMAL );
    	
    	String imagePath;
    	
    	if( mShareType == SHARE_IMAGE ) {

    		imagePath = mSharePicFPN;
    	}
    	else if( mShareType == SHARE_GIF ) {

    		imagePath = mShareGifFPN;
    	}
    	else {

    		imagePath = mShareVideoFPN;
    	}
    	
    	// QQ, Wechat and Yixin are shared directly through the SDK wrapper behind a progress
    	// dialog; every other platform goes to ActivityShareEdit with the platform name and the
    	// file path.
    	if( !platname.equals(QQ.NAME) && !platname.equals(Wechat.NAME) && !platname.equals(Yixin.NAME) )
    	{
        	Intent shareEdit = new Intent();
			shareEdit.putExtra( "plat", platname );
			shareEdit.putExtra( "image", imagePath );
			shareEdit.setClass( this, ActivityShareEdit.class );
			startActivityForResult( shareEdit, Q3DGlobals.REQUEST.REQUEST_SHARE_EDIT.toInt() );	
    	}
    	else
    	{
    		mProgressDialog.setMessage( "Sharing..." );
            mProgressDialog.setCanceledOnTouchOutside( false );
            mProgressDialog.show();
            // The engine's sharing flag drives the worker below; the dialog also closes from the
            // share result callback, whichever comes first.
            mFly2View.setSharing( true );
            
            String sShareStr = "";
            
            // Only QQ gets the app name as share text; the other two send an empty string.
            if( platname.equals(QQ.NAME) )
            {
            	sShareStr = getString( R.string.app_name );	
            }
            
            // Only the GIF type uses shareGIF; picture and video both go through shareImage.
            if( mShareType == SHARE_GIF )
            {
            	Q3DGlobals.getSS().shareGIF( platname, sShareStr, imagePath );
            	
            	if( platname.equals(QQ.NAME) ) Q3DGlobals.sendGGA("shared_to", "QQ", "gif" , 2);
            	if( platname.equals(Wechat.NAME) ) Q3DGlobals.sendGGA("shared_to", "WeChat", "gif" , 2);
            	if( platname.equals(Yixin.NAME) ) Q3DGlobals.sendGGA("shared_to", "Yixin", "gif" , 2);
            }
            else
            {
            	Q3DGlobals.getSS().shareImage( platname, sShareStr, imagePath );
            	
            	if( platname.equals(QQ.NAME) ) Q3DGlobals.sendGGA("shared_to", "QQ", "image" , 2);
            	if( platname.equals(Wechat.NAME) ) Q3DGlobals.sendGGA("shared_to", "WeChat", "image" , 2);
            	if( platname.equals(Yixin.NAME) ) Q3DGlobals.sendGGA("shared_to", "Yixin", "image" , 2);
            }
            
            Q3DGlobals.sendCurOutfit();
            
            // The result callback dismisses the dialog whatever code it receives.
            Q3DGlobals.getSS().setCBShareRes( new Q3DShareSDK.CBShareRes(){

    			@Override
    			public void response(int res) {

    				mProgressDialog.dismiss();
    			}
    		});
            
            // Polls isSharing once a second and posts MSG_SHARE_OVER when it clears, which
            // dismisses the dialog.
            new Thread(){
                public void run() {
                    try {
                    	
                        while( mFly2View.isSharing() == true )
                        {
                        	sleep( 1000 );
                        }
                       
                        Message msg = new Message();
     				    msg.what = MSG_SHARE_OVER;
     				    mShareMsgHandler.sendMessage( msg );
                      } catch (InterruptedException e) {
                    	  e.printStackTrace();
                      }
                }
        	}.start();
    	}
    }
    
    /**
     * An already logged-in platform goes straight to openEditPage; otherwise the login starts and
     * the result callback continues the flow.
     */
    private void processLogin( String platname )
    {
    	Q3DGlobals.Log("d", "Login " + platname);
		
    	if( !Q3DGlobals.getSS().getStatusLogin(platname) )
    	{
    		Q3DGlobals.getSS().snLogin( platname );
    		Q3DGlobals.getSS().setCBResAll( new Q3DShareSDK.CBResAll() {
				
				@Override
				public void response( int res, String platname ) {

					// Only a completed sign-in or a finished login continues to the edit page; any
					// other code leaves the user on the viewer.
					if( res == Q3DGlobals.getSS().MSG_PAL_COMPLETE || res == Q3DGlobals.getSS().MSG_PAL_LOGINFINISH )
			    	{
						openEditPage( platname );
			    	}
				}
			});
    	}
    	else openEditPage( platname );
    }
    
    /**
     * Confirmation dialog; the negative button has a null listener, so it only closes the dialog.
     */
    private void showDelAvaDialog()
    {
    	AlertDialog.Builder dialogBack = new AlertDialog.Builder( this );
		dialogBack.setMessage( Q3DGlobals.getString(R.string.DelAvatarMsg) );
        
        dialogBack.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
        	
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		
        		// The ids are read on the main thread before the worker starts, so the worker
        		// deletes the avatar that was current when the user confirmed.
        		final String uniqID = FlyJNILib.GetCurrentAvatarUniqID();
        		final String bdUniqID = FlyJNILib.GetCurrentBackdropUniqID();
        		
        		Log.d("AppDebug =====", "Delete: " + uniqID);
        		Q3DGlobals.sendGGA("user_action", "avatar_delete", uniqID, 1);
        		
        		// An empty id means there is no current avatar, so nothing is deleted and no
        		// dialog appears.
        		if (!uniqID.equals(""))
        		{
        			mProgressDialog.setMessage( "Avatar Deleting..." );
	                mProgressDialog.setCanceledOnTouchOutside( false );
	                mProgressDialog.show();
	                
	                new Thread(){
	                	public void run() {
	                	
		                	// The engine returns the id of the avatar to show next, which becomes
		                	// current after the files are removed.
		                	String nextUniqID = FlyJNILib.RemoveAvatarByID( uniqID );
		                	Log.d("AppDebug =====", "Next UniqID: " + nextUniqID);
			                
		                	Q3DGlobals.deleteAvatarFile(uniqID);
		                	// The backdrop file is deleted only when CheckBackdropUsed returns 0
		                	// for it; any other result keeps the file.
		                	int canDeleteBD = FlyJNILib.CheckBackdropUsed(bdUniqID);
		                	Log.d("AppDebug =====", "Backdrop Check Result: " + canDeleteBD);
		                	if( canDeleteBD == 0 ) Q3DGlobals.deleteBackdropFile(bdUniqID);
		                	
		                	FlyJNILib.ChangeAvatarByID( nextUniqID );
		                	
		                	if (mMenuPreview != null)
		        			{
		        				Q3DGlobals.setNeedRefreshPreview(true);
		        			}
		        			
		                	try {
		                		
		                		sleep( 50 );
			                	
			                	Q3DGlobals.Log( "d", "Send Message (" +  uniqID + ", " + bdUniqID + ")" );
			                	// The handler dismisses the dialog and reopens face capture if no
			                	// avatar is left.
			                	mDelAvaMsgHandler.sendEmptyMessage( MSG_DELETE_OVER );
		                	} catch (InterruptedException e) {
		                		
		                		e.printStackTrace();
		                	}
	                	}
	                }.start();
        		}
        	}
        });
        
        dialogBack.setNegativeButton(R.string.cancel, null);
        
        dialogBack.show();
    }
    
    /**
     * Walks every backdrop slot the engine reports, skipping null slots, and deletes the files of
     * slots for which CheckBackdropUsed returns 0; after a delete the index is decremented, so the
     * same slot is read again.
     */
    private void ClearBackdrop()
    {
        final int numMax = FlyJNILib.GetMaxNumBackdropData();
    	
    	Log.d( "AppDebug =====", "Check Backdrop List (" + numMax + ")" );
    	
        for( int idx = 0 ; idx < numMax ; idx++ )
    	{
    		JNIFaceData data = new JNIFaceData();
    		data = FlyJNILib.GetBackdropDataByIndex( data, idx );
    		
    		if( data == null ) continue;
    		
    		if( FlyJNILib.CheckBackdropUsed(data.uniqID) == 0 )
    		{
    			Q3DGlobals.deleteBackdropFile(data.uniqID);
    			idx--;
    		}
    	}
    }
    
    /**
     * For images it shows Facebook, Twitter, both Weibo buttons, QQ, Wechat, and LINE when
     * installed; for GIF only the two Weibo buttons; for video none of these. Yixin is always
     * hidden, and the album and cancel buttons are left as they are.
     */
    private void checkPlatform( int type )
    {
    	if( type == SHARE_IMAGE ) mBtnPfFacebook.setVisibility( View.VISIBLE );
    	else mBtnPfFacebook.setVisibility( View.GONE );
    	
    	if( type == SHARE_IMAGE ) mBtnPfTwitter.setVisibility( View.VISIBLE );
    	else mBtnPfTwitter.setVisibility( View.GONE );
    	
    	if( type == SHARE_IMAGE || type == SHARE_GIF ) mBtnPfSWeibo.setVisibility( View.VISIBLE );
    	else mBtnPfSWeibo.setVisibility( View.GONE );
    	
    	if( type == SHARE_IMAGE || type == SHARE_GIF ) mBtnPfTWeibo.setVisibility( View.VISIBLE );
    	else mBtnPfTWeibo.setVisibility( View.GONE );
    	
    	if( type == SHARE_IMAGE ) mBtnPfQQ.setVisibility( View.VISIBLE );
    	else mBtnPfQQ.setVisibility( View.GONE );
    	
    	if( type == SHARE_IMAGE ) mBtnPfWechat.setVisibility( View.VISIBLE );
    	else mBtnPfWechat.setVisibility( View.GONE );
    	
    	mBtnPfYixin.setVisibility( View.GONE );
    	
    	if( type == SHARE_IMAGE && Q3DGlobals.getSS().checkLineInstalled() ) mBtnPfLine.setVisibility( View.VISIBLE );
    	else mBtnPfLine.setVisibility( View.GONE );
    }
    
    /**
     * Asks the engine for a JPEG snapshot, shows the dialog and waits on a worker. The name ends
     * in .jpeg because CompressFormat.JPEG.toString() is JPEG, which matches the fixed TmpPic.jpeg
     * path the album and LINE listeners read.
     */
    private void startGenPicture()
    {
    	Q3DGlobals.Log( "d", "Click Share Picture Button" );
        
    	mSharePicFPN = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append( "/Insta3D/Tmp/TmpPic." ).append( Bitmap.CompressFormat.JPEG.toString().toLowerCase() ).toString();
        mFly2View.needGenAPicture( mSharePicFPN, 1.f, 50, Bitmap.CompressFormat.JPEG );

        mProgressDialog.setMessage( "Generate Picture..." );
        mProgressDialog.setCanceledOnTouchOutside( false );
        mProgressDialog.show();
        
        new Thread(){

			public void run() {

				// Spins without sleeping until the engine reports the picture done; picture
				// generation has no cancel check.
				while( !mFly2View.checkGenAPictureOK() ) {}

				Message msg = new Message();
			   	msg.what = MSG_SHARE_PICTUREOK;
			   	msg.obj = mSharePicFPN;
			   	mShareMsgHandler.sendMessage( msg );
			}
        }.start();
    }
    
    private void startGenGif()
    {
    	// Clears any earlier cancel first, so a stale flag cannot suppress this run.
    	beCancelSharing = false;
    	
        Q3DGlobals.Log( "d", "Click Share GIF Button" );
        
        mShareGifFPN = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append( "/Insta3D/Tmp/TmpGif.gif" ).toString();
        
        // The resize factor comes from the engine view and is logged before the request.
        float factor = mFly2View.getSuggestResizeFactor();
        Q3DGlobals.Log( "d", "Resize GIF Factor: " + factor );
        mFly2View.needGenGIF( mShareGifFPN, factor, 20, 10.f );

        mProgressDialog.setMessage( "Generate GIF..." );
        mProgressDialog.setCanceledOnTouchOutside( false );
        mProgressDialog.show();
        
        new Thread(){

			public void run() {

				while( !mFly2View.checkShareGIFOK() ) {}
                
				// After a cancel the result is dropped and the flag is reset for the next run.
				if( !beCancelSharing )
				{
					Message msg = new Message();
				   	msg.what = MSG_SHARE_GIFOK;
				   	msg.obj = mShareGifFPN;
				   	mShareMsgHandler.sendMessage( msg );
				}
				else
				{
					beCancelSharing = false;
				}
			}
        }.start();
    }
    
    private void startGenVideo()
    {
    	beCancelSharing = false;
    	
		Q3DGlobals.Log( "d", "OS version: " + String.valueOf( Build.VERSION.SDK_INT ) );

		// Video needs API 18 (JELLY_BEAN_MR2) or later, and one listed device model is refused
		// too; in both cases only an alert appears and nothing is generated.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {

			AlertDialog.Builder dialogAlert = new AlertDialog.Builder(this);
			dialogAlert.setMessage(Q3DGlobals.getString(R.string.videoNoSupport));
			dialogAlert.setPositiveButton(R.string.confirm, null);
			dialogAlert.show();
		}
		else if( Build.MODEL.equals("ASUS_T00I") ) {

			AlertDialog.Builder dialogAlert = new AlertDialog.Builder(this);
			dialogAlert.setMessage(Q3DGlobals.getString(R.string.videoDevNoSupport));
			dialogAlert.setPositiveButton(R.string.confirm, null);
			dialogAlert.show();
		}
		else {

	        Q3DGlobals.Log( "d", "Click Share Video Button" );
	        
	        mShareVideoFPN = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append( "/Insta3D/Tmp/TmpVideo.mp4" ).toString();
	        
	        // Both branches give 1, so the factor is 1 on every version.
	        float factor = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) ? 1.f : 1.f;
    		Q3DGlobals.Log( "d", "Resize Video Factor: " + factor );
	        mFly2View.needGenVideo( mShareVideoFPN, factor );

	        mProgressDialog.setMessage( "Generate Video..." );
	        mProgressDialog.setCanceledOnTouchOutside( false );
	        mProgressDialog.show();
	        
	        new Thread(){

				public void run() {

					while( !mFly2View.checkShareVideoOK() ) {}
	                
					// There are three outcomes. Success posts VIDEOOK; an engine error posts
					// VIDEOERROR, even after a cancel; a plain cancel posts nothing. Both failure
					// branches reset the flag.
					if( !beCancelSharing && !mFly2View.IsGenVideoError() )
					{
						Message msg = new Message();
					   	msg.what = MSG_SHARE_VIDEOOK;
					   	msg.obj = mShareVideoFPN;
					   	mShareMsgHandler.sendMessage( msg );
					}
					else if( mFly2View.IsGenVideoError() ) {
						
						Message msg = new Message();
					   	msg.what = MSG_SHARE_VIDEOERROR;
					   	msg.obj = mShareVideoFPN;
					   	mShareMsgHandler.sendMessage( msg );
					   	
					   	beCancelSharing = false;
					}
					else
					{
						beCancelSharing = false;
					}
				}
	        }.start();
		}
    }
    
    /**
     * Opens face capture only when the engine holds zero avatars; it runs after login, once the
     * engine is ready and after a delete.
     */
    private void checkNoAvatarToOpenCam()
    {
    	if (FlyJNILib.GetNumFaceData() == 0)
    	{
    		Q3DGlobals.Log("d", "No Avatar and then open Camera");
    		Intent login = new Intent();
    		login.setClass(this, ActivityCamera.class);
    		login.putExtra( "type", "Face" );
			startActivityForResult(login, Q3DGlobals.REQUEST.REQUEST_CAMERA_FACE.toInt());
    	}
    }
    
    // ============= GF Inner Class =============
    private class CallbackAbout implements ViewMenuAbout.CBMenu
    {
		@Override
		public void call() {
			
			// Toggles the drawer, so the about page's menu button opens it when it is closed.
			OpenCloseLMenu(LMENU_OC);
		}
    }
    
    private class CallbackBDCamera implements ViewPanelContent.CBBDCamera
    {
		@Override
		public void call() {
			
			// Ignored while a camera is already open.
			if (mBDCamera == null)
			{
				Q3DGlobals.Log( "d", "Link Backdrop Camera" );
				
				bdcamOpen();
			}
		}
    }
    
    private class CallbackBDCameraRestart implements FlyGLView.CBBDCameraRestart
    {
		@Override
		public void call() {
			
			// Acts only after a cancelled album pick: the thread clears the flag and posts
			// MSG_ALBUMBACK, so the camera is rebuilt on the main thread.
			if (mBeNeedRestartBDCam)
			{
				new Thread()
				{
					public void run()
					{
						mBeNeedRestartBDCam = false;
						Message msg = Message.obtain();
						msg.what = MSG_ALBUMBACK;
						mBDCamMsgHandler.sendMessage(msg);
					}
				}.start();
			}
		}
    }
    
    private class CallbackBDCameraTake implements ViewBDCamera.CBBDCameraTake
    {
		@Override
		public void call( String filepathname ) {

			// The captured file becomes a new backdrop, then the camera closes and the normal
			// layout returns.
			mPanel0.AddNewBackdrop(filepathname);
			bdcamClose();
		}
    }
    
    private class CallbackFeedback implements ViewMenuFeedback.CBMenu
    {
		@Override
		public void call() {
			
			// Like the other page callbacks, it always toggles the drawer.
			OpenCloseLMenu(LMENU_OC);
		}
    }
    
    private class CallbackPreviewBack implements ViewMenuPreview.CBMenu
    {
		@Override
		public void call() {
			
			OpenCloseLMenu(LMENU_OC);
		}
    }
    
    private class CallbackPreviewToViewer implements ViewMenuPreview.CBToViewer
    {
		@Override
		public void call() {
			
	        // Leaves the preview page for the viewer without touching the drawer or mLMenuStatus.
	        mVM.removeAllViews();
	        mVM.setVisibility(View.INVISIBLE);
		}
    }
    
    private class CallbackSet implements ViewMenuSet.CBMenu
    {
		@Override
		public void call() {
			
			OpenCloseLMenu(LMENU_OC);
		}
    }
    
    // ============= GF CallBack ==============
    CallbackPreviewBack mCBPreviewBack = new CallbackPreviewBack();
    /**
     * These instances are created during field initialisation, before onCreate runs, so they
     * already exist when onCreate hands them to the engine view and the panel.
     */
    CallbackPreviewToViewer mCBPreviewToViewer = new CallbackPreviewToViewer();
    CallbackSet mCBSet = new CallbackSet();
    CallbackFeedback mCBFeedback = new CallbackFeedback();
    CallbackAbout mCBAbout = new CallbackAbout();
    CallbackBDCamera mCBBDCamera = new CallbackBDCamera();
    CallbackBDCameraRestart mCBBDCameraRestart = new CallbackBDCameraRestart();
    CallbackBDCameraTake mCBBDCameraTake = new CallbackBDCameraTake();
    
    // ============= GF Handler =============
    private Handler mLayoutMsgHandler = new Handler(){
    	
    	// Created during field initialisation on the thread that builds the activity, so messages
    	// posted from the worker threads are handled on the main thread.
    	public void handleMessage( Message msg ){
    		
    		super.handleMessage( msg );
    		
    		switch( msg.what )
    		{
    		case MSG_LAYOUT_MIMG:
    			{
    				Q3DGlobals.Log( "d", "Invisible Main Image" );
    				
    				// With a bound account the start image is removed; otherwise login runs, and
    				// its result is handled in onActivityResult.
    				if( Q3DGlobals.checkSNBinding() )
    				{
    					Log.d( "debug", "already binding" );
        				
    					// hide Main Image Layer when check binding is ok
    					mMainImage.setVisibility( View.GONE );
        				checkNoAvatarToOpenCam();
    				}
    				else
    				{
    					Log.d( "debug", "No binding" );
    					
    					// end with no binding.
    					Intent login = new Intent();
    					login.setClass( ActivityViewer.this, ActivityLogin.class);
						startActivityForResult( login, Q3DGlobals.REQUEST.REQUEST_LOGIN.toInt() );
    				}
    			}
    			break;
    		case MSG_LAYOUT_PREVIEW:
    			{
    				mVM.removeAllViews();
    			    
    				// The preview page is built once with both callbacks; later visits only
    				// refresh it.
    				if (mMenuPreview == null)
            		{
    					Q3DGlobals.Log( "d", "Create Menu/Preview" );
    					
            			mMenuPreview = new ViewMenuPreview(ActivityViewer.this);

            			mMenuPreview.setCBMenu(mCBPreviewBack);
            			mMenuPreview.setCBToViewer(mCBPreviewToViewer);
            		}
            		else
            		{
            			Q3DGlobals.Log( "d", "Menu/Preview Check Refresh" );
            			mMenuPreview.checkRefresh();
            		}
            		mVM.addView(mMenuPreview);
    			    mVM.setVisibility(View.VISIBLE);

            		// Closes the drawer after the page is in place and records the preview page
            		// for the back key.
            		OpenCloseLMenu(LMENU_CLOSE);
    			    mLMenuStatus = LMENU_PREVIEW;
    			}
    			break;
    		}
    		
    	}
    };//End mLayoutMsgHandler
    
    
 // ============= GF Handler =============
  private Handler mBDCamMsgHandler = new Handler(){
  	
  	// Runs the deferred camera rebuild on the main thread and clears the flag again.
  	public void handleMessage( Message msg ){
  		
  		super.handleMessage( msg );
  		
  		switch( msg.what )
  		{
  		case MSG_ALBUMBACK:
  			{
  				Q3DGlobals.Log( "d", "Process MSG_ALBUMBACK Message" );
  				
  				bdcamRestart();
				
  				mBeNeedRestartBDCam = false;
  			}
  			break;
  		}
  		
  	}
  };
    
  private Handler mShareMsgHandler = new Handler(){
	  
	  // Each success case sets up the platform buttons, shows the panel at the bottom of mVS and
	  // records mShareType. It then closes the dialog and the share menu, whose dismiss restores
	  // UI_NORMAL.
	  public void handleMessage( Message msg ){
		  
		  super.handleMessage( msg );

		  switch( msg.what )
		  {
		  case MSG_SHARE_PICTUREOK:
			  {
				  Q3DGlobals.Log( "d", "Genrate Share Picture OK" );
				  Q3DGlobals.Log( "d", "Share Picture name: " + msg.obj );

				  checkPlatform(SHARE_IMAGE);
				  mSharePanel.showAtLocation( mVS, Gravity.BOTTOM, 0, 0 );
				  mShareType = SHARE_IMAGE;
				  
				  mProgressDialog.dismiss();
				  mShareMenu.dismiss();
			  }
			  break;
		  case MSG_SHARE_GIFOK:
			  {
              	Q3DGlobals.Log( "d", "Genrate Share GIF OK" );
              	Q3DGlobals.Log( "d", "Share GIF name: " + msg.obj );

                checkPlatform(SHARE_GIF);
                mSharePanel.showAtLocation( mVS, Gravity.BOTTOM, 0, 0 );
                mShareType = SHARE_GIF;
				
                mProgressDialog.dismiss();
                mShareMenu.dismiss();
              }
			  break;
		  case MSG_SHARE_VIDEOOK:
			  {
              	Q3DGlobals.Log( "d", "Genrate Share Video OK" );
              	Q3DGlobals.Log( "d", "Share Video name: " + msg.obj );

                checkPlatform(SHARE_VIDEO);
                mSharePanel.showAtLocation( mVS, Gravity.BOTTOM, 0, 0 );
                mShareType = SHARE_VIDEO;
				
                mProgressDialog.dismiss();
                mShareMenu.dismiss();
              }
			  break;
		  case MSG_SHARE_VIDEOERROR:
			  {
        		  Q3DGlobals.Log( "d", "Genrate Share Video Error" );
			
        		  mProgressDialog.dismiss();
        		  mShareMenu.dismiss();
				
				  AlertDialog.Builder dialogAlert = new AlertDialog.Builder(ActivityViewer.this);
				  // A generation error reuses the device-not-supported message.
				  dialogAlert.setMessage(Q3DGlobals.getString(R.string.videoDevNoSupport));
				  dialogAlert.setPositiveButton(R.string.confirm, null);
				  dialogAlert.show();
			  }
			  break;
		  case MSG_SHARE_OVER:
			  {
				  // Closes the Sharing dialog once the engine stops sharing.
				  mProgressDialog.dismiss();
			  }
			  break;
		  }
	  }
  };
  
  private Handler mDelAvaMsgHandler = new Handler(){
  	
  	public void handleMessage( Message msg ){
  		
  		super.handleMessage( msg );
  		
  		switch( msg.what ) {
  		
  		case MSG_DELETE_OVER:
  			Q3DGlobals.Log( "d", "Delete Avatar Over" );
  			
  			mProgressDialog.dismiss();
  			
  			// Reopens capture if the delete left no avatar.
  			checkNoAvatarToOpenCam();
  			break;
  		}
  	}
  };

  // ============= GF Listener ==============
  View.OnClickListener mSharePFClick = new View.OnClickListener() {
  
  	@Override
  	public void onClick(View v) {
  		
  		// The tag set in onCreate is the platform name.
  		processLogin( v.getTag().toString() );
  	}
  };
  
  View.OnClickListener mShareAlbumClick = new View.OnClickListener() {
	  
	  @Override
	  public void onClick(View v) {
		  
		  // The source is the fixed temp file for mShareType, with the video file for any other
		  // type.
		  String source = "";
		  
		  if( mShareType == SHARE_IMAGE )
		  {
			  source = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append( "/Insta3D/Tmp/TmpPic.jpeg" ).toString();
		  }
		  else if( mShareType == SHARE_GIF )
		  {
			  source = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append( "/Insta3D/Tmp/TmpGif.gif" ).toString();
		  }
		  else
		  {
			  source = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append( "/Insta3D/Tmp/TmpVideo.mp4" ).toString();
		  }
		  
		  SimpleDateFormat sdf;
		  // Quoting the app name makes its letters literal instead of pattern letters, so the name
		  // is the app name, an underscore, an 8-digit date, an underscore and a 6-digit time.
		  sdf = new SimpleDateFormat( "'" + Q3DGlobals.getAppName() + "'_yyyyMMdd_HHmmss" );
		  
		  String target = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append( "/Insta3D/Share/" ).append( sdf.format(Calendar.getInstance().getTime()) ).toString();
		  
		  // The extension matches the source: jpeg, gif or mp4.
		  if( mShareType == SHARE_IMAGE ) target = new StringBuilder( target ).append(".").append( Bitmap.CompressFormat.JPEG.toString().toLowerCase() ).toString();
		  else if( mShareType == SHARE_GIF ) target = new StringBuilder( target ).append(".gif").toString();
		  else target = new StringBuilder( target ).append(".mp4").toString();
		  
		  try {
			  
			  // On IOException only the stack trace is printed; no toast, analytics or media
			  // broadcast follows.
			  Q3DGlobals.copyFileFast( source, target );
			  Q3DGlobals.showToast( null, getString(R.string.shareToAlbumSuccess) );
			  Q3DGlobals.sendGGA("shared_to", "album", "image", 2);
			  Q3DGlobals.sendCurOutfit();
  	          Q3DGlobals.broadcastNewFile(target);
		  }
		  catch( IOException e ) {
			  
			 e.printStackTrace();
		  }
	  }
  };
  
  View.OnClickListener mShareLineClick = new View.OnClickListener() {
	  
	  @Override
	  public void onClick(View v) {
		  
		  String source = "";

		  // Only image and GIF files are handed to LINE; for video no share call is made, but
		  // sendCurOutfit still runs.
		  if( mShareType == SHARE_IMAGE )
		  {
			  source = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append( "/Insta3D/Tmp/TmpPic.jpeg" ).toString();
			  Q3DGlobals.getSS().sharePic2LINE( source );
			  Q3DGlobals.sendGGA("shared_to", "Line", "image", 2);
		  }
		  else if( mShareType == SHARE_GIF )
		  {
			  source = new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append( "/Insta3D/Tmp/TmpGif.gif" ).toString();
			  Q3DGlobals.getSS().sharePic2LINE( source );
			  Q3DGlobals.sendGGA("shared_to", "Line", "gif", 2);
		  }
		  
		  Q3DGlobals.sendCurOutfit();
	  }
  };
  
  // =========== GF Panel Callback ===============
  ViewPanelManager.PanelClosedEvent panelClosedEvent = new ViewPanelManager.PanelClosedEvent(){

		// The panel open and close events are only logged.
		@Override
		public void onPanelClosed(View panel) {
			
			Log.d("AppDebug =====", "panelClosedEvent");
		}
	};
	
	// ===============
	ViewPanelManager.PanelOpenedEvent panelOpenedEvent = new ViewPanelManager.PanelOpenedEvent(){

		@Override
		public void onPanelOpened(View panel) {
			
			Log.d("AppDebug =====", "panelOpenedEvent");
		}
	};
}
