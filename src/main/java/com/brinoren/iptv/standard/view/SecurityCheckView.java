/*
 * Runs one client check per init, against the CMS and the static CheckPath. The check sends the
 * account id, chip id, package and version. On any answer other than result 0 it shows the
 * answer's msg (or R.string.cover) over its siblings, and it does nothing when CheckPath is empty.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.AwaitTask;

import org.json.JSONObject;

/**
 * Client check against the CMS path CheckPath (set from the DNS answer). Any answer other than
 * result 0 covers the player with its msg; only result 0, or no CheckPath at all, leaves it hidden.
 */
public class SecurityCheckView extends TextView {

	/**
	 * Static, so one value applies to every instance. It must be set before init, which returns at
	 * once while it is null or empty.
	 */
	public static String CheckPath = null;

	public SecurityCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null)
			setBackgroundColor(Color.BLACK);
		// Clickable, so touches on the cover stop here instead of reaching the views below.
		setClickable(true);
		setVisibility(View.GONE);
	}

	public void init(final String cms, final String qid, final String hwid, final String packageName,
			final int versionCode) {
		if (CheckPath == null || CheckPath.equals(""))
			return;
		// A path that already has a query gets "&". For example, "check?x=1" becomes
		// "check?x=1&qyid=…". Uri.encode escapes each value.
		final String url = cms + CheckPath + (CheckPath.contains("?") ? "&" : "?")
				+ "qyid=" + Uri.encode(qid) + "&hwid=" + Uri.encode(hwid)
				+ "&package=" + Uri.encode(packageName) + "&version=" + versionCode;
		new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
			@Override
			public String onParse() {
				return NetHelper.HttpGet_Uncheck(url);
			}
		}, new AwaitTask.PostCallBack<String>() {
			@Override
			public void onPost(String result) {
				String msg = null;
				try {
					JSONObject obj = new JSONObject(result);
					// getInt throws when "result" is missing or not a number, which lands in the
					// catch and shows the cover.
					if (obj.getInt("result") == 0)
						return;
					msg = obj.optString("msg", null);
				} catch (Exception e) {
					// no answer or not one we know: the check does not pass
				}
				setText(msg == null || msg.equals("") ? getContext().getString(R.string.cover) : msg);
				setVisibility(View.VISIBLE);
				// bringToFront lifts the cover above its siblings in the parent.
				bringToFront();
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
