/*
 * A control bar for playback: six image buttons switch the programme guide, toggle the current
 * channel's favourite flag, cycle the picture ratio, open settings, show the account dialog and
 * launch announcements. After inflation, init wires every button and requests the announcement key
 * list for this build flavour. Init(List) must then supply the favourites list and restore the
 * ratio icon. Show and Refresh keep the favourite icon in step with the playing channel. Button
 * actions reach the host through the listeners, and busy and isIdle give the host a
 * last-interaction time so it can hide the bar. Favourites are saved to shared preferences as a
 * comma-joined id string.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.CMSSysCodeList;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.devices.m3.M3SystemHelper;
import com.brinoren.iptv.standard.dialog.AccountDialog;
import com.brinoren.iptv.standard.h5.Announcement_h5;
import com.brinoren.iptv.standard.subscription.Suppiler;
import com.brinoren.iptv.standard.utils.Const;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControllerBar extends TableLayout implements View.OnFocusChangeListener {
	/**
	 * Called after each ratio click with the RatioInfo constant at the new app.ratio index.
	 */
	public interface OnRatioChangedListener {
		void OnRatioChanged(RatioInfo ratio);
	}

	public interface OnShowListListener {
		void OnShowList(boolean visible);
	}

	/**
	 * The action value is a button view id, or the literal 1 after a favourite is removed, or 2
	 * just before the announcement screen opens.
	 */
	public interface OnControllerActionListener {
		void OnControllerAction(int action);
	}

	private OnRatioChangedListener onRatioChangedListener;
	private OnShowListListener onShowListListener;
	private Context mContext;

	/**
	 * Init stores the caller's list reference, so the adds and removes in setFavorite change that
	 * same list.
	 */
	private List<LinkEntity> mFavoriteChannels = null;

	private ImageButton mEPG;
	private ImageButton mFavourite;
	private ImageButton mRatio;
	private ImageButton mSettings;
	private ImageButton mUserInfo;
	private ImageButton mAnnouncement;

	private LinkEntity mCurrentLink;
	private BadgeView mBadgeView;

	private TextView mControllerTips = null;
	private int mResetCount = Const.TEN_SECOND;
	/**
	 * Time of the last interaction, set by busy and compared by isIdle.
	 */
	private long lastTimeStamp = 0;
	private SharedPreferences mPreferences;
	/**
	 * Flipped by each EPG click and cleared by resetEPG, which Hide calls.
	 */
	private boolean isEPGShow = false;
	private IptvApplication app;

	public void setOnRatioChangedListener(
			OnRatioChangedListener onRatioChangedListener) {
		this.onRatioChangedListener = onRatioChangedListener;
	}

	public void setOnShowListListener(OnShowListListener onShowListListener) {
		this.onShowListListener = onShowListListener;
	}

	private OnControllerActionListener onControllerActionListener;

	public void setOnControllerActionListener(
			OnControllerActionListener onControllerActionListener) {
		this.onControllerActionListener = onControllerActionListener;
	}

	/**
	 * Tip text for each button, looked up by the focused view's id in onFocusChange; each of the
	 * six buttons given this focus listener has an entry.
	 */
	Map<Integer, Integer> mKeyMap = new HashMap<Integer, Integer>() {
		{
			put(R.id.control_epg, R.string.epg);
			put(R.id.control_favourite, R.string.ctrl_favorite);
			put(R.id.control_vratio, R.string.ctrl_ratio);
			put(R.id.control_settings, R.string.ctrl_settings);
			put(R.id.control_userinfo, R.string.ctrl_account);
			put(R.id.control_announcement, R.string.ctrl_announcement);
		}
	};

	/**
	 * Forwards only the clicked view's id; the settings button uses it.
	 */
	private android.view.View.OnClickListener
	ControllerActionListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (onControllerActionListener != null)
				onControllerActionListener.OnControllerAction(v.getId());
		}
	};

	/**
	 * init runs here, once the children exist for findViewById, and is skipped in the layout
	 * editor.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode())
			init();
	}

	public ControllerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ControllerBar(Context context) {
		super(context);
		mContext = context;
	}

	private void init() {
		app = ((IptvApplication) mContext.getApplicationContext());

		mEPG = (ImageButton) findViewById(R.id.control_epg);
		mFavourite = (ImageButton) findViewById(R.id.control_favourite);
		mRatio = (ImageButton) findViewById(R.id.control_vratio);
		mSettings = (ImageButton) findViewById(R.id.control_settings);
		mUserInfo = (ImageButton) findViewById(R.id.control_userinfo);
		mAnnouncement = (ImageButton) findViewById(R.id.control_announcement);
		mControllerTips = (TextView) findViewById(R.id.controller_tips);

		mEPG.setOnFocusChangeListener(this);
		mFavourite.setOnFocusChangeListener(this);
		mRatio.setOnFocusChangeListener(this);
		mSettings.setOnFocusChangeListener(this);
		mUserInfo.setOnFocusChangeListener(this);
		mAnnouncement.setOnFocusChangeListener(this);

		mEPG.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag flips before the host is told, so the host already reads the new state
				// from isEPGShowing.
				isEPGShow = !isEPGShow;
				if (onControllerActionListener != null) {

					onControllerActionListener.OnControllerAction(v.getId());
				}
			}
		});

		mFavourite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The entity's flag and icon flip first, but setFavorite chooses add or remove by
				// list membership, not by this flag.
				if (mCurrentLink != null) {
					mCurrentLink.mIsFavorite = !mCurrentLink.mIsFavorite;
					mFavourite
							.setImageResource(mCurrentLink.mIsFavorite ? R.drawable.ctrl_favorite
									: R.drawable.ctrl_unfavorite);
					setFavorite(mCurrentLink);
				} else {
					// With no current channel the icon just shows the unfavourite state.
					mFavourite.setImageResource(R.drawable.ctrl_unfavorite);
				}
			}
		});

		mRatio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				busy();
				M3SystemHelper.setScreenMode(1);
				// Cycles 0, 1, 2, 3, then back to 0: a value of 3 becomes 0 and a value of 1
				// becomes 2. The same index selects the drawable level and the RatioInfo constant,
				// so RatioInfo needs at least four values.
				app.ratio = (app.ratio) == 3 ? 0 : app.ratio + 1;
				mRatio.setImageLevel(app.ratio);
				if (onRatioChangedListener != null)
					onRatioChangedListener
							.OnRatioChanged(RatioInfo.values()[app.ratio]);
			}
		});

		mSettings.setOnClickListener(ControllerActionListener);

		mUserInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				new AccountDialog(mContext).show();
			}
		});

		mAnnouncement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Action 2 reaches the host before the announcement activity starts.
				if (onControllerActionListener != null)
					onControllerActionListener
							.OnControllerAction(2);
				Intent intent = new Intent();
				intent.setClass(mContext, Announcement_h5.class);
				mContext.startActivity(intent);
			}
		});

		// The announcement key depends on the flavour: "retail" and "lite" have fixed keys, and
		// any other flavour adds the Suppiler id as a suffix.
		if (BuildConfig.FLAVOR.equals("retail")){
			getAnnouncementList("Announcement_s0");
		}else if( BuildConfig.FLAVOR.equals("lite")){
			getAnnouncementList("Announcement_lite");
		}else{
			getAnnouncementList("Announcement_v" + Suppiler.getId());

		}
	}

	/**
	 * Must follow inflation, because app and mRatio are set in init.
	 */
	public void Init(List<LinkEntity> favoriteChannels) {
		mFavoriteChannels = favoriteChannels;
		mRatio.setImageLevel(app.ratio);
	}

	/**
	 * The bar becomes visible before Refresh, because Refresh updates the icon only while the bar
	 * is visible; the unread count is then taken from the stored announcement log.
	 */
	public void Show(final LinkEntity mCurrentLink) {
		busy();
		setVisibility(View.VISIBLE);
		this.mCurrentLink = mCurrentLink;
		Refresh(mCurrentLink);
		int unread = checkAnnouncementLog();
		refreshAnnouncementButton(unread);
	}

	public void Refresh(final LinkEntity mCurrentLink) {
		this.mCurrentLink = mCurrentLink;
		// While the bar is hidden the link is only stored; the next Show applies its icon.
		if (getVisibility() == View.VISIBLE && this.mCurrentLink != null) {
			mFavourite
					.setImageResource(mCurrentLink.mIsFavorite ? R.drawable.ctrl_favorite
							: R.drawable.ctrl_unfavorite);
		}
	}

	public void busy() {
		lastTimeStamp = System.currentTimeMillis();
	}

	/**
	 * True once more than Const.TEN_SECOND milliseconds have passed since the last busy call.
	 */
	public boolean isIdle() {
		return System.currentTimeMillis() - lastTimeStamp > Const.TEN_SECOND;
	}

	/**
	 * Membership uses the list's equality test. Removal also sends action 1 to the host. Both
	 * paths show a toast and then save the list.
	 */
	public void setFavorite(LinkEntity entity) {
		if (mFavoriteChannels.contains(entity)) {
			mFavoriteChannels.remove(entity);
			if (onControllerActionListener != null)
				onControllerActionListener
						.OnControllerAction(1);
			Toast.makeText(
					mContext,
					String.format(
							mContext.getString(R.string.favorite_removed),
							entity.getDisplayName()), Toast.LENGTH_LONG).show();
		} else {
			mFavoriteChannels.add(entity);
			Toast.makeText(
					mContext,
					String.format(
							mContext.getString(R.string.favorite_added),
							entity.getDisplayName()), Toast.LENGTH_LONG).show();
		}
		SaveFavorite();
	}

	/**
	 * Preferences are opened on first use. Null entries are skipped and each id gets a trailing
	 * comma, so ids 5 and 12 save as "5,12,". commit writes at once, and nothing is written when
	 * no list has been set.
	 */
	public void SaveFavorite() {
		if (mPreferences == null)
			mPreferences = mContext.getSharedPreferences(Const.FILE_Favorite,
					Context.MODE_PRIVATE);
		if (mFavoriteChannels != null) {
			StringBuilder sb = new StringBuilder();
			for (LinkEntity c : mFavoriteChannels) {
				if (c != null) {
					sb.append(c.getId() + ",");
				}
			}
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("favorite", sb.toString());
			editor.commit();
		}
	}

	public void Hide() {
		resetEPG();
		setVisibility(View.INVISIBLE);
		mControllerTips.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only gaining focus counts; losing focus leaves the tip as it is.
		if (hasFocus) {
			busy();
			mControllerTips.setVisibility(View.VISIBLE);
			int res = mKeyMap.get(v.getId());
			mControllerTips.setText(res);
		}
	}

	/**
	 * Only hides a badge if one has been set.
	 */
	private void refreshAnnouncementButton(int unread) {
		if (mBadgeView != null) {
			mBadgeView.hide();
		}
	}

	// return the new message count
	public int checkAnnouncementLog() {
		// Counts the announcement keys not yet stored in the "announcement" preferences: keys a, b
		// and c with only b stored give 2. With no keys loaded the count is 0.
		int result = 0;
		SharedPreferences mMessages = mContext.getSharedPreferences(
				"announcement", Context.MODE_PRIVATE);
		if (mMessages != null) {
			if (IptvApplication.AnnouncementKeys != null) {
				for (String key : IptvApplication.AnnouncementKeys) {
					if (!mMessages.contains(key))
						result++;
				}
			}
		}

		return result;
	}
	/**
	 * The reply must hold result 0 and a data object with an array under the base key. The array's
	 * first string, split on commas, becomes the application-wide announcement keys and the badge
	 * is then refreshed. A JSON error only prints its stack trace.
	 */
	public void getAnnouncementList(final String announcementBase) {
		CMSSysCodeList cmsSysCodeList = new CMSSysCodeList();
		cmsSysCodeList.execute(announcementBase);

		cmsSysCodeList
				.setOnSystemInfoListener(new CMSSysCodeList.OnSystemInfoListener() {

					@Override
					public void OnReportSent(String result) {
						try {
							JSONObject reportMap = new JSONObject(result);
							int resultCode = reportMap.getInt("result");
							if (resultCode == 0) {
								JSONObject dataMap = (JSONObject) reportMap
										.get("data");
								if (dataMap.has(announcementBase)) {
									JSONArray a = dataMap
											.getJSONArray(announcementBase);
									String s = a.optString(0);
									IptvApplication.AnnouncementKeys = s
											.split(",");
									refreshAnnouncementButton(checkAnnouncementLog());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Clears the EPG flag and puts back the plain EPG icon.
	 */
	public void resetEPG() {
		isEPGShow = false;
		mEPG.setImageResource(R.drawable.ctrl_epg);
	}

	public boolean isEPGShowing() {
		return isEPGShow;
	}
}
