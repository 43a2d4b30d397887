/*
 * Runs the app's server traffic as chains of background requests whose steps are tied together by
 * one Handler. Each public entry point stores its caller's callback in a field, starts a worker
 * thread that posts a form or fetches a response through the shared mFnConn, and sends a Message
 * whose what code names the step just finished. mMsgHandler then reads that code and either parses
 * the response into a pipe-separated URL list and starts the next download, or reports success.
 * URL lists, their indices and the callbacks are instance fields, so a second call of the same
 * kind before the first ends replaces the first call's callback and list.
 */
package com.ixveza.insta3d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * mMsgHandler is created with the no-argument Handler constructor, which binds it to the Looper of
 * the thread that builds this object. Construct instances on a thread that has a Looper, such as
 * the UI thread, or that constructor throws.
 */
public class Q3DHttpURLConnection {
	private final int MSGOFFSET = 500;
	/**
	 * These are the codes carried in Message.what from worker threads to mMsgHandler. Each code
	 * names the step that just finished, and the handler's case for it starts the step that
	 * follows. NETERROR is the code sent by sendExceptionMessage.
	 */
	private final int NETERROR = 500;
	private final int UL = 501;
	private final int GETDLURL = 502;
	/**
	 * The four file codes below run in a fixed order: thumb, head, hand and then model. Each
	 * download posts its own code back, and the handler's case for that code starts the next
	 * download in the list.
	 */
	private final int DLDATA_TEXTHUMB = 503;
	private final int DLDATA_TEXHEAD = 504;
	private final int DLDATA_TEXHAND = 505;
	private final int DLDATA_MDL = 506;
	private final int BIND = 507;
	private final int GETDLURL_AVADESC = 508;
	private final int DLDATA_AVADESC = 509;
	/**
	 * The BD and AVADATA codes are reused once for each file in a URL list until the list index
	 * reaches its end. The AST codes do the same for the purchase list, and DLDATA_AST_FINISH ends
	 * that loop.
	 */
	private final int GETDLURL_BD = 510;
	private final int DLDATA_BD = 511;
	private final int GETDLURL_AVADATA = 512;
	private final int DLDATA_AVADATA = 513;
	private final int ULDATA = 514;
	private final int GETDLDATA_SDDESC = 515;
	private final int DLDATA_SDDESC = 516;
	private final int GETDLDATA_SICON = 517;
	private final int DLDATA_SICON = 518;
	private final int GETDLDATA_AST = 519;
	private final int DLDATA_AST = 520;
	private final int DLDATA_AST_FINISH = 521;
	
	/**
	 * This is the tag used for the direct android.util.Log calls. Other log lines go through
	 * Q3DGlobals.Log instead.
	 */
	private final String TAGDEBUG = "Debug =====";

	private final String API_SERVER = "http://api.example";
	/**
	 * These endpoints receive form posts built with createConn, setUploadParam and flushConn. The
	 * last three are on a separate host, and two of them are read with a plain getResponse call
	 * instead of a form post.
	 */
	private final String mUploadPic = new String(API_SERVER+"/Q3D_Server/Process/Q3D_uploadInfo.php");
	private final String mUploadBind = new String(API_SERVER+"/Q3D_Server/Process/Q3D_signup.php");
	private final String mDownloadAvaDesc = new String(API_SERVER+"/Q3D_Server/Process/Q3D_downloadAvaDesc.php");
	private final String mDownloadBD = new String("");
	private final String mDownloadAvaData = new String("");
	private final String mUploadAll = new String(API_SERVER+"/Q3D_Server/Process/Q3D_syncAssets.php");
	private final String mDownloadSDDesc = new String("http://manage.example/Q3D/Q3D_downloadAssetJSON.php");
	private final String mDownloadIcons = new String("http://manage.example/Q3D/Q3D_downloadAssetThumbnail.php");
	private final String mDownloadPurchasedAsset = new String("http://manage.example/Q3D/Q3D_downloadAssetAllStuffs.php");

	private Context mContext;
	/**
	 * One connection helper is shared by every worker thread. Each flow calls createConn, then
	 * adds its parameters, then calls flushConn, whose return value is the server reply passed
	 * along as msg.obj.
	 */
	private FnGWHttpRURLConnection mFnConn;
	/**
	 * This dialog builder is shown only from the NETERROR case. Flows that skip
	 * sendExceptionMessage show no dialog when they fail.
	 */
	private AlertDialog.Builder mAlertDialog;

	/**
	 * This array holds the four URLs parsed from the image upload reply: index 0 is thumb, 1 is
	 * head, 2 is hand and 3 is model. The whole array is later handed to Q3DGlobals.saveFaceData.
	 */
	private String[] mDLURLGenAvaData;
	/**
	 * This is the backdrop URL list together with the index of the next file to fetch. The index
	 * moves forward right after each download thread is started.
	 */
	private String[] mDLURLBD;
	private int mDLURLBDIdx;
	private String[] mDLURLAvaData;
	private int mDLURLAvaDataIdx;
	/**
	 * This is the purchased-asset URL list and its cursor. Unlike the backdrop index, this one
	 * moves forward on the worker thread only after a file has finished downloading.
	 */
	private String[] mDLURLPurchaseAsset;
	private int mDLURLPurchaseAssetIdx;
	/**
	 * This holds the PIDs string from downloadPurchasedAsset. It is sent as a form field and is
	 * also part of the downloaded zip's file name.
	 */
	private String mCurPID;
	
