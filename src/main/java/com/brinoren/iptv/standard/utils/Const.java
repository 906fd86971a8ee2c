/*
 * Holds app-wide constants: millisecond durations, a list of URLs, relative server API paths,
 * local storage paths under external storage, sysfs files that may hold a MAC address, and
 * preference and report key names. Most API paths carry %s placeholders, and their order fixes the
 * order of arguments callers must pass. Several fields are non-final statics, so any code can
 * reassign them at runtime.
 */
package com.brinoren.iptv.standard.utils;

import android.os.Environment;

public class Const {
	public static final boolean DEBUG = true;

	/**
	 * All durations are in milliseconds; ONE_DAY is 86,400,000, which still fits in an int.
	 */
	public static final int SECOND = 1000;
	public static final int MINUTE = 60 * 1000;
	public static final int HOUR = 60 * 60 * 1000;
	public static final int ONE_DAY = 24 * 60 * 60 * 1000;
	public static final int TEN_SECOND = 10 * 1000;
	/**
	 * Reuses TEN_SECOND, so the parser timeout is 10,000 ms.
	 */
	public static final int TVPARSER_TIMEOUT = TEN_SECOND;
	public static final int Three_SECOND = 3 * 1000;
	public final static String[] DNSUrls = {
			"http://203.0.113.10:8090/Preference/b62.txt",
			"http://203.0.113.11:8090/Preference/b62.txt",
			"http://dns.example:8090/Preference/b62.txt" };
	public static String VersionUpdaterQYLive = "api/device/VersionUpdaterQYLive";

	/**
	 * Must stay declared above the fields that concatenate it, since Java rejects a simple-name
	 * forward reference in a static initializer; each derived path starts with "api/CMS/".
	 */
	private static String api_CMS = "api"+"/CMS/";
	public static String api_CMS_UserCreateByPost = api_CMS + "CMSUserCreateByPost";
	/**
	 * Expects four arguments in this order: balance id, model, prefix and card number.
	 */
	public static String api_CMS_CMSUserCreateByCard = api_CMS
			+ "CMSUserCreateByCard?balanceId=%s&model=%s&prefix=%s&cardNo=%s";
	public static String api_CMS_UserLogin = api_CMS + "CMSUserLogin";
	// user 账号管理
	public static String api_CMS_UserChangePwd = api_CMS + "CMSUserChangePwd?qyyjid=%s&qyyjpwd=%s";
	public static String api_CMS_SimVerifySend = api_CMS + "SimVerifySend?simNO=%s&verifyType=%s";
	public static String api_CMS_SimBind = api_CMS + "SimBind?simNO=%s&verifyCode=%s&qyyjid=%s";
	public static String api_CMS_GetBackUserBySim = api_CMS + "GetBackUserBySim?simNO=%s&verifyCode=%s";
	public static String api_CMS_EmailVerifySend = api_CMS + "EmailVerifySend?email=%s&verifyType=%s";
	public static String api_CMS_EmailBind = api_CMS + "EmailBind?email=%s&verifyCode=%s&qyyjid=%s";
	public static String api_CMS_GetBackUserByEmail = api_CMS + "GetBackUserByEmail?email=%s&verifyCode=%s";
	public static String api_CMS_WeixinBind = api_CMS + "WeixinBind?digitalid=%s&verifyCode=%s&qyyjid=%s";
	public static String api_CMS_GetBackUserByWeixin = api_CMS + "GetBackUserByWeixin?digitalid=%s&verifyCode=%s";

	// recharge 充值
	public static String api_CMS_Recharge = api_CMS + "CMSUserRecharge?qyyjid=%s&qyyjpwd=%s&cardno=%s&cardpwd=%s";
	public static String api_CMS_QYYJTvuserBalanceId = "99";
	public static String api_CMS_UserValidDay = api_CMS + "CMSUserValidDay?username=%s";
	public static String api_CMS_SysCodeList = api_CMS + "SysCodeList";

	public static String api_Score_Exchange = "api/Score/ScoreExchange";
	public static String api_CMS_GiftCard = api_CMS + "StoreCardExchange";
	public static String api_CMS_SupplierMassage = api_CMS + "CMSDealerMassage?qyyjid=";

	/**
	 * Starts as null and is not final, so readers must handle null.
	 */
	public static String mSID = null;

	public static String DNSCIPHER = "YOUR_DNS_CIPHER_KEY";
	/**
	 * Evaluated once when the class loads, so the base path reflects external storage at that
	 * moment, and the derived paths below are fixed then too.
	 */
	public static String LocalPath_Base = Environment.getExternalStorageDirectory().getAbsolutePath() + "/brinoren/";
	public static String LocalPath_Splash = LocalPath_Base + "Splash/";
	public static String LocalPath_Webvod = LocalPath_Base + "WebVod/";
	public static String LocalPath_qyyjInfo = LocalPath_Base + "qyyjInfo";

	public static String[] MAC_PATHs = { "/sys/class/efuse/mac", "/sys/class/net/eth0/address",
			"/sys/class/net/wlan0/address" };

	public static final String FILE_Favorite = "favorite";
	/**
	 * Holds the same string as FILE_Favorite, so both constants give the same name.
	 */
	public static final String FILE_Favorite_Keys = FILE_Favorite;

	public static String KEY_Report_SDCardWriteFail = "sd_w_fail";
	public static String KEY_Report_PrepareTimeout = "prepare_timeout";
	public static String KEY_Report_PasswordRollback = "pwd_rollback";
}
