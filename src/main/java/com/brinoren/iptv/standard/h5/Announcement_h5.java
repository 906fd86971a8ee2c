/*
 * Shows a list of announcement keys held by the application, with a WebView showing the page for
 * the selected key. On create, it shows a local loading page and, if keys exist, asks
 * CMSSysCodeList for the pages. The JSON reply becomes mList, one URL per key at the key's index,
 * and the last entry is then shown. Selecting a row loads that index's URL and stores the current
 * time under the key in the "announcement" preferences. The adapter reads those preferences to put
 * a "new" badge on keys never opened. A finished loader reshows the last entry once the list has
 * arrived, and the page's script can close the activity.
 */
package com.brinoren.iptv.standard.h5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinoren.iptv.standard.CMSSysCodeList;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.loader.StringLoader;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.view.BadgeView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Announcement_h5 extends Activity implements LoaderManager.LoaderCallbacks<List<String>> {

	private IptvApplication app = null;
	private SharedPreferences sp = null;
	private WebView webView = null;
	private ListView listView = null;
	private List<String> mList;
	private AnnouncementAdapter mAnnouncementAdapter = null;

	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement_h5);
		app = (IptvApplication) getApplication();
		
		webView = (WebView) findViewById(R.id.announcement_webview);
		listView = (ListView) findViewById(R.id.announcement_list);

		// Webview初始化
		WebSettings webSettings = webView.getSettings();
		// JavaScript is on for the announcement pages. File-URL cross-access is switched off only
		// on API 16 and later, where these two setters exist.
		webSettings.setJavaScriptEnabled(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			webSettings.setAllowUniversalAccessFromFileURLs(false);
			webSettings.setAllowFileAccessFromFileURLs(false);
		}
		// Lets page script call obj_announcement.quit() to finish this activity.
		webView.addJavascriptInterface(new InJavaScriptLocal(), "obj_announcement");
				
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});
				
		// This placeholder stays visible until the reply with the page URLs arrives.
		webView.loadUrl("file:///android_asset/announcement_loading.html");
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				ItemSelected(position);
			}
		});
		
		// With no keys there is no adapter and no request, so mList stays null and ItemSelected
		// never loads anything.
		if (app.AnnouncementKeys != null) {
			mAnnouncementAdapter = new AnnouncementAdapter();
			listView.setAdapter(mAnnouncementAdapter);
			sendCMSSysCodeList(app.AnnouncementKeys);
		}
		
		// The loader's list is never read. onLoadFinished only uses the load as a trigger to
		// reshow the last page.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		sp = null;
		mList = null;
		super.onDestroy();
		
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
		}
		// Once webView is null, ItemSelected's null check makes a reply that arrives late do
		// nothing.
		webView = null;
		setContentView(new View(this));
	}
	
	@Override
	public Loader<List<String>> onCreateLoader(int arg0, Bundle arg1) {
		return new StringLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<List<String>> arg0, List<String> arg1) {
		// mList stays null until the announcement list has been received
		if (mList != null)
			ItemSelected(mList.size() - 1);
	}

	@Override
	public void onLoaderReset(Loader<List<String>> arg0) {
		
	}
	
	public void sendCMSSysCodeList(final String[] mAnnouncements) {
		CMSSysCodeList sysCode = new CMSSysCodeList();
		sysCode.execute(mAnnouncements);
		sysCode.setOnSystemInfoListener(new CMSSysCodeList.OnSystemInfoListener() {
				
			@Override
			public void OnReportSent(String result) {
				// A fresh list is made for every reply, so a later reply replaces any earlier one.
				mList = new LinkedList<String>();
				try {
					JSONObject jobj = new JSONObject(result);
					int res = jobj.getInt("result");
					// Only result 0 fills the list. Any other value, or a JSON error, leaves it
					// empty.
					if (res == 0) {
						JSONObject data = (JSONObject) jobj.get("data");
						for (int i = 0; i < mAnnouncements.length; i++) {
							String mAnnouncement = mAnnouncements[i];
							if (data.has(mAnnouncement)) {
								// Only the first element of the key's array is used as the page
								// URL.
								String url = (String) data.getJSONArray(mAnnouncement).get(0);
								// Adds query values such as ?lang=…&qyid=…&random=0.42…. The
								// random value makes every request URL different.
								url += "?lang=" + IptvApplication.Language + "&qyid=" + UserInfo.getQID() + "&random=" + Math.random();
								mList.add(url);
							} else {
								// A key without a page keeps its place, so each page stays at its
								// key's index.
								mList.add("");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Guarantees at least one entry, so size()-1 is a valid index. After a failed
				// reply, this shows an empty URL and logs the first key.
				if (mList.size() == 0)
					mList.add("");
				// Opens the last key's page by default: with three keys, index 2.
				ItemSelected(mList.size() - 1);
			}
		});
	}
	
	private void ItemSelected(int pos) {
		// Ignores calls made before the list exists or after destroy, and any index outside the
		// list.
		if (webView != null && mList != null && pos >= 0 && pos < mList.size()) {
			webView.loadUrl(mList.get(pos));
			// Relies on mList indexes matching AnnouncementKeys indexes. A successful reply adds
			// exactly one entry per key in the same order.
			writeAnnouncementLog(app.AnnouncementKeys[pos]);
			// Makes the list redraw through getView, so the badge of the key just logged
			// disappears.
			mAnnouncementAdapter.notifyDataSetInvalidated();
		}
	}
	
	private void writeAnnouncementLog(String key) {
		if (sp == null)
			sp = getSharedPreferences("announcement", MODE_PRIVATE);
		// Writes the view time as a string, synchronously. Opening the key again overwrites the
		// time.
		sp.edit().putString(key, "" + System.currentTimeMillis()).commit();
	}
	
	/**
	 * Only checks that the key exists; the stored time is never read here.
	 */
	private boolean checkAnnouncementLog(String key) {
		if (sp == null)
			sp = getSharedPreferences("announcement", MODE_PRIVATE);
		return sp.contains(key);
	}
	
	final class InJavaScriptLocal {
		@JavascriptInterface
		public void quit() {
			finish();
		}
	}
	
	public class AnnouncementAdapter extends BaseAdapter{

		private LayoutInflater mInflater = LayoutInflater.from(app);

		class ViewHolder {
			TextView name;
			BadgeView mBadgeView;
		}

		public AnnouncementAdapter(){
			
		}

		@Override
		public int getCount() {
			return (app.AnnouncementKeys != null) ? app.AnnouncementKeys.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return app.AnnouncementKeys[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.single_listitem, null);
				holder.name = (TextView) convertView.findViewById(R.id.text_title);
				holder.mBadgeView = new BadgeView(app, holder.name);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A key that has never been opened, and so has no stored time, gets the "new" badge.
			// Rows reused through convertView have their badge reset here either way.
			if (!checkAnnouncementLog(app.AnnouncementKeys[position])) {
				holder.mBadgeView.setText("new");
				holder.mBadgeView.show();
			} else
				holder.mBadgeView.hide();
			holder.name.setText(app.AnnouncementKeys[position]);

			return convertView;
		}
	}
}