	public Q3DHttpURLConnection(Context context) {
		mContext = context;
		mFnConn = new FnGWHttpRURLConnection(context);
		mDLURLGenAvaData = null;
	    mDLURLBD = null;
	    mDLURLBDIdx = 0;
	    mDLURLAvaData = null;
	    mDLURLAvaDataIdx = 0;
	    mDLURLPurchaseAsset = null;
	    mDLURLPurchaseAssetIdx = 0;
	    mCurPID = "";
		mAlertDialog = new AlertDialog.Builder (context);
		mAlertDialog.setMessage (R.string.descErrorDLURL);
		// The listener is left empty because an AlertDialog closes itself after any button click.
		// Nothing else needs to happen when the user presses Confirm.
		mAlertDialog.setPositiveButton ("Confirm", new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
		    }
		});
	}
	
	/**
	 * Passes teardown on to the shared connection helper. Call this when the owning context is
	 * being destroyed.
	 */
	public void onDestroy() {
		mFnConn.onDestroy();
	}
			
	/**************************************
	 * 	Message Handler & Callback Parameter
	 **************************************/
    
    private Handler mMsgHandler = new Handler () {
    	@Override
		public void handleMessage (Message msg) {
    		super.handleMessage (msg);
			// Every case runs on the Looper thread the handler is bound to. That makes this the
			// one place where the chains advance and where success callbacks are delivered.
			switch (msg.what) {
				// Only the image-upload callback is told about the error here. The other flows
				// notify their own callbacks inside their catch blocks.
				case NETERROR:
					mAlertDialog.show();
					// The null check is needed because NETERROR can also come from flows that
					// never set the image callback.
					if (mResUpImgCallback != null)
						mResUpImgCallback.cbULImgFail();
					break;
				// The upload reply is itself the pipe-separated list of four URLs. If the parse
				// fails, processDLURLGenAvaData has already posted NETERROR, so nothing more is
				// done here.
				case UL:
					Q3DGlobals.Log("d", "[1st Connection Result]: " + msg.obj.toString());
					Q3DGlobals.Log("d", "[2nd Connection...]");
					mFnConn.setMessage("Waiting for Process...");
					if (processDLURLGenAvaData(msg.obj.toString()) == true) {
						downloadGenAvaDataFile(DLDATA_TEXTHUMB);
					}
					break;
				// This case does the same parsing as UL, but for a reply fetched by
				// getDLURLGenAvaData when it is called with GETDLURL.
				case GETDLURL:
					Q3DGlobals.Log("d", "[2nd Connection Result]: " + msg.obj.toString());
					Q3DGlobals.Log("d", "[3rd Connection...]");
					mFnConn.setMessage (" Downloading Data...");
					if (processDLURLGenAvaData(msg.obj.toString()) == true) {
						downloadGenAvaDataFile(DLDATA_TEXTHUMB);
					}
					break;
				case DLDATA_TEXTHUMB:
					mFnConn.setMessage (" Downloading Data...");
					downloadGenAvaDataFile (DLDATA_TEXHEAD);
					break;
				case DLDATA_TEXHEAD:
					mFnConn.setMessage(" Downloading Data...");
					downloadGenAvaDataFile (DLDATA_TEXHAND);
					break;
				case DLDATA_TEXHAND:
					mFnConn.setMessage(" Downloading Data...");
					downloadGenAvaDataFile(DLDATA_MDL);
					break;
				// The model file is the last of the four. The URL array is saved, new face data is
				// checked, the caller is told about the success, and an event is passed to
				// Q3DGlobals.sendGGA.
				case DLDATA_MDL:
					Q3DGlobals.saveFaceData(mDLURLGenAvaData);
					Q3DGlobals.checkSendNewFaceData();
					mResUpImgCallback.cbULImgSuccess();
					Q3DGlobals.sendGGA( "user_action", "avatar_create", "success", 0 );
					break;
				case BIND:
					processResBA (msg.obj.toString());
					break;
				case GETDLURL_AVADESC:
					processDLURLAD (msg.obj.toString());
					break;
				case DLDATA_AVADESC:
					mCBResDLAvadesc.cbDLAvadescSuccess();
					// The callback is cleared after its one success call, so a later message
					// cannot reach it again.
					mCBResDLAvadesc = null;
					break;
				case GETDLURL_BD:
					processDLURLBD (msg.obj.toString());
					break;
				case DLDATA_BD:
					// Each DLDATA_BD either starts the file at the current index or, once the
					// index reaches the list length, reports success. For example, three URLs
					// produce four messages: indices 0, 1 and 2 start downloads, and the fourth
					// message calls cbDLBDSuccess.
					if (mDLURLBDIdx >= 0 && mDLURLBDIdx < mDLURLBD.length) {
						downloadBackdropFile (mDLURLBD[mDLURLBDIdx]);
						mDLURLBDIdx++;
					} else {
						mCBResDLBD.cbDLBDSuccess();
						mCBResDLBD = null;
					}
					break;
				case GETDLURL_AVADATA:
					processDLURLAvaData (msg.obj.toString());
					break;
				case DLDATA_AVADATA:
					// This follows the same loop as the backdrop case, driven by mDLURLAvaDataIdx.
					// The first message comes from processDLURLAvaData, and every later one comes
					// from a finished downloadAvaDataFile.
					if (mDLURLAvaDataIdx >= 0 && mDLURLAvaDataIdx < mDLURLAvaData.length) {
						downloadAvaDataFile (mDLURLAvaData[mDLURLAvaDataIdx]);
						mDLURLAvaDataIdx++;
					} else {
						mCBResDLAvaData.cbDLAvaDataSuccess();
						mCBResDLAvaData = null;
					}
					break;
				case ULDATA:
					// The reply text in msg.obj is not looked at. Reaching this case counts as
					// success, and the callback field is left set.
					mCBResULAvaData.cbULAvaDataSuccess();
					break;
				case GETDLDATA_SDDESC:
					// The reply to the first request is the address of the JSON file. It is handed
					// on to be downloaded.
					downloadStoreDescFile (msg.obj.toString());
					break;
				case DLDATA_SDDESC:
					Q3DGlobals.Log("d", "Download Store Description File finish");
					mCBResDLSDFile.cbDLSDFileSuccess();
					mCBResDLSDFile = null;
					break;
				case GETDLDATA_SICON:
					downloadStoreIconsFile (msg.obj.toString());
					break;
				case DLDATA_SICON:
					Q3DGlobals.Log("d", "Download Store Icon Files finish");
					mCBResDLStoreData.cbDLStoreDataSuccess();
					mCBResDLStoreData = null;
					break;
				case GETDLDATA_AST:
					Q3DGlobals.Log("d", "[Purchase Asset Link]: " + msg.obj.toString());
					// Splitting can give an empty array. For example, a reply of "|" gives zero
					// parts, and then no download is started.
					if (processDLURLPurchasedAsset(msg.obj.toString()) > 0) {
						downloadPurchasedAssetFile();
					}
					break;
				case DLDATA_AST:				
					downloadPurchasedAssetFile();					
					break;
				case DLDATA_AST_FINISH:
					// The reset clears the list, the index, the PIDs and the callback, so the next
					// purchase starts again at index 0.
					mCBResDLPchedAst.cbDLPchedAstSuccess();
					resetDLPchedAstVar();
					break;
			}
		}
	};

	/**
	 * This can be called from any thread. The dialog and the failure callback then run on the
	 * handler's thread.
	 */
	void sendExceptionMessage() {
		Message msg = Message.obtain ();
		msg.what = NETERROR;
		mMsgHandler.sendMessage (msg);
	}
		
	/**
	 * This is the callback pair for uploadImage. Failures caught before the worker thread starts
	 * are reported on the caller's thread, and all other results arrive through mMsgHandler.
	 */
	public interface resCallback {
		void cbULImgSuccess();
		void cbULImgFail();
	};
	
	private resCallback mResUpImgCallback = null; 
	
	/**
	 * This must be set before uploadImage is called. uploadImage and the download chain call
	 * mResUpImgCallback without checking it for null.
	 */
	public void setUpImgCallback (resCallback callback) {
		mResUpImgCallback = callback;
	}
	
	/**************************************
	 * 	Local Function & Server API
	 **************************************/
	
	public void uploadImage (Uri uri, boolean beMale) {
	    // If there is no network or the Uri is null, the call fails at once on the caller's thread
	    // and no thread is started.
	    if (!Q3DGlobals.checkNetwork ("No Network Detected") || uri == null) {
	    	mResUpImgCallback.cbULImgFail();
			return;
	    }
	    
		Q3DGlobals.Log("d", "Uri: " + uri);
		
		// An empty bound user ID is sent as the literal "undefined".
		String ulUserID = Q3DGlobals.getSNBindUserUniqID();
		if (ulUserID.equals(""))
			ulUserID = "undefined";

		// These final copies let the anonymous thread below capture the values.
		final String uploadUserID = ulUserID;
		final String ulFilepathname = Q3DGlobals.getRealFilepathname(uri);
		final boolean ulBeMale = beMale;
		
		// getRealFilepathname can return null, for example when the Uri cannot be mapped to a
		// file. In that case the upload fails right away.
		if (ulFilepathname == null) {
			mResUpImgCallback.cbULImgFail();
			return;
		} else {

			Q3DGlobals.Log("d", "User Uniqe ID: " + uploadUserID);
			Q3DGlobals.Log("d", "Filepathname: " + ulFilepathname);
			Q3DGlobals.Log("d", "Is Male? " + ulBeMale);

			new Thread () {
				public void run () {
					try {
						Q3DGlobals.Log("d", "Beginning Thread...");
						// The order of calls matters here: createConn opens the form, the
						// parameters and the photo are added, and flushConn sends everything and
						// returns the reply. The image argument is 50 here and 100 in
						// uploadAllData.
						mFnConn.createConn (mUploadPic, false, "*****");
						mFnConn.setUploadParam ("Q3D_UserID", uploadUserID);
						// The mode field is "AM" when beMale is true and "AFM" otherwise.
						mFnConn.setUploadParam ("Q3D_Mode", (ulBeMale) ? "AM" : "AFM");
						mFnConn.setUploadImageJpeg ("Q3D_Photo", ulFilepathname, 50);
						Message msg = Message.obtain ();
						msg.what = UL;
						msg.obj = mFnConn.flushConn();
						Q3DGlobals.Log("d", "Preparing Sending Message");
						mMsgHandler.sendMessage (msg);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						sendExceptionMessage();
					} catch (IOException e) {
						e.printStackTrace();
						sendExceptionMessage();
					}
					Q3DGlobals.Log("d", "End Upload Thread");
				}
			}.start();
		}
	}
	
	/**
	 * Fetches the given URL on a worker thread and posts the reply under a code chosen by the
	 * caller. Passing GETDLURL sends the reply through the same parse-and-download path as an
	 * upload reply.
	 */
	private void getDLURLGenAvaData (String url, int dlNextType) {
		final String dlUrl = url;
		final int dlNextType2 = dlNextType;
		new Thread () {
			@Override
			public void run () {
				try {	
					Message msg = Message.obtain ();
					msg.what = dlNextType2;
					msg.obj = mFnConn.getResponse (dlUrl);
					Q3DGlobals.Log("d", "Sending Message (" + dlNextType2 + ")");
					mMsgHandler.sendMessage (msg);	
				} catch (MalformedURLException e) {
					e.printStackTrace();
					sendExceptionMessage();
				} catch (IOException e) {
					e.printStackTrace();
					sendExceptionMessage();
				}
			}
		}.start();
	}

	/**
	 * The split pattern escapes the pipe because split takes a regex, where a bare "|" means
	 * alternation. The reply must give exactly four parts. For example, "a|b|c|d" returns true,
	 * while "a|b|c|" loses its trailing empty part, gives 3, and posts NETERROR.
	 */
	private boolean processDLURLGenAvaData (String url) {
		boolean ret = false;
		mDLURLGenAvaData = null;
		mDLURLGenAvaData = url.split ("\\|");
		Log.d(TAGDEBUG, "mDLURLGenAvaData.length="+mDLURLGenAvaData.length);
		if (mDLURLGenAvaData.length != 4) {
			sendExceptionMessage();
		} else {
			Log.d(TAGDEBUG, "Thumb URL:"+mDLURLGenAvaData[0]);
			Log.d(TAGDEBUG, "Thumb Head URL:"+mDLURLGenAvaData[1]);
			Log.d(TAGDEBUG, "Thumb Hand URL:"+mDLURLGenAvaData[2]);
			Log.d(TAGDEBUG, "Thumb Mdl  URL:"+mDLURLGenAvaData[3]);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Maps a step code to its index in mDLURLGenAvaData, downloads that file into dataPath/Cache,
	 * and then posts the same code so the handler moves to the next step. Any other code, or a
	 * null URL, fails the image callback.
	 */
	private void downloadGenAvaDataFile (int dlType) {
		final String dlUrl;
		if (dlType == DLDATA_TEXTHUMB)
			dlUrl = mDLURLGenAvaData[0];
		else if (dlType == DLDATA_TEXHEAD)
			dlUrl = mDLURLGenAvaData[1];
		else if (dlType == DLDATA_TEXHAND)
			dlUrl = mDLURLGenAvaData[2];
		else if (dlType == DLDATA_MDL)
			dlUrl = mDLURLGenAvaData[3];
		else
			dlUrl = null;
		if (dlUrl == null) {
			Q3DGlobals.Log("d", "URL is invalid");
			mResUpImgCallback.cbULImgFail();

		} else {
			Log.e("trace","dlUrl===="+ dlUrl);
			String filename = Uri.parse (dlUrl).getLastPathSegment();
			// Every "undefined-" in the last path segment is removed. For example, a segment of
			// undefined-head.png is saved as head.png.
			filename = filename.replace("undefined-", "");
			Log.e("trace","filename===="+ filename);
			final String dlFilePath = mContext.getString (R.string.dataPath) + "/Cache/" + filename;
			Log.e("trace","dlFilePath===="+ dlFilePath);
			final int dlType2 = dlType;
			Q3DGlobals.Log("d", "URL: " + dlUrl);
			Q3DGlobals.Log("d", "Filename: " + dlFilePath);
			Q3DGlobals.Log("d", "Type: " + dlType2);
			new Thread() {
				public void run() {
					try {
						mFnConn.downloadFile(dlUrl, dlFilePath);
						Q3DGlobals.Log("d", "Sending Message");
						Message msg = Message.obtain ();
						msg.what = dlType2;
						mMsgHandler.sendMessage(msg);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						sendExceptionMessage();
					} catch (IOException e) {
						e.printStackTrace();
						sendExceptionMessage();
					}
				}
			}.start();
		}
	}
	
    /**************************************
	  *    Attach Social Network Parameter
	  **************************************/

	public interface CBBindAccount {
		public void cbULBindSuccess(String code, boolean isEmail);
		public void cbULBindFail();
	};
	
	private CBBindAccount mCBBindAccount = null;
	
	/**
	 * The callback is stored first so that the network check can report failure through it. On
	 * success, the reply reaches processResBA through the BIND case.
	 */
	void uploadBindAccount (String userID, String platname, String username, CBBindAccount cb) {
		mCBBindAccount = cb;

	    if (!Q3DGlobals.checkNetwork ("No Network Detected")) {
	    	mCBBindAccount.cbULBindFail();;
			return;
	    }

		final String uluserID = userID;
		final String ulplatname = platname;
		final String ulusername = username;

		new Thread () {
			@Override
			public void run () {
				try {
					Q3DGlobals.Log("d", "Beginning Thread...");
					// The three social-network values are posted as form fields, and the reply
					// comes back under BIND.
					mFnConn.createConn (mUploadBind, false, "*****");
					mFnConn.setUploadParam ("Q3D_SNSID", uluserID);
					mFnConn.setUploadParam ("Q3D_SNSType", ulplatname);
					mFnConn.setUploadParam ("Q3D_SNSName", ulusername);
					
					Message msg = Message.obtain ();
					msg.what = BIND;
					msg.obj = mFnConn.flushConn ();
					Q3DGlobals.Log("d", "Preparing Sending Message");
					mMsgHandler.sendMessage (msg);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					sendExceptionMessage();
				} catch (IOException e) {
					e.printStackTrace();
					sendExceptionMessage();
				}
				Q3DGlobals.Log("d", "End Upload Thread");
			}
		}.start();
	}
	
	/**
	 * A reply is accepted only when it is exactly 34 characters long and splits into two parts.
	 * For example, a 32-character code followed by "|1" gives cbULBindSuccess(code, true), and any
	 * second part other than "1" gives false. Any other length or part count fails the binding.
	 */
	private void processResBA (String feedback) {
		Q3DGlobals.Log("d", "bind result length: " + feedback.length());

		if (feedback.length() == 34) {
			String[] data = feedback.split ("\\|");
			if (data.length == 2) {
				mCBBindAccount.cbULBindSuccess (data[0], data[1].equals("1"));

			} else {
				mCBBindAccount.cbULBindFail();;
			}
		} else {
			mCBBindAccount.cbULBindFail();
		}
	}
	
	/**************************************
	 * 	Download Parameter(Public Here)
	 **************************************/
	
	public interface CBResDLAvadesc {
		public void cbDLAvadescSuccess();
		public void cbDLAvadescFail();
	};
	
	private CBResDLAvadesc mCBResDLAvadesc;
	
	/**************************************
	 * 	Download API
	 **************************************/
	
    public void downloadAvadesc (String url, String userUniqID, CBResDLAvadesc cb) {
    	mCBResDLAvadesc = cb;
    	
    	final String dlUrl = url;
		final String dluserUniqID = userUniqID;
    	if (dlUrl == null || dluserUniqID == null) {
    		mCBResDLAvadesc.cbDLAvadescFail();
    		mCBResDLAvadesc = null;
    	} else {

    		Q3DGlobals.Log("d", "URL: " + dlUrl);
    		Q3DGlobals.Log("d", "User UniqID: " + dluserUniqID);

    		new Thread() {
    			@Override
    			public void run() {
    				
    				try {
    					Q3DGlobals.Log("d", "Beginning Thread...");
    					mFnConn.createConn(mDownloadAvaDesc, false, "*****");
    					mFnConn.setUploadParam("Q3D_UserID", dluserUniqID);

    					Message msg = Message.obtain();
    					msg.what = GETDLURL_AVADESC;
    					msg.obj = mFnConn.flushConn();
    					Q3DGlobals.Log("d", "Preparing Sending Message");
    					mMsgHandler.sendMessage(msg);

    				} catch (MalformedURLException e) {
    					e.printStackTrace();
    					sendExceptionMessage();
    					mCBResDLAvadesc.cbDLAvadescFail();
    					mCBResDLAvadesc = null;

    				} catch (IOException e) {
    					e.printStackTrace();
    					sendExceptionMessage();
    					mCBResDLAvadesc.cbDLAvadescFail();
    					mCBResDLAvadesc = null;
    				}
    			}
    		}.start();
    	}
    }
    
    private void processDLURLAD (String feedback) {
    	Q3DGlobals.Log("d", "get download AvaDesc.txt result: (" + feedback.length() + ") " + feedback);
    	if (feedback.contains("http://")) {
    		downloadAvadescFile(feedback);
    	} else {
    		mCBResDLAvadesc.cbDLAvadescFail();
    		mCBResDLAvadesc = null;
    	}
    }
    
    /**
     * The file is saved under dataPath/Data using the URL's last path segment as its name.
     * Completion is reported under DLDATA_AVADESC.
     */
    private void downloadAvadescFile (String url) {
    	final String dlUrl = url;
    	if (dlUrl == null) {
    		Q3DGlobals.Log("d", "URL is invalid");
    		mCBResDLAvadesc.cbDLAvadescFail();
    		mCBResDLAvadesc = null;
    		
    	} else {
	    	final String dlFilePath = mContext.getString(R.string.dataPath) + "/Data/" + Uri.parse(dlUrl).getLastPathSegment();
	    	Q3DGlobals.Log("d", "URL: " + dlUrl);
			Q3DGlobals.Log("d", "Filename: " + dlFilePath);
			
	    	new Thread() {
	    		@Override
	    		public void run() {
	    			try {
	    				mFnConn.downloadFile(dlUrl, dlFilePath);
	    				Q3DGlobals.Log("d", "Sending Message");
	    				Message msg = Message.obtain();
	    				msg.what = DLDATA_AVADESC;
	    				mMsgHandler.sendMessage(msg);
	    				
	    			} catch (MalformedURLException e) {
	    				e.printStackTrace();
	    				sendExceptionMessage();
	    				mCBResDLAvadesc.cbDLAvadescFail();
	    				mCBResDLAvadesc = null;
	    				
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    				sendExceptionMessage();
	    				mCBResDLAvadesc.cbDLAvadescFail();
	    				mCBResDLAvadesc = null;
	    			}
	    		}
	    	}.start();
	    }
    }
    
    public interface CBResDLBD {
		public void cbDLBDSuccess();
		public void cbDLBDFail();
	};
	
	private CBResDLBD mCBResDLBD;
	
	/**
	 * bdNames is only checked for null and logged; it is not sent. The request posts just the user
	 * ID, and the reply comes back under GETDLURL_BD as a pipe-separated list.
	 */
	public void downloadBackdrop (String userUniqID, String bdNames, CBResDLBD cb) {
		mCBResDLBD = cb;
		
		final String dluserUniqID = userUniqID;
		final String dlBDNames = bdNames;
    	if (dluserUniqID == null || bdNames == null) {
    		Q3DGlobals.Log("d", "No User UniqID or No Backdrop Name");
    		mCBResDLBD.cbDLBDFail();
    		mCBResDLBD = null;
    		
    	} else {
    		
    		Q3DGlobals.Log("d", "User UniqID: " +  dluserUniqID);
    		Q3DGlobals.Log("d", "URL: " + dlBDNames);
            
    		new Thread() {
    			@Override
    			public void run() {
    				try {
    					Q3DGlobals.Log("d", "Beginning Thread...");
    					mFnConn.createConn(mDownloadBD, false, "*****");
    					mFnConn.setUploadParam("Q3D_UserID", dluserUniqID);
    					
    					Message msg = Message.obtain();
		    			msg.what = GETDLURL_BD;
		    			msg.obj = mFnConn.flushConn();
		    			Q3DGlobals.Log("d", "Preparing Sending Message");
		    			mMsgHandler.sendMessage(msg);	
    					
    				} catch (MalformedURLException e) {
    					e.printStackTrace();
    					sendExceptionMessage();
    					mCBResDLBD.cbDLBDFail();
    					mCBResDLBD = null;
    					
    				} catch (IOException e) {
    					e.printStackTrace();
    					sendExceptionMessage();
    					mCBResDLBD.cbDLBDFail();
    					mCBResDLBD = null;
    				}
    			}
    		}.start();
    	}
	}
	
	/**
	 * The index is reset before the list is replaced, so each new reply starts at its first URL. A
	 * reply of "|" splits to zero parts and fails the callback. A reply of "x" gives one part and
	 * one download.
	 */
	private void processDLURLBD (String feedback) {
		Q3DGlobals.Log("d", "get download backdrop textures result: (" + feedback.length() + ") " + feedback);
		
		mDLURLBDIdx = 0;
		mDLURLBD = null;
		mDLURLBD = feedback.split("\\|");
		Log.d(TAGDEBUG, "mDLURLBD.length="+mDLURLBD.length);
		if (mDLURLBD.length > 0) {
			Message msg = Message.obtain();
	    	msg.what = DLDATA_BD;
	    	mMsgHandler.sendMessage(msg);
		} else {
			mCBResDLBD.cbDLBDFail();
			mCBResDLBD = null;
		}
	}
	
	/**
	 * Backdrop files are written to dataPath/Directories, the same folder getBDPicPath later reads
	 * from as uniqID.png. Each finished file posts DLDATA_BD to move the loop forward.
	 */
	private void downloadBackdropFile (String url) {
		final String dlUrl = url;
		if (dlUrl == null) {
    		Q3DGlobals.Log("d", "URL is invalid");
    		mCBResDLBD.cbDLBDFail();
    		mCBResDLBD = null;
    		
    	} else {
	    	final String dlFilePath = mContext.getString(R.string.dataPath) + "/Directories/" + Uri.parse(dlUrl).getLastPathSegment();
	    	Q3DGlobals.Log("d", "URL: " + dlUrl);
			Q3DGlobals.Log("d", "Filename: " + dlFilePath);

	    	new Thread() {
	    		@Override
	    		public void run() {
	    			try {
	    				mFnConn.downloadFile(dlUrl, dlFilePath);
	    				Q3DGlobals.Log("d", "Sending Message");
	    				Message msg = Message.obtain();
	    				msg.what = DLDATA_BD;
	    				mMsgHandler.sendMessage(msg);
	    				
	    			} catch (MalformedURLException e) {
	    				e.printStackTrace();
	    				sendExceptionMessage();
	    				mCBResDLBD.cbDLBDFail();
	    				mCBResDLBD = null;
	    				
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    				sendExceptionMessage();
	    				mCBResDLBD.cbDLBDFail();
	    				mCBResDLBD = null;
	    			}
	    		}
	    	}.start();
		}
	}

    public interface CBResDLAvaData {
		public void cbDLAvaDataSuccess();
		public void cbDLAvaDataFail();
	};
	
	private CBResDLAvaData mCBResDLAvaData;
	
	/**
	 * The three arguments are checked for null and logged but not sent. The form posted to
	 * mDownloadAvaData has no parameters, and its reply comes back under GETDLURL_AVADATA.
	 */
	public void downloadAvaData (String url, String userUniqID, String avaUniqID, CBResDLAvaData cb) {
		mCBResDLAvaData = cb;
		
		final String dlUrl = url;
		final String dluserUniqID = userUniqID;
		final String dlavaUniqID = avaUniqID;
    	if (dlUrl == null || dluserUniqID == null || dlavaUniqID == null) {
    		Q3DGlobals.Log("d", "URL or User UniqID or Avatar UniqID is invalid");
    		mCBResDLAvaData.cbDLAvaDataFail();
    		mCBResDLAvaData = null;
    		
    	} else {
    		
    		Q3DGlobals.Log("d", "URL: " + dlUrl);
    		Q3DGlobals.Log("d", "User UniqID: " +  dluserUniqID);
    		Q3DGlobals.Log("d", "Avatar UniqID: " + dlavaUniqID);
            
    		new Thread() {
    			@Override
    			public void run() {
    				try {
    					Q3DGlobals.Log("d", "Beginning Thread...");
    					mFnConn.createConn(mDownloadAvaData, false, "*****");
    					
    					Message msg = Message.obtain();
	    	    		msg.what = GETDLURL_AVADATA;
	    	    		msg.obj = mFnConn.flushConn();
	    	    		Q3DGlobals.Log("d", "Preparing Sending Message");
	    	    		mMsgHandler.sendMessage(msg);
    					
    				} catch (MalformedURLException e) {
    					e.printStackTrace();
    					sendExceptionMessage();
    					mCBResDLAvaData.cbDLAvaDataFail();
    					mCBResDLAvaData = null;
    					
    				} catch (IOException e) {
    					e.printStackTrace();
    					sendExceptionMessage();
    					mCBResDLAvaData.cbDLAvaDataFail();
    					mCBResDLAvaData = null;
    				}
    			}
    		}.start();
    	}
	}
	
	/**
	 * This works the same way as processDLURLBD. The index is reset and the reply is split on "|".
	 * A non-empty result starts the DLDATA_AVADATA loop, and an empty one fails the callback.
	 */
	private void processDLURLAvaData (String feedback) {
		Q3DGlobals.Log("d", "get download avatar data files result: (" + feedback.length() + ") " + feedback);
		
		mDLURLAvaDataIdx = 0;
		mDLURLAvaData = null;
		mDLURLAvaData = feedback.split("\\|");
		Log.d(TAGDEBUG, "mDLURLAvaData.length="+mDLURLAvaData.length);
		if (mDLURLAvaData.length > 0) {
			Message msg = Message.obtain();
			msg.what = DLDATA_AVADATA;
			mMsgHandler.sendMessage(msg);
		} else {
			mCBResDLAvaData.cbDLAvaDataFail();
			mCBResDLAvaData = null;
		}
	}
	
	/**
	 * Files are saved into dataPath/Cache, the folder getSSPicPath reads from, and each finished
	 * file posts DLDATA_AVADATA.
	 */
	private void downloadAvaDataFile (String url) {
		final String dlUrl = url;
		if (dlUrl == null) {
    		Q3DGlobals.Log("d", "URL is invalid");
    		mCBResDLAvaData.cbDLAvaDataFail();
    		mCBResDLAvaData = null;
    		
    	} else {
	    	final String dlFilePath = mContext.getString(R.string.dataPath) + "/Cache/" + Uri.parse(dlUrl).getLastPathSegment();
	    	Q3DGlobals.Log("d", "URL: " + dlUrl);
			Q3DGlobals.Log("d", "Filename: " + dlFilePath);

	    	new Thread() {
	    		@Override
	    		public void run() {
	    			try {
	    				mFnConn.downloadFile(dlUrl, dlFilePath);
	    				Q3DGlobals.Log("d", "Sending Message");
	    				Message msg = Message.obtain();
	    				msg.what = DLDATA_AVADATA;
	    				mMsgHandler.sendMessage(msg);
	    				
	    			} catch (MalformedURLException e) {
	    				e.printStackTrace();
	    				sendExceptionMessage();
	    				mCBResDLAvaData.cbDLAvaDataFail();
	    				mCBResDLAvaData = null;
	    				
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    				sendExceptionMessage();
	    				mCBResDLAvaData.cbDLAvaDataFail();
	    				mCBResDLAvaData = null;
	    			}
	    		}
	    	}.start();
		}
	}
	
	/**************************************
	 * 	Save Avatar Data Parameter
	 **************************************/
	
	public interface CBResULAvaData {
		public void cbULAvaDataSuccess();
		public void cbULAvaDataFail();
	};
	
	private CBResULAvaData mCBResULAvaData;
	
	/**************************************
	 * 	Save Avatar Data API
	 **************************************/
	
	public void uploadAllData (String userUniqID, CBResULAvaData cb) {
		mCBResULAvaData = cb;

		if (Q3DGlobals.checkNetwork ("No Network Detected")) {
			final String ulUserUniqID = userUniqID;
			final String ulAvadescPath = mContext.getString (R.string.dataPath) + "/Data/AvaDesc.txt";
			final String ulABDdescPath = mContext.getString (R.string.dataPath) + "/Data/ABDDesc.txt";
			final String ulAvaIDs = getAvaUniqIDs();
			final String[] ulBDPicPath = getBDPicPath();
			final String[] ulSSPicPath = getSSPicPath();

			Q3DGlobals.Log("d", "User Uniqe ID: " + ulUserUniqID);
			Q3DGlobals.Log("d", "AvaDesc.txt Path: " + ulAvadescPath);
			Q3DGlobals.Log("d", "ABDDesc.txt Path: " + ulABDdescPath);
			Q3DGlobals.Log("d", "AvaUniqIDs: " + ulAvaIDs);
			// These loops only log the paths; null entries print as "null".
			for (int i = 0; i < ulBDPicPath.length; i++) {
				Q3DGlobals.Log("d", "BackdropPicturePath[" + i + "]: " + ulBDPicPath[i]);
			}
			for (int i = 0; i < ulSSPicPath.length; i++) {
				Q3DGlobals.Log("d", "ScreenShotPicturePath[" + i + "]: " + ulSSPicPath[i]);
			}

			new Thread() {
				public void run() {
					try {
						Q3DGlobals.Log("d", "Beginning Thread...");
						mFnConn.createConn(mUploadAll, false, "*****");
						mFnConn.setUploadParam("Q3D_UserID", ulUserUniqID);
						mFnConn.setUploadParam("Q3D_AllAvatar", ulAvaIDs);
						mFnConn.setUploadText("Q3D_AvaDesc", ulAvadescPath);
						mFnConn.setUploadText("Q3D_ABDDesc", ulABDdescPath);
						// Field names use the array index, such as Q3D_BG0 and Q3D_BG1. Entries
						// are filled from index 0 with no gaps, so any nulls are at the end and
						// the posted names stay consecutive.
						for (int i = 0; i < ulBDPicPath.length; i++) {
							if (ulBDPicPath[i] != null)
								mFnConn.setUploadImageJpeg("Q3D_BG" + i, ulBDPicPath[i], 100);
						}
						for (int i = 0; i < ulSSPicPath.length; i++) {
							if (ulSSPicPath[i] != null)
								mFnConn.setUploadImageJpeg("Q3D_SS" + i, ulSSPicPath[i], 100);
						}

						Message msg = Message.obtain();
	    				msg.what = ULDATA;
	    				msg.obj = mFnConn.flushConn();
	    				Q3DGlobals.Log("d", "Preparing Sending Message");
	    				mMsgHandler.sendMessage(msg);

					} catch (MalformedURLException e) {
						e.printStackTrace();
						sendExceptionMessage();
						// The failure callback is called here, and NETERROR also shows the dialog.
						// mCBResULAvaData is not cleared on this path.
						mCBResULAvaData.cbULAvaDataFail();

					} catch (IOException e) {
						e.printStackTrace();
						sendExceptionMessage();
						mCBResULAvaData.cbULAvaDataFail();
					}
					Q3DGlobals.Log("d", "End Upload Thread");
				}
			}.start();

		} else {
			mCBResULAvaData.cbULAvaDataFail();
		}
	}
	
	/**
	 * i counts the entries found and idx scans the native indices, so null slots are skipped. For
	 * example, with num 2, a null at 0, "A" at 1 and "B" at 2, the result is "A|B". With num 0,
	 * the result is an empty string.
	 */
	public String getAvaUniqIDs() {
		String ids = "";
		
		int num = FlyJNILib.GetNumFaceData();
		Q3DGlobals.Log("d", "FaceData Number: " + num);
		for (int i = 0, idx = 0; i < num; idx++) {
			JNIFaceData data = new JNIFaceData();
			data = FlyJNILib.GetFaceDataByIndex(data, idx);
    		if (data != null) {
    			if (i == 0)
    				ids = data.uniqID;
    			else
    				ids = ids.concat("|").concat(data.uniqID);
    			Q3DGlobals.Log("d", "AvaIDs: "+ids);
    			i++;
    		}
		}
		
		return ids;
	}
	
	public String[] getBDPicPath() {
		Q3DGlobals.Log("d", "Backdrop Number: " + FlyJNILib.GetRealNumBackdropData());
		// The array is sized by the real backdrop count while the scan runs up to the maximum
		// index. For example, a real count of 2 with entries at indices 3 and 5 gives paths at
		// array slots 0 and 1.
		String[] pathes = new String[FlyJNILib.GetRealNumBackdropData()];
		
		String basePath = mContext.getString(R.string.dataPath) + "/Directories/";
		int numMax = FlyJNILib.GetMaxNumBackdropData();
		// backdrop entries are read starting from index 2
		for (int i = 0, idx = 2; idx < numMax; idx++) {
			JNIFaceData data = new JNIFaceData();
			data = FlyJNILib.GetBackdropDataByIndex(data, idx);
    		if (data != null) {
    			Q3DGlobals.Log("d", "[" + idx + "]: " + data.uniqID);
    			pathes[i] = basePath + data.uniqID + ".png";
    			i++;
    		}
		}

		return pathes;
	}
	
	/**
	 * Only indices below num are scanned. If some of them are null, the array's last slots stay
	 * null, and uploadAllData skips those slots.
	 */
	public String[] getSSPicPath() {
		int num = FlyJNILib.GetNumFaceData();
		Q3DGlobals.Log("d", "Screen Shop Number: " + num);
		String[] pathes = new String[num];
		
		String basePath = mContext.getString(R.string.dataPath) + "/Cache/";
		for (int i = 0, idx = 0; idx < num; idx++) {
			JNIFaceData data = new JNIFaceData();
			data = FlyJNILib.GetFaceDataByIndex(data, idx);
    		if (data != null) {
    			Q3DGlobals.Log("d", "[" + idx + "]: " + data.uniqID);
    			pathes[i] = basePath + data.uniqID + ".png";
    			i++;
    		}
		}
		
		return pathes;
	}
	
	/**************************************
	 * 	Store Descriptions Parameter
	 **************************************/
		
	public interface CBResDLSDFile {
		public void cbDLSDFileSuccess();
		public void cbDLSDFileFail();
	};
	
	private CBResDLSDFile mCBResDLSDFile;
	
	/**************************************
	 * 	Store Descriptions API
	 **************************************/
	
	public void downloadStoreDesc (CBResDLSDFile cb) {
		mCBResDLSDFile = cb;
		
		Q3DGlobals.Log("d", "SD File URL: " + mDownloadSDDesc);
					
		new Thread() {
			public void run() {
				try {
					Message msg = Message.obtain();
					msg.what = GETDLDATA_SDDESC;
					msg.obj = mFnConn.getResponse(mDownloadSDDesc);
					Q3DGlobals.Log("d", "Sending Message (GETDLDATA_SDDESC)");
					mMsgHandler.sendMessage(msg);
					
    			} catch (MalformedURLException e) {
    				e.printStackTrace();
    				mCBResDLSDFile.cbDLSDFileFail();
    				
    			} catch (IOException e) {
    				e.printStackTrace();
    				mCBResDLSDFile.cbDLSDFileFail();
    			}
			}
		}.start();
	}
	
	public void downloadStoreDescFile (final String url) {
		final String dlUrl = url;
		Q3DGlobals.Log("d", "SD File URL: " + dlUrl);
		if (!dlUrl.startsWith("http://")) {
    		Q3DGlobals.Log("d", "URL is invalid");
    		mCBResDLSDFile.cbDLSDFileFail();
    		mCBResDLSDFile = null;
    		
    	} else {
			final String dlFilePath = mContext.getString (R.string.dataPath) + "/Data/SDTmp.json";
			Q3DGlobals.Log("d", "Filename: " + dlFilePath);

			new Thread () {
				@Override
				public void run () {
					try {
						mFnConn.downloadFile (dlUrl, dlFilePath);
						Q3DGlobals.Log("d", "Sending Message (DLDATA_SDDESC)");
						mMsgHandler.sendEmptyMessage (DLDATA_SDDESC);
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
						mCBResDLSDFile.cbDLSDFileFail();
						mCBResDLSDFile = null;
						
					} catch (IOException e) {
						e.printStackTrace();
						mCBResDLSDFile.cbDLSDFileFail();
						mCBResDLSDFile = null;
					}
				}
			}.start();
		}
	}
	
	/**************************************
	 * 	Store Icon Files Parameter
	 **************************************/
	
	public interface CBResDLStoreData {
		public void cbDLStoreDataSuccess();
		public void cbDLStoreDataFail();
	};
	
	private CBResDLStoreData mCBResDLStoreData;
	
	/**************************************
	 * 	Store Icon Files API
	 **************************************/
	
	public void downloadStoreIcons (CBResDLStoreData cb) {
		mCBResDLStoreData = cb;
		
		Q3DGlobals.Log("d", "Store Icons URL: " + mDownloadIcons);
		new Thread() {
			@Override
			public void run() {
				try {
					Message msg = Message.obtain();
					msg.what = GETDLDATA_SICON;
					msg.obj = mFnConn.getResponse(mDownloadIcons);
					Q3DGlobals.Log("d", "Sending Message (GETDLDATA_SICON)");
					mMsgHandler.sendMessage(msg);
					
				} catch (MalformedURLException e) {
	    			e.printStackTrace();
	    			mCBResDLStoreData.cbDLStoreDataFail();
	    			
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    			mCBResDLStoreData.cbDLStoreDataFail();
	    		}
			}
		}.start();
	}
	
	public void downloadStoreIconsFile (final String url) {
		final String dlUrl = url;
		Q3DGlobals.Log("d", "Store Icon Files URL: " + dlUrl);
		if (!dlUrl.startsWith("http://")) {
    		Q3DGlobals.Log("d", "URL is invalid");
    		mCBResDLStoreData.cbDLStoreDataFail();
    		mCBResDLStoreData = null;
    		
    	} else {
			final String dlFilePath = mContext.getString (R.string.dataPath) + "/Data/StoreIcons.zip";
			Q3DGlobals.Log("d", "Filename: " + dlFilePath);

			new Thread () {
				@Override
				public void run () {
					try {
						mFnConn.downloadFile(dlUrl, dlFilePath);
						Q3DGlobals.Log("d", "Sending Message (DLDATA_SICON)");
						mMsgHandler.sendEmptyMessage(DLDATA_SICON);
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
						mCBResDLStoreData.cbDLStoreDataFail();
						mCBResDLStoreData = null;
						
					} catch (IOException e) {
						e.printStackTrace();
						mCBResDLStoreData.cbDLStoreDataFail();
						mCBResDLStoreData = null;
					}
				}
			}.start();
		}
	}
	
	/**************************************
	 * 	Purchased Asset Parameter
	 **************************************/
	
	public interface CBResDLPchedAst {
		public void cbDLPchedAstSuccess();
		public void cbDLPchedAstFail();
	}
	
	private CBResDLPchedAst mCBResDLPchedAst;
	
	/**************************************
	 * 	Purchased Asset API
	 **************************************/
	
	public void downloadPurchasedAsset (String PIDs, CBResDLPchedAst cb) {
		mCBResDLPchedAst = cb;
		
		if (!Q3DGlobals.checkNetwork("No Network Detected") || PIDs.length() < 1) {
			mCBResDLPchedAst.cbDLPchedAstFail();
			resetDLPchedAstVar();
			return;
		}
		mCurPID = PIDs;
		Q3DGlobals.Log("d", "PIDs: " + mCurPID);
		
		new Thread() {
			public void run() {
				try {
					Q3DGlobals.Log("d", "===== Beginning Download Purchased Asset URL Thread...");
					mFnConn.createConn(mDownloadPurchasedAsset, false, "*****");
					mFnConn.setUploadParam("Q3D_AssetAllName", mCurPID);
					
					Message msg = Message.obtain();
					msg.what = GETDLDATA_AST;
					msg.obj = mFnConn.flushConn();
					Q3DGlobals.Log("d", "Preparing Sending Message");
					mMsgHandler.sendMessage(msg);
					
				} catch (MalformedURLException e) {
	    			e.printStackTrace();
	    			mCBResDLPchedAst.cbDLPchedAstFail();
	    			resetDLPchedAstVar();
	    			
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    			mCBResDLPchedAst.cbDLPchedAstFail();
	    			resetDLPchedAstVar();
	    		}
				Q3DGlobals.Log("d", "===== End Download Purchased Asset URL Thread");
			}
		}.start();
	}

	/**
	 * Replaces the purchase list and returns how many parts it has. The index is not reset here,
	 * so it relies on the reset done after the previous run.
	 */
	private int processDLURLPurchasedAsset (String url) {
		mDLURLPurchaseAsset = null;
		mDLURLPurchaseAsset = url.split("\\|");
		for (int i = 0; i < mDLURLPurchaseAsset.length; i++)
			Q3DGlobals.Log("d", "URL[" + i + "]:" + mDLURLPurchaseAsset[i]);
		return mDLURLPurchaseAsset.length;
	}
	
	/**
	 * Every URL in the list targets the same path, dataPath/Data/Purchase_ followed by the PIDs
	 * and ".zip". For two URLs, index 0 downloads and becomes 1, then index 1 downloads and
	 * becomes 2, and since 2 > 1 the loop posts DLDATA_AST_FINISH.
	 */
	private void downloadPurchasedAssetFile () {
		if (mDLURLPurchaseAssetIdx > mDLURLPurchaseAsset.length - 1) {

			mMsgHandler.sendEmptyMessage(DLDATA_AST_FINISH);
		} else {
			
			final String dlUrl = mDLURLPurchaseAsset[mDLURLPurchaseAssetIdx];					
			if (dlUrl == null) {
				Q3DGlobals.Log("d", "URL is invalid (" + dlUrl + ")");
				mCBResDLPchedAst.cbDLPchedAstFail();
				resetDLPchedAstVar();
				
			} else {
				final String dlFilePathname = mContext.getString(R.string.dataPath) + "/Data/Purchase_" + mCurPID + ".zip";
				Q3DGlobals.Log("d", "URL: " + dlUrl);
				Q3DGlobals.Log("d", "Filename: " + dlFilePathname);
				
				new Thread() {
					public void run() {
						try {
							mFnConn.downloadFile(dlUrl, dlFilePathname);
							Q3DGlobals.Log("d", "Sending Message (DLDATA_AST - " + mDLURLPurchaseAssetIdx + ")");
							// The index moves forward on the worker thread before DLDATA_AST is
							// posted, so the handler's next call reads the new position.
							mDLURLPurchaseAssetIdx++;
							mMsgHandler.sendEmptyMessage(DLDATA_AST);
		    				
		    			} catch (MalformedURLException e) {
		    				e.printStackTrace();
		    				mCBResDLPchedAst.cbDLPchedAstFail();
		    				resetDLPchedAstVar();
		    				
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    				mCBResDLPchedAst.cbDLPchedAstFail();
		    				resetDLPchedAstVar();
		    			}
					}
				}.start();
			}
		}
	}
	
	
	/**
	 * Returns all purchase-flow state to its starting values. It is called after success and after
	 * every failure.
	 */
	private void resetDLPchedAstVar () {
		mDLURLPurchaseAsset = null;
		mDLURLPurchaseAssetIdx = 0;
		mCurPID = "";
		mCBResDLPchedAst = null;
	}

}
