/*
 * Prompts for a new version and offers up to four download addresses. The first address has no row
 * of its own, and rows two to four appear only when their address is non-empty. The addresses come
 * either as separate arguments or from a JSON reply. OK downloads the address matching the checked
 * radio button, while Cancel or the cancel button's self-click dismisses the dialog.
 */
package com.brinoren.iptv.standard.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.update.DownloadFileTask;
import com.brinoren.iptv.standard.utils.JsonHelper;
import com.brinoren.iptv.standard.view.BaseDialog;
import com.brinoren.iptv.standard.view.SelfClickButton;

import org.json.JSONObject;

public class UpdateDialog extends BaseDialog {

	private Button mOK;

	private SelfClickButton mCancle;

	private ProgressDialog mProgressDialog;

	private String[] mUrls;

	private String mMsg;

	private RadioGroup mServerGroup;

	private boolean isUpgrading = false;

	public UpdateDialog(Context context, String url, String url2, String url3, String url4, String msg) {
		super(context);

		// Slot i holds the address for radio child i; the OK handler relies on this order.
		mUrls = new String[4];
		mMsg = "";
		mUrls[0] = url;
		mUrls[1] = url2;
		mUrls[2] = url3;
		mUrls[3] = url4;
		mMsg = msg;
	}

	public UpdateDialog(Context context, String jsonResult) {
		super(context);

		mUrls = new String[4];
		mMsg = "";

		try {
			JSONObject obj = new JSONObject(jsonResult);

			// Url2 to Url4 are read only when Url is present. If parsing fails, every slot stays
			// null and onCreate hides OK.
			mMsg = JsonHelper.getString(obj, "UpdateInfo", null);

			mUrls[0] = JsonHelper.getString(obj, "Url", null);
			if (mUrls[0] != null) {
				mUrls[1] = JsonHelper.getString(obj, "Url2", null);
				mUrls[2] = JsonHelper.getString(obj, "Url3", null);
				mUrls[3] = JsonHelper.getString(obj, "Url4", null);
			}
		} catch (Exception e) {
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_dialog);
		setWidth();
		setTitle(mContext.getString(R.string.title_has_new_version));
		TextView tips = (TextView) findViewById(R.id.update_tips);

		View[] lines = new View[4];
		// The first address has no row entry, so the visibility loop starts at index 1.
		lines[0] = null;
		lines[1] = (View) findViewById(R.id.update_server2);
		lines[2] = (View) findViewById(R.id.update_server3);
		lines[3] = (View) findViewById(R.id.update_server4);
		mServerGroup = (RadioGroup) findViewById(R.id.update_server_group);
		mOK = (Button) findViewById(R.id.update_btn_ok);
		mCancle = (SelfClickButton) findViewById(R.id.update_btn_cancel);
		// Without a first address there is nothing to download; only cancel stays.
		if (mUrls[0] == null)
			mOK.setVisibility(View.GONE);

		for (int i = 1; i < 4; i++) {
			if (mUrls[i] == null || mUrls[i].equals("")) {
				lines[i].setVisibility(View.GONE);
			} else
				lines[i].setVisibility(View.VISIBLE);
		}

		if (mCancle != null) {
			mCancle.setVisibility(View.VISIBLE);
			// The button is stopped and re-armed with init(60). Its self-click, wired below,
			// dismisses the dialog without starting a download.
			mCancle.stop();
			mCancle.setText(android.R.string.cancel);
			mCancle.init(60);
		}

		tips.setText(mMsg + mContext.getString(R.string.update_comfirm_tips));

		mOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Halts the cancel button before the download starts and resets its label to plain
				// cancel.
				mCancle.stop();
				mCancle.setText(android.R.string.cancel);

				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setMessage(mContext.getString(R.string.loading_update));
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setMax(100);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();

				// Matches the checked id against the first four children, so a checked third radio
				// gives i = 2 and uses Url3. If no child matches, no download starts.
				int selectedID = mServerGroup.getCheckedRadioButtonId();
				for (int i = 0; i < 4; i++) {
					View v1 = mServerGroup.getChildAt(i);
					if (v1.getId() == selectedID) {
						// As in SettingsDialog, the file name keeps its leading slash.
						String fileName = mUrls[i].substring(mUrls[i].lastIndexOf("/"));
						new DownloadFileTask(mProgressDialog).execute(mUrls[i], fileName);
						break;
					}
				}

			}
		});

		mCancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCancle.stop();
				dismiss();
			}
		});

		mCancle.setOnSelfClickListener(new SelfClickButton.OnSelfClickListener() {

			@Override
			public void OnSelfClick() {
				dismiss();
			}
		});

	}

}
