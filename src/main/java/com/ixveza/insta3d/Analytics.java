/*
 * Holds string constants for analytics events, grouped as action values, category values, share
 * types, share sources and share destinations. The class has only constants and no methods, so
 * callers read these fields wherever an event is built.
 */
package com.ixveza.insta3d;

public class Analytics {
	/************************
	 * Analytics events
	 ************************/
	//action values
	public final static String AVATAR_DELETE = "avatar_delete";
	public final static String AVATAR_CHANGE = "avatar_change";
	public final static String AVATAR_CREATE = "avatar_create";
	public final static String USER_ACTION = "user_action";
	public final static String CANCEL = "cancel";
	public final static String SUCCESS = "success";
	public final static String PURCHASE = "purchase";
	public final static String SHARE = "share";
	public final static String PURCHASE_CHANGE = "purchase_change";
	public final static String FAIL = "fail";
	public final static String SHARE_CANCEL = "share_cancel";

	//Category values
	public final static String SKIN = "skin";
	/**
	 * Each category has a plain value and a matching value with a "_change" suffix. For example,
	 * HAIR is "hair" and HAIR_CHANGE is "hair_change".
	 */
	public final static String SKIN_CHANGE = "skin_change";
	public final static String HAIR = "hair";
	public final static String HAIR_CHANGE = "hair_change";
	public final static String FACIAL = "facial";
	public final static String FACIAL_CHANGE = "facial_change";
	public final static String MOTION = "motion";
	public final static String MOTION_CHANGE = "motion_change";
	public final static String GLASSES = "glasses";
	public final static String GLASSES_CHANGE = "glasses_change";
	public final static String BACKDROP = "backdrop";
	public final static String BACKDROP_CHANGE = "backdrop_change";

	//Share_type
	public final static String IMAGE = "image";
	public final static String VIDEO = "video";
	public final static String GIF = "gif";

	//Share_as
	public final static String CAMERA = "camera";
	public final static String ALBUM = "album";

	//Share to
	public final static String FACEBOOK = "Facebook";
	public final static String LINE = "Line";
	public final static String YIXIN = "Yixin";
	public final static String WECHAT = "WeChat";
	public final static String TWITTER = "Twitter";
	public final static String SINAWEIBO = "SinaWeibo";
	public final static String QQ= "QQ";
	public final static String TENCENTWEIBO = "TencentWeibo";

	//share category and shareAs
	public final static String SHARED_AS = "shared_as";
	public final static String SHARED_TO = "shared_to";
	public final static String SELFIE = "selfie";


}
