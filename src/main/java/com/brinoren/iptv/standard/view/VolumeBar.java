/*
 * Volume control built in code from a seek bar placed between a minus and a plus icon, tied to the
 * music stream of AudioManager. The seek bar spans zero to the stream's maximum and starts at its
 * current volume. Each progress change, whether dragged or set by increase and decrease, writes
 * the stream volume at once. When a touch drag ends, a separate seek listener also receives the
 * final progress, unless mStatePaused is set.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.brinoren.iptv.standard.R;

/**
 * 音量控制条视图。
 * 
 */
public class VolumeBar extends RelativeLayout implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnSeekCompleteListener {

	public static String TAG = "VolumeBar";
	private AudioManager audioManager = null;

	public interface OnSeekLisener {
		public void onSeekLisener(View v, int progress);
	}

	private OnSeekLisener onSeekLisener;

	/**
	 * mIsSeeking is true only between the start and end of a touch drag; mStatePaused is never set
	 * in this class and, when true, blocks both that flag and the seek callback.
	 */
	public boolean mIsSeeking = false;
	public boolean mStatePaused = false;

	private SeekBar mVolume = null;
	private Context mContext;

	private ImageView mVolumeIncrease = null;
	private ImageView mVolumeDecrease = null;

	public VolumeBar(Context context) {
		super(context);

		mContext = context;
	}

	public VolumeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public VolumeBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mVolume = new SeekBar(mContext);

		mVolumeIncrease = new ImageView(mContext);
		mVolumeDecrease = new ImageView(mContext);
		// Ids of their own, so that the seek bar's rules below can place it between the icons.
		mVolumeDecrease.setId(1);
		mVolumeIncrease.setId(2);

		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		mVolume.setOnSeekBarChangeListener(this);
		mVolume.setFocusable(false);
		
		mVolume.setProgressDrawable(mContext.getResources().getDrawable(
				R.drawable.volume_seekbar_style));
		mVolumeIncrease.setImageResource(R.drawable.volume_max);
		mVolumeDecrease.setImageResource(R.drawable.volume_min);

		mVolumeIncrease.setOnClickListener(this);
		mVolumeDecrease.setOnClickListener(this);
		
		RelativeLayout.LayoutParams lpl = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Pins the plus icon to the right edge; the minus icon is added with default params and
		// sits at the left.
		lpl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, mVolumeDecrease.getId());	
		lp.addRule(RelativeLayout.LEFT_OF, mVolumeIncrease.getId());

		
		this.addView(mVolumeDecrease);
		this.addView(mVolumeIncrease, lpl);
		this.addView(mVolume, lp);
	}	

	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,
			boolean fromUser) {
		if(seekbar == mVolume){
			// fromUser is ignored, so programmatic setProgress also changes the volume; flag 0
			// shows no system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {

		// A drag that starts while paused never marks seeking.
		if (mStatePaused) {
			return;
		}
		mIsSeeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {

		mIsSeeking = false;
		// Reports the progress only once, when the touch is released.
		if (onSeekLisener != null && seekbar != null && !mStatePaused) {
			onSeekLisener.onSeekLisener(seekbar, seekbar.getProgress());
		}
	}

	public void setOnSeekLisener(OnSeekLisener listener) {

		onSeekLisener = listener;
	}
	/**
	 * Steps from the stream's real volume, not the bar's progress: volume 5 gives setProgress(6),
	 * which onProgressChanged writes back; at the maximum the seek bar clamps the value, so
	 * nothing changes.
	 */
	public void increase(){
		if(mVolume != null && mVolume.getVisibility() == View.VISIBLE){
			int temp = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			temp = temp + 1;
			mVolume.setProgress(temp);
		}
	}
	/**
	 * At volume 0 the request becomes -1, which the seek bar clamps to 0.
	 */
	public void decrease(){
		if(mVolume != null && mVolume.getVisibility() == View.VISIBLE){
			int temp = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			temp = temp - 1;
			mVolume.setProgress(temp);
		}
	}

	@Override
	public void onClick(View view) {
		if(view == mVolumeIncrease){
			increase();
		}else if(view == mVolumeDecrease){
			decrease();
		}
	}
}
