/*
 * A two-pane channel picker that shows categories on one side and that category's channels on the
 * other, with page-up and page-down buttons for the channel list. onFinishInflate looks up the
 * child views by id and wires their listeners, and each touch, key or click stamps activity
 * through busy() so that isIdle() can tell when the bar has gone untouched. setCatagoryAdapter has
 * to run before the category and channel methods, because they read mCatagoryAdapter without
 * checking it. Picking a category swaps the channel list's adapter, and picking a channel updates
 * mCurrentChannel and tells the registered listener. When there is no current channel yet, it is
 * restored from shared preferences by its saved id, or a default channel is chosen.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.adapter.CatagoryAdapter;
import com.brinoren.iptv.standard.adapter.CategoryEntity;
import com.brinoren.iptv.standard.adapter.ChannelAdapter;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.utils.Const;

import java.util.List;
import java.util.Map;

public class ChannelListBar extends LinearLayout implements
		GestureDetector.OnGestureListener {

	private ListView mlvCatagory = null;
	private ListView mlvList = null;
	private LinkEntity mCurrentChannel;
	/**
	 * Hide flag that is pushed onto every channel adapter the bar shows, including ones created
	 * later in ClickCatagory.
	 */
	private boolean mIsHide = true;

	private CategoryEntity mCurrentCatagory;
    private IptvApplication app;

	private Context mContext = null;
	private GestureDetector gestureDetector = null;
	private Button mPageUp;
	private Button mPageDown;

	public CatagoryAdapter mCatagoryAdapter = null;
	public ChannelAdapter mChannelAdapter = null;
	/**
	 * Built lazily over the "all" category's link list and reused each time that category is
	 * selected, so its state lasts across category switches.
	 */
	public ChannelAdapter mALLChannelAdapter;
	/**
	 * Time of the last interaction in milliseconds, compared against Const.TEN_SECOND by isIdle.
	 */
	private long lastTimeStamp = 0;

	public ChannelListBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.mContext = context;
	}

	public ChannelListBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public ChannelListBar(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Each child view is looked up by id and wired only if it exists, so a layout without the
	 * paging buttons still works.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
        app = (IptvApplication) mContext.getApplicationContext();

		mlvCatagory = (ListView) findViewById(R.id.channelList_category);
		mlvList = (ListView) findViewById(R.id.channelList_list);
		mPageUp = (Button) findViewById(R.id.channelList_pageup);
		mPageDown = (Button) findViewById(R.id.channelList_pagedown);

		if (mlvCatagory != null) {
			mlvCatagory.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the touch to the ListView's own scrolling and item
					// clicks; the detector only observes the event.
					gestureDetector.onTouchEvent(event);
					busy();
					return false;
				}

			});

			mlvCatagory.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					busy();
					boolean handled = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							// Focus moves right only when the channel list has entries; otherwise
							// the key is not consumed and default focus handling applies.
							if (mlvList.getCount() > 0) {
								mlvList.requestFocusFromTouch();
								handled = true;
							}
							break;
						}
					}
					return handled;
				}
			});
			mlvCatagory
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							ClickCatagory(position);
						}
					});
		}

		if (mlvList != null) {
			mlvList.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					busy();
					return false;
				}
			});

			mlvList.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					busy();
					return false;
				}
			});
			mlvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					busy();

					// The listener fires only when the clicked row is not where the current
					// channel sits, so clicking the channel already selected does nothing beyond
					// marking activity.
					if (mChannelAdapter.indexOf(mCurrentChannel) != position) {
						mCurrentChannel = mChannelAdapter.setCurrent(position);
						if (onChannelSelectedListener != null) {
							onChannelSelectedListener.OnChannelSelected(
									mCurrentChannel, position);
						}

					}
				}
			});
		}

		if (mPageUp != null) {
			mPageUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The list must have focus to page, so it takes focus, receives a synthetic
					// down and up PAGE_UP pair through onKeyUp, and then focus goes back to the
					// button.
					mlvList.requestFocusFromTouch();
					mlvList.onKeyUp(KeyEvent.KEYCODE_PAGE_UP, new KeyEvent(
							KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP));
					mlvList.onKeyUp(KeyEvent.KEYCODE_PAGE_UP, new KeyEvent(
							KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_UP));
					mPageUp.requestFocusFromTouch();
					busy();
				}
			});
		}

		if (mPageDown != null) {
			mPageDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mlvList.requestFocusFromTouch();
					mlvList.onKeyUp(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(
							KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
					mlvList.onKeyUp(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(
							KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_DOWN));
					mPageDown.requestFocusFromTouch();
					busy();

				}
			});
		}

		// Created last, after all listeners are set; the touch listeners above dereference it when
		// events arrive, so they rely on inflation having finished.
		gestureDetector = new GestureDetector(mContext, this);
		lastTimeStamp = System.currentTimeMillis();

	}

	public ListView getList() {
		return mlvList;
	}

	public ListView getCatagory() {
		return mlvCatagory;
	}

	public void busy() {
		this.lastTimeStamp = System.currentTimeMillis();
	}

	public boolean isIdle() {
		// True once more than Const.TEN_SECOND milliseconds have passed since the last busy() call
		// or since inflation.
		return System.currentTimeMillis() - lastTimeStamp > Const.TEN_SECOND;
	}

	/**
	 * Sizes the category column to its widest name: the measured width starts at a floor of 10,
	 * and then 20% is added. Returns the adapter's "all" category.
	 */
	public CategoryEntity setCatagoryAdapter(CatagoryAdapter adapter) {
		mCatagoryAdapter = adapter;
		mlvCatagory.setAdapter(adapter);
		Paint mPaint = new Paint();
		mPaint.setTextSize(mContext.getResources().getDimension(R.dimen.category_text));
		float width = 10;
		for (int i = 0; i < adapter.getCount(); i++) {
			CategoryEntity column = (CategoryEntity) adapter.getItem(i);
			width = Math.max(width,
					mPaint.measureText(column.getDisplayName(), 0, column
							.getDisplayName().length()));
 		}
		LayoutParams lp = (LayoutParams) mlvCatagory.getLayoutParams();
		// The cast applies to width before the multiply, so a widest name of 150.7 px gives 150 *
		// 6 / 5 = 180 px.
		lp.width = (int) width * 6 / 5;
		mlvCatagory.setLayoutParams(lp);
		return mCatagoryAdapter.getAll();
	}

	public void setCatagory(CategoryEntity column) {
		// Shows the given category's channels but, unlike ClickCatagory, leaves mCurrentCatagory
		// unchanged.
		setListAdapter(new ChannelAdapter(mContext, column.getLinkList()));
	}

	public void appendChannel(List<LinkEntity> list) {

		// The new channels join the "all" category's link list, which getAllChannelAdapter and
		// getCurrentChannel read.
		mCatagoryAdapter.getAll().getLinkList().addAll(list);
	}

	private void setListAdapter(ChannelAdapter adapter) {
		mChannelAdapter = adapter;
		mlvList.setAdapter(adapter);
	}

	public CategoryEntity getCurrentCatagory() {
		if (mCurrentCatagory == null) {
			mCurrentCatagory = mCatagoryAdapter.getAll();
		}

		return mCurrentCatagory;
	}

	public ChannelAdapter getAllChannelAdapter() {
		if (mALLChannelAdapter == null) {
			mALLChannelAdapter = new ChannelAdapter(mContext,mCatagoryAdapter.getAll().getLinkList());
		}
		return mALLChannelAdapter;
	}

	/**
	 * Resolves the current channel lazily. First it looks for the id saved by saveRecoredChannel
	 * among all channels. If that fails, trial users get the first channel of the default category
	 * when it has any; everyone else gets the first of all channels. An empty channel list shows a
	 * toast and returns null.
	 */
	public LinkEntity getCurrentChannel() {
		if (this.mCurrentChannel == null) {

			// In the "hwzb" flavor, category 0 is selected first, which also notifies the category
			// listener.
			if (BuildConfig.FLAVOR.equals("hwzb")) {
				ClickCatagory(0);
			}

			List<LinkEntity> allChannelList = mCatagoryAdapter.getAll()
					.getLinkList();
			if (allChannelList != null&& allChannelList.size() > 0) {
				SharedPreferences fileInfo = mContext.getSharedPreferences(
						"fileInfoRemember", Context.MODE_PRIVATE);
				if (fileInfo != null) {
					int _id = fileInfo.getInt("ChannelId", 0);
					// A saved id of 0 or below, including the default when nothing was saved,
					// counts as no saved channel.
					if (_id > 0) {
						for (int i = 0; i < getAllChannelAdapter().getCount(); i++) {
							LinkEntity item = (LinkEntity) getAllChannelAdapter()
									.getItem(i);
							if (item.getId() == _id) {
								mCurrentChannel = item;
								break;
							}
						}
					}
				}

				// 找不到保存的频道,取第一个频道
				if (this.mCurrentChannel == null) {
					if (app.gUserInfo.getProductInfo().isTrialUser())
					{
						CategoryEntity ce=this.mCatagoryAdapter.getDefault();						
						if (ce.getLinkList().size()>0){
							this.mCurrentChannel = ce.getLinkList().get(0);
						}else{
							this.mCurrentChannel = allChannelList.get(0);
						}
					}else{
						this.mCurrentChannel = allChannelList.get(0);
					}
				}

			} else {
				Toast.makeText(mContext, "Empty channel list", Toast.LENGTH_LONG).show();
			}

		}
		return this.mCurrentChannel;
	}

	public LinkEntity getChannel(int position) {
		// An out-of-range position leaves the current channel unchanged, and that channel is
		// returned.
		if (position >= 0 && position < mChannelAdapter.getCount()) {
			mCurrentChannel = mChannelAdapter.setCurrent(position);
		}
		return this.mCurrentChannel;
	}

	public LinkEntity getChannelById(int id) {
		return mChannelAdapter.getItemById(id);
	}

	public LinkEntity getNextChannel() {
		// Going through getCurrentChannel makes the first step start from the restored or default
		// channel. With no channels there is none, and null is returned.
		if (this.getCurrentChannel() != null)
			this.mCurrentChannel = this.mCurrentChannel.getNext();

		return this.mCurrentChannel;
	}

	/**
	 * Mirrors getNextChannel: the first step starts from the restored or default channel, and null
	 * comes back when there are no channels.
	 */
	public LinkEntity getPreviousChannel() {
		if (this.getCurrentChannel() != null)
			this.mCurrentChannel = this.mCurrentChannel.getPrevious();
		return this.mCurrentChannel;
	}

	/**
	 * Saved under the same file and key that getCurrentChannel reads at startup; commit writes
	 * synchronously.
	 */
	public void saveRecoredChannel(int id) {
		SharedPreferences fileInfo = mContext.getSharedPreferences(
				"fileInfoRemember", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = fileInfo.edit();
		edit.putInt("ChannelId", id);
		edit.commit();
	}

	/**
	 * With channels present, the list gets focus and selects the current channel. When indexOf
	 * gives a negative position, as when that channel is not in the shown category, the selection
	 * falls back to row 0. With no channels, focus goes to the category list.
	 */
	public void setFocused() {
		if (this.mChannelAdapter.getCount() > 0) {
			this.mlvList.requestFocusFromTouch();
			int position = this.mChannelAdapter.indexOf(getCurrentChannel());
			this.mlvList.setSelection(Math.max(position, 0));
			this.mChannelAdapter.notifyDataSetChanged();
		} else {
			this.mlvCatagory.requestFocusFromTouch();
		}
		busy();
	}

	/**
	 * The flag is stored for adapters created later and also set on both existing channel
	 * adapters.
	 */
	public void setHide(boolean isHide) {
		this.mIsHide = isHide;
		if (mALLChannelAdapter != null) {
			mALLChannelAdapter.isHide = isHide;
		}
		if (mChannelAdapter != null) {
			mChannelAdapter.isHide = isHide;
		}
	}

	public interface OnChannelSelectedListener {
		void OnChannelSelected(LinkEntity channel, int position);
	}

	private OnChannelSelectedListener onChannelSelectedListener;

	public void setOnChannelSelectedListener(OnChannelSelectedListener listener) {
		this.onChannelSelectedListener = listener;
	}

	public interface OnCatagoryChangeListener {
		void OnCatagoryChange(int position);
	}

	private OnCatagoryChangeListener onCatagoryChangeListener;

	public void setOnCatagoryChangeListener(OnCatagoryChangeListener listener) {
		this.onCatagoryChangeListener = listener;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e2.getY() - e1.getY() > 100) {
		} else if (e1.getY() - e2.getY() > 100) {
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Copies the count for each id onto the matching item in the all-channel list; items with no
	 * entry keep their old value. Order() then re-sorts that adapter. The loop condition builds
	 * the adapter before the field is read directly.
	 */
	public void setStatistics(Map<Integer, Long> statistics) {
		for (int i = 0; i < getAllChannelAdapter().getCount(); i++) {
			LinkEntity item = (LinkEntity) mALLChannelAdapter.getItem(i);
			if (item != null && statistics != null
					&& statistics.containsKey(item.getId())) {
				item.Statistics = statistics.get(item.getId());
			}
		}

		mALLChannelAdapter.Order();

	}

	/**
	 * The category listener is told first, even when the same category is clicked again. The
	 * channel adapter is replaced only when setCurrent returns a different entity that
	 * isCatagory() accepts. For example, clicking the "all" category reuses the cached all-channel
	 * adapter, while any other category gets a new adapter over its own links.
	 */
	public void ClickCatagory(int position) {
		if (onCatagoryChangeListener != null) {
			onCatagoryChangeListener.OnCatagoryChange(position);
		}
		CategoryEntity ce = mCurrentCatagory;
		mCurrentCatagory = mCatagoryAdapter.setCurrent(position);
		if (ce != mCurrentCatagory) {
			if (mCurrentCatagory.isCatagory()) {
				if (mCatagoryAdapter.isAll(mCurrentCatagory)) {
					mChannelAdapter = getAllChannelAdapter();
				} else {
					mChannelAdapter = new ChannelAdapter(mContext,
							mCurrentCatagory.getLinkList());
				}
				mChannelAdapter.isHide = mIsHide;
				mlvList.setAdapter(mChannelAdapter);
			}
		}

	}
}
