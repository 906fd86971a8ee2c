/*
 * Holds the signed-in account mostly in static fields, so every UserInfo instance sees the same
 * account. The exceptions are the per-instance bind flags and credit. buildUserInfo must run
 * first: it sets the static mContext, loads the JSON account file into the fields, and may
 * overwrite them. Every change to the id, passwords or bind flag is written back through save().
 * mProductInfo is the product state that setServerTime feeds and that remove() replaces.
 */
package com.brinoren.iptv.standard.subscription;

import android.content.Context;

import com.brinoren.iptv.standard.CMSInfoReport;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.chiphelper.ChipHelper;
import com.brinoren.iptv.standard.utils.Const;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account. It is saved in Const.LocalPath_qyyjInfo as a JSON object:
 * {"qyyjid", "qyyjpwd", "lastpwd", "sn", "showbind"}.
 */
public class UserInfo {
	public static boolean mIsShowExpire = false;
	public static ProductInfo mProductInfo = new ProductInfo();

	/**
	 * Set only by buildUserInfo. getContractInfoString needs it, so it needs buildUserInfo to have
	 * run first.
	 */
	private static Context mContext;
	private static String mQID = "";
	private static String mQPWD = "";
	private static String mLastQPWD = "";
	private static String mSN = "";
	private static boolean mShowStartUpBind = true;

	public boolean hasSimNo = false;
	public boolean hasEmail = false;
	public boolean hasWeChat = false;
	private int mCredit = 0;

	public static String getQID() {
		return mQID;
	}

	public static String getQPWD() {
		return mQPWD;
	}

	public static String getHWID() {
		return ChipHelper.getChipID();
	}

	public static String getSN() {
		return mSN;
	}

	/**
	 * Stores the account ({"qyyjid", "qyyjpwd"}) that creation or retrieval returned.
	 */
	public static boolean updateUser(JSONObject user) {
		try {
			mQID = user.getString("qyyjid");
			mQPWD = user.getString("qyyjpwd");
		} catch (JSONException e) {
			return false;
		}
		// Both passwords become the new one, so revertQPWD cannot go back to a password of the
		// previous account.
		mLastQPWD = mQPWD;
		mShowStartUpBind = true;
		return save();
	}

	/**
	 * Drops the account from memory; the saved file stays.
	 */
	public static void remove() {
		mQID = "";
		mQPWD = "";
		mLastQPWD = "";
		mSN = "";
		mShowStartUpBind = true;
		// A fresh ProductInfo drops the trial flag, expiry, server time and listener of the old
		// account.
		mProductInfo = new ProductInfo();
	}

	/**
	 * Reads the resources and the saved account; a non-null qid and pwd replace it and are saved.
	 */
	public void buildUserInfo(Context context, String qid, String pwd) {
		// The application context is preferred so that the static field holds it rather than an
		// Activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mIsShowExpire = mContext.getResources().getBoolean(R.bool.is_show_expire_time);
		load();
		if (qid != null && pwd != null) {
			mQID = qid;
			mQPWD = pwd;
			mLastQPWD = pwd;
			save();
		}
	}

	/**
	 * True when an account with its password is known.
	 */
	public boolean buildUserInfo(Context context) {
		buildUserInfo(context, null, null);
		// True only when both the id and the password are non-empty after loading.
		return !mQID.equals("") && !mQPWD.equals("");
	}

	public boolean updateQPWD(String newpwd) {
		// Only one step back is kept: a second updateQPWD overwrites the first old password.
		mLastQPWD = mQPWD;
		mQPWD = newpwd;
		return save();
	}

	public void revertQPWD() {
		mQPWD = mLastQPWD;
		// The result of save() is ignored here, so a failed write only shows up as the CMS report.
		save();
	}

	public String getLastQPWD() {
		return mLastQPWD;
	}

	public void setSN(String sn) {
		mSN = sn;
	}

	public void setServerTime(long time) {
		mProductInfo.mServerTime = time;
	}

	public void setCredit(int credit) {
		mCredit = credit;
	}

	public int getCredit() {
		return mCredit;
	}

	public ProductInfo getProductInfo() {
		return mProductInfo;
	}

	/**
	 * The account and both passwords, URL-encoded, for the password rollback report.
	 */
	public String getClearInfo() {
		// The whole string is encoded, so ';' and '=' become %3B and %3D.
		String s = "qid=" + mQID + ";pwd=" + mQPWD + ";lastpwd=" + mLastQPWD + ";sn=" + mSN;
		try {
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * The bind prompt shows while the flag is on and nothing is bound.
	 */
	public boolean isShowStartUpBind() {
		// Any one bound contact hides the prompt. For example, with the flag on and hasEmail true,
		// the result is false.
		return mShowStartUpBind && !hasSimNo && !hasEmail && !hasWeChat;
	}

	public void saveShowStartUpBind(boolean show) {
		mShowStartUpBind = show;
		save();
	}

	public String getContractInfoString() {
		return String.format(mContext.getString(R.string.account_msg_contracts), mQID,
				mProductInfo.getContractInfo(mContext.getString(R.string.trial_user),
						mContext.getString(R.string.account_valid_until)));
	}

	public String getSupplierId() {
		return Const.mSID;
	}

	private static void load() {
		File file = new File(Const.LocalPath_qyyjInfo);
		if (!file.exists())
			return;
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int off = 0, n;
			// read may return fewer bytes than asked, so it loops until the buffer is full or read
			// returns -1 or 0. off then bounds the text.
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
				off += n;
			in.close();
			JSONObject json = new JSONObject(new String(data, 0, off, "UTF-8"));
			mQID = json.optString("qyyjid", "");
			mQPWD = json.optString("qyyjpwd", "");
			// A file without "lastpwd" falls back to the password just read.
			mLastQPWD = json.optString("lastpwd", mQPWD);
			mSN = json.optString("sn", "");
			mShowStartUpBind = json.optBoolean("showbind", true);
		} catch (Exception e) {
			// A bad file leaves the fields with whatever they held before or were already
			// assigned.
			e.printStackTrace();
		}
	}

	/**
	 * Writes the account file; a failed write is reported to the CMS and gives false.
	 */
	private static boolean save() {
		try {
			JSONObject json = new JSONObject();
			json.put("qyyjid", mQID);
			json.put("qyyjpwd", mQPWD);
			json.put("lastpwd", mLastQPWD);
			json.put("sn", mSN);
			json.put("showbind", mShowStartUpBind);
			FileOutputStream out = new FileOutputStream(Const.LocalPath_qyyjInfo);
			out.write(json.toString().getBytes("UTF-8"));
			out.close();
			return true;
		} catch (Exception e) {
			String desc = Const.LocalPath_qyyjInfo;
			try {
				desc = URLEncoder.encode(desc, "utf-8");
			} catch (UnsupportedEncodingException e1) {
			}
			// The report carries the qid, the chip id, the write-fail key and the file path,
			// URL-encoded when possible and raw otherwise.
			new CMSInfoReport().execute(mQID, getHWID(), Const.KEY_Report_SDCardWriteFail, desc);
			return false;
		}
	}
}
