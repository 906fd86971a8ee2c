/*
 * Runs a two-step dialog that binds the current account to a contact channel, or recovers an
 * account through one, against the CMS server. bind() or retrieve() shows the channel picker
 * through init. A channel button calls showDetail, which swaps in the entry panel and records the
 * flow in mType. From there the send-code and OK listeners build request URLs into mHostVerify or
 * mHost and start VerifyCodeSend, Bind or Retrieve. Each of these fetches the URL through
 * AwaitTask and hands the reply to toast-and-dismiss handling; a successful recovery ends the
 * process.
 */
package com.brinoren.iptv.standard.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.view.BaseDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class BindDialog extends BaseDialog {

	/**
	 * Even codes are bind flows and odd codes are retrieve flows, paired by channel (WeChat 0/1,
	 * email 2/3, phone 4/5). showDetail relies on this, using mType%2==1 to choose the retrieve
	 * wording.
	 */
	public static final int BIND_WECHAT = 0;
	public static final int RETRIEVE_WECHAT = 1;
	public static final int BIND_EMAIL = 2;
	public static final int RETRIEVE_EMAIL = 3;
	public static final int BIND_PHONE = 4;
	public static final int RETRIEVE_PHONE = 5;
	
	/**
	 * Set by showDetail and read by the OK and send-code listeners when they are clicked, so both
	 * act on the channel opened last.
	 */
	private int mType = BIND_WECHAT; 
	private TextView mTips;
	private CheckBox mShowMe;
	private EditText mInput,mCode;
	private Button mOK, mCancle;
	private IptvApplication app;
	/**
	 * Replaced in full on every OK click by the server root and the bind or retrieve request path,
	 * so each click targets a fresh URL.
	 */
	private String mHost = IptvApplication.CMS_Server;
	/**
	 * Rebuilt on each send-code click from the server root, the typed address or number, and a
	 * mode flag. VerifyCodeSend reads it when its request runs.
	 */
	private String mHostVerify = IptvApplication.CMS_Server;
	
	public BindDialog(Context context) {
		super(context);
		app = (IptvApplication) mContext.getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_dialog);
		setWidth();
		
		mShowMe = (CheckBox) findViewById(R.id.bind_showme);
		mTips = (TextView) findViewById(R.id.bind_tips);
		// Bind wording by default; init replaces this text with the retrieve tips when it is not
		// in bind mode.
		mTips.setText(String.format(mContext.getString(R.string.bind_tips), UserInfo.getQID()));
	}
	
	public void bind() {
		// show() comes first because the first show triggers onCreate, which sets the layout that
		// init then searches with findViewById.
		show();
		init(true);
	}

	public void retrieve() {
		show();
		init(false);
	}

	/**
	 * Wires the channel picker. In retrieve mode it also rewrites the title, subtitle, tips and OK
	 * label before the listeners pass the matching bind or retrieve type code to showDetail.
	 */
	private void init(final boolean isBind) {
		Button wechat = (Button) findViewById(R.id.bind_wechat);
		Button email = (Button) findViewById(R.id.bind_email);
		Button phone = (Button) findViewById(R.id.bind_phone);
		Button later = (Button) findViewById(R.id.bind_later);
		
		if (!isBind) {
			TextView mTitle = (TextView) findViewById(R.id.bind_title);
			TextView mSubtitle = (TextView) findViewById(R.id.bind_subtitle);
			mTips = (TextView) findViewById(R.id.bind_tips);		
			mTips.setText(String.format(mContext.getString(R.string.retrieve_tips), UserInfo.getQID()));
			mOK = (Button) findViewById(R.id.bind_yes);
			mOK.setText(R.string.retrieve_yes);
			mTitle.setText(R.string.retrieve);
			
			// The "vol" flavor removes the WeChat choice and names email in the subtitle instead.
			if (BuildConfig.FLAVOR.equals("vol")) {
				wechat.setVisibility(View.GONE);
				mSubtitle.setText(R.string.retrieve_email);
			} else {
				mSubtitle.setText(R.string.retrieve_wechat);
			}
		}
	
		wechat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDetail(isBind ? BIND_WECHAT : RETRIEVE_WECHAT);
			}
		});

		email.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDetail(isBind ? BIND_EMAIL : RETRIEVE_EMAIL);
			}
		});

		phone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDetail(isBind ? BIND_PHONE : RETRIEVE_PHONE);
			}
		});

		later.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checkbox means "don't show again", so the saved flag is its inverse: a
				// checked box saves false.
				app.gUserInfo.saveShowStartUpBind(!mShowMe.isChecked());
				dismiss();
			}
		});

		// This runs in both modes after the flavor check, so email is the only channel button left
		// visible.
		wechat.setVisibility(View.GONE);
		phone.setVisibility(View.GONE);
	}
	
	/**
	 * Public and calls show() itself, so it can be opened straight on a flow without the picker.
	 * It hides the picker panel and the checkbox and fetches the entry views again on each call.
	 */
	public void showDetail(int type) {
		show();
		mShowMe.setVisibility(View.GONE);
		mType = type;
		View vType = findViewById(R.id.bind_type);
		View vDetail = findViewById(R.id.bind_detail);
		vType.setVisibility(View.GONE);
		vDetail.setVisibility(View.VISIBLE);
		mOK = (Button) findViewById(R.id.bind_yes);
		mCancle = (Button) findViewById(R.id.bind_no);
		mInput = (EditText) findViewById(R.id.bind_input);
		mCode = (EditText) findViewById(R.id.bind_code);
		
		// True for every type except BIND_WECHAT, including RETRIEVE_WECHAT, which below only gets
		// its title and subtitle changed.
		if (mType > BIND_WECHAT) {
			TextView mTitle = (TextView) findViewById(R.id.bind_title);
			TextView mSubtitle = (TextView) findViewById(R.id.bind_subtitle);
			
			setCanceledOnTouchOutside(false);
			// Odd types are retrieve flows. For example, RETRIEVE_PHONE (5) gives 5%2==1, which
			// switches the title and the OK text.
			if (mType%2==1) {
				mTitle.setText(R.string.retrieve);
				mOK.setText(R.string.retrieve_yes);
			}
			if (mType == RETRIEVE_WECHAT) {
				mSubtitle.setText(R.string.retrieve_wechat);
				setCanceledOnTouchOutside(false);
			} else if (mType > BIND_WECHAT){
				ImageView mDrCode = (ImageView) findViewById(R.id.wechat_drcode);
				TextView mDrCodeTips = (TextView) findViewById(R.id.wechat_drcode_tips);
				Button mSendVerifyCode = (Button) findViewById(R.id.bind_send_verifycode);
				mDrCode.setVisibility(View.GONE);
				mDrCodeTips.setVisibility(View.GONE);
				mSendVerifyCode.setVisibility(View.VISIBLE);
				
				if (mType == BIND_EMAIL) {
					mSubtitle.setText(R.string.bind_email);
					mInput.setHint(R.string.email_input);
					mCode.setHint(R.string.email_pin);
					setCanceledOnTouchOutside(false);
				} else if (mType == RETRIEVE_EMAIL) {
					mSubtitle.setText(R.string.retrieve_email);
					mInput.setHint(R.string.email_input);
					mCode.setHint(R.string.email_pin);
					setCanceledOnTouchOutside(false);
				} else if (mType == BIND_PHONE) {
					mSubtitle.setText(R.string.bind_phone);
					mInput.setHint(R.string.phone_input);
					mCode.setHint(R.string.phone_pin);
					setCanceledOnTouchOutside(false);
				} else if (mType == RETRIEVE_PHONE) {
					mSubtitle.setText(R.string.retrieve_phone);
					mInput.setHint(R.string.phone_input);
					mCode.setHint(R.string.phone_pin);
					setCanceledOnTouchOutside(false);
				}
					
				mSendVerifyCode.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The mode flag "1" for bind or "2" for retrieve is formatted into the
						// request along with the typed input, which is read at click time.
						String input = mInput.getText().toString();
						switch (mType){
						case BIND_EMAIL:
							mHostVerify = IptvApplication.CMS_Server + String.format(Const.api_CMS_EmailVerifySend, input, "1");
							break;
						case RETRIEVE_EMAIL:
							mHostVerify = IptvApplication.CMS_Server + String.format(Const.api_CMS_EmailVerifySend, input, "2");
							break;
						case BIND_PHONE:
							mHostVerify = IptvApplication.CMS_Server + String.format(Const.api_CMS_SimVerifySend, input, "1");
							break;
						case RETRIEVE_PHONE:
							mHostVerify = IptvApplication.CMS_Server + String.format(Const.api_CMS_SimVerifySend, input, "2");
							break;
						}
						// The toast below appears as soon as the request starts. VerifyCodeSend
						// shows a second toast once the server answers.
						VerifyCodeSend();
						String msg = String.format(mContext.getString(R.string.bind_verifycode_sent), input);
						Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		mOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Code length selects the channel family: 6 characters go to the email and phone
				// types, 4 to the WeChat types. A length that fits the other family matches no
				// case, so a 4-character code in RETRIEVE_EMAIL sends nothing.
				if (mCode.getText().length()==6) {
					switch (mType){
					case BIND_EMAIL:
						mHost = IptvApplication.CMS_Server + String.format(Const.api_CMS_EmailBind, mInput.getText().toString(),
								mCode.getText().toString(), UserInfo.getQID());
						Bind();
						break;
					case RETRIEVE_EMAIL:
						mHost = IptvApplication.CMS_Server + String.format(Const.api_CMS_GetBackUserByEmail, mInput.getText().toString(),
								mCode.getText().toString());
						Retrieve();
						break;
					case BIND_PHONE:
						mHost = IptvApplication.CMS_Server + String.format(Const.api_CMS_SimBind, mInput.getText().toString(),
								mCode.getText().toString(), UserInfo.getQID());
						Bind();
						break;
					case RETRIEVE_PHONE:
						mHost = IptvApplication.CMS_Server + String.format(Const.api_CMS_GetBackUserBySim, mInput.getText().toString(),
								mCode.getText().toString());
						Retrieve();
						break;
					}
				} else if (mCode.getText().length()==4) {
					switch (mType){
					case BIND_WECHAT:
						mHost = IptvApplication.CMS_Server + String.format(Const.api_CMS_WeixinBind, mInput.getText().toString(),
								mCode.getText().toString(), UserInfo.getQID());
						Bind();
						break;
					case RETRIEVE_WECHAT:
						mHost = IptvApplication.CMS_Server + String.format(Const.api_CMS_GetBackUserByWeixin, mInput.getText().toString(),
								mCode.getText().toString());
						Retrieve();
						break;
					}
				} else {
					// Any other length only warns. RETRIEVE_WECHAT counts as above BIND_WECHAT
					// here, so it gets the general PIN message.
					Toast.makeText(mContext, mType > BIND_WECHAT ? 
							R.string.pin_validate : R.string.wechat_pin_validate, Toast.LENGTH_LONG).show();
				}
			}
		});

		mCancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * The parse callback fetches mHostVerify, and its return value goes to the post callback. A
	 * null or empty reply shows server_error; result 0 repeats the "sent" toast, and any other
	 * result shows the server's msg.
	 */
	private void VerifyCodeSend() {
		new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
			public String onParse() {
				return NetHelper.HttpGet_Uncheck(mHostVerify);
			}			
		}, new AwaitTask.PostCallBack<String>() {
			public void onPost(String result) {
				if (result != null && !result.equals("")) {
					try {
						JSONObject objJson = new JSONObject(result);
						int Result = objJson.getInt("result");
						String Msg = objJson.getString("msg");
						if (Result == 0) {
							String s = String.format(mContext.getString(R.string.bind_verifycode_sent), 
									mInput.getText().toString());
							Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(mContext, Msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A malformed reply is only logged, so no message appears.
						e.printStackTrace();
					}
				} else {
					Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_SHORT).show();
				}
				
			}			
		}).execute();	
	}
	
	/**
	 * Sends the bind URL that the OK listener stored in mHost and passes the raw reply to
	 * BindResult.
	 */
	private void Bind() {
		new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
			public String onParse() {
				return NetHelper.HttpGet_Uncheck(mHost);
			}			
		}, new AwaitTask.PostCallBack<String>() {
			public void onPost(String result) {
				BindResult(result);
			}			
		}).execute();	
	}
	
	/**
	 * Always ends with dismiss after one toast: bind_success for result 0, the server's msg for
	 * any other result, and server_error for a null, empty or unparsable reply.
	 */
	protected void BindResult(String result) {
		if (result != null && !result.equals("")) {
			try {
				JSONObject objJson = new JSONObject(result);
				int Result = objJson.getInt("result");
				String Msg = objJson.getString("msg");
				if (Result == 0) {
					Toast.makeText(mContext, R.string.bind_success, Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(mContext, Msg, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_SHORT).show();
		}
		dismiss();
	}
	
	/**
	 * Same pattern as Bind, but the mHost reply goes to RetrieveResult.
	 */
	private void Retrieve() {
		new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
			public String onParse() {
				return NetHelper.HttpGet_Uncheck(mHost);
			}			
		}, new AwaitTask.PostCallBack<String>() {
			public void onPost(String result) {
				RetrieveResult(result);
			}			
		}).execute();	
	}
	
	protected void RetrieveResult(String result) {
		if (result != null && !result.equals("")) {
			try {
				JSONObject objJson = new JSONObject(result);
				int Result = objJson.getInt("result");
				String Msg = objJson.getString("msg");
				if (Result == 0) {
					// On success the reply must carry a user object. If UserInfo.updateUser
					// returns false, the server's msg is shown instead of ending the process.
					JSONObject user = objJson.getJSONObject("user");
					if (UserInfo.updateUser(user)) {
						Toast.makeText(mContext, R.string.net_test_success, Toast.LENGTH_SHORT).show();
						// The process ends once the toast has been seen, and the next start signs
						// in with the retrieved account.
						mOK.postDelayed(new Runnable() {
							public void run() {
								System.exit(0);
							}
						}, 2000);
					} else {
						Toast.makeText(mContext, Msg, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext, R.string.server_error, Toast.LENGTH_SHORT).show();
		}
		
		// Runs on every path, directly after the handling above.
		dismiss();
	}
}
