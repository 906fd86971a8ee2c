/*
 * Keeps the account's dealer id in a static shared by all callers. It also downloads the dealer
 * splash image and loads the dealer's two message lines. Both network jobs run on AwaitTask: the
 * download and parse happen in the background, and the results are stored or passed on in onPost
 * on the UI thread.
 */
package com.brinoren.iptv.standard.subscription;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.net.BitmapCacheHelper;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.utils.Const;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dealer of the account: its id, its splash image and its scrolling messages.
 */
public class Suppiler {
	private static int mId = 0;
	private IptvApplication app;
	private OnAdMessageListener mOnAdMessageListener;

	public interface OnAdMessageListener {
		void OnAdMessageAction(boolean ready);
	}

	public static void setId(int id) {
		mId = id;
	}

	public static int getId() {
		return mId;
	}

	public static boolean hasAD() {
		return mId > 0;
	}

	/**
	 * Downloads the dealer splash to LocalPath_Splash + "Splash49.png" in the background.
	 */
	public static void setADUrl(final String url) {
		new AwaitTask<Boolean>(new AwaitTask.ParseCallBack<Boolean>() {
			@Override
			public Boolean onParse() {
				File file = new File(Const.LocalPath_Splash + "Splash49.png");
				// A failed download deletes whatever was written, so no partial splash file is
				// left at that path.
				if (NetHelper.download(url, file, null))
					return true;
				file.delete();
				return false;
			}
		}, new AwaitTask.PostCallBack<Boolean>() {
			@Override
			public void onPost(Boolean ok) {
				// onPost receives a boxed Boolean, so it is checked for null before unboxing. Only
				// a successful download clears BitmapCacheHelper.
				if (ok != null && ok)
					BitmapCacheHelper.Clear();
			}
		}).execute();
	}

	/**
	 * Fetches the dealer messages ({"result":0, "data":["line 1", "line 2"]}) into
	 * app.gADMessage1/gADMessage2, then tells the listener whether there are any.
	 */
	public Suppiler(IptvApplication application) {
		app = application;
		new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
			@Override
			public String onParse() {
				// UserInfo.getQID() is read on the background thread when the task runs, not when
				// the constructor is called.
				return NetHelper.HttpGet_Uncheck(IptvApplication.CMS_Server
						+ Const.api_CMS_SupplierMassage + UserInfo.getQID());
			}
		}, new AwaitTask.PostCallBack<String>() {
			@Override
			public void onPost(String result) {
				// A null or non-JSON answer throws into the empty catch, leaving both lines null
				// and ready false.
				String m1 = null, m2 = null;
				try {
					JSONObject json = new JSONObject(result);
					JSONArray data = json.optJSONArray("data");
					if (json.optInt("result", -1) == 0 && data != null) {
						// optString with "" covers a short array: a data array of ["hi"] gives m1
						// "hi" and m2 "".
						m1 = data.optString(0, "");
						m2 = data.optString(1, "");
					}
				} catch (Exception e) {
				}
				// Either non-empty line is enough. With ["", "hi"], ready is true and gADMessage1
				// is stored as "".
				boolean ready = (m1 != null && !m1.equals("")) || (m2 != null && !m2.equals(""));
				app.gADMessage1 = ready ? m1 : null;
				app.gADMessage2 = ready ? m2 : null;
				if (mOnAdMessageListener != null)
					mOnAdMessageListener.OnAdMessageAction(ready);
			}
		}).execute();
	}

	public void setOnAdMessageListener(OnAdMessageListener l) {
		mOnAdMessageListener = l;
	}
}
