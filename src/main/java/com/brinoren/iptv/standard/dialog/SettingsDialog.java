/*
 * Shows the app's display and playback options as toggle buttons, alongside actions for choosing a
 * language, refreshing channel logos, clearing all data, opening the network test, checking for an
 * update and closing. onCreate binds the views and wires the listeners, then loadSettings copies
 * the current IptvApplication fields into the toggles. When the dialog stops, saveSettings writes
 * the toggle states back into those fields and into the "settings" SharedPreferences. Clearing
 * data sets skipSave first so that this write is skipped. The update check sends the installed
 * version to the CMS server, and a newer version for the same package opens doNewVersionUpdate,
 * which downloads the file behind a progress dialog.
 */
package com.brinoren.iptv.standard.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.NetTest;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.adapter.FccsServer;
import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.io.ZipExtractorTask;
import com.brinoren.iptv.standard.net.DownloaderTask;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.update.DownloadFileTask;
import com.brinoren.iptv.standard.update.UpdateHelper;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;
import com.brinoren.iptv.standard.view.BaseDialog;
import com.brinoren.iptv.standard.view.Language;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDialog extends BaseDialog {

	private ToggleButton mDigitalClock;

	private ToggleButton mBitRate;

	private ToggleButton mEPG;

	private ToggleButton mLogo;

	private ToggleButton mFreeChannels;

	private ToggleButton mIsFavouriteUp;

	private ToggleButton mHideExpireDate;

	private ToggleButton mOrderByStatistics;

	private ToggleButton mUseIjk;

	private ToggleButton mUseCMSServer2;

	private ToggleButton mFccsAuto;

	private ToggleButton mSelfStart;

	private Button mLanguage;

	private Button mUpdateTvLogo;

	private Button mClearData;

	private Button mNetTest;

	private Button mUpdate;

	private Button mQuit;

	private IptvApplication app;

	private String LocalDataPath;

	private ProgressDialog mProgressDialog;

	private AlertDialog mUpdateDialog;

	/**
	 * Set only after all data is cleared, so that onStop does not write the old toggle states back
	 * into the preferences that were just emptied.
	 */
	private boolean skipSave = false;

	public SettingsDialog(Context context) {
		super(context);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);
		// The path ends with a slash so that file names can be appended directly, as the logo zip
		// path below does.
		LocalDataPath = mContext.getFilesDir().getAbsolutePath() + "/";

		setWidth();
		setTitle(mContext.getString(R.string.settings));
		// app holds the live setting fields that loadSettings reads and saveSettings writes, so it
		// must be assigned before loadSettings runs at the end of onCreate.
		app = (IptvApplication) mContext.getApplicationContext();
		mDigitalClock = (ToggleButton) findViewById(R.id.settings_digitalclock);
		mBitRate = (ToggleButton) findViewById(R.id.settings_bitrate);
		mEPG = (ToggleButton) findViewById(R.id.settings_epg);
		mLogo = (ToggleButton) findViewById(R.id.settings_logo);
		mFreeChannels = (ToggleButton) findViewById(R.id.settings_free);
		mIsFavouriteUp = (ToggleButton) findViewById(R.id.settings_favourite_up);
		mHideExpireDate = (ToggleButton) findViewById(R.id.settings_hide_expire_date);
		mUseIjk = (ToggleButton) findViewById(R.id.settings_decode);
		mUseCMSServer2 = (ToggleButton) findViewById(R.id.settings_usecmsserver2);
		mFccsAuto = (ToggleButton) findViewById(R.id.settings_fccs);
		mOrderByStatistics = (ToggleButton) findViewById(R.id.settings_orderby);

		mSelfStart = (ToggleButton) findViewById(R.id.settings_selfstart);

		mLanguage = (Button) findViewById(R.id.settings_language);
		mUpdateTvLogo = (Button) findViewById(R.id.settings_update_tvlogo);
		mClearData = (Button) findViewById(R.id.settings_clear_data);
		mNetTest = (Button) findViewById(R.id.settings_net_test);
		mUpdate = (Button) findViewById(R.id.settings_update);
		mQuit = (Button) findViewById(R.id.settings_quit);

		// build flavor check
		if (BuildConfig.FLAVOR.equals("lite"))
			mUseIjk.setVisibility(View.GONE);

		// Hiding this toggle only removes it from view: loadSettings and saveSettings still read
		// and write its checked state.
		if (!UserInfo.mIsShowExpire) {
			mHideExpireDate.setVisibility(View.GONE);
		}

		mLanguage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Language language = new Language(mContext);
				language.show();
				// The chosen locale goes through refreshLanguageDisplay into app.Language. It
				// reaches the preferences only later, when saveSettings runs.
				language.setOnLanguageChangedListener(new Language.OnLanguageChangedListener() {
					public void OnLanguageChanged(String locale) {
						refreshLanguageDisplay(locale);
					}
				});
			}
		});

		mUpdateTvLogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Two steps: download the logo package from app.gTV_Logo into the files directory,
				// then unzip it into that same directory in OnDownloaded.
				DownloaderTask task = new DownloaderTask(app.gTV_Logo, LocalDataPath, mContext);
				task.setOnDownloadListener(new DownloaderTask.OnDownloadListener() {
					@Override
					public void OnDownloaded(String filepath) {
						// The zip path is rebuilt from app.gTV_LogoPackageName rather than taken
						// from the filepath argument, so that name must match the file the
						// download writes.
						String zipPath = LocalDataPath + app.gTV_LogoPackageName;
						ZipExtractorTask task = new ZipExtractorTask(zipPath, LocalDataPath, mContext, true);
						task.setOnExtractListener(new ZipExtractorTask.OnExtractListener() {
							public void OnExtracted(String filepath) {
								// The flag is raised only after extraction has finished, so any
								// reader of logoUpdated sees the new files in place.
								app.logoUpdated = true;
								Toast.makeText(mContext, R.string.tvlogo_updated, Toast.LENGTH_LONG).show();
							}
						});
						task.execute();
					}
				});
				task.execute();

			}
		});

		mClearData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(
						mContext,
						"w = " + SystemHelper.getScreenWidth(mContext) + "\nh = " + SystemHelper.getScreenHeight(mContext)
								+ "\nd = " + SystemHelper.getDisplayMetrics(mContext) + "\nsdk = " + Build.VERSION.SDK_INT,
						3000).show();
				// Deletion runs only when the user confirms this warning; the "no" button just
				// closes it.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.settings_clear_data_warning).setTitle(R.string.title_warning)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// Clears three things in order: the files directory (including the
								// downloaded logos), the WebView cache, and the in-memory settings
								// through app.clearSettings.
								FileHelper.deleteAllFiles(mContext.getFilesDir());

								NetHelper.clearWebViewCache(mContext);

								app.clearSettings();

								// This must come before dismiss(), because dismissing stops the
								// dialog and onStop checks the flag.
								skipSave = true;
								Toast.makeText(mContext, R.string.settings_clear_data_done, Toast.LENGTH_LONG).show();
								dismiss();
							}
						}).setNegativeButton(android.R.string.no, null);
				AlertDialog ad = builder.create();
				ad.show();
			}
		});

		mNetTest.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(mContext, NetTest.class);
				mContext.startActivity(intent);

			}
		});

		mUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// onParse builds the request and returns the server's reply text; onPost then
				// decides from that text whether to offer an update.
				new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
					@Override
					public String onParse() {
						int localversion = UpdateHelper.getVersionCode(mContext, mContext.getPackageName());

						JSONObject json = new JSONObject();
						try {
							// The request carries the package name from getFakePackageName, the
							// installed version code and the locale; the reply's "Package" is
							// later compared with the same fake name.
							json.put("Package", SystemHelper.getFakePackageName(app.getPackageName()));
							json.put("Version", localversion);
							json.put("locale", SystemHelper.getLocale(mContext));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						return NetHelper.HttpPost_Json(app.CMS_Server + Const.VersionUpdaterQYLive, json.toString());
					}
				}, new AwaitTask.PostCallBack<String>() {
					@Override
					public void onPost(String responseText) {
						// A null or empty reply ends the check with no message.
						if (responseText == null || responseText.equals(""))
							return;

						int local_vercode = UpdateHelper.getVersionCode(mContext, mContext.getPackageName());
						StringBuilder vUpdateTip = new StringBuilder();

						try {
							JSONObject obj = new JSONObject(responseText);

							// getInt and getString throw when "Version" or "Package" is missing.
							// The empty catch below then ends the handler without showing
							// anything.
							int version = obj.getInt("Version");

							String packageName = obj.getString("Package");
							if (obj.has("UpdateInfo")) {

								vUpdateTip.append(obj.getString("UpdateInfo") + "\n");
							}

							String url = null;
							if (obj.has("Url") && !obj.isNull("Url")) {
								url = obj.getString("Url");
							}
							String LatestAlready = String.format(
									mContext.getString(R.string.settings_update_latest_already), local_vercode);

							// Example: if the local code is 12 and the reply has Version 13, a Url
							// and a matching Package, the update dialog opens. With Version 12 the
							// "latest already" toast shows instead. With no Url the toast shows
							// whatever the version is.
							if (url != null) {
								String fakepackageName = SystemHelper.getFakePackageName(app.getPackageName());
								// When the reply names a different package, neither the dialog nor
								// the toast appears.
								if (fakepackageName.equals(packageName)) {
									if (url != null && version > local_vercode) {
										doNewVersionUpdate(url, vUpdateTip.toString());
									} else
										Toast.makeText(mContext, LatestAlready, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(mContext, LatestAlready, Toast.LENGTH_LONG).show();
							}

						} catch (Exception e) {
						}
					}
				}).execute();

			}
		});

		mQuit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		loadSettings();
		mDigitalClock.requestFocusFromTouch();
	}

	/**
	 * Copies the application's fields into the toggles. Call it only after onCreate has bound the
	 * views and app.
	 */
	public void loadSettings() {
		mDigitalClock.setChecked(app.display_DigitalClock);
		mBitRate.setChecked(app.display_BitRate);
		mEPG.setChecked(app.display_EPG);
		mLogo.setChecked(app.display_Logo);
		mFreeChannels.setChecked(app.display_Free);
		mIsFavouriteUp.setChecked(app.display_favouriteUp);
		mHideExpireDate.setChecked(app.hide_expire_date);
		mUseIjk.setChecked(app.useIjk);
		mUseCMSServer2.setChecked(app.useCMS_Server2);
		mFccsAuto.setChecked(app.fccsAuto);
		mOrderByStatistics.setChecked(app.orderByStatistics);

		mSelfStart.setChecked(app.selfStart);
		// This also writes app.Language back to itself and updates the language button's label.
		refreshLanguageDisplay(app.Language);
	}

	/**
	 * Copies each toggle into its app field, then persists the same values. It also stores the
	 * current FCCS server from FccsServer.getFccsServer() and the locale from app.Language.
	 */
	public void saveSettings() {
		app.display_DigitalClock = mDigitalClock.isChecked();
		app.display_BitRate = mBitRate.isChecked();
		app.display_EPG = mEPG.isChecked();
		app.display_Logo = mLogo.isChecked();
		app.display_Free = mFreeChannels.isChecked();
		app.display_favouriteUp = mIsFavouriteUp.isChecked();
		app.hide_expire_date = mHideExpireDate.isChecked();

		app.useIjk = mUseIjk.isChecked();

		app.useCMS_Server2 = mUseCMSServer2.isChecked();

		app.fccsAuto = mFccsAuto.isChecked();

		app.orderByStatistics = mOrderByStatistics.isChecked();

		app.selfStart = mSelfStart.isChecked();

		// These key names, including "UseIlk" as it stands, must match whatever reads the
		// "settings" preferences.
		SharedPreferences sp = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("DigitalClock", mDigitalClock.isChecked());
		edit.putBoolean("BitRate", mBitRate.isChecked());
		edit.putBoolean("EPG", mEPG.isChecked());
		edit.putBoolean("Logo", mLogo.isChecked());
		edit.putBoolean("FreeChannels", mFreeChannels.isChecked());
		edit.putBoolean("FavouriteUp", mIsFavouriteUp.isChecked());
		edit.putBoolean("HideExpireDate", mHideExpireDate.isChecked());
		edit.putBoolean("UseIlk", mUseIjk.isChecked());

		edit.putBoolean("UseCMSServer2", mUseCMSServer2.isChecked());

		edit.putBoolean("FccsAuto", mFccsAuto.isChecked());
		edit.putString("FccsCurrent", FccsServer.getFccsServer());

		edit.putBoolean("OrderBy", mOrderByStatistics.isChecked());

		edit.putBoolean("SelfStart", mSelfStart.isChecked());

		edit.putString("Locale", app.Language);

		// commit writes synchronously, so the values are stored before onStop returns.
		edit.commit();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Every stop saves the toggles unless data was just cleared, so leaving by Quit, back or
		// any dismissal keeps the changes.
		if (!skipSave)
			saveSettings();

	}

	/**
	 * Updates app.Language first, so a later saveSettings stores the chosen locale. The label then
	 * shows the name returned by switchLanguage.
	 */
	private void refreshLanguageDisplay(String Language) {
		app.Language = Language;

		String display = SystemHelper.switchLanguage(mContext, app.Language);

		mLanguage.setText(mContext.getResources().getString(R.string.settings_language) + " - " + display);
	}

	private void doNewVersionUpdate(final String appurl, String msg) {
		// fileName keeps the leading slash, so a url ending in "dir/app.apk" gives "/app.apk". The
		// url must contain a slash.
		final String fileName = appurl.substring(appurl.lastIndexOf("/"));
		mUpdateDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.title_has_new_version)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mProgressDialog = new ProgressDialog(mContext);
						mProgressDialog.setMessage(mContext.getString(R.string.loading_update));
						mProgressDialog.setIndeterminate(false);
						mProgressDialog.setMax(100);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.setCancelable(false);
						mProgressDialog.show();

						// DownloadFileTask receives the url and the file name and reports progress
						// to this non-cancelable dialog, whose maximum is set to 100.
						new DownloadFileTask(mProgressDialog).execute(appurl, fileName);
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mUpdateDialog.dismiss();

					}
				}).show();
	}
}
