/*
 * Runs the full-screen live TV player. It wires two playback views, the overlay bars and a model
 * whose numeric callbacks drive startup and channel changes through modelHandler. Nothing is
 * playable until the model sends code 0, which builds the channel list and sets playFlag, the flag
 * that gates channel keys and gestures. A channel change goes through onChannelSwitch: links whose
 * isFYHD is true are first validated over HTTP, then a switch request is sent, and only a reply
 * containing "success" schedules playVideo through channelHandler's RETRY_PLAY message. The
 * player's prepared callback closes the loop in afterPrepared, while onPause and the home key
 * store state and statistics through beforeQuit.
 */
package com.brinoren.iptv.standard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.brinoren.iptv.standard.adapter.CategoryEntity;
import com.brinoren.iptv.standard.adapter.FavouriteAdapter;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.dialog.SelectorDialog;
import com.brinoren.iptv.standard.dialog.SettingsDialog;
import com.brinoren.iptv.standard.model.LivePlayer_Model;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.Suppiler;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.update.UpdateHelper;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;
import com.brinoren.iptv.standard.view.ADTextView;
import com.brinoren.iptv.standard.view.BufferingView;
import com.brinoren.iptv.standard.view.ChannelListBar;
import com.brinoren.iptv.standard.view.ControllerBar;
import com.brinoren.iptv.standard.view.DigitalClock;
import com.brinoren.iptv.standard.view.EPGView;
import com.brinoren.iptv.standard.view.FccsHealthCheckView;
import com.brinoren.iptv.standard.view.MarqueeTextView;
import com.brinoren.iptv.standard.view.NetTrafficBar;
import com.brinoren.iptv.standard.view.ProgramInfoBar;
import com.brinoren.iptv.standard.view.RatioInfo;
import com.brinoren.iptv.standard.view.SecurityCheckView;
import com.brinoren.iptv.standard.view.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.sample.widget.media.IjkVideoView;

/**
 * Activity that owns all playback state. The two Handler fields below move model callbacks and
 * delayed channel work onto the main thread's message queue, so they run one at a time.
 */
public class LivePlayer extends Activity {
	/**
	 * Message codes for channelHandler. SHOW_ACCOUNT_INFO repeats the account tip, RETRY_PLAY
	 * calls playVideo on the current link, and CHANNEL_SWITCH commits the channel picked by keys
	 * or gestures.
	 */
	private static final int SHOW_ACCOUNT_INFO = 102;
	private static final int RETRY_PLAY = 25;
	private static final int CHANNEL_SWITCH = 21;

	// Video View
	private VideoView vv = null;
	/**
	 * Set by the system player's prepared callback and null until the first preparation; the phone
	 * receiver checks it before changing the volume.
	 */
	private MediaPlayer systemMPlayer = null;

	private IjkVideoView mIjkVideoView;
	/**
	 * Same role for the IJK path, set in that view's prepared callback.
	 */
	private IMediaPlayer IjkMPlayer = null;

	/**
	 * Only one of these two views is initialized, chosen by API level in initWebView. ShowBG and
	 * HideBG repeat the same check, so they never touch the view that stayed null.
	 */
	private WebView mPlayerBG = null;
	private ImageView mNoSignal = null;
	
	// Channel switching
	private ChannelListBar mChannelListBar = null;
	private ProgramInfoBar mProgramInfoBar = null;
	private ControllerBar mControllerBar = null;
	private EPGView mEPGView = null;
	private DigitalClock mDigitalClock = null;
	private NetTrafficBar mNetTrafficBar = null;
	private BufferingView mBuffering = null;
	private BufferingView mPreparing = null;

	// View Flipper
	private ViewFlipper mFlipperLeft;

	// Program number
	private TextView mProgramNumber;
	/**
	 * Caption set by onChannelSwitch; afterPrepared, showControls or hideControls hide it again.
	 */
	private TextView mChangingTo;

	// Advertisement
	private ADTextView adMessagerView;
	private Handler admsgHandler;

	// Security Check
	private SecurityCheckView mSecurityCheckView;

	// Health Check
	private FccsHealthCheckView mFccsHealthCheckView;

	// App
	private IptvApplication app;

	// Home Watcher
	private HomeWatcher mHomeWatcher;
	/**
	 * Created only in the retail flavor and null otherwise, which unRegisterPhoneState checks.
	 */
	PhoneStateBroadcastReceiver phoneStateBroadcastReceiver;

	// Model
	private LivePlayer_Model mLivePlayerModel;

	// Flags
	private boolean back = true;
	private AudioManager audioManager = null;
	/**
	 * False until Init runs on the model's code 0. Number keys, up/down, the centre key, flings
	 * and taps that open the list all require it.
	 */
	private boolean playFlag = false;
	/**
	 * Set in onPause so that onResume can tell a return from the background apart from the first
	 * start.
	 */
	private boolean isOnPause = false;

	// Favourite Adapter
	protected FavouriteAdapter mFavouriteAdapter;

	// Current link
	protected LinkEntity mCurrentLink;
	
