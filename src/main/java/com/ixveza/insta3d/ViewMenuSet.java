/*
 * Builds the settings screen as a FrameLayout that inflates its layout and wires a back button,
 * account binding, payment info, purchase recovery and social-platform switches. Switch states are
 * read from Q3DGlobals and the share SDK wrapper. Each listener is detached while its switch is
 * refreshed, so setting a switch from code does not trigger a login, logout or preference write.
 * Purchase recovery is a chain of steps passed through mMsgHandler: a worker thread checks the
 * store, Q3DIAB lists SKUs, then each purchased SKU is downloaded and unzipped one at a time, each
 * step posting the next message.
 */
package com.ixveza.insta3d;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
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
import java.util.Map;

public class ViewMenuSet extends FrameLayout {

	// 界面成员
	private Context mContext = null;
	/**
	 * Root of the inflated layout; the findViewById lookups below search inside it once it is
	 * added as a child.
	 */
	private View mView = null;
	private Button mBtnBack = null;

	// 绑定账号页
	private Button mBtnAccountBinding = null;
	private TextView mTxtAccountBinding = null;

	// 支付信息页
	private Button mBtnPayInfo = null;

	// 恢复购买页
	private Button mBtnRecoverPch = null;
	/**
	 * Recreated for each recovery run in startRecoverPurchasedAsset and dropped by closeQ3DIab
	 * when the run ends or fails.
	 */
	private Q3DIAB mIab = null;
	/**
	 * One map per SKU, with key pID holding a String and key bePurchased holding a Boolean,
	 * rebuilt from mIab on each run; mPurchasedSkusIdx below is the cursor into it and stays -1
	 * until a list with at least one SKU is built.
	 */
	private List<Map<String, Object>> mPurchasedSkus = new ArrayList<Map<String, Object>>();

	// 当前恢复的 Sku 索引
	private int mPurchasedSkusIdx = -1;

	// 资源下载
	private Q3DHttpURLConnection mConn = null;

	// 返回键回调
	public interface CBMenu {
		void call();
	}

	private CBMenu mCBMenuBack = null;

	// Switch 初始化
	private Switch mSwtFacebook = null;
	private Switch mSwtTwitter = null;
	private Switch mSwtSWeibo = null;
	private Switch mSwtTWeibo = null;
	private Switch mSwtEsurfing = null;
	private Switch mSwtQQ = null;
	private Switch mSwtWeChat = null;
	private Switch mSwtYixin = null;

	// 测试
	private RelativeLayout mTestShare = null;

	// 进度条
	private ProgressDialog mProgressDialog = null;

	// 异步等待
	private Handler mMsgHandler = null;

	// 开关监听
	CCLFacebook mCCLFacebook = new CCLFacebook();
	/**
	 * Each switch keeps one listener instance, so refresh code can detach it with null and
	 * reattach the same object afterwards.
	 */
	CCLTwitter mCCLTwitter = new CCLTwitter();
	CCLSWeibo mCCLSWeibo = new CCLSWeibo();
	CCLTWeibo mCCLTWeibo = new CCLTWeibo();
	CCLQQ mCCLQQ = new CCLQQ();
	CCLWeChat mCCLWeChat = new CCLWeChat();
	CCLYixin mCCLYixin = new CCLYixin();

	/**
	 * Message codes for mMsgHandler: negative values end recovery with an error, positive values
	 * advance or finish it.
	 */
	private final int MSG_PURCHASE_RECOVER_FAIL = -2;
	private final int MSG_PURCHASE_IAB_FAIL = -1;
	private final int MSG_PURCHASE_REFRESH_OK = 1;
	private final int MSG_PURCHASE_RCSINGLE_OK = 2;
	private final int MSG_PURCHASE_RECOVER_OK = 3;

