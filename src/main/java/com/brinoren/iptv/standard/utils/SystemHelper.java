/*
 * Wraps device and platform queries for the IPTV client: screen size from display metrics cached
 * on first use, the UI locale, and device identifiers such as model, IMEI, MAC and Android ID.
 * Those identifiers are gathered into JSON bodies for the account-create and login requests, and
 * some fields depend on the build flavor. Locale switching rewrites the configuration of the given
 * context's Resources, and killSelf sends a force-stop command through a su shell.
 */
package com.brinoren.iptv.standard.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.chiphelper.SystemInfoHelper;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.update.UpdateHelper;

import java.io.DataOutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemHelper {
	private static DisplayMetrics mDisplayMetrics = null;
	private static Display mDisplay = null;

	public static DisplayMetrics getDisplayMetrics(Context context) {
		// Metrics are fetched only on the first call and kept for the life of the process, so
		// later calls ignore their context and do not see display changes.
		if (mDisplayMetrics == null) {
			WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display mDisplay = mWindowManager.getDefaultDisplay();
			mDisplayMetrics = new DisplayMetrics();
			mDisplay.getMetrics(mDisplayMetrics);
		}
		return mDisplayMetrics;
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = getDisplayMetrics(context);
		// Width is the longer side whatever the orientation: a 720 by 1280 portrait report gives
		// 1280 here and 720 from getScreenHeight.
		return Math.max(dm.widthPixels, dm.heightPixels);
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = getDisplayMetrics(context);
		return Math.min(dm.widthPixels, dm.heightPixels);
	}

	public static int getScreenDensityDpi(Context context) {
		DisplayMetrics dm = getDisplayMetrics(context);
		return dm.densityDpi;
	}

	public static String getLocale(Context context) {
		Configuration config = context.getResources().getConfiguration();
		String localeString = config.locale.toString();
		// Any English variant is normalized, so en_GB becomes en_US; other locales such as zh_CN
		// are returned as reported.
		if (localeString.startsWith("en")) {
			localeString = "en_US";
		}
		return localeString;
	}
	
	public static String switchLanguage(Context context, String localeString) {
		// An unrecognized string keeps the current default locale and its display name, and that
		// locale is still applied below.
		Locale locale = Locale.getDefault();
		String display = locale.getDisplayLanguage();
		//zh_CN
		if (localeString.equals("zh_CN")) {
				display = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
				locale = new Locale("zh", "CN");
		} else if (localeString.equals("zh_TW")) {
			display = "\ufffd\ufffd\ufffdw\ufffd\ufffd\ufffd\ufffd";
			locale = new Locale("zh", "TW");
		} else if (localeString.equals("en_US")) {
			display = "English";
			locale = new Locale("en", "US");
		}else if (localeString.equals("th_TH")) {
			display = "Thai";
			locale = new Locale("th", "TH");
		}
		switchLanguage(context, locale);
		return display;
	}

	private static void switchLanguage(Context context, Locale locale) {
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		// Passing null metrics leaves the display metrics as they are while the new locale is
		// applied to this Resources object.
		resources.updateConfiguration(config, null);
	}

	public static int getRandom(int min, int max) {
		// Both bounds are inclusive: with min 1 and max 3, Math.random() times 3 lies in [0, 3),
		// truncates to 0, 1 or 2, and adding 1 gives 1 to 3.
		return (int) (Math.random() * (max - min + 1)) + min;
	}

	public static boolean isEmulator() {
		return (Build.MODEL.equals("sdk")) || (Build.MODEL.equals("google_sdk"));
	}

	public static String getIMEI(Context context) {
		String r = "";
		try {
			TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception, such as a missing phone permission, leaves the result as the empty
			// string.
			r = mngr.getDeviceId();
		} catch (Exception e) {
			// If we catch an exception here, just forgot it
		}
		return r;
	}

	public static String getModel() {
		String hardware = "NONE";
		try {
			hardware = SystemInfoHelper.getCPU_Hardware();
			if (null != hardware)
				hardware = hardware.replace(" ", "_");
		} catch (Exception e) {
			// Ignore error
		}
		// A hardware string that is literally "null" maps to "NONE", and an exception from the
		// hardware lookup also leaves "NONE"; spaces become underscores, so "a b" becomes "a_b".
		if (null != hardware && hardware.equals("null"))
			hardware = "NONE";
		return hardware;
	}

	public static String getSerial_ID() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			String serial = Build.SERIAL;
		}
		return "";
	}

	public static String getPrefix(String packName) {
		String prefix = "a";
		// Checks run in order, so the lite flavor wins over the model checks; any other case gets
		// "a".
		if (BuildConfig.FLAVOR.equals("lite")) {
			prefix = "q";
		} else if (Build.MODEL.equals("SoftwinerEvb")) {
			prefix = "r";
		}else if (Build.MODEL.equals("GH001")) {
			prefix = "h";
		}
		return prefix;
	}

	public static String getFakePackageName(String packName) {
		String name;
		// Only the vol flavor changes the name, for example "com.x" becomes "com.x_vol".
		if (BuildConfig.FLAVOR.equals("vol")) {
			name = packName + "_vol";
		} else {
			name = packName;
		}
		return name;
	}

	// current time in milliseconds without its last six digits
	public static String getFakeRandom() {
		String name = System.currentTimeMillis() + "";
		// Example: 1234567890123 becomes "1234567", so the value changes only about every 1000
		// seconds.
		return name.substring(0, name.length()-6);
	}

	public static String getCreatePostJson(String packName, String vipCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("model", getModel());
			// balanceId is always sent empty, and vipcode is left out when vipCode is null.
			json.put("balanceId", "");
			json.put("prefix", getPrefix(packName));
			if (BuildConfig.FLAVOR.equals("viplivemac") || BuildConfig.FLAVOR.equals("hdtvmac")) {
				json.put("macback", "true");
			}
			json.put("mac", NetHelper.getEthMacWithColon());
			if (null != vipCode) {
				json.put("vipcode", vipCode);
			}
		} catch (JSONException e) {
			// On a JSONException the fields added so far are still returned as a partial JSON
			// string.
			e.printStackTrace();
		}

		return json.toString();
	}

	public static String getLoginPostJson(IptvApplication app) {
		// -1 keeps relogin_count out of the body.
		return getLoginPostJson(app, -1);
	}

	/**
	 * @param app
	 * @param reloginCount
	 *            added to the request only when it is greater than <b>0</b>.
	 * @return
	 */
	public static String getLoginPostJson(IptvApplication app, int reloginCount) {
		int localversion = UpdateHelper.getVersionCode(app, app.getPackageName());
		JSONObject json = new JSONObject();
		try {
			json.put("qyyjid", UserInfo.getQID());
			json.put("qyyjpwd", UserInfo.getQPWD());
			json.put("hwid", UserInfo.getHWID());
			json.put("package", getFakePackageName(app.getPackageName()));
			json.put("sysversion", localversion);
			json.put("mac", NetHelper.getEthMacWithColon());
			json.put("imei", getIMEI(app));
			json.put("cpu_serial", SystemInfoHelper.getCPU_Serial());
			json.put("device_serial", getSerial_ID());
			json.put("android_id", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
			if (reloginCount > 0) {
				json.put("relogin_count", reloginCount);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	public static void killSelf(String packName) {
		try {
			// Ensure the apk kill itself!
			Log.d("Application all process", "killing++");
			// The package is stopped through a root shell; if su cannot be started the error is
			// printed and nothing is stopped.
			String killCommand = "am force-stop " + packName;
			runAsRoot(new String[] { killCommand }, true);
		} catch (Exception e1) {
			e1.printStackTrace();

		}
	}
	
	public static void  runAsRoot(String[] cmds,boolean shouldExit){
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
	        for (String tmpCmd : cmds) {
	            // Each command goes to the shell's stdin on its own line, and a trailing exit ends
	            // the shell after them.
	            os.writeBytes(tmpCmd+"\n");
	        }
	        if (shouldExit) {
	        	os.writeBytes("exit\n"); 
			}
	        
	        // The method returns after flushing and does not wait for the process or read its
	        // output.
	        os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