	/**
	 * Builds the UI, then starts the model. initVideoView runs before the model is created, so
	 * both views are already published to LinkEntity. The model listener is set before StartSO, so
	 * any callback the model makes reaches modelHandler.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake for as long as this window is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setContentView(R.layout.liveplayermain);
		} else {
			setContentView(R.layout.liveplayermain);
		}
		
		admsgHandler = new Handler();

		// Application
		app = (IptvApplication) getApplication();

		// Audio Manager
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Initiate Video View
		vv = (VideoView) findViewById(R.id.vv);

		// Initiate IJK Video View
		mIjkVideoView = (IjkVideoView) findViewById(R.id.vv_soft);

		// Digital clock
		mDigitalClock = (DigitalClock) findViewById(R.id.digitalclock);

		// Bitrate bar
		mNetTrafficBar = (NetTrafficBar) findViewById(R.id.nettrafficbar);

		// Buffering
		mBuffering = (BufferingView) findViewById(R.id.buffering);
		
		// Preparing
		mPreparing = (BufferingView) findViewById(R.id.preparing);

		// Controls
		mFlipperLeft = (ViewFlipper) findViewById(R.id.controls_left);
		// An empty layout becomes child 0 of the flipper. Index 0 therefore means no list is
		// shown, and the channel list added later in init_Category is child 1.
		LinearLayout ll = new LinearLayout(this);
		mFlipperLeft.addView(ll);

		// Program View
		mProgramInfoBar = (ProgramInfoBar) findViewById(R.id.program_info_bar);

		// Controller Bar
		mControllerBar = (ControllerBar) findViewById(R.id.controller);

		// EPG View
		mEPGView = (EPGView) findViewById(R.id.epgview);

		// Program number
		mProgramNumber = (TextView) findViewById(R.id.program_number);
		mChangingTo = (TextView) findViewById(R.id.changing_to);

		// Ad Message
		adMessagerView = (ADTextView) findViewById(R.id.TextViewNotice);

		// Security Check View
		mSecurityCheckView = (SecurityCheckView) findViewById(R.id.security_check);

		// FCCS Health Check View
		mFccsHealthCheckView = (FccsHealthCheckView) findViewById(R.id.fccshealthcheck);

		// WebView
		initWebView();

		// Initiate Video Player
		initVideoView();

		// Model
		mLivePlayerModel = new LivePlayer_Model(this);
		// Every model event is forwarded as an empty message. The work in modelHandler then runs
		// on the main thread, whatever thread the model calls from.
		mLivePlayerModel.setOnCallBackListener(new LivePlayer_Model.OnCallBackListener() {
			@Override
			public void OnCallBack(int what) {
				modelHandler.sendEmptyMessage(what);
			}
		});
		// Playback setup waits for the model, because Init only runs when the model reports code
		// 0.
		mLivePlayerModel.StartSO(false);

		// Check network IP
		mLivePlayerModel.checkNetIP();
		// When the traffic bar reports zero bytes, the network IP is checked again. A code 3 from
		// the model then opens the IP-changed exit dialog.
		mNetTrafficBar.setOnZeroListener(new NetTrafficBar.OnZeroListener() {
			@Override
			public void OnZore(Long bytes) {
				mLivePlayerModel.checkNetIP();
			}
		});
		
		// If preparing times out, a report goes to the CMS with the user's ids, the timeout key
		// and the id of the link that was being prepared.
		mPreparing.setOnTimeOutListener(new BufferingView.OnTimeOutListener() {
			@Override
			public void OnTimeOut(int id) {
				new CMSInfoReport().execute(UserInfo.getQID(), UserInfo.getHWID(), Const.KEY_Report_PrepareTimeout, id + "" );
			}
		});

		// Ad Message
		adMessagerView.init(Const.TEN_SECOND);
		// Runs before any channel is loaded, so the tip or the supplier ads appear right away.
		showAdMessage();

		// Security Check
		mSecurityCheckView.init(IptvApplication.CMS_Server,
				UserInfo.getQID(), UserInfo.getHWID(), 
				SystemHelper.getFakePackageName(this.getPackageName()), 
				UpdateHelper.getVersionCode(app, this.getPackageName()));

		// EPG changed
		mEPGView.setOnEPGChangedListener(new EPGView.OnEPGChangedListener() {
			// Keeps the short EPG text on the info bar in step with the EPG view.
			@Override
			public void OnEPGChanged(String epg) {
				mProgramInfoBar.setShortEPG(epg);
			}
		});
		
		// Check recharge request
		String action = this.getIntent().getStringExtra("Action");
		// When the activity is started with Action=Refill, the recharge selector opens at once,
		// while player setup continues behind it.
		if ( action != null && action.equals("Refill") ) {
			SelectorDialog dialog = new SelectorDialog(this);
			dialog.show();
		}
		
		// Setup statistics data
		mLivePlayerModel.loadStatistics();
	}
	
	/**
	 * Called from every onResume and undone by stopWatch and unRegisterPhoneState in onPause, so a
	 * new watcher and receiver are created on each resume. A long press only stores state, while a
	 * short press also exits the process.
	 */
	private void initHomeWatcher() {
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
			@Override
			public void onHomePressed() {
				beforeQuit();
				// beforeQuit runs first, so the recorded channel and the statistics are stored
				// before the process exits.
				System.exit(0);
			}

			@Override
			public void onHomeLongPressed() {
				beforeQuit();
			}
		});
		mHomeWatcher.startWatch();
		
		// Register phone state
		registerPhoneState();
	}

	/**
	 * On Jelly Bean and later, a local HTML page serves as the background, with the language, user
	 * id, supplier id and a random value passed as query parameters. Older versions fall back to a
	 * static image.
	 */
	protected void initWebView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mPlayerBG = (WebView) findViewById(R.id.player_bg);
			mPlayerBG.getSettings().setJavaScriptEnabled(true);
	
			mPlayerBG.loadUrl("file:///android_asset/player_bg.html?lang=" + IptvApplication.Language 
					+ "&qyid=" + UserInfo.getQID()
					+ "&sid=" + app.gUserInfo.getSupplierId()
					+ "&date=" + SystemHelper.getFakeRandom());
	
			// Exposes InJavaScriptLocal to the page under the name obj_AD. On API 17 and later,
			// only its methods marked @JavascriptInterface can be called from script.
			mPlayerBG.addJavascriptInterface(new InJavaScriptLocal(), "obj_AD");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mPlayerBG.getSettings().setAllowUniversalAccessFromFileURLs(true);
			}
	
			mPlayerBG.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					if ( IptvApplication.isSupportAD ) {
					}
				}
			});
		} else {
			mNoSignal = (ImageView) findViewById(R.id.no_signal);
			mNoSignal.setBackgroundResource(R.drawable.no_signal);
		}
	}
	
	/**
	 * Shown when a player reports an error; afterPrepared hides it once video is ready.
	 */
	private void ShowBG() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mPlayerBG.setVisibility(View.VISIBLE);
		} else {
			mNoSignal.setVisibility(View.VISIBLE);
		}
	}
	
	private void HideBG() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mPlayerBG.setVisibility(View.INVISIBLE);
		} else {
			mNoSignal.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Initiate video view
	 */
	protected void initVideoView() {
		// Starts with the automatic ratio sized to the screen; the controller's ratio listener
		// replaces it later.
		vv.setRatioInfo(RatioInfo.Auto, SystemHelper.getScreenWidth(this), SystemHelper.getScreenHeight(this));
		// Keeps the MediaPlayer for the phone receiver's volume changes, starts playback, then
		// runs afterPrepared.
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { //System
			@Override
			public void onPrepared(MediaPlayer mp) {
				systemMPlayer = mp;
				vv.start(); // Start player
				afterPrepared();
			}
		});

		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// For an I/O error (given as extra) the player is not reset and the background
				// stays hidden; the 3 s retry below runs in both cases.
				if ( extra != MediaPlayer.MEDIA_ERROR_IO ) {
					ShowBG();
					mPreparing.Hide();
					mp.reset();
				}
				// RETRY_PLAY calls playVideo on the current link. Each new error schedules another
				// retry, so retries recur every three seconds for as long as errors keep coming.
				channelHandler.sendEmptyMessageDelayed(RETRY_PLAY, Const.Three_SECOND);
				return false;
			}
		});

		// Buffering start and end events show and hide the buffering overlay, tagged with the
		// current link's id.
		vv.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				
				switch (what) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START: //Notify buffering start
					showBuffering(mCurrentLink.getId());
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END: //Notify buffering end
					hideBuffering();
					break;
				}
				return false;
			}
		});
		
		// IJKPlayer
        if (IptvApplication.useIjk) {
    		// Native libraries are loaded once. native_profileBegin here is matched by
    		// native_profileEnd in onDestroy.
    		IjkMediaPlayer.loadLibrariesOnce(null);
    		IjkMediaPlayer.native_profileBegin("libijkplayer.so");

            // IJK counterpart of the prepared handling above; it stores the player for volume
            // control.
            mIjkVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() { //IJKPlayer
                @Override
                public void onPrepared(IMediaPlayer mp) {
                	IjkMPlayer = mp;
                    mIjkVideoView.start(); // Start player
                    afterPrepared();
                }
            });

            mIjkVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                	// A positive extra is treated as a string resource id
                	if ( extra > 0 ) {
	                	// app.getString throws when extra is not a valid resource id. The
	                	// exception is dropped, so only the toast is skipped and the background
	                	// still appears.
	                	try {
		                    String s = app.getString(extra);
		                    Toast.makeText(app, s, Toast.LENGTH_LONG).show();
	                	} catch(Exception e) {
	                	}
                	}
                	
					// Unlike the system player path, no retry is scheduled here. The background is
					// shown and the preparing overlay removed.
					ShowBG();
					mPreparing.Hide();
                    return false;
                }
            });
        }

		// Publishes both views as static fields of LinkEntity. This runs inside onCreate, before
		// the model's code 0 message can be handled and start any playback through Init.
		LinkEntity.vv = vv;
		LinkEntity.vv_soft = mIjkVideoView;
	}

	/**
	 * Initiate category list
	 */
	private void init_Category() {
		// Channel list
		View viewLeft = getLayoutInflater().inflate(R.layout.channel_list, null);
		// The channel list becomes the flipper's second child, after the empty placeholder.
		// showNext reveals it, and getDisplayedChild() > 0 then means the list is open.
		mFlipperLeft.addView(viewLeft);
		mChannelListBar = (ChannelListBar) viewLeft.findViewById(R.id.channelList);

		// Initiate channel list view
		init_ChannelListBar();

		// Initiate program information view
		init_ProgramInfoBar();

		// Initiate controller bar
		init_ControllerBar();
	}

	/**
	 * Picking from the list stops the old link, saves statistics for it, then switches to the new
	 * one.
	 */
	private void init_ChannelListBar() {
		mChannelListBar.setOnChannelSelectedListener(new ChannelListBar.OnChannelSelectedListener() {
			@Override
			public void OnChannelSelected(LinkEntity link, int selectIndex) {
				// Stop current playing program
				if (mCurrentLink != null) {
					mCurrentLink.Stop(vv, mIjkVideoView);
				}
				
				// Save statistics
				mLivePlayerModel.saveStatistics(mCurrentLink);
				
				// Switch to new program
				onChannelSwitch(link);
			}
		});
		
		// Category precedence: the intent extra "Catagory" wins. Otherwise trial users get the
		// adapter's default, and everyone else keeps the category returned by setCatagoryAdapter.
		CategoryEntity category = mChannelListBar.setCatagoryAdapter(app.gCatagoryAdapter);
		
		String categoryName = this.getIntent().getStringExtra("Catagory");
		if ( categoryName != null ) {
			// Got from parameter
			category = app.gCatagoryAdapter.getByName(categoryName);
		} else if ( app.gUserInfo.getProductInfo().isTrialUser() ) {
			// Trial version user
			category = mChannelListBar.mCatagoryAdapter.getDefault();
		}
		
		mChannelListBar.setCatagory(category);
		
		// Mark statistics icon for channel
		mChannelListBar.setStatistics(LivePlayer_Model.mKeyMapStatistics);
	}
	
	/**
	 * Initiate program info view
	 */
	public void init_ProgramInfoBar() {
		// When the info bar goes idle, all controls are hidden only if the list and the controller
		// are idle too. Otherwise the bar is marked busy again and stays up while the user is
		// still navigating.
		mProgramInfoBar.setOnIdleListener(new ProgramInfoBar.OnIdleListener() {
			@Override
			public void OnIdle() {
				if ( mChannelListBar != null && mChannelListBar.isIdle()
				 &&  mControllerBar != null && mControllerBar.isIdle() ) {
					// Idle
					hideControls();
				} else {
					// Resume idle
					mProgramInfoBar.busy();
				}
			}
		});
	}

	public void init_ControllerBar() {
		// The controller is built from the favourite category's links and starts hidden until
		// showControls or a switch shows it.
		mControllerBar.Init( app.gCatagoryAdapter.getFavorite().getLinkList() );
		mControllerBar.Hide();
		mControllerBar.setOnShowListListener(new ControllerBar.OnShowListListener() {
			@Override
			public void OnShowList(boolean focusLeft) {
				// Toggles the list. With focusLeft true and the list closed, it opens and focuses
				// the list; in every other state an open list is closed. With focusLeft false and
				// the list closed, nothing happens.
				if (focusLeft && mFlipperLeft.getDisplayedChild() == 0) {
					mFlipperLeft.showNext();
					mChannelListBar.setFocused();
					mChannelListBar.setHide(false);
				} else if (mFlipperLeft.getDisplayedChild() > 0) {
					mFlipperLeft.showPrevious();
					mChannelListBar.setHide(true);
				}
			}
		});
		
		mControllerBar.setOnRatioChangedListener(new ControllerBar.OnRatioChangedListener() {
			@Override
			public void OnRatioChanged(RatioInfo ratio) {
				// The system view applies the chosen ratio directly. The IJK view ignores the
				// value and steps to its own next aspect mode.
				if (!IptvApplication.useIjk)
					vv.setRatioInfo(ratio, 
							SystemHelper.getScreenWidth(app),
							SystemHelper.getScreenHeight(app));
				else
					mIjkVideoView.toggleAspectRatio();
			}
		});
		
		mControllerBar.setOnControllerActionListener(new ControllerBar.OnControllerActionListener() {
			@Override
			public void OnControllerAction(int action) {
				// Action 1 means a favourite changed, so the channel adapter is invalidated and
				// redrawn, and action 2 hides all controls. The remaining branches compare the
				// action with view ids.
				if (action == 1) {
					// Favourite changed
					mChannelListBar.mChannelAdapter.notifyDataSetInvalidated();
				} else if ( action == 2 ) {
					// Hide controls
					hideControls();
				} else if ( action == R.id.control_settings ) {
					SettingsDialog dialog = new SettingsDialog(LivePlayer.this);
					// When the settings close, clock and bitrate visibility are applied again and
					// both bars are shown again. The logo is reset once if settings changed it,
					// and the flag is cleared.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							setSettings();
							mProgramInfoBar.Show(mCurrentLink);
							mControllerBar.Show(mCurrentLink);
							if ( IptvApplication.logoUpdated ) {
								mProgramInfoBar.resetLogo();
								IptvApplication.logoUpdated = false;
							}
						}
					});
					dialog.show();
					
				} else if ( action == R.id.control_epg ) {
					// Opens the EPG only when EPG display is on, a link exists and the view is
					// GONE. Any other state hides it and resets the controller's EPG state.
					if ( app.display_EPG && mCurrentLink != null && mEPGView.getVisibility() == View.GONE ) {
						mEPGView.showEPG(mCurrentLink);
					} else {
						mEPGView.hideEPG();
						mControllerBar.resetEPG();
					}
				}
			}
		});
	}

	/**
	 * Picks the starting channel. It is the list's current channel, replaced by the one whose id
	 * is in the extra FavoriteChannel1 when that is positive. For example, 0 skips the lookup, and
	 * an id of 15 with no such channel gives null, so the current channel is used again.
	 */
	private void init_Channel() {
		// Default channel
		mCurrentLink = mChannelListBar.getCurrentChannel();

		// Favourite channel
		int favorite_channel = this.getIntent().getIntExtra("FavoriteChannel1", 0);
		if (favorite_channel > 0) {
			mCurrentLink = mChannelListBar.getChannelById(favorite_channel);
		}

		if (mCurrentLink == null) {
			mCurrentLink = mChannelListBar.getCurrentChannel();
		}

		onChannelSwitch(mCurrentLink);
	}

	/**
	 * Without supplier ads, the server tip is shown only when it has more than one character. With
	 * ads, two marquee lines start with the stored messages and are refreshed and scrolled, or
	 * stopped, whenever the supplier reports readiness.
	 */
	private void showAdMessage() {
		if (!Suppiler.hasAD()) { // No AD, display server message
			if ( app.gTipMessage != null && app.gTipMessage.length() > 1 ) {
				adMessagerView.setVisibility(View.VISIBLE);
				adMessagerView.show(app.gTipMessage);
			}
		} else { // AD
			final MarqueeTextView ad1 = (MarqueeTextView) findViewById(R.id.ad1);
			final MarqueeTextView ad2 = (MarqueeTextView) findViewById(R.id.ad2);
			ad1.init(app.gADMessage1);
			ad2.init(app.gADMessage2);
			Suppiler suppiler = new Suppiler(app);
			suppiler.setOnAdMessageListener(new Suppiler.OnAdMessageListener() {
				@Override
				public void OnAdMessageAction(boolean ready) {
					if ( ready ) {
						ad1.init(app.gADMessage1);
						ad1.startScroll(true);
						ad2.init(app.gADMessage2);
						ad2.startScroll(false);
					} else {
						ad1.stopScroll();
						ad2.stopScroll();
					}
				}
			});
		}
	}
	
	private void HideAdMessage() {
		if ( adMessagerView != null ) {
			adMessagerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the info bar, the controller and the channel list, and hides the number entry, the
	 * caption and the ad tip. The list is advanced only when closed, so a second call does not
	 * wrap the flipper back to the placeholder.
	 */
	private void showControls() {
		mProgramInfoBar.Show(mCurrentLink);
		mControllerBar.Show(mCurrentLink);
		mProgramNumber.setVisibility(View.GONE);
		mChangingTo.setVisibility(View.GONE);
		HideAdMessage();

		if (mFlipperLeft.getDisplayedChild() == 0) {
			mFlipperLeft.showNext();
			mChannelListBar.setFocused();
			mChannelListBar.setHide(false);
		}
	}

	/**
	 * Reverses showControls. The EPG is also set to GONE, so the EPG toggle's GONE check opens it
	 * again next time.
	 */
	private void hideControls() {
		if (mFlipperLeft.getDisplayedChild() > 0) {
			mFlipperLeft.showPrevious();
			mChannelListBar.setHide(true);
		}
		mProgramInfoBar.Hide();
		mControllerBar.Hide();
		mEPGView.hideEPG();
		mEPGView.setVisibility(View.GONE);
		mProgramNumber.setVisibility(View.GONE);
		mChangingTo.setVisibility(View.GONE);
	}

	protected void showBuffering(int id) {
		mBuffering.Show(id);
	}
	
	protected void hideBuffering() {
		mBuffering.Hide();
	}

	/**
	 * Digits typed while the list is closed; onChannelSwitch clears them after each commit.
	 */
	private StringBuilder mChannelNumberInputKeys = new StringBuilder();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Number key; none before the model's init message has built the channel list
		if (mFlipperLeft.getDisplayedChild() == 0 && playFlag) {
			// Keeps at most three digits. Typing 1, 2, 3 gives "123", and a fourth digit 4 starts
			// over as "4" rather than shifting.
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				mChannelNumberInputKeys.append(keyCode - KeyEvent.KEYCODE_0);
				if (mChannelNumberInputKeys.length() > 3) {
					mChannelNumberInputKeys.setLength(0);
					mChannelNumberInputKeys.append(keyCode - KeyEvent.KEYCODE_0);
				}
				postChannelSwitch();
			} else if (keyCode == KeyEvent.KEYCODE_DEL) {
				if (mChannelNumberInputKeys.length() > 0) {
					mChannelNumberInputKeys.setLength(mChannelNumberInputKeys.length() - 1);
					postChannelSwitch();
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
				// Enter only hides the number display. The pending CHANNEL_SWITCH still fires, and
				// onKeyUp then opens the controls.
				mProgramNumber.setVisibility(View.GONE);
			}
		}

		// While back is true, the framework's default handling runs. When it is false, one event
		// is consumed and the flag is set back to true.
		if (back) {
			return super.onKeyDown(keyCode, event);
		} else {
			back = true;
			return true;
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back or escape first closes the visible controls. Only with the controls hidden does it
		// ask whether to quit.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
			if (mProgramInfoBar.getVisibility() == View.VISIBLE) {
				hideControls();
			} else {
				quit();
			}
			return true;
		}

		// Volume adjust
		if (mProgramInfoBar.getVisibility() != View.VISIBLE && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		} else if (mProgramInfoBar.getVisibility() != View.VISIBLE && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		} else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && playFlag) {
			showControls();
		} else if (mFlipperLeft.getDisplayedChild() == 0 && keyCode == KeyEvent.KEYCODE_DPAD_UP && playFlag) {
			postChannelSwitch(false);
		} else if (mFlipperLeft.getDisplayedChild() == 0 && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && playFlag) {
			postChannelSwitch(true);
		}

		if (back) {
			return super.onKeyUp(keyCode, event);
		} else {
			back = true;
			return true;
		}
	}

	/**
	 * Runs when the model sends code 0. It sets playFlag first, builds the list and bars, selects
	 * and starts the initial channel, then enables gestures and applies the display settings.
	 */
	public void Init() {
		playFlag = true;

		init_Category();
		init_Channel();

		// Initiate gesture
		InitGesture();

		// Set info bar
		setSettings();
	}

	private GestureDetector gestureDetector;
	/**
	 * Fling distance threshold in pixels. With minVelocity at 0, any nonzero speed along that axis
	 * passes.
	 */
	private int verticalMinDistance = 50;
	private int minVelocity = 0;

	private void InitGesture() {
		gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent event) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Horizontal checks come first. A diagonal fling that moves 80 pixels left and 120
				// up matches the left branch and switches nothing. Upward flings go to the
				// previous channel and downward flings to the next.
				if (mFlipperLeft.getDisplayedChild() == 0 && playFlag) {
					if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
						// Fling to the left
					} else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
						// Fling to the right
					} else if (e1.getY() - e2.getY() > verticalMinDistance && Math.abs(velocityY) > minVelocity) {
						// Fling upward
						postChannelSwitch(false);
					} else if (e2.getY() - e1.getY() > verticalMinDistance && Math.abs(velocityY) > minVelocity) {
						// Fling downward
						postChannelSwitch(true);
					}
				}
				return false;
			}

			@Override
			public void onLongPress(MotionEvent event) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent event) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				// With the list closed, a tap opens the controls. With it open, only taps right of
				// 2/5 of the width and above 4/5 of the height close it; on a 1920x1080 screen
				// that means x > 768 and y < 864.
				if (mFlipperLeft.getDisplayedChild() == 0 && playFlag) {
					showControls();
				} else if ( event.getX() > ( SystemHelper.getScreenWidth(app)*2/5 ) && event.getY() < ( SystemHelper.getScreenHeight(app)*4/5 ) ) {
					hideControls();
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		// A new HomeWatcher and phone receiver are set up on every resume, matching their teardown
		// in onPause.
		super.onResume();
		
		// Home Watcher
		initHomeWatcher();
		
		// Resume the channel that was playing before pause
		if ( isOnPause && mCurrentLink != null && mCurrentLink.mIsPlaying ) {
			// afterPrepared sets mIsPlaying. The full switch path runs again, so links with isFYHD
			// true are validated again.
			onChannelSwitch(mCurrentLink);
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the stored user info and releases the IJK player, unless background play is
		// enabled, in which case the view enters background mode. Native profiling is then ended.
		// Exceptions during release are dropped, so the process kill below still runs.
		super.onDestroy();
		UserInfo.remove();
		
		try {
	        if ( IptvApplication.useIjk ) {
	        	if ( !mIjkVideoView.isBackgroundPlayEnabled() ) {
					mIjkVideoView.stopPlayback();
					mIjkVideoView.release(true);
					mIjkVideoView.stopBackgroundPlay();
	        	} else {
	        		mIjkVideoView.enterBackground();
	        	}
	
	    		IjkMediaPlayer.native_profileEnd();
	        }
		} catch(Exception e) {
			
		}
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onPause() {
		// beforeQuit runs on every pause, so playback is stopped and statistics are sent whenever
		// the activity leaves the foreground.
		super.onPause();
		isOnPause = true;
		mHomeWatcher.stopWatch();

		// Unregister phone state
		unRegisterPhoneState();
		
		beforeQuit();
	}

	/**
	 * Pending account tips and retries are removed first, so no delayed playVideo starts playback
	 * after a pause. With a current link, the system view is paused when IJK is not used, the
	 * model stops playback, and the channel is recorded and its statistics saved and sent. The
	 * traffic report is sent even without a link.
	 */
	private void beforeQuit() {
		channelHandler.removeMessages(SHOW_ACCOUNT_INFO);
		channelHandler.removeMessages(RETRY_PLAY);
		
		if (mCurrentLink != null) {
			if ( !IptvApplication.useIjk ) {
				vv.pause();
			}
			mLivePlayerModel.StopPlay();
			mChannelListBar.saveRecoredChannel(mCurrentLink.getId());
			
			// Record statistics
			mLivePlayerModel.saveStatistics(mCurrentLink);
			mLivePlayerModel.sendStatistics();
		}
		
		// Statistics Log
		CMSInfoReport infoReport = new CMSInfoReport();
		infoReport.execute(UserInfo.getQID(), UserInfo.getHWID(), "Traffic_Stat", mNetTrafficBar.statistics());
	}

	// Model message processor
	Handler modelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Init();
				break;
			case 1:
				SwitchChannel(mCurrentLink);
				break;
			case 2:
				onChannelSwitch(mCurrentLink);
				break;
			case 3:
				showIPchange();
				break;
			}
		}
	};

	/**
	 * Holds the latest validation task, so that a newer switch can cancel it and only the most
	 * recent channel's result is acted on.
	 */
	private AwaitTask<String> mValidChannelTask = null;

	/**
	 * Posts a playvalidate request in the background, with the link's film id and the session
	 * cookie. A null or empty reply, or one that setValidResult rejects, goes to showUnauthorized.
	 * An accepted reply hides buffering and sends the switch request.
	 */
	private void ValidChannel(LinkEntity link) {
		// Validate the channel, then switch to it
		if (mValidChannelTask != null) {
			mValidChannelTask.cancel(true);
		}

		mValidChannelTask = new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
			@Override
			public String onParse() {
				String validChannelUrl = IptvApplication.CMS_Server + "api/NewFY/playvalidate?type=1&filmid=" + link.getFilmid()
						+ "&force_local_key=" + IptvApplication.ForceSoLocalKey;
				return NetHelper.HttpPost_UseCookie(validChannelUrl, null, app.sessionid);
			}
		}, new AwaitTask.PostCallBack<String>() {
			@Override
			public void onPost(String result) {
				if ( result == null || result.equals("") ) {
					showUnauthorized();
				} else {
					if ( link.setValidResult(result) ) {
						hideBuffering();
						SwitchChannel(link);
					} else {
						showUnauthorized();
					}
				}
			}
		});
		mValidChannelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private AwaitTask<String> mSwitchChannel = null;

	/**
	 * Sends the switch request to the link's host, built with app.playkey. Only a non-empty reply
	 * containing "success" schedules RETRY_PLAY one second later, which calls playVideo; any other
	 * reply starts no playback from here.
	 */
	private void SwitchChannel(LinkEntity link) {
		if (mSwitchChannel != null) {
			mSwitchChannel.cancel(true);
		}

		if (link != null) {
			mSwitchChannel = new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {
				@Override
				public String onParse() {
					// Clears a pending retry before the request, so a RETRY_PLAY already queued
					// does not start playVideo while the new switch answer is still outstanding.
					channelHandler.removeMessages(RETRY_PLAY);
					return NetHelper.HttpGet_Uncheck(link.getSwitchChannelHost(app.playkey)); // channel switch
				}
			}, new AwaitTask.PostCallBack<String>() {
				@Override
				public void onPost(String result) {
					if ( result != null && !result.equals("") && result.contains("success") ) {
						channelHandler.sendEmptyMessageDelayed(RETRY_PLAY, Const.SECOND);
					}
				}
			});
			mSwitchChannel.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// Channel message processor
	Handler channelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANNEL_SWITCH:
				// Commits whatever the list currently selects, once number entry or up/down
				// movement has stopped for the delay.
				onChannelSwitch(mChannelListBar.getCurrentChannel());
				break;

			case SHOW_ACCOUNT_INFO:
				String tipContent = getString(R.string.time_tip);
				adMessagerView.setVisibility(View.VISIBLE);
				adMessagerView.show(String.format(tipContent, UserInfo.getQID()));
				// Re-arms itself with a delay from SystemHelper.getRandom, whose bounds are three
				// minutes and one hour. The tip keeps coming back until beforeQuit or the next
				// playVideo removes the pending message.
				channelHandler.sendEmptyMessageDelayed(SHOW_ACCOUNT_INFO, SystemHelper.getRandom(3 * Const.MINUTE, Const.HOUR));
				break;

			case RETRY_PLAY:
				playVideo(mCurrentLink);
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * The first account tip comes three minutes after play starts. Links with isFYHD true use
	 * PlayHD and others PlayFree; the health check then starts and the start time is taken for
	 * afterPrepared's deduction.
	 */
	protected void playVideo(LinkEntity link) {
		channelHandler.removeMessages(SHOW_ACCOUNT_INFO);
		channelHandler.sendEmptyMessageDelayed(SHOW_ACCOUNT_INFO, 3 * Const.MINUTE);

		// Record link
		mChannelListBar.saveRecoredChannel(link.getId());

		// Start playing
		if (link.isFYHD()) {
			// HD channel
			link.PlayHD();
		} else {
			// Freebee
			link.PlayFree();
		}

		// FCCS health state check
		mFccsHealthCheckView.start(IptvApplication.LOCAL_Server);

		// Record prepare start time
		beforePrepared();
	}

	/**
	 * Non-trial users with a nonzero expiry only see a toast. Trial users, and anyone whose expiry
	 * is 0, get the recharge selector.
	 */
	private void showUnauthorized() {
		if ( !app.gUserInfo.getProductInfo().isTrialUser() && app.gUserInfo.getProductInfo().getExpire() != 0 ) {
			// Monthly based service
			Toast.makeText(app, R.string.ua_msg1, Toast.LENGTH_SHORT).show();
		} else {
			// Open Recharge Selector
	    	SelectorDialog dialog = new SelectorDialog(this);
	    	dialog.show();
		}
	}
	
	/**
	 * Each call replaces the pending CHANNEL_SWITCH with a new one-second timer. Repeated up or
	 * down presses move the selection without playing, and playback starts one second after the
	 * last step. Statistics are saved for the channel being left, and the info bar previews the
	 * new one.
	 */
	public void postChannelSwitch(boolean nextChannel) {
		channelHandler.removeMessages(CHANNEL_SWITCH);
		channelHandler.sendEmptyMessageDelayed(CHANNEL_SWITCH, Const.SECOND);
		LinkEntity selectedChannel;

		// Mark statistics
		mLivePlayerModel.saveStatistics(mChannelListBar.getCurrentChannel());
		
		if (nextChannel) {
			selectedChannel = mChannelListBar.getNextChannel();
		} else {
			selectedChannel = mChannelListBar.getPreviousChannel();
		}

		mProgramInfoBar.Show(selectedChannel);
	}

	/**
	 * The three-second timer restarts on every digit. With 40 channels, "12" selects index 11,
	 * "50" is out of range so the previous selection is committed, and "0" is ignored.
	 */
	public void postChannelSwitch() {
		channelHandler.removeMessages(CHANNEL_SWITCH);
		channelHandler.sendEmptyMessageDelayed(CHANNEL_SWITCH, Const.Three_SECOND);

		mProgramNumber.setVisibility(View.VISIBLE);
		mProgramNumber.setText(mChannelNumberInputKeys.toString());

		if (mChannelNumberInputKeys.length() > 0) {
			// At most three digits are kept, so the value stays below 1000, and the length check
			// excludes the empty case.
			int position = Integer.parseInt(mChannelNumberInputKeys.toString());
			if (position > 0 && position <= mChannelListBar.mChannelAdapter.getCount()) {
				mChannelListBar.getChannel(position - 1);
			}
		}

	}

	/**
	 * Central switch. It clears the digit entry, updates the info bar, EPG and controller for the
	 * new link, and shows the caption and the preparing overlay. A null link only refreshes the
	 * controller and marks the list's selected row as current.
	 */
	private void onChannelSwitch(LinkEntity link) {
		// Clear data
		mChannelNumberInputKeys.setLength(0);

		// Channel
		if (link != null) {
			mProgramNumber.setVisibility(View.GONE);
			mProgramInfoBar.Show(link);
			mEPGView.refreshEPG(link);
			mControllerBar.Refresh(link);

			mChangingTo.setVisibility(View.VISIBLE);
			mChangingTo.setText(getString(R.string.changing_channel_to) + link.getDisplayName());

			// Set before playback starts, so error retries, buffering events and prepared
			// callbacks act on this link.
			mCurrentLink = link;
			
			// Waiting
			mPreparing.Show(link.getId());
			
			// Links with isFYHD true go through validation and the switch request before
			// playVideo. Others play at once, skipping playVideo, so no account tip or health
			// check is scheduled for them here.
			if (link.isFYHD()) {
				// Valid channel
				ValidChannel(link);
			} else {
				// Play free channel
				link.PlayFree();
				// Record link
				mChannelListBar.saveRecoredChannel(link.getId());
			}
		} else {
			mControllerBar.Show(null);
			mChannelListBar.mChannelAdapter.setCurrent(mChannelListBar.getList().getSelectedItemPosition());
		}
	}

	/**
	 * Apply display settings for clock and bitrate bar
	 */
	private void setSettings() {
		// Applies the clock and bitrate toggles; INVISIBLE keeps their layout space.
		mDigitalClock.setVisibility(app.display_DigitalClock ? View.VISIBLE : View.INVISIBLE);
		mNetTrafficBar.setVisibility(app.display_BitRate ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Ask for confirmation before quitting
	 */
	private void quit() {
		// Confirmation dialog. Only "yes" leads to the exit animation, and "no" just closes the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_exit_play).setTitle(R.string.title_warning)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						quit_tv_off();
					}
				}).setNegativeButton(android.R.string.no, null);
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Exit with animation
	 */
	private void quit_tv_off() {
		// Shows the dark background, plays the tv_off animation on the line image, and finishes
		// the activity when the animation ends.
		final ImageView iv_bg = (ImageView) findViewById(R.id.tvoff_bg);
		final ImageView iv_line = (ImageView) findViewById(R.id.tvoff_line);
		iv_bg.setVisibility(View.VISIBLE);

		Animation animFadein = AnimationUtils.loadAnimation(LivePlayer.this, R.anim.tv_off);
		animFadein.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				iv_line.setVisibility(View.GONE);
				finish();
			}
		});
		iv_line.setVisibility(View.VISIBLE);
		iv_line.startAnimation(animFadein);

	}

	// Prepare time
	private long prepareTime = 0;
	
	/**
	 * Before player started to play
	 */
	private void beforePrepared() {
		// Only playVideo calls this. Links started through PlayFree in onChannelSwitch leave
		// prepareTime at 0 and add no deduction.
		prepareTime = System.currentTimeMillis();
	}

	/**
	 * After player started to play
	 */
	private void afterPrepared() {
		// Marks the link as playing, which onResume uses to decide whether to restart it.
		mCurrentLink.mIsPlaying = true;
		mPreparing.Hide();
		HideBG();
		mChangingTo.setVisibility(View.GONE);
		
		// Bitrate de-duction
		if ( prepareTime > 0 ) {
			// If preparing started at 10,000 ms and finished at 12,350 ms, 2,350 ms is appended.
			// prepareTime then returns to 0, so a repeated prepared callback adds nothing.
			long deduction = System.currentTimeMillis() - prepareTime;
			mNetTrafficBar.appendDeduction(deduction);
			prepareTime = 0;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector, which stays null until Init, and to the
		// background page before normal dispatch. Gestures therefore work over the whole screen.
		if ( gestureDetector != null ) {
			gestureDetector.onTouchEvent(ev);
		}
		if ( mPlayerBG != null ) {
			mPlayerBG.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The only button ends the player with the exit animation, and no cancel choice is offered.
	 */
	private void showIPchange() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_exit_ipchanged).setTitle(R.string.title_warning)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						quit_tv_off();
					}
				});
		AlertDialog ad = builder.create();
		ad.show();
	}
		
	/**
	 * Methods callable from the background page. Skip does nothing, and Log writes the given text
	 * to logcat.
	 */
	static final class InJavaScriptLocal {
	    @JavascriptInterface
	    public void Skip() 
	    {
	    }

	    @JavascriptInterface
	    public void Log(String value) 
	    {
	        Log.i("xxx", "Log = " + value);
	    }
	}
	
	/**
	 * Listen to incoming call
	 */
	private void registerPhoneState() {
		// In the retail flavor only, a receiver is registered for phone state changes at the
		// highest filter priority.
		if (BuildConfig.FLAVOR.equals("retail")) {
			phoneStateBroadcastReceiver = new PhoneStateBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			intentFilter.setPriority(Integer.MAX_VALUE);
			registerReceiver(phoneStateBroadcastReceiver, intentFilter);
		}
	}

	/**
	 * Un-listen to incoming call
	 */
	private void unRegisterPhoneState() {
		// Skipped when no receiver was created in this resume cycle.
		if (BuildConfig.FLAVOR.equals("retail") && phoneStateBroadcastReceiver != null) {
			unregisterReceiver(phoneStateBroadcastReceiver);
		}
	}
	
	/**
	 * 监听是否有电话打入
	 *
	 */
	public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the current call state from TelephonyManager rather than from the intent
			// extras.
			if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				
				int state = telephony.getCallState();
				// Ringing mutes the player that is playing and idle restores full volume. The IJK
				// branch breaks early, so only one player is changed. The off-hook state falls to
				// default and leaves the volume as it is.
				switch (state) {
	            case TelephonyManager.CALL_STATE_RINGING:
	            	// Incoming call
                    if ( IptvApplication.useIjk && mIjkVideoView != null
                    		&& mIjkVideoView.isPlaying() && IjkMPlayer != null ) {
                    	IjkMPlayer.setVolume(0, 0);
                    	break;
                    }
                    if ( vv != null && vv.isPlaying() && systemMPlayer != null ) {
                    	systemMPlayer.setVolume(0, 0);
                    }
                    break;
	            case TelephonyManager.CALL_STATE_IDLE:
                    if ( IptvApplication.useIjk && mIjkVideoView != null
                    		&& mIjkVideoView.isPlaying() && IjkMPlayer != null ) {
                    	IjkMPlayer.setVolume(1, 1);
                    	break;
                    }
                    if ( vv != null && vv.isPlaying() && systemMPlayer != null ) {
                    	systemMPlayer.setVolume(1, 1);
                    }
                    break;
	            default:
	            	break;
				}
			}
		}
	}
}
