/*
 * Shows a channel's logo and display name plus a short EPG text, and fires an idle callback once
 * no activity has happened for mResetCount milliseconds. Show, onKeyDown and busy all restart one
 * delayed handler message, and its arrival calls OnIdle on the listener. Child views are looked up
 * only in onFinishInflate, so Show, setShortEPG and resetLogo need the inflated layout and fail
 * with null fields in edit mode. Logos are decoded from files once per link id and kept in a cache
 * until resetLogo clears it.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.utils.Const;

import java.util.HashMap;
import java.util.Map;

public class ProgramInfoBar extends RelativeLayout {

	public interface OnIdleListener {
		public void OnIdle();
	}

	private OnIdleListener onIdleListener;

	private Context mContext;
	private ImageView mLogo;
	private TextSwitcher mProgramInfo;
	/**
	 * Cache of decoded logos by link id; a null value records that the logo file was missing, so
	 * the file check is not repeated.
	 */
	private Map<Integer, Bitmap> mLogoList = null;
	private TextView mEPGShort = null;

	private int mResetCount = Const.TEN_SECOND;
	private IptvApplication app;
	private LinkEntity mCurrentLink;

	/**
	 * Any message reaching this handler counts as the idle timeout; only message 0 is ever sent,
	 * by busy.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (onIdleListener != null) {
				onIdleListener.OnIdle();
			}
		}
	};

	public void setOnIdleListener(OnIdleListener onIdleListener) {
		this.onIdleListener = onIdleListener;
	}

	public ProgramInfoBar(Context context) {
		super(context);
		mContext = context;
	}

	public ProgramInfoBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!this.isInEditMode()) {
			init();
		}
	}

	private void init() {
		app = (IptvApplication) mContext.getApplicationContext();
		mLogo = (ImageView) findViewById(R.id.control_logo);
		mProgramInfo = (TextSwitcher) findViewById(R.id.control_programinfo);
		mEPGShort = (TextView) findViewById(R.id.epg_short);

		mProgramInfo.setInAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.slide_in_right_3s));
		mProgramInfo.setOutAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.slide_out_left));
		mProgramInfo.setFactory(new BaseTextSwitcherFactory());

		mLogoList = new HashMap<Integer, Bitmap>();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops a pending timeout so OnIdle is not called after the bar leaves the window.
		mHandler.removeMessages(0, null);
	}

	class BaseTextSwitcherFactory implements android.widget.ViewSwitcher.ViewFactory {

		@Override
		public View makeView() {

			// The TextSwitcher calls this for each of its child views; text size is read in
			// pixels, so the dimension is not scaled again.
			TextView t = new TextView(mContext);
			t.setGravity(Gravity.TOP | Gravity.LEFT);
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
					.getDimension(R.dimen.program_info));
			return t;
		}

	}

	public void Show(LinkEntity linkEntity) {
		// Restarts the idle timer on every show, so the bar stays up for a full delay after each
		// channel change.
		busy();
		setVisibility(View.VISIBLE);
		mCurrentLink = linkEntity;
		// Logo
		if (app.display_Logo) {
			if (linkEntity != null) {
				if (mLogoList.containsKey(linkEntity.getId())) {
					Bitmap temp = mLogoList.get(linkEntity.getId());
					// A cached null leaves mLogo showing whatever bitmap it had before.
					if (temp != null) {
						mLogo.setImageBitmap(temp);
					}
				} else {
					String logoPath = IptvApplication.gTV_LogoPath
							+ linkEntity.getLogoRes();
					if (FileHelper.fileIsExists(logoPath)) {
						Bitmap temp = BitmapFactory.decodeFile(logoPath);
						mLogo.setImageBitmap(temp);
						mLogoList.put(linkEntity.getId(), temp);
					} else {
						// Marks the id as having no logo; clearing with resetLogo is the only way
						// to retry the file.
						mLogoList.put(linkEntity.getId(), null);
					}
				}
			}
			mLogo.setVisibility(View.VISIBLE);
		} else {
			mLogo.setVisibility(View.GONE);
		}

		// A null link shows the no_channel string, and the logo is left unchanged.
		if (linkEntity != null)
			mProgramInfo.setText(linkEntity.getDisplayName());
		else
			mProgramInfo.setText(mContext.getResources().getString(
					R.string.no_channel));

	}

	public void setShortEPG(String content) {
		mEPGShort.setText(content);
	}

	public void busy() {
		// Removing before sending keeps at most one pending timeout, so repeated calls push the
		// idle moment back rather than firing several times.
		mHandler.removeMessages(0, null);
		mHandler.sendEmptyMessageDelayed(0, mResetCount);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key counts as activity and is consumed here.
		busy();
		return true;
	}

	public void Hide() {
		setVisibility(View.INVISIBLE);
	}

	public void resetLogo() {
		mLogoList.clear();
	}
}
