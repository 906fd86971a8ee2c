/*
 * Runs the splash screen: it shows a loading animation, resolves server addresses, logs the user
 * in and then opens LivePlayer. onCreate either stops unsupported devices in the "lite" flavor or
 * wires the settings button, checks the network and registers PreferenceListener on a
 * DNSPreference. The listener falls back to a second HTTP fetch before DNSGet decrypts the list
 * and fills static server fields. MainLogin then drives Login_Model, whose info and error
 * callbacks open the update, bind, gift card, result and login dialogs. LauncherLivePlayer is the
 * single way on to LivePlayer, and network failure at any stage ends in NetTest.
 */
package com.brinoren.iptv.standard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.iptv.standard.adapter.FccsServer;
import com.brinoren.iptv.standard.dialog.BindDialog;
import com.brinoren.iptv.standard.dialog.GiftCardDialog;
import com.brinoren.iptv.standard.dialog.LoginDialog;
import com.brinoren.iptv.standard.dialog.RechargeResultDialog;
import com.brinoren.iptv.standard.dialog.ResultDialog;
import com.brinoren.iptv.standard.dialog.UpdateDialog;
import com.brinoren.iptv.standard.dialog.VipCodeDialog;
import com.brinoren.iptv.standard.h5.TrialDialog_h5;
import com.brinoren.iptv.standard.model.Login_Model;
import com.brinoren.iptv.standard.model.iModel;
import com.brinoren.iptv.standard.net.DNSPreference;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.security.TripleDES2;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.JsonHelper;
import com.brinoren.iptv.standard.view.SecurityCheckView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchPage extends Activity {
	private IptvApplication app;
	/**
	 * Set when LivePlayer is started so that a second callback arriving before finish takes effect
	 * cannot start it twice; onResume and onPause clear it.
	 */
	private boolean isLaunchingPlayer = false;
	/**
	 * Created once in MainLogin and reused. Every dialog listener below calls into it, so they
	 * rely on MainLogin having run first.
	 */
	private Login_Model mQYCMSLogin = null;
	private AnimationDrawable AniDraw;
	private ImageView mLoading;
	private ImageButton mSettings;
	private TextView mSettingsTips;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		app = (IptvApplication) getApplication();

		mLoading = (ImageView) findViewById(R.id.animationLoading);
		mLoading.setBackgroundResource(R.drawable.loading); // 引用动画
		// The cast holds only because R.drawable.loading is an animation resource set as the
		// background on the line above.
		AniDraw = (AnimationDrawable) mLoading.getBackground();
		AniDraw.start();
		
		mSettingsTips = (TextView)findViewById(R.id.splash_settings_tips);
		mSettings = (ImageButton)findViewById(R.id.splash_settings_botton);
		
		initSplash();
		
		// In the lite flavor, any device model other than the named one gets only a warning whose
		// OK button finishes the activity. No network check or login starts.
		if (BuildConfig.FLAVOR.equals("lite") && !Build.MODEL.equals("X-TV_AW305B")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.lite_device_tips).setTitle(
					R.string.title_warning);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					});
			AlertDialog ad = builder.create();
			ad.show();
		} else {
			mSettings.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(app, IptvSettings.class);
					startActivity(intent);
					// Disabled before finish so that a second click while the activity is closing
					// cannot open settings again.
					mSettings.setEnabled(false);
					finish();
				}});
			
			if (!NetHelper.isNetworkConnected(app)) {
				showNetError();
			} else {
				// Nothing more is called here; the lookup result arrives in PreferenceListener,
				// which drops this reference.
				dnsTask = new DNSPreference();
				dnsTask.setOnPreferenceListener(PreferenceListener);
			}
			app.gUserInfo.buildUserInfo(app, null, null);
		}

	}

	public void onResume() {
		super.onResume();
		isLaunchingPlayer = false;
		isErrorShowed = false;
	}

	private DNSPreference dnsTask = null;
	DNSPreference.OnPreferenceListener PreferenceListener = new DNSPreference.OnPreferenceListener() {

		@Override
		public void OnResult(String result) {
			dnsTask = null;
			// Null, empty, "NoNetWork", or any body containing "result":-1 all count as failure.
			// The fallback fetch below applies the same test, so only two failures in a row reach
			// showNetError.
			if (result == null || result.equals("") || result.equals("NoNetWork") || result.contains("\"result\":-1")) {
				// primary lookup failed, fall back to the backup address
				new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
					@Override
					public String onParse() {
						// 获取DNSServers
						return NetHelper.HttpGet_Uncheck("http://dns.iptv.example:8090/Preference/b57a.txt");
					}
				}, new AwaitTask.PostCallBack<String>() {
					@Override
					public void onPost(String result) {
						if (result == null||result.equals("")||result.equals("NoNetWork") ||result.contains("\"result\":-1")) {
							showNetError();
						} else {
							DNSGet(result);
						}
					}
				}).execute();
			} else {
				DNSGet(result);
			}
		}
	};

	/**
	 * Reloads settings, then decrypts the text with Const.DNSCIPHER and trims it so the JSON
	 * parser sees only the object.
	 */
	private void DNSGet(String result) {
		app.loadSettings();
		result = TripleDES2.decrypt(result, Const.DNSCIPHER);
		result = result.trim();
		try {
			JSONObject DNSList = new JSONObject(result);
			IptvApplication.CMS_Server = JsonHelper.getString(DNSList,
					"cms");
			// "cms2" replaces "cms" only when useCMS_Server2 is set and the key exists; otherwise
			// the "cms" value stays.
			if(IptvApplication.useCMS_Server2 && DNSList.has("cms2"))
				IptvApplication.CMS_Server = DNSList.getString("cms2");
			app.setTvLogoPath(JsonHelper.getString(DNSList, "tvlogo"));
			// "fccs" is optional. When it is absent, FccsServer keeps whatever list it already
			// held.
			if (DNSList.has("fccs")) {
				FccsServer.setFccsServer(DNSList.getJSONArray("fccs"));
			}
			SecurityCheckView.CheckPath = JsonHelper.getString(DNSList, "foo");
		} catch (JSONException e) {
			Log.i("xxx", e.getMessage());
			e.printStackTrace();
		}
		initSettingsTips();
		MainLogin();
	}

	private boolean isQuit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Centre or Enter on the splash turns off useIjk, the same effect as clicking the tip set
		// up in initSettingsTips.
		if(keyCode ==  KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			IptvApplication.useIjk = false;
		}
		// The first Back shows a toast and arms isQuit; the next Back kills the whole process
		// rather than just finishing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
			if (!isQuit) {
				isQuit = true;
				Toast.makeText(app, getString(R.string.close_login_tips),
						Toast.LENGTH_LONG).show();
			} else {
				isQuit = false;
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		return false;
	}

	protected void onPause() {
		super.onPause();
		isLaunchingPlayer = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSettingsTips=null;
		mSettings = null;
		// Replaces the layout with an empty view so the splash views are detached from the window
		// after the references above are dropped.
		this.setContentView(new View(app));
		mQYCMSLogin = null;
		dnsTask = null;
	}

	private boolean isErrorShowed = false;

	/**
	 * Always finishes this activity and opens NetTest with the current fccs list, which is the one
	 * from DNSGet or whatever FccsServer held before.
	 */
	public void showNetError() {
		isErrorShowed = false;
		if (!isErrorShowed) {
			isErrorShowed = true;
			Intent intent = new Intent();
			intent.setClass(app, NetTest.class);
			intent.putExtra("fccs", FccsServer.getFccsServer());
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Listeners are attached only on the first call, but every call runs CheckUpgrade and then
	 * picks a login path.
	 */
	private void MainLogin() {
		if(mQYCMSLogin == null) {
			mQYCMSLogin = new Login_Model(app);
			mQYCMSLogin.setOnPreparedListener(new iModel.OnPreparedListener() {
				@Override
				public void onPrepared(String arg) {
					LauncherLivePlayer();		
				}});
			mQYCMSLogin.setOnInfoListener(new iModel.OnInfoListener(){
				@Override
				public boolean onInfo(String arg, int what, int extra) {
					// Info codes: 1 is ignored, 2 opens the update dialog, 3 the bind dialog, 4
					// the gift card, and 5 a result message with extra as its fallback resource.
					switch(what) {
					case 1:break;
					case 2:showUpdate(arg);break;
					case 3:showBindUser();break;
					case 4:showGiftCard(arg);break;
					case 5:showResult(arg, extra);break;
					}
					return false;
				}
			});
			mQYCMSLogin.setOnErrorListener(new iModel.OnErrorListener(){
				@Override
				public boolean onError(String arg, int what, int extra) {
					// Error 25 opens the login dialog with a code such as "25.3" built from what
					// and extra. Error 1 goes to NetTest, error 2 simply finishes, and any other
					// code is ignored.
					switch(what) {
					case 25:showLoginDialog(what +"." + extra,arg);break;
					case 1:showNetError();break;
					case 2:finish();break;
					}
					return false;
				}
			});
		}
		mQYCMSLogin.CheckUpgrade();
		// Stored user info means a direct Login. Otherwise the mac and lite flavors create a user
		// at once, "hwzb" asks for a VIP code, and the rest ask for a trial card.
		if (app.gUserInfo.buildUserInfo(app))
			mQYCMSLogin.Login();
		else if(BuildConfig.FLAVOR.equals("lite") || BuildConfig.FLAVOR.equals("viplivemac")||BuildConfig.FLAVOR.equals("hdtvmac")) {
			mQYCMSLogin.UserCreate();
		} else if(BuildConfig.FLAVOR.equals("hwzb")) {
			showVIPDialog();
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				showTrialDialog();
			else showLoginDialog();
		}
	}
	
	RechargeResultDialog rechargeResult;
	DialogInterface.OnDismissListener RechargeResultDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if(rechargeResult!=null) {
			if(rechargeResult.Return==rechargeResult.Return_Retry) {
				showTrialDialog();
			} else if(rechargeResult.Return==rechargeResult.Return_Other) {
				mQYCMSLogin.Login();
			}
			}
		}
	};
	
	private void showTrialDialog() {
		final TrialDialog_h5 trialDialog = new TrialDialog_h5(this);
		trialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// A null CardNo means no card was entered, so the login dialog opens instead. For
				// example, "12345-67890" loses its dash to become ten digits and gets "00"
				// appended, giving "123456789000".
				if(trialDialog.CardNo !=null) {
				String CardNo = trialDialog.CardNo;
				if(CardNo.contains("-"))
					CardNo = CardNo.replace("-", "");
				if(CardNo.length() == 10)
					CardNo += "00";
				mQYCMSLogin.UserCreate(CardNo,null);
				}else showLoginDialog();
			}
		});
		trialDialog.show();
	}
	
	private void showVIPDialog() {
		final VipCodeDialog trialDialog = new VipCodeDialog(this);
		trialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// With no VIP code the user falls back to the login dialog.
				if(trialDialog.VipCode !=null) {
					mQYCMSLogin.UserCreate(null,trialDialog.VipCode);
				}else showLoginDialog();
			}
		});
		trialDialog.show();
	}

	private void showLoginDialog() {
		showLoginDialog(null,null);
	}
	
	private void showLoginDialog(String code,String msg) {
		// Lite shows only a toast with the message. No dialog opens, so no dismissal retries Login
		// on this path.
		if (BuildConfig.FLAVOR.equals("lite")) {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} else {
			final LoginDialog dialog = new LoginDialog(this);
			dialog.setOnCreateUserListener(new LoginDialog.OnCreateUserListener() {
				@Override
				public void OnCreateUser() {
					mQYCMSLogin.UserCreate();
				}
			});
			// Every dismissal retries Login, so a further error reopens this dialog until login
			// succeeds or the activity finishes.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {
					mQYCMSLogin.Login();
				}
			});
			if (code == null)
				dialog.show();
			else {
				// Only "25.3" also sets code 25 on LoginDialog and passes the QID along with the
				// message.
				if(code.equals("25.3")) {
					LoginDialog.setCode(25);
					dialog.showError(String.format(getString(R.string.login_error_code), code,msg),UserInfo.getQID());
				}else
					dialog.showError(String.format(getString(R.string.login_error_code), code,msg));
			}
				
		}
	}

	private void showBindUser() {
		BindDialog dialog = new BindDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Channels are requested once the bind dialog closes, whatever its outcome.
				mQYCMSLogin.getChannels();
			}
		});
		dialog.bind();
	}
	
	/**
	 * Non-null while the gift card dialog is pending. LauncherLivePlayer waits for it, and its
	 * callback relaunches once login is done.
	 */
	private GiftCardDialog mHasGiftCardDialog;

	private void showGiftCard(String arg) {
		mHasGiftCardDialog = new GiftCardDialog(this);
		mHasGiftCardDialog.setOnGiftCardUseListener(new GiftCardDialog.OnGiftCardListener() {
			@Override
			public void OnGiftCard(int result, String msg) {
				mHasGiftCardDialog = null;
				if (mQYCMSLogin.isLoginDone())
					LauncherLivePlayer();			}
		});
		mHasGiftCardDialog.Show(arg);
	}

	/**
	 * Same role as mHasGiftCardDialog: non-null blocks the launch until the update dialog is
	 * dismissed.
	 */
	private UpdateDialog mUpdateDialog = null;

	private void showUpdate(String result) {
		mUpdateDialog = new UpdateDialog(this, result);
		mUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mUpdateDialog = null;
				if (mQYCMSLogin.isLoginDone())
					LauncherLivePlayer();
			}

		});
		mUpdateDialog.show();
	}

	private void showResult(String arg,int code) {
		// When arg is null, code is used as a string resource id.
		String result = (arg==null)? getString(code):arg;
		ResultDialog dialog = new ResultDialog(this);
		dialog.showErrorResult(result);
	}
	public void SendCMSInfoReport(String step, String result) {

		try {
			// On encoding failure the raw text is sent. The flavor suffix is appended after
			// encoding, so it always goes unencoded.
			result = URLEncoder.encode(result, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		result = result+";isRetail="+BuildConfig.FLAVOR;
		new CMSInfoReport().execute(UserInfo.getQID(), UserInfo.getHWID(),
				step, result);
	}

	private void saveSettings() {
		SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
		if (sp != null) {
			sp.edit().putBoolean("isBrandNewUser", false).commit();
		}
	}

	/**
	 * Reached from the login callback and from both dialog callbacks. Whichever of them finds
	 * every condition met last is the one that starts LivePlayer.
	 */
	private void LauncherLivePlayer() {
		// only once logged in and no update or gift card dialog is pending
		if(mQYCMSLogin!= null && mQYCMSLogin.isLoginDone() && (mUpdateDialog == null)
				&& (mHasGiftCardDialog == null)) { 
			if (!isLaunchingPlayer) {
				isLaunchingPlayer = true;
				String Catagory = getIntent().getStringExtra("Catagory");
				Intent intent = new Intent();
				if (Catagory != null)
					intent.putExtra("Catagory", Catagory);
				// Action and FavoriteChannel1 are always forwarded, as null and 0 when the
				// launching intent lacks them, while Catagory is only added when present.
				intent.putExtra("Action", getIntent().getStringExtra("Action"));
				intent.putExtra("FavoriteChannel1", getIntent()
						.getIntExtra("FavoriteChannel1", 0));
				intent.setClass(app, LivePlayer.class);
				startActivity(intent);
				finish();
			} else {
				Log.i("xxx", "kill dup launch");
			}
		} 
	}
	
	private void initSplash() {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.splash);
		// Only the "vol" flavor tries the downloaded Splash49.png first, and falls back to the
		// bundled image if that file is absent.
		if(BuildConfig.FLAVOR.equals("vol")) {
			String Splash = Const.LocalPath_Splash+"Splash49.png";
			File fileSplash = new File(Splash);
			if(fileSplash.exists())
				layout.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(Splash)));
			else
				layout.setBackgroundResource(R.drawable.splash_bg);
		} else
			layout.setBackgroundResource(R.drawable.splash_bg);
	}

	private void initSettingsTips() {
		// Shown only while useIjk is on. Clicking the tip turns it off, but the tip stays visible.
		if(IptvApplication.useIjk && mSettingsTips!=null) {
			String tips = getString(R.string.settings_ijk_off_tips);
			mSettingsTips.setVisibility(View.VISIBLE);
			mSettingsTips.setText(tips);
			mSettingsTips.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					IptvApplication.useIjk = false;				
				}});	
			
			// highlight every [...] part of the tips in yellow
			SpannableStringBuilder highlight = new SpannableStringBuilder(tips);
			// Each pass finds the next "[" after the previous "]" and colours from "[" up to but
			// not including "]". For "Press [OK] now" the span covers positions 6 to 9, the next
			// search finds no "[", and the loop ends.
			int index=0,indexEnd=0;
			while(index>-1) {
				index = tips.indexOf("[",indexEnd);
				indexEnd = tips.indexOf("]",index);
				if(index > -1)
					highlight.setSpan(new ForegroundColorSpan(Color.YELLOW),index,indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			}
			mSettingsTips.setText(highlight);
		}
	}
}
