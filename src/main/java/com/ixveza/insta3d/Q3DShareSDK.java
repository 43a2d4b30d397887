/*
 * Wraps the ShareSDK library so the app can log users into social platforms, share text, images
 * and GIFs, and send text or a JPEG straight to LINE through an explicit intent. startShareSDK has
 * to run first, because every platform lookup and OnekeyShare dialog uses the activity it stores.
 * Login and share results arrive on PlatformActionListener objects. These post MSG_PAL_* codes
 * through UIHandler to Handler.Callback objects, which show a toast and pass the code to the
 * callback set by setCBResAll or setCBShareRes. Auth messages also carry the platform name, while
 * share messages carry only the code.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.yixin.friends.Yixin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Q3DShareSDK
{
	//	MSG 
	public final int MSG_PAL_ERROR = -1;
	/**
	 * These codes become Message.what values and the iRes passed to callbacks. Each is a final int
	 * set from a constant expression, so it is a constant variable, which lets the handlers'
	 * switch statements use them as case labels.
	 */
	public final int MSG_PAL_CANCEL = 0;
	public final int MSG_PAL_COMPLETE = 1;
	/**
	 * LOGINPREPARE and LOGINFINISH are posted only by authorize when a stored session is reused,
	 * never by the listener.
	 */
	public final int MSG_PAL_LOGINPREPARE = 2;
	public final int MSG_PAL_LOGINFINISH = 3;
	
	//	Access for LINE
    private static final String PACKAGE_NAME = "jp.naver.line.android";
    /**
     * Names LINE's chat-selection activity, targeted explicitly by shareText2LINE.
     */
    private static final String CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
	
	//	Main Activity
	private Activity mMainActivity = null;
	
	//	Callback Auth
	PALAuth mPALAuth = new PALAuth();
	/**
	 * One auth listener and handler pair is shared by every platform's login.
	 */
	MsgHdrAuth mMsgHdrAuth = new MsgHdrAuth();
	/**
	 * Receives the MSG_PAL_* code and the platform name, or an empty string when the message has
	 * no object.
	 */
	public interface CBResAll{ void response(int iRes, String sMes); }
	private CBResAll mCBAll = null;
	
	//	Callback Share
	public interface CBShareRes{ void response(int iRes); }
	/**
	 * Receives only the MSG_PAL_* code for every share made through mPALShare.
	 */
	private CBShareRes mCBShareRes = null;	
	PALShare mPALShare = new PALShare();
	MsgHdrShare mMsgHdrShare = new MsgHdrShare();

	//share functions
	public String mShareText = "";
    public boolean mBeInShareContent = false;
    
    //app list
    private List<ApplicationInfo> m_appList = new ArrayList<ApplicationInfo>();
	
	//	Functions
	public void startShareSDK(Activity a)
	{
		// Stored for the ShareSDK calls below, which all look up platforms through this activity.
		mMainActivity = a;
		ShareSDK.initSDK(mMainActivity);
	}
	public void stopShareSDK()
	{
		// After this, platform lookups read a null activity until startShareSDK runs again.
		ShareSDK.stopSDK(mMainActivity);
		mMainActivity = null;
	}
	
	/**
	 * Reuses a stored session when the platform reports a valid token and a user id. It then posts
	 * LOGINPREPARE and, through login, LOGINFINISH, so CBResAll sees 2 and then 3 with the name.
	 * Otherwise it asks for the current user, and the outcome comes back through PALAuth.
	 */
	private void authorize(Platform plat)
	{
		Q3DGlobals.Log("d", plat.getName() + " Valid is " + plat.isValid());
		
		if(plat.isValid())
		{
			String userId = plat.getDb().getUserId();
			if(userId != null)
			{
				UIHandler.sendEmptyMessage(MSG_PAL_LOGINPREPARE, mMsgHdrAuth);
				login(plat.getName(), userId, null);
				return;
			}
		}
		
		Q3DGlobals.Log("d", "Into Auth Listener");
		plat.setPlatformActionListener(mPALAuth);
		// A null account asks for the authorized user's own profile, which starts authorization if
		// needed.
		plat.showUser(null);
    }

    /**
     * Posts LOGINFINISH with the platform name as msg.obj, so a Twitter login gives CBResAll the
     * pair (3, Twitter.NAME).
     */
    private void login(String plat, String userId, HashMap<String, Object> userInfo)
    {
		Message msg = new Message();
		msg.what = MSG_PAL_LOGINFINISH;
		msg.obj = plat;
		UIHandler.sendMessage(msg, mMsgHdrAuth);
    }
    
    public void setCBResAll(CBResAll cb)
    {
    	mCBAll = cb;
    }
    public void setCBShareRes(CBShareRes cb)
    {
    	mCBShareRes = cb;
    }

	/**
	 * Works like the named login methods below, but takes any ShareSDK platform name.
	 */
	public void snLogin(String platname)
    {
    	Platform plat = ShareSDK.getPlatform(mMainActivity, platname);
    	authorize(plat);
    }
    public void snLogout(String platname)
    {
    	Platform plat = ShareSDK.getPlatform(mMainActivity, platname);
    	// Removing the stored account makes isValid false, so the next login goes through the
    	// listener path.
    	plat.removeAccount();
    }
    
    //	Social Network
    public void facebookLogin()
    {
    	Platform plat = ShareSDK.getPlatform(mMainActivity, Facebook.NAME);
    	authorize(plat);
    }
    public void facebookLogout()
    {
    	Platform plat = ShareSDK.getPlatform(mMainActivity, Facebook.NAME);
    	plat.removeAccount();
    }
    public void twitterLogin()
    {
    	Platform plat = ShareSDK.getPlatform(mMainActivity, Twitter.NAME);
    	authorize(plat);
    }
    public void twitterLogout()
    {
    	Platform plat = ShareSDK.getPlatform(mMainActivity, Twitter.NAME);
    	plat.removeAccount();
    }
    public void sinaweiboLogin()
    {
    	Q3DGlobals.Log("d", "Sina Weibo Login");
    	Platform plat = ShareSDK.getPlatform(mMainActivity, SinaWeibo.NAME);
    	authorize(plat);
    }
    public void sinaweiboLogout()
    {
    	Q3DGlobals.Log("d", "Sina Weibo Logout");
    	Platform plat = ShareSDK.getPlatform(mMainActivity, SinaWeibo.NAME);
    	plat.removeAccount();
    }
    public void tencentweiboLogin()
    {
    	Q3DGlobals.Log("d", "Tencent Weibo Login");
    	Platform plat = ShareSDK.getPlatform(mMainActivity, TencentWeibo.NAME);
    	authorize(plat);
    }
    public void tencentweiboLogout()
    {
    	Q3DGlobals.Log("d", "Tencent Weibo Logout");
    	Platform plat = ShareSDK.getPlatform(mMainActivity, TencentWeibo.NAME);
    	plat.removeAccount();
    }
    
    /**
     * The caller supplies a ShareParams of the right subclass, and only its text is overwritten
     * here.
     */
    public void shareText(String platname, Platform.ShareParams sp, String text)
	{
    	Q3DGlobals.Log("d", platname + " Share Text");
    	Platform plat = ShareSDK.getPlatform(mMainActivity, platname);
    	if(!plat.isValid()) Q3DGlobals.showToast(null, "Please login first");
    	sp.text = text;
    	plat.setPlatformActionListener(mPALShare);
    	plat.share(sp);
	}
    
    /**
     * With a null platname no platform is preset, so the OnekeyShare dialog lets the user choose
     * one.
     */
    public void shareTextOKS(String platname, String text)
	{
    	Q3DGlobals.Log("d", platname + " Share Text by OKS");
    	
    	OnekeyShare oks = new OnekeyShare();
    	oks.setNotification(R.drawable.ic_launcher, mMainActivity.getString(R.string.app_name));
    	oks.setText(text);
    	if(platname != null) oks.setPlatform(platname);
    	// Single sign-on through the platform's own app is turned off for authorization in this
    	// dialog.
    	oks.disableSSOWhenAuthorize();
    	oks.setCallback(mPALShare);
    	oks.show(mMainActivity);
	}
    
    public void shareImage(String platname, String text, String filepathname)
	{
    	Q3DGlobals.Log("d", platname + " Share Image \n(" + text + ")\n(" + filepathname + ")");
    	Platform plat = ShareSDK.getPlatform(mMainActivity, platname);
    	if(!plat.isValid()) Q3DGlobals.showToast(null, "Please login first");
    	
    	// Picks the ShareParams subclass that matches the platform name.
    	Platform.ShareParams sp = getPFShareParams(platname);
    	
    	// Empty strings leave the field unset, and a null text or path throws on length().
    	if(text.length() > 0) sp.text = text;
    	if(filepathname.length() > 0) sp.imagePath = filepathname;
    	
    	//	QQ Site
    	if(platname.equals(QQ.NAME)){sp.setSite(Q3DGlobals.getString(R.string.app_name)); sp.setSiteUrl("http://photoapp.example"); sp.setUrl("http://photoapp.example"); sp.setTitleUrl("http://photoapp.example");}
    	
    	// The type is set after the optional QQ site fields, and the share result reaches
    	// CBShareRes through mPALShare.
    	sp.setShareType(Platform.SHARE_IMAGE);
    	plat.setPlatformActionListener(mPALShare);
    	plat.share(sp);
	}
    
    public void shareGIF(String platname, String text, String filepathname)
	{
    	Q3DGlobals.Log("d", platname + " Share Image \n(" + text + ")\n(" + filepathname + ")");
    	Platform plat = ShareSDK.getPlatform(mMainActivity, platname);
    	if(!plat.isValid()) Q3DGlobals.showToast(null, "Please login first");
    	
    	Platform.ShareParams sp = getPFShareParams(platname);
    	
    	if(text.length() > 0) sp.text = text;
    	if(filepathname.length() > 0) sp.imagePath = filepathname;
    	
    	// Uses the emoji share type for GIFs, with the file passed as imagePath just as in
    	// shareImage.
    	sp.setShareType(Platform.SHARE_EMOJI);
    	plat.setPlatformActionListener(mPALShare);
    	plat.share(sp);
	}
    
    public void shareImageOKS(String platname, String text, String filepathname)
	{
    	Q3DGlobals.Log("d", platname + " Share Text by OKS");
    	
    	OnekeyShare oks = new OnekeyShare();
    	oks.setNotification(R.drawable.ic_launcher, mMainActivity.getString(R.string.app_name));
    	oks.setText(text);
    	oks.setImagePath(filepathname);
    	if(platname != null) oks.setPlatform(platname);
    	oks.disableSSOWhenAuthorize();
    	oks.setCallback(mPALShare);
    	oks.show(mMainActivity);
	}
    
    /**
     * Compares the name against seven known platforms. Any other name, for example a LINE share,
     * falls back to the base ShareParams and logs a marker.
     */
    private Platform.ShareParams getPFShareParams(String platname)
	{
		Platform.ShareParams sp = null;
		if(platname.equals(Facebook.NAME))
			sp = new Facebook.ShareParams();
		else if(platname.equals(Twitter.NAME))
			sp = new Twitter.ShareParams();
		else if(platname.equals(SinaWeibo.NAME))
			sp = new SinaWeibo.ShareParams();
		else if(platname.equals(TencentWeibo.NAME))
			sp = new TencentWeibo.ShareParams();
		else if(platname.equals(QQ.NAME))
			sp = new QQ.ShareParams();
		else if(platname.equals(Wechat.NAME))
			sp = new Wechat.ShareParams();
		else if(platname.equals(Yixin.NAME))
			sp = new Yixin.ShareParams();

		if(sp == null)
		{
			Q3DGlobals.Log("d", "!!! Platform null");
			sp = new Platform.ShareParams();
		}
		
		return sp;
	}
    
    public boolean checkLineInstalled(){

    	// Lists every installed application with no extra flags and replaces the cached list each
    	// call. The main activity comes from Q3DGlobals, not mMainActivity.
    	m_appList = Q3DGlobals.getMainActivity().getPackageManager().getInstalledApplications(0);

    	boolean lineInstallFlag = false;

    	// A linear scan that stops at the first package equal to LINE's.
    	for (ApplicationInfo ai:m_appList){
    	    if(ai.packageName.equals(PACKAGE_NAME)){
    	        lineInstallFlag = true;
    	        break;
    	    }
    	}
    	
    	return lineInstallFlag;
    }
    
    public void shareText2LINE(String sendText){
        // The explicit component sends the intent only to LINE's chat picker. startActivity throws
        // ActivityNotFoundException when LINE is absent, so callers check checkLineInstalled
        // first.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClassName(PACKAGE_NAME, CLASS_NAME);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sendText);
        Q3DGlobals.getMainActivity().startActivity(intent);
    }
    
    public void sharePic2LINE(String filepathname) {

		// A file: URI gives LINE the path directly, and the MIME type is fixed to image/jpeg
		// whatever the file holds.
		Uri uri = Uri.fromFile(new File(filepathname));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		Q3DGlobals.getMainActivity().startActivity(intent);
    }

    /**
     * Reports false when no platform matches the name, and otherwise the platform's token
     * validity.
     */
    public boolean getStatusLogin(String platname)
    {
    	Platform plat = ShareSDK.getPlatform(mMainActivity, platname);
    	boolean bTmp = false;
    	if(plat != null)
    		bTmp = plat.isValid();

    	return bTmp;
    }
    
    /**
     * Returns an empty string when no platform matches, and otherwise the token stored in the
     * platform's database.
     */
    public String getToken(String platname)
    {
    	Platform plat = ShareSDK.getPlatform(mMainActivity, platname);
    	String sTmp = "";
    	if(plat != null)
    		sTmp = plat.getDb().getToken();

    	return sTmp;
    }
    
    //Auth
	private class PALAuth implements PlatformActionListener {
		// 取消授权
		public void onCancel(Platform plat, int action){
			// The listener methods may run off the UI thread, so each posts a message to
			// mMsgHdrAuth instead of touching the UI, carrying the platform name.
			Q3DGlobals.Log("d", "Auth.onCancel(): " + action);
			Message msg = new Message();
			msg.what = MSG_PAL_CANCEL;
			msg.obj = plat.getName();
			UIHandler.sendMessage(msg, mMsgHdrAuth);
		}
		// 授权成功
		public void onComplete(Platform plat, int action, HashMap<String, Object> res){
			Q3DGlobals.Log("d", "Auth.onComplete(): " + action);
			Message msg = new Message();
			msg.what = MSG_PAL_COMPLETE;
			msg.obj = plat.getName();
			UIHandler.sendMessage(msg, mMsgHdrAuth);
		}
		// 授权失败
		public void onError(Platform plat, int action, Throwable t){
			Q3DGlobals.Log("d", "Auth.onError(): " + action);
			// The stack trace is only printed, and the callback gets the code -1 and the name, not
			// the cause.
			t.printStackTrace();
			Message msg = new Message();
			msg.what = MSG_PAL_ERROR;
			msg.obj = plat.getName();
			UIHandler.sendMessage(msg, mMsgHdrAuth);
		}
	}
	/**
	 * Runs on the UI thread for every auth message: it shows a toast for known codes, then
	 * forwards the code and name.
	 */
	private class MsgHdrAuth implements Handler.Callback {
		public boolean handleMessage(Message msg) {
			switch (msg.what){
			case MSG_PAL_ERROR:
				Q3DGlobals.Log("d", "Login Error");
				Q3DGlobals.showToast(null, "Login Error");
				break;
			case MSG_PAL_CANCEL:
				Q3DGlobals.Log("d", "Login Cancel");
				Q3DGlobals.showToast(null, "Login Cancel");
				break;
			case MSG_PAL_COMPLETE:
				Q3DGlobals.Log("d", "Login Completement");
				Q3DGlobals.showToast(null, "Login Completement");
				break;
			case MSG_PAL_LOGINPREPARE:
				Q3DGlobals.Log("d", "Prepare to Login");
				Q3DGlobals.showToast(null, "Prepare to Login");
				break;
			case MSG_PAL_LOGINFINISH:
				Q3DGlobals.Log("d", "Login finish");
				Q3DGlobals.showToast(null, "Login finish");
				break;
			}
			int iRes = msg.what;
			// Messages from sendEmptyMessage have no obj, and this maps that case to an empty
			// string.
			String sMes = (msg.obj == null)? "" : msg.obj.toString();
			Q3DGlobals.Log("d", "Meesage is " + iRes);
			Q3DGlobals.Log("d", "Meesage object is " + sMes);
			// The callback is reached only while Q3DGlobals still holds a main activity.
			if(Q3DGlobals.getMainActivity() != null)
			{
				Q3DGlobals.Log("d", "mCBAll: " + mCBAll);
				mCBAll.response(iRes, sMes);
			}

			// Returning false tells the Handler that the message was not fully handled, so its own
			// handleMessage also runs.
			return false;
		}
	}
	
	//Share
	private class PALShare implements PlatformActionListener {
		/**
		 * Share results are posted as empty messages, so the platform is not passed on.
		 */
		public void onCancel(Platform platform, int action) {
			Q3DGlobals.Log("d", "Share.onCancel(): " + action);
			UIHandler.sendEmptyMessage(MSG_PAL_CANCEL, mMsgHdrShare);
		}
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			Q3DGlobals.Log("d", "Share.onComplete(): " + action);
			UIHandler.sendEmptyMessage(MSG_PAL_COMPLETE, mMsgHdrShare);
		}
		public void onError(Platform platform, int action, Throwable t) {
			Q3DGlobals.Log("d", "Share.onError(): " + action);
			t.printStackTrace();
			UIHandler.sendEmptyMessage(MSG_PAL_ERROR, mMsgHdrShare);
		}
	}
	/**
	 * Forwards only the code, for example 1 after a completed share, to CBShareRes once the toast
	 * is shown.
	 */
	private class MsgHdrShare implements Handler.Callback {
		public boolean handleMessage(Message msg) {
			switch (msg.what){
			case MSG_PAL_ERROR:
				Q3DGlobals.Log("d", "Share Error");
				Q3DGlobals.showToast(null, "Share Error");
				break;
			case MSG_PAL_CANCEL:
				Q3DGlobals.Log("d", "Share Cancel");
				Q3DGlobals.showToast(null, "Share Cancel");
				break;
			case MSG_PAL_COMPLETE:
				Q3DGlobals.Log("d", "Share Completement");
				Q3DGlobals.showToast(null, "Share Completement");
				break;
			}
			if(Q3DGlobals.getMainActivity() != null)
			{
				mCBShareRes.response(msg.what);
			}

			return false;
		}
	}
}
