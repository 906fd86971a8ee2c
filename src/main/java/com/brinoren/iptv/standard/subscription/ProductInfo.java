/*
 * Reads one product's balance from the account's balance list and fetches that product's channel
 * list. setBalance finds the element for Const.api_CMS_QYYJTvuserBalanceId, stores its trial flag
 * and expiry, and returns the days left. It counts from mServerTime when UserInfo.setServerTime
 * has filled it. getContractInfo turns the stored state into a label, and GetChannels loads the
 * channel text in the background for the listener.
 */
package com.brinoren.iptv.standard.subscription;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.utils.Const;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product of the signed-in account: its balance (days, trial, expiry) and its channel list.
 */
public class ProductInfo {
	/**
	 * Dates are parsed in the device's default time zone, so an expiry date stands for the start
	 * of that day there.
	 */
	private static SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");

	/** Server time from login, in ms; 0 until known. */
	long mServerTime = 0;
	private boolean mIsTrial = false;
	private long mExpire = 0;
	private String mExpireDate = "";
	private OnChannelReadyListener mOnChannelReadyListener;

	public interface OnChannelReadyListener {
		void OnReady(String result);
	}

	public void setOnChannelReadyListener(OnChannelReadyListener l) {
		mOnChannelReadyListener = l;
	}

	/**
	 * Reads the element whose "balanceId" is the product's ({"balanceId", "days", "isTrial",
	 * "expireDate" yyyy-MM-dd or ""}) and returns the days left: up to the expiry date when there
	 * is one, else its "days".
	 */
	public int setBalance(JSONArray userValidDay) {
		for (int i = 0; i < userValidDay.length(); i++) {
			JSONObject e = userValidDay.optJSONObject(i);
			if (e == null || !Const.api_CMS_QYYJTvuserBalanceId.equals(e.optString("balanceId")))
				continue;
			mIsTrial = e.optBoolean("isTrial", false);
			mExpireDate = e.optString("expireDate", "");
			// Reset before parsing so that an expiry from an earlier call never survives into a
			// plan without a date.
			mExpire = 0;
			try {
				if (!mExpireDate.equals(""))
					mExpire = sdf_date.parse(mExpireDate).getTime();
			} catch (ParseException ex) {
				// Clearing the date while mExpire stays 0 makes a date that cannot be parsed count
				// as no date at all.
				mExpireDate = "";
			}
			if (mExpire == 0)
				return e.optInt("days", 0);
			long now = mServerTime > 0 ? mServerTime : System.currentTimeMillis();
			// Rounds up to whole ONE_DAY units: with 1.5 units left, adding ONE_DAY - 1 and
			// dividing gives 2. Once the expiry has passed the quotient is 0 or negative, and the
			// next line returns 0.
			long left = (mExpire - now + Const.ONE_DAY - 1) / Const.ONE_DAY;
			return left > 0 ? (int) left : 0;
		}
		// No element matched, so the fields keep the values from the last match.
		return 0;
	}

	public boolean isTrialUser() {
		return mIsTrial;
	}

	/**
	 * The expiry time in ms, 0 for a plan without one.
	 */
	public long getExpire() {
		return mExpire;
	}

	/**
	 * Plain text for a JavaScript string: no quotes, no line breaks.
	 */
	public String getContractInfo(String trialLabel, String validUntilLabel) {
		String s;
		if (mIsTrial)
			s = trialLabel;
		else if (mExpire != 0)
			s = validUntilLabel + " " + mExpireDate;
		else
			s = "";
		// Trial takes precedence over an expiry date. The regex replaces each single quote, double
		// quote, backslash, CR and LF with a space.
		return s.replaceAll("['\"\\\\\r\n]", " ");
	}

	/**
	 * Fetches CMS_Server + "tvlist/" + balance id + ".txt"; the body, "" on failure, goes to the
	 * listener on the UI thread.
	 */
	public void GetChannels() {
		new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
			@Override
			public String onParse() {
				return NetHelper.HttpGet_Uncheck(IptvApplication.CMS_Server + "tvlist/"
						+ Const.api_CMS_QYYJTvuserBalanceId + ".txt");
			}
		}, new AwaitTask.PostCallBack<String>() {
			@Override
			public void onPost(String result) {
				// The listener is read only when the answer arrives, so it only has to be set
				// before then.
				if (mOnChannelReadyListener != null)
					mOnChannelReadyListener.OnReady(result);
			}
		}).execute();
	}
}
