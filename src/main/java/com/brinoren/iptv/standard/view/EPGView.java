/*
 * A list view of programme-guide entries for one channel that also tells a listener the current
 * and next programme text. refreshEPG picks one of three paths: a channel already known to have no
 * guide is reported as null, a channel the adapter already holds is reported from the adapter, and
 * any other channel is fetched through an AwaitTask. Each fetched reply either fills the adapter
 * and attaches it, or blacklists the channel. Horizontal flings are read by a gesture detector
 * that calls MoveNext or MovePrevious.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.adapter.EPGAdapter;
import com.brinoren.iptv.standard.adapter.EPGEntity;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.AwaitTask;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class EPGView extends ListView {
    private static final int IDLE = 101;

    private IptvApplication app;
    public Context mContext;
    private GestureDetector gestureDetector;
    private View view;
    private EPGAdapter mEPGAdapter;
    private OnEPGChangedListener onEPGChangedListener;
    /**
     * Ids of channels whose fetch came back null or empty; nothing in this class removes an entry,
     * so these channels are not fetched again.
     */
    private List<Integer> mBlackList;
    private int mCurrentId;
    private LayoutInflater mInflater;
    private int TODAY = 0;
    private int YESTERDAY = -1;
    private int TOMORROW = 1;
    private int mCurrentDate = TODAY;
    /**
     * Filled with the channel id, month (1 to 12) and day of month, joined with no separator:
     * channel 7 on March 5 gives ".../epg/7.txt?date=35".
     */
    private String EPGPattern = "http://epg.example:8010" + "/epg/%s.txt?date=%s%s";
    /**
     * A fling must travel more than 50 pixels horizontally, at a speed above 0, to count.
     */
    private int verticalMinDistance = 50;
    private int minVelocity = 0;

    public interface OnEPGChangedListener {
        void OnEPGChanged(String result);
    }

    public void setOnEPGChangedListener(OnEPGChangedListener onEPGChangedListener) {
        this.onEPGChangedListener = onEPGChangedListener;
    }

    /**
     * This constructor always runs init, while the attribute constructor skips it in the layout
     * editor.
     */
    public EPGView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public EPGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        if (!isInEditMode()) {
            init();
        }
    }

    private void init() {
        app = ((IptvApplication) mContext.getApplicationContext());
        mBlackList = new LinkedList<Integer>();
        mEPGAdapter = new EPGAdapter(mContext);
        InitGesture();
    }

    /**
     * Called after each successful fetch, so the list shows entries only once some guide data has
     * arrived.
     */
    public void showEPGList() {
        this.setAdapter(mEPGAdapter);
    }

    public void refreshEPG(LinkEntity entity) {
        mCurrentId = entity.getId();
        // A blacklisted channel is answered as a failed fetch, without fetching again. Otherwise
        // nothing is done when display_EPG is off. If the adapter already holds this channel,
        // setCurrent returns true and no fetch is made.
        if (mBlackList.contains(mCurrentId)) {
            hideEPG();
            if (onEPGChangedListener != null)
                onEPGChangedListener.OnEPGChanged(null);
        } else if (app.display_EPG) {
            if (!mEPGAdapter.setCurrent(mCurrentId)) {
                GetTvEPG(entity);
            } else {
                setCurrentEpgInfo();
            }
        }
    }

    /**
     * The view is made visible first; refreshEPG may hide it again if the channel has no guide.
     */
    public void showEPG(LinkEntity entity) {
        setVisibility(View.VISIBLE);
        refreshEPG(entity);
    }

    public void hideEPG() {
        setVisibility(View.GONE);
    }

    /**
     * The URL is built from the channel id and today's date when the task runs, and the zipped
     * content is read; the resulting string goes to onPost.
     */
    private void GetTvEPG(final LinkEntity entity) {
        (new AwaitTask<String>(new AwaitTask.ParseCallBack<String>() {

            @Override
            public String onParse() {
                Date date = new Date(System.currentTimeMillis());
                String url = String.format(EPGPattern, entity.getId(),
                        date.getMonth() + 1, date.getDate());
                return NetHelper.getZipFileContent(url);
            }
        }, new AwaitTask.PostCallBack<String>() {

            @Override
            public void onPost(String result) {
                if (result == null || result.equals("")) {
                    // A null or empty reply blacklists the fetched channel, hides the view and
                    // reports null to the listener.
                    mBlackList.add(entity.getId());
                    hideEPG();
                    if (onEPGChangedListener != null)
                        onEPGChangedListener.OnEPGChanged(null);
                } else {
                    // The adapter takes the text, the adapter is attached, and then the current
                    // and next entries are reported.
                    mEPGAdapter.setEPG(entity, result);
                    showEPGList();
                    setCurrentEpgInfo();
                }
            }
        })).execute();
    }

    /**
     * Reports the current entry's text, a newline, and then the next entry's text, or nothing
     * after the newline if there is no next entry. With no current entry the view is hidden and
     * null is reported. An exception while building the text is caught and nothing is reported.
     */
    private void setCurrentEpgInfo() {
        EPGEntity current = mEPGAdapter.getCurrentEPG();
        try {
            if (current != null) {
                if (onEPGChangedListener != null)
                    onEPGChangedListener.OnEPGChanged(current.getContent()
                            + "\n"
                            + (current.mNext != null ? current.mNext
                            .getContent() : ""));
            } else {
                setVisibility(View.GONE);
                if (onEPGChangedListener != null)
                    onEPGChangedListener.OnEPGChanged(null);
            }
        } catch (Exception e) {
        }
    }

    private void MoveNext() {

    }

    private void MovePrevious() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent is not called, so the result is only whatever the gesture detector
        // returns.
        if (gestureDetector != null) {
            if (gestureDetector.onTouchEvent(event))
                return true;
        }
        return false;
    }

    private void InitGesture() {
        gestureDetector = new GestureDetector(mContext,
                new GestureDetector.OnGestureListener() {

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {
                        // Start x minus end x above 50 is a leftward fling and calls MovePrevious:
                        // 300 to 200 is 100. An end x more than 50 past the start calls MoveNext.
                        if (e1.getX() - e2.getX() > verticalMinDistance
                                && Math.abs(velocityX) > minVelocity) {
                            MovePrevious();
                        } else if (e2.getX() - e1.getX() > verticalMinDistance
                                && Math.abs(velocityX) > minVelocity) {
                            MoveNext();
                        }
                        return false;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }
                });
    }
}
