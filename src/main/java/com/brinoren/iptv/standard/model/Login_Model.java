/*
 * Runs an IPTV client's startup login against the CMS server and reports progress, results and
 * failures to three optional listeners. Login posts a login JSON body through an AwaitTask, whose
 * parse callback makes the request and whose post callback handles the reply. On success,
 * login_success stores the server's config, credentials and account data in the shared application
 * object. ComfirmPwdChange then confirms the rotated password, and changePWD_success either asks
 * the listener to bind the user or loads channels. UserCreate registers a user and chains into
 * Login, while CheckUpgrade separately asks whether a newer package exists.
 */
package com.brinoren.iptv.standard.model;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brinoren.iptv.standard.CMSInfoReport;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.adapter.CatagoryAdapter;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.net.BitmapCacheHelper;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.ProductInfo;
import com.brinoren.iptv.standard.subscription.Suppiler;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.update.UpdateHelper;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;
import com.brinoren.iptv.standard.view.ToastHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login_Model implements iModel {
	IptvApplication app = null;
	private OnPreparedListener mOnPreparedListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	/**
	 * Allows one automatic retry of Login when the server answers result 3. It is cleared before
	 * the retry, so a second result 3 falls through to login_fail.
	 */
	private boolean isComfirmPwdRetry=true;
	private boolean skipOnce=false;
	private boolean mIsLoginDone=false;
	/**
	 * Codes passed as "what" to OnInfoListener.onInfo. For RATING, extra carries a progress figure
	 * that rises 20, 25, 30, 35 along the login path.
	 */
	public static final int RATING=1;
	public static final int UPDATE=2;
	public static final int BIND=3;
	public static final int GIFTCARD=4;
	public static final int RESULT=5;
	public Login_Model(IptvApplication app) {
		this.app = app;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener=l;
		
	}

	@Override
	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener=l;		
	}

	@Override
	public void setOnInfoListener(OnInfoListener l) {
		mOnInfoListener=l;
	}
	public boolean isLoginDone(){
		return mIsLoginDone;
	}
	private void setRating(int v){
		if (mOnInfoListener!=null){
			mOnInfoListener.onInfo("setRating", RATING, v);
		}
	}
	private void showUpdate(String s){
	
		if (mOnInfoListener!=null){
			mOnInfoListener.onInfo(s, UPDATE, 0);
		}
	}
	private void bindUser(){
		
		if (mOnInfoListener!=null){
			mOnInfoListener.onInfo(null, BIND, 0);
		}
	}
	private void showGiftCard(String s){
		if (mOnInfoListener!=null){
			mOnInfoListener.onInfo(s, GIFTCARD, 0);
		}
	}
	/**
	 * Passes a string resource id as extra with a null mode, while the String overload below
	 * passes the text as mode with extra 0.
	 */
	private void showResult(int res){
		
		if (mOnInfoListener!=null){
			mOnInfoListener.onInfo(null, RESULT, res);
		}
	}
	private void showResult(String message){
	
		if (mOnInfoListener!=null){
			mOnInfoListener.onInfo(message, RESULT, 0);
		}
	}
	private void OnPrepared(String mode){
		if (mOnPreparedListener!=null){
			mOnPreparedListener.onPrepared(mode);
		}
		
	}
	/**
	 * Network failures reach the error listener as mode "showNetError" with what 1 and extra 0,
	 * which sets them apart from login_fail, whose mode is the server message and whose what is
	 * 25.
	 */
	private void showNetError(){
		onError("showNetError", RATING, 0);
	}
	private void onError(String mode,int what, int extra){
		if (mOnErrorListener!=null){
			mOnErrorListener.onError(mode, what, extra);
		}
	}
	/**
	 * Called again by itself for the result-3 retry and by UserCreate after a user is created, and
	 * each call starts a new request.
	 */
	public void Login() {
		setRating(20);
		new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
			@Override
			public String onParse() {
				String url=IptvApplication.CMS_Server+ Const.api_CMS_UserLogin;
				return NetHelper.HttpPost_Json(url,
						SystemHelper.getLoginPostJson(app));
			}
		}, new AwaitTask.PostCallBack<String>() {
			@Override
			public void onPost(String result) {
				setRating(25);
				// A null or empty reply, malformed JSON, or a missing "result" or "msg" field all
				// end as a network error.
				if (result != null && !result.equals("")) {
					try {
						JSONObject objJson = new JSONObject(result);
						int Result = objJson.getInt("result");
						String msg = objJson.getString("msg");
						// The server time is stored before the result is checked, so it is kept
						// even when login fails.
						if (objJson.has("servertime")){
							app.gUserInfo
									.setServerTime(objJson
											.getLong("servertime"));
						}
						if (Result == 0) {
							login_success(objJson);
						}else if (Result == 3&&isComfirmPwdRetry) {
							// retry once with the previous password
							isComfirmPwdRetry=false;
							app.gUserInfo.revertQPWD();
							Login();
						}else if (Result == -1) {
							showNetError();
						} else {
							// Any other code, including a second result 3 once the retry is spent,
							// goes to the error listener with what 25 and the server code as
							// extra.
							login_fail(msg, 25, Result);
						}

					} catch (JSONException e) {
						showNetError();
					}
				} else {
					showNetError();
				}
			}
		}).execute();
	}

	/**
	 * The new password from "newpwd" must be accepted by updateQPWD before anything else is
	 * stored. If it is refused, only a local-file-save failure is reported. deviceno, hasSimNo,
	 * hasEmail and hasWeixin are required, and a missing one throws JSONException, which is
	 * reported as a network error after earlier fields were already stored.
	 */
	private void login_success(JSONObject objJson) {
		try {
			if (app.gUserInfo.updateQPWD(objJson.getString("newpwd"))) {
				app.gUserInfo.setSN(objJson.getString("deviceno"));
				if (objJson.has("sid"))
					Const.mSID = objJson.getString("sid");
				if (objJson.has("cmsConfig")) {
					JSONObject config = objJson.getJSONObject("cmsConfig");
					if (config.has("isUseSms")) {
						app.isSupportSMS = config.getBoolean("isUseSms");
					}
					if (config.has("isAllowClearUser")) {
						app.isAllowClearUser = config
								.getBoolean("isAllowClearUser");
					}
					// The presence of defaultADUrl alone turns ads on, and nothing here turns them
					// back off.
					if(config.has("defaultADUrl")){
						app.isSupportAD=true;
						app.DefaultADUrl=config.getString("defaultADUrl");
					}
				}
				if (objJson.has("score")) {
					app.gUserInfo.setCredit(objJson.getInt("score"));
				}
				if (objJson.has("storeCard")) {
					JSONArray jValidCard = objJson.getJSONArray("storeCard");
					if (jValidCard != null && jValidCard.length() > 0) {
						showGiftCard(jValidCard.toString());
					}
				}
				// The dealer splash is kept only when the is_show_ad resource is true and the
				// reply has a dealer with a splash. Otherwise the cached splash file and bitmap
				// cache are cleared.
				if (app.getResources().getBoolean(R.bool.is_show_ad)
						&& objJson.has("dealer")) {
					JSONObject dealer = objJson.getJSONObject("dealer");
					Suppiler.setId(dealer.getInt("dealerID"));
					if (dealer.has("splash")) {
						Suppiler.setADUrl(dealer.getString("splash"));
					} else {
						clearSplash();
					}
				} else {
					clearSplash();
				}
				if (objJson.has("tvUserInfo")) {
					JSONObject userInfo = objJson.getJSONObject("tvUserInfo");
					LinkEntity.UserName = userInfo.getString("username");
					if (userInfo.has("fykey")) {
						// "fykey" holds the session id and the play key, separated by a comma
						String key = userInfo.getString("fykey");
						// For "abc,xyz", sessionid becomes "abc" and playkey "xyz". Everything
						// after the first comma, including later commas, goes to playkey.
						app.sessionid = key
								.substring(0, key.indexOf(","));
						app.playkey = key.substring(key.indexOf(",") + 1);
					}
				}
				app.gUserInfo.hasSimNo = objJson.getBoolean("hasSimNo");
				app.gUserInfo.hasEmail = objJson.getBoolean("hasEmail");
				app.gUserInfo.hasWeChat = objJson.getBoolean("hasWeixin");
				if (objJson.has("userValidDay")) {
					// setBalance returns the remaining days. For example, 30 fills the expire
					// message with 30, while any value above 1000, such as 3650, is shown as never
					// expiring.
					int days = app.gUserInfo.getProductInfo().setBalance(objJson.getJSONArray("userValidDay"));
					String msgtips;
					if (app.gUserInfo.getProductInfo().isTrialUser()) {
						msgtips = UserInfo.getQID()
								+ app.getString(R.string.trial_user);
					} else {
						msgtips = UserInfo.getQID()
								+ (days > 1000 ? app
										.getString(R.string.account_never_expire)
										: String.format(
												app.getString(R.string.msg_expire),
												days));
					}
					// The toast needs both hide_expire_date false and UserInfo.mIsShowExpire true.
					if (!app.hide_expire_date) {
						if (UserInfo.mIsShowExpire) {
							View tipViewlayout = View.inflate(app,
									R.layout.serviceexpiretip, null);
							TextView textView = (TextView) tipViewlayout
									.findViewById(R.id.tipmsg);
							textView.setText(msgtips);
							ToastHelper.showToast(tipViewlayout);
						}
					}
				}
				// Confirmation starts only after the new password was saved and every required
				// field was read.
				ComfirmPwdChange();
			} else {
				showResult(R.string.local_file_save_fail);
			}
		} catch (JSONException e) {
			showNetError();
		}
	}

	private void login_fail(String message, int what, int extra) {
		onError(message, what, extra);
	}

	private void ComfirmPwdChange() {
		setRating(30);
		new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
			@Override
			public String onParse() {
				// The QID and the last password are both put into the GET URL through the
				// api_CMS_UserChangePwd format.
				String url=IptvApplication.CMS_Server+String.format(Const.api_CMS_UserChangePwd, UserInfo.getQID(),
 app.gUserInfo.getLastQPWD());
				return NetHelper.HttpGet_Uncheck(url);
			}
		}, new AwaitTask.PostCallBack<String>() {
			@Override
			public void onPost(String result) {
				// When the result is not 0, the server rejected the password. The rollback is
				// reported and the previous password restored, and the error is shown with code 26
				// plus the server result. A failed request or a malformed reply is a network error.
				setRating(35);
				JSONObject objJson;
				try {
					objJson = new JSONObject(result);
					int Result = objJson.getInt("result");
					String Msg = objJson.getString("msg");
					if (Result == 0) {
						changePWD_success(); // 用户密码同步成功
					} else {
						new CMSInfoReport().execute(UserInfo.getQID(),
								UserInfo.getHWID(),
								Const.KEY_Report_PasswordRollback,
								app.gUserInfo.getClearInfo());
						app.gUserInfo.revertQPWD(); // 同步失败，采用原来的秘密

						showResult(String.format(
								app.getString(R.string.error_server),
								26, Result));
					}

				} catch (JSONException e) {
					showNetError();
				}
			}
		}).execute();
	}

	/**
	 * Binding is offered only when isShowStartUpBind is true and skipOnce is false. On the bind
	 * path channels are not loaded here, and getChannels is public for that reason.
	 */
	private void changePWD_success() {
		if (app.gUserInfo.isShowStartUpBind()&&!skipOnce){
			bindUser();
		}else{	
			getChannels();
		}
	}

	/**
	 * The ready listener is set before GetChannels is called, so the channel reply reaches
	 * OnReady.
	 */
	public void getChannels(){
		ProductInfo NextProduct=app.gUserInfo.getProductInfo();
		NextProduct.setOnChannelReadyListener(new ProductInfo.OnChannelReadyListener() {
			
			@Override
			public void OnReady(String result) {
				if (result != null && !result.equals("")) {
					try {
						JSONObject json = new JSONObject(result);
						app.gCatagoryAdapter = new CatagoryAdapter(
								app, app,
								json);
					} catch (JSONException e) {
						// A malformed channel reply is only logged. Login is still marked done and
						// onPrepared still fires, while gCatagoryAdapter keeps its previous value.
						Log.i("xxx", "JSONException = " + e.getMessage());
					}
					mIsLoginDone=true;
					// The mode "CMSUserPwdChanged" tells the prepared listener that the whole
					// login chain has finished.
					OnPrepared("CMSUserPwdChanged");
				} else {
					showNetError();
				}
			}
		});
		NextProduct.GetChannels();
	}
	public void UserCreate() {
		UserCreate(null, null);
	}

	/**
	 * When cardNo is null, the create JSON is posted with vipCode, which is null when called from
	 * the no-argument overload. When a card number is given, the card URL is fetched with empty
	 * isEntity and devId and the package prefix. On result 0, Login runs only if updateUser
	 * accepts the "user" object, and a false return ends with no callback.
	 */
	public void UserCreate(final String cardNo, final String vipCode) {
		AwaitTask<String> task = new AwaitTask<String>(
				new AwaitTask.ParseCallBack<String>() {
					@Override
					public String onParse() {
						String result;
						if (cardNo == null) {
							String url = IptvApplication.CMS_Server + Const.api_CMS_UserCreateByPost;
							result = NetHelper.HttpPost_Json(url,
									 SystemHelper.getCreatePostJson(app.getPackageName(), vipCode));
						} else {
							String isEntity, devId, prefix;
							isEntity = "";
							devId = "";
							prefix = SystemHelper.getPrefix(app.getPackageName());
							String url = IptvApplication.CMS_Server + String.format(Const.api_CMS_CMSUserCreateByCard,
									isEntity, 
									devId, 
									prefix, 
									cardNo);
							result = NetHelper.HttpGet_Uncheck(url);
						}
						return result;
					}
				}, new AwaitTask.PostCallBack<String>() {
					@Override
					public void onPost(String result) {
						// The reply is trimmed, so a whitespace-only reply counts as a failed
						// creation.
						if (result != null && !result.trim().equals("")) {
							JSONObject objJson;
							try {
								objJson = new JSONObject(result);
								int Result = objJson.getInt("result");
								if (Result == 0) {
									if (UserInfo.updateUser(objJson
											.getJSONObject("user"))) {
										Login();
									}
								} else {
									String Msg = objJson.getString("msg");
									showResult(Msg);
								}
							} catch (JSONException e) {
								showResult(R.string.login_create_user_failed);
							}
						} else {
							showResult(R.string.login_create_user_failed);
						}
					}
				});
		task.execute();
	}

	private void clearSplash() {
		// Only the file Splash49.png under LocalPath_Splash is deleted. The delete result is
		// ignored, so a missing file is not an error.
		String path = Const.LocalPath_Splash +"Splash49.png";
		File fileSplash = new File(path);
		fileSplash.delete();
		BitmapCacheHelper.Clear();
	}

	/**
	 * Runs apart from the login chain and only calls the info listener, with UPDATE and the raw
	 * reply, when a newer version exists.
	 */
	public void CheckUpgrade() {
		AwaitTask<String> upgradetask = new AwaitTask<String>(
				new AwaitTask.ParseCallBack<String>() {
					@Override
					public String onParse() {
						int localversion = UpdateHelper.getVersionCode(app, app.getPackageName());
						JSONObject json = new JSONObject();
						try {
							json.put("Package", SystemHelper.getFakePackageName(app.getPackageName()));
							json.put("Version", localversion);
							json.put("locale", SystemHelper.getLocale(app));
							json.put("qyid", UserInfo.getQID());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						return NetHelper.HttpPost_Json(IptvApplication.CMS_Server
								+ Const.VersionUpdaterQYLive, json.toString());
					}
				}, new AwaitTask.PostCallBack<String>() {
					@Override
					public void onPost(String result) {
						if (result != null && !result.equals("")) {
							int local_vercode = UpdateHelper.getVersionCode(app, app.getPackageName());
							String packageName = null;
							int version = 0;
							// Parse errors are swallowed, which leaves packageName null and
							// version 0 so the check below fails. gTipMessage is set only when
							// Version and Package were read first.
							try {
								JSONObject obj = new JSONObject(result);
								version = obj.getInt("Version");
								packageName = obj.getString("Package");
								app.gTipMessage = obj.getString("TipMsg");
							} catch (Exception e) {
							}
							// For example, with local version 40, a reply of version 41 with a
							// matching package name shows the update, while version 40 shows
							// nothing.
							if (SystemHelper.getFakePackageName(app.getPackageName()).equals(packageName)
									&& version > local_vercode) {
								showUpdate(result);
							}
						}
					}
				});
		upgradetask.execute();
	}

}