	// 构造
	public ViewMenuSet(Context context) {
		super(context);

		// 新建
		mContext = context;

		// With a null parent the root element's layout_ attributes are not applied; addView gives
		// it this FrameLayout's default parameters instead.
		mView = LayoutInflater.from(getContext()).inflate(R.layout.view_menu_set, null);
		addView(mView);

		// ==========================================
		// 界面初始化

		// 返回按钮
		mBtnBack = (Button)findViewById(R.id.btnSetBack);
		// Calls the callback set by setCBMenu without a null check, so setCBMenu must be called
		// before this button can be pressed.
		mBtnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// 回调
				mCBMenuBack.call();
			}
		});

		// +++++++++++++++++++++++++++++++++++++++
		// 绑定页

		mBtnAccountBinding = (Button)findViewById(R.id.btnSetLoginAccount);
		mBtnAccountBinding.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// 奔赴绑定界面
				Intent loginAccount = new Intent(Q3DGlobals.getMainActivity(), ActivityMenuSetLogin.class);
				// The result is delivered to the main activity under REQUEST_LOGINACCOUNT, not to
				// this view, so the new binding shows here only after setBindLayout runs again.
				Q3DGlobals.getMainActivity().startActivityForResult(loginAccount, Q3DGlobals.REQUEST.REQUEST_LOGINACCOUNT.toInt());
			}
		});

		mTxtAccountBinding = (TextView)findViewById(R.id.textSetLoginAccount);
		// A long press clears the stored binding and immediately redraws the text and button
		// through setBindLayout; returning false leaves the press unconsumed.
		mTxtAccountBinding.setOnLongClickListener(new TextView.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// 去除绑定信息
				Q3DGlobals.deleteSNBindData();

				setBindLayout();

				return false;
			}
		});

		// Sets the initial text and button visibility from the stored binding state.
		setBindLayout();

		// +++++++++++++++++++++++++++++++++++++++
		// 支付信息页

		mBtnPayInfo = (Button)findViewById(R.id.btnSetPayInfo);
		mBtnPayInfo.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// 奔赴支付信息界面
				Intent payInfo = new Intent();
				payInfo.setClass(mContext, ActivityMenuSetPayInfo.class);
				mContext.startActivity(payInfo);
			}
		});

		// +++++++++++++++++++++++++++++++++++++++
		// 恢复购买内容

		mBtnRecoverPch = (Button)findViewById(R.id.btnRecoverPch);
		mBtnRecoverPch.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The dialog stays up through every recovery step and is closed by the handler
				// only on RECOVER_OK, RECOVER_FAIL or IAB_FAIL.
				showProgressDialog("Store Checking...");

				// Store checking runs on a worker thread because it polls; it reports back through
				// mMsgHandler so the next step runs on the handler's thread.
				new Thread() {
					@Override
					public void run() {
						// 启动 SDK 检测
						Q3DGlobals.startCheckStore();

						// Polls every 30 ms until the store check started above reports it is
						// done; an interrupt is printed and polling continues.
						while (Q3DGlobals.IsStoreCheck() == true) {
							try {
								sleep(30);
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						// Runs only after the store check has finished, and the purchase list is
						// refreshed after it, before REFRESH_OK starts the IAB step.
						Q3DGlobals.extractSD2FaceClient();

						// 刷新内容
						Q3DGlobals.refreshPurchaseList();

						// 发送
						mMsgHandler.sendEmptyMessage(MSG_PURCHASE_REFRESH_OK);
					}
				}.start();
			}
		});
		// ************************************
		// 异步回调

		mMsgHandler = new Handler() {
			// The Handler is created in the constructor, so it is bound to that thread's Looper
			// and every case below runs there, whichever thread sent the message.
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
					// Any failure ends the whole run: no further SKUs are tried, the IAB reference
					// is dropped and the dialog is closed.
					case MSG_PURCHASE_RECOVER_FAIL: {
						Q3DGlobals.Log("d", "MSG_PURCHASE_RECOVER_FAIL");

						Q3DGlobals.showToast(null, "MSG_PURCHASE_RECOVER_FAIL");

						closeQ3DIab();

						// 隐藏窗口
						closeProgressDialog();
					}
						break;
					case MSG_PURCHASE_IAB_FAIL: {
						Q3DGlobals.Log("d", "MSG_PURCHASE_IAB_FAIL");

						Q3DGlobals.showToast(null, "MSG_PURCHASE_IAB_FAIL");

						closeQ3DIab();

						// 隐藏窗口
						closeProgressDialog();
					}
						break;
					case MSG_PURCHASE_REFRESH_OK: {
						Q3DGlobals.Log("d", "MSG_PURCHASE_REFRESH_OK");

						// 切换提示信息, 逐个返回
						changeProgressDialogMsg("Recovering...");
						// Only creates the IAB helper; the run continues when its onGetSkuSuccess
						// callback fires.
						startRecoverPurchasedAsset();
					}
						break;
					// Sent after each SKU is handled; re-enters recoverPurchasedAssetSingle, which
					// reads the already advanced mPurchasedSkusIdx.
					case MSG_PURCHASE_RCSINGLE_OK: {
						Q3DGlobals.Log("d", "MSG_PURCHASE_RCSINGLE_OK");

						// 继续 recoverSingle
						recoverPurchasedAssetSingle();
					}
						break;
					// Sent once the cursor passes the last SKU, including when the SKU list is
					// empty.
					case MSG_PURCHASE_RECOVER_OK: {
						Q3DGlobals.Log("d", "MSG_PURCHASE_RECOVER_OK");

						closeQ3DIab();

						// 隐藏窗口
						closeProgressDialog();
					}
						break;
					default:
						break;
				}

			}
		};

		// ==========================================
		// SS 初始化
		Q3DGlobals.getSS().setCBResAll(new Q3DShareSDK.CBResAll() {
			// Whatever platform or result is reported, all four login switches are re-read; this
			// is how a switch becomes checked after a login started by a CCL listener.
			public void response(int res, String platname) {
				// 回调
				Q3DGlobals.Log("d", "CBResAll()'s platform: " + platname);

				RefreshAllPlatformLoginStatus();
			}
		});

		// +++++++++++++++++++++++++++++++++++++++
		// 测试分享功能

		mTestShare = (RelativeLayout)findViewById(R.id.testShare);
		mTestShare.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {
			}
		});

		// +++++++++++++++++++++++++++++++++++++++
		// 分享相关界面信息

		mSwtFacebook = (Switch)findViewById(R.id.swtMenuSetFacebook);
		mSwtFacebook.setOnCheckedChangeListener(mCCLFacebook);

		mSwtTwitter = (Switch)findViewById(R.id.swtMenuSetTwitter);
		mSwtTwitter.setOnCheckedChangeListener(mCCLTwitter);

		mSwtSWeibo = (Switch)findViewById(R.id.swtMenuSetSWeibo);
		mSwtSWeibo.setOnCheckedChangeListener(mCCLSWeibo);

		mSwtTWeibo = (Switch)findViewById(R.id.swtMenuSetTWeibo);
		mSwtTWeibo.setOnCheckedChangeListener(mCCLTWeibo);

		// This switch gets no listener and is forced unchecked on every login refresh.
		mSwtEsurfing = (Switch)findViewById(R.id.swtMenuSetEsurfing);

		// ************************************
		mSwtQQ = (Switch)findViewById(R.id.swtMenuSetQQ);
		mSwtQQ.setOnCheckedChangeListener(mCCLQQ);

		mSwtWeChat = (Switch)findViewById(R.id.swtMenuSetWeChat);
		mSwtWeChat.setOnCheckedChangeListener(mCCLWeChat);

		mSwtYixin = (Switch)findViewById(R.id.swtMenuSetYixin);
		mSwtYixin.setOnCheckedChangeListener(mCCLYixin);

		// ==========================================
		// 相关状态初始化

		// 登陆状态
		RefreshAllPlatformLoginStatus();

		// 可用状态
		RefreshAllPlatformUsed();

		Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.LOGIN);

	}

	// ==========================================
	// 方法

	public void setCBMenu(CBMenu cb) {
		mCBMenuBack = cb;
	}

	/**
	 * Re-syncs both switch groups with stored state; listeners are detached around each change, so
	 * no login, logout or preference write results.
	 */
	public void checkRefresh() {
		// 平台登陆信息
		RefreshAllPlatformLoginStatus();

		// 可选平台
		RefreshAllPlatformUsed();
	}

	// 创建进度条
	private void showProgressDialog(String msg) {
		// Does nothing without a context; an already open dialog is reused and only its message
		// changes.
		if (mContext != null) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(mContext);
			}

			mProgressDialog.setMessage(msg);

			// setCancelable(false) is applied last, so the dialog cannot be dismissed by back or
			// outside touch and is closed by the handler.
			mProgressDialog.setCanceledOnTouchOutside(true);
			mProgressDialog.setCancelable(false);

			mProgressDialog.show();
		}
	}

	// 改变进度条信息内容
	private void changeProgressDialogMsg(String msg) {
		// If no dialog is open, one is created showing the message first.
		if (mProgressDialog == null) {
			showProgressDialog(msg);
		}
		mProgressDialog.setMessage(msg);
	}

	// 隐藏进度条
	private void closeProgressDialog() {
		if (mProgressDialog != null) {
			// The reference is cleared so the next showProgressDialog builds a new dialog.
			mProgressDialog.dismiss();

			// 内存清理
			mProgressDialog = null;
		}
	}

	// ==========================================
	// 方法

	// 刷新所有分享平台的登陆状态
	private void RefreshAllPlatformLoginStatus() {

		Q3DGlobals.Log("d", "Refresh all Platform Login Status");

		boolean beLogin = false;

		// 刷新所有界面的登陆状态

		// Facebook
		mSwtFacebook.setOnCheckedChangeListener(null);
		// Each switch follows detach, set from the SDK login status, reattach; with the listener
		// attached, setChecked would call facebookLogin or facebookLogout.
		beLogin = Q3DGlobals.getSS().getStatusLogin(Facebook.NAME);
		Q3DGlobals.Log("d", Facebook.NAME + " Login: " + beLogin);
		if (beLogin) {
			mSwtFacebook.setChecked(true);
		}
		else {
			mSwtFacebook.setChecked(false);
		}
		mSwtFacebook.setOnCheckedChangeListener(mCCLFacebook);

		// Twitter
		mSwtTwitter.setOnCheckedChangeListener(null);
		beLogin = Q3DGlobals.getSS().getStatusLogin(Twitter.NAME);
		Q3DGlobals.Log("d", Twitter.NAME + " Login: " + beLogin);
		if (beLogin) {
			mSwtTwitter.setChecked(true);
		}
		else {
			mSwtTwitter.setChecked(false);
		}
		mSwtTwitter.setOnCheckedChangeListener(mCCLTwitter);

		// SinaWeibo
		mSwtSWeibo.setOnCheckedChangeListener(null);
		beLogin = Q3DGlobals.getSS().getStatusLogin(SinaWeibo.NAME);
		Q3DGlobals.Log("d", SinaWeibo.NAME + " Login: " + beLogin);
		if (beLogin) {
			mSwtSWeibo.setChecked(true);
		}
		else {
			mSwtSWeibo.setChecked(false);
		}
		mSwtSWeibo.setOnCheckedChangeListener(mCCLSWeibo);

		// TencentWeibo
		mSwtTWeibo.setOnCheckedChangeListener(null);
		beLogin = Q3DGlobals.getSS().getStatusLogin(TencentWeibo.NAME);
		Q3DGlobals.Log("d", TencentWeibo.NAME + " Login: " + beLogin);
		if (beLogin) {
			mSwtTWeibo.setChecked(true);
		}
		else {
			mSwtTWeibo.setChecked(false);
		}
		mSwtTWeibo.setOnCheckedChangeListener(mCCLTWeibo);

		mSwtEsurfing.setChecked(false);
	}

	// 刷新所有分享平台的可用状态
	private void RefreshAllPlatformUsed() {

		Q3DGlobals.Log("d", "Refresh all Platform Used");
		boolean beUsed = false;

		// QQ
		mSwtQQ.setOnCheckedChangeListener(null);
		// Used flags come from stored preferences rather than SDK login state; the same detach,
		// set, reattach order keeps the setPref calls from running.
		beUsed = Q3DGlobals.checkPrefQQUsed();
		Q3DGlobals.Log("d", QQ.NAME + " Used: " + beUsed);
		if (beUsed) {
			mSwtQQ.setChecked(true);
		}
		else {
			mSwtQQ.setChecked(false);
		}
		mSwtQQ.setOnCheckedChangeListener(mCCLQQ);

		// WeChat
		mSwtWeChat.setOnCheckedChangeListener(null);
		beUsed = Q3DGlobals.checkPrefWeChatUsed();
		Q3DGlobals.Log("d", Wechat.NAME + " Used: " + beUsed);
		if (beUsed) {
			mSwtWeChat.setChecked(true);
		}
		else {
			mSwtWeChat.setChecked(false);
		}
		mSwtWeChat.setOnCheckedChangeListener(mCCLWeChat);

		// Yixin
		mSwtYixin.setOnCheckedChangeListener(null);
		beUsed = Q3DGlobals.checkPrefYixinUsed();
		Q3DGlobals.Log("d", Yixin.NAME + " Used: " + beUsed);
		if (beUsed) {
			mSwtYixin.setChecked(true);
		}
		else {
			mSwtYixin.setChecked(false);
		}
		mSwtYixin.setOnCheckedChangeListener(mCCLYixin);
	}

	public void setBindLayout() {
		// INVISIBLE hides the bind button but keeps its layout space, so the text does not shift
		// between the two states.
		if (Q3DGlobals.checkSNBinding())// 返回ture 代表SN账号已经绑定
		{
			Q3DGlobals.Log("d", "Social Network is Binding");
			mTxtAccountBinding.setText(Q3DGlobals.getSNBindPlatname());
			mBtnAccountBinding.setVisibility(TextView.INVISIBLE);
		}
		else {
			Q3DGlobals.Log("d", "Social Network isn't Binding");
			mTxtAccountBinding.setText(Q3DGlobals.getString(R.string.menuSetDefaultText));
			mBtnAccountBinding.setVisibility(TextView.VISIBLE);
		}
	}

	// 恢复购买内容
	private void startRecoverPurchasedAsset() {
		// IAB 初始化
		mIab = new Q3DIAB(mContext, new Q3DIAB.CBIab() {
			// Setup, list and query failures end the recovery through MSG_PURCHASE_IAB_FAIL.
			// Only onGetSkuSuccess continues it.
			public void onSetupFail() {
				Q3DGlobals.Log("d", "Q3DIab.onSetupFail()");
				mMsgHandler.sendEmptyMessage(MSG_PURCHASE_IAB_FAIL);
			}

			public void onGetListFail() {
				Q3DGlobals.Log("d", "Q3DIab.onGetListFail()");
				mMsgHandler.sendEmptyMessage(MSG_PURCHASE_IAB_FAIL);
			}

			public void onQueryFail() {
				Q3DGlobals.Log("d", "Q3DIab.onQueryFail()");
				mMsgHandler.sendEmptyMessage(MSG_PURCHASE_IAB_FAIL);
			}

			public void onGetSkuSuccess() {
				Q3DGlobals.Log("d", "Q3DIab.onGetSkuSuccess()");

				// 开始恢复购买内容
				recoverPurchasedAsset();
			}
		});

		// Http 初始化
		if (mConn == null) {
			// The HTTP helper is created once and reused by later runs, unlike mIab, which is
			// rebuilt each time.
			mConn = new Q3DHttpURLConnection(mContext);
		}
	}

	private void recoverPurchasedAsset() {
		Q3DGlobals.Log("d", "=================");

		// Copies the id and purchased flag of each valid SKU into mPurchasedSkus, so the chain
		// below can walk them by index.
		int num = mIab.getNumValidSku();

		// 重置
		mPurchasedSkus.clear();

		for (int i = 0; i < num; i++) {
			String pID = mIab.getCurSkuID(i);
			boolean bePurchased = mIab.getCurSkuPurchased(i);

			Q3DGlobals.Log("d", "Sku ID: " + pID);
			Q3DGlobals.Log("d", "Sku Purchased: " + bePurchased);

			// 抽取信息
			Map<String, Object> mItem = new HashMap<String, Object>();
			mItem.put("pID", pID);
			mItem.put("bePurchased", bePurchased);
			mPurchasedSkus.add(mItem);

			// Set inside the loop, so the cursor is reset to 0 only when there is at least one
			// SKU; with none, the list is empty and the next call finishes at once with
			// RECOVER_OK.
			mPurchasedSkusIdx = 0;
		}

		// 开始
		recoverPurchasedAssetSingle();
	}

	private void recoverPurchasedAssetSingle() {
		Q3DGlobals.Log("d", String.valueOf(mPurchasedSkus.size()) + " Skus.");

		// Example with three SKUs flagged true, false, true: index 0 downloads and unzips, index 1
		// is skipped, index 2 downloads, then index 3 equals the size and RECOVER_OK is sent.
		if (mPurchasedSkusIdx >= 0 && mPurchasedSkusIdx < mPurchasedSkus.size()) {
			Q3DGlobals.Log("d", "Recover " + (mPurchasedSkusIdx + 1) + "th Sku.");

			// 读取 Sku 信息
			final String pID = mPurchasedSkus.get(mPurchasedSkusIdx).get("pID").toString();
			// The flag was stored as a Boolean; it is read back through its string form, true or
			// false.
			boolean bePurchased = Boolean.valueOf(mPurchasedSkus.get(mPurchasedSkusIdx).get("bePurchased").toString()).booleanValue();

			Q3DGlobals.Log("d", "pID: " + pID + "   bePurchased: " + bePurchased);

			if (bePurchased == true) {
				// 获得 pch 包
				// 异步恢复全部被勾选的内容
				mConn.downloadPurchasedAsset(pID, new Q3DHttpURLConnection.CBResDLPchedAst() {
					public void cbDLPchedAstSuccess() {
						Q3DGlobals.Log("d", "Download Purchased Asset Success");

						// 解压到 Cache
						final String source = Q3DGlobals.getString(R.string.dataPath) + "/Data/Purchase_" + pID + ".zip";
						// For a pID of abc the archive is dataPath/Data/Purchase_abc.zip, and it
						// is extracted into dataPath/Cache.
						String target = Q3DGlobals.getString(R.string.dataPath) + "/Cache";

						Q3DGlobals.unzip2Dir(source, target, new Q3DGlobals.CBFileProcess() {
							// Deletes the archive, saves store data through the native library,
							// then advances the cursor before posting, so the handler reads the
							// next index.
							public void success() {
								// 删除
								Q3DGlobals.deleteFiles(new File(source), true);

								// 文件存储
								FlyJNILib.SaveStoreData();

								// 索引
								++mPurchasedSkusIdx;

								// 开始下一个
								mMsgHandler.sendEmptyMessage(MSG_PURCHASE_RCSINGLE_OK);
							}

							// An unzip failure leaves the archive in place and ends the run
							// through RECOVER_FAIL.
							public void fail() {
								Q3DGlobals.Log("d", mPurchasedSkusIdx + "th Purchase recover fail.");

								// 发送消息
								mMsgHandler.sendEmptyMessage(MSG_PURCHASE_RECOVER_FAIL);
							}

							// Called once per extracted file, passing its name to checkAssetFile.
							public void process(String filename) {
								Q3DGlobals.Log("d", "Unzip File: " + filename);

								// 检测
								Q3DGlobals.checkAssetFile(filename);
							}
						});

					}

					public void cbDLPchedAstFail() {
						Q3DGlobals.Log("d", mPurchasedSkusIdx + "th Purchase recover fail.");

						// 发送消息
						mMsgHandler.sendEmptyMessage(MSG_PURCHASE_RECOVER_FAIL);
					}
				});
			}
			else {
				// 下一个
				++mPurchasedSkusIdx;

				// 发送消息
				mMsgHandler.sendEmptyMessage(MSG_PURCHASE_RCSINGLE_OK);
			}
		}
		else {
			// 发送消息
			mMsgHandler.sendEmptyMessage(MSG_PURCHASE_RECOVER_OK);
		}
	}

	// 关闭 IAB
	private void closeQ3DIab() {
		// Only drops the reference; the next run creates a new Q3DIAB.
		if (mIab != null) {
			mIab = null;
		}
	}

	// ==========================================
	// 事件监听

	private class CCLFacebook implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Detaching the listener around setChecked(false) keeps this method from running again and
		 * calling facebookLogout; the switch is checked later by RefreshAllPlatformLoginStatus
		 * from the SDK callback, while unchecking logs out at once.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (isChecked) {
				Q3DGlobals.Log("d", "Facebook Checked");

				// 先复位开关, 登陆结果回调后再刷新
				mSwtFacebook.setOnCheckedChangeListener(null);
				mSwtFacebook.setChecked(false);

				mSwtFacebook.setOnCheckedChangeListener(mCCLFacebook);

				// 登陆
				Q3DGlobals.getSS().facebookLogin();
			}
			else {
				Q3DGlobals.Log("d", "Facebook unChecked");

				Q3DGlobals.getSS().facebookLogout();
			}
		}
	}

	private class CCLTwitter implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Same pattern as CCLFacebook, using the Twitter login and logout calls.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (isChecked) {
				Q3DGlobals.Log("d", "Twitter Checked");

				// 先复位开关, 登陆结果回调后再刷新
				mSwtTwitter.setOnCheckedChangeListener(null);
				mSwtTwitter.setChecked(false);

				mSwtTwitter.setOnCheckedChangeListener(mCCLTwitter);

				// 登陆
				Q3DGlobals.getSS().twitterLogin();
			}
			else {
				Q3DGlobals.Log("d", "Twitter unChecked");

				Q3DGlobals.getSS().twitterLogout();
			}
		}
	}

	private class CCLSWeibo implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Same pattern as CCLFacebook, using the Sina Weibo login and logout calls.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (isChecked) {
				Q3DGlobals.Log("d", "Sina Weibo Checked");

				// 先复位开关, 登陆结果回调后再刷新
				mSwtSWeibo.setOnCheckedChangeListener(null);
				mSwtSWeibo.setChecked(false);

				mSwtSWeibo.setOnCheckedChangeListener(mCCLSWeibo);

				// 登陆
				Q3DGlobals.getSS().sinaweiboLogin();
			}
			else {
				Q3DGlobals.Log("d", "Sina Weibo unChecked");

				Q3DGlobals.getSS().sinaweiboLogout();
			}
		}
	}

	private class CCLTWeibo implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Same pattern as CCLFacebook, using the Tencent Weibo login and logout calls.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (isChecked) {
				Q3DGlobals.Log("d", "Tencent Weibo Checked");

				// 先复位开关, 登陆结果回调后再刷新
				mSwtTWeibo.setOnCheckedChangeListener(null);
				mSwtTWeibo.setChecked(false);

				mSwtTWeibo.setOnCheckedChangeListener(mCCLTWeibo);

				// 登陆
				Q3DGlobals.getSS().tencentweiboLogin();
			}
			else {
				Q3DGlobals.Log("d", "Tencent Weibo unChecked");

				Q3DGlobals.getSS().tencentweiboLogout();
			}
		}
	}

	private class CCLQQ implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Only writes the QQ used preference; no SDK login happens for this switch.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (isChecked) {
				Q3DGlobals.Log("d", "QQ Checked");

				// 首选项更新
				Q3DGlobals.setPrefQQUsed(true);
			}
			else {
				Q3DGlobals.Log("d", "QQ unChecked");

				// 首选项更新
				Q3DGlobals.setPrefQQUsed(false);
			}
		}
	}

	private class CCLWeChat implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Only writes the WeChat used preference, which RefreshAllPlatformUsed reads back.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (isChecked) {
				Q3DGlobals.Log("d", "WeChat Checked");

				// 首选项更新
				Q3DGlobals.setPrefWeChatUsed(true);
			}
			else {
				Q3DGlobals.Log("d", "WeChat unChecked");

				// 首选项更新
				Q3DGlobals.setPrefWeChatUsed(false);
			}
		}
	}

	private class CCLYixin implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Only writes the Yixin used preference, which RefreshAllPlatformUsed reads back.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (isChecked) {
				Q3DGlobals.Log("d", "Yixin Checked");

				// 首选项更新
				Q3DGlobals.setPrefYixinUsed(true);
			}
			else {
				Q3DGlobals.Log("d", "Yixin unChecked");

				// 首选项更新
				Q3DGlobals.setPrefYixinUsed(false);
			}
		}
	}
}
