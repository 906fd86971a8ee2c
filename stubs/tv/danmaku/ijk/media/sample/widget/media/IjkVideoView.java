/*
 * Stand-in for the ijkplayer sample's video view (tv.danmaku.ijk.media.sample.widget.media.IjkVideoView):
 * a plain FrameLayout that draws no picture. It opens the address, reports prepared once bytes
 * arrive (or an error when none do) on the UI thread, and then reads the stream while playing.
 */
package tv.danmaku.ijk.media.sample.widget.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoView extends FrameLayout {

    private static final int ASPECT_MODES = 6;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IjkMediaPlayer mMediaPlayer;
    // Each open gets a number; a reader whose number is no longer current stops and reports nothing.
    private int mOpenCount = 0;
    private boolean mPrepared = false;
    private boolean mStarted = false;
    private int mAspectMode = 0;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setVideoPath(final String path) {
        stopPlayback();
        final IjkMediaPlayer player = new IjkMediaPlayer();
        mMediaPlayer = player;
        final int open = nextOpen();
        Thread reader = new Thread("IjkVideoView") {
            @Override
            public void run() {
                readStream(path, open, player);
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private synchronized int nextOpen() {
        return ++mOpenCount;
    }

    private synchronized boolean isCurrent(int open) {
        return open == mOpenCount;
    }

    private void readStream(String path, final int open, final IjkMediaPlayer player) {
        URLConnection conn = null;
        try {
            conn = new URL(path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            if (in.read(buf) <= 0) {
                in.close();
                postError(open, player);
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent(open))
                        return;
                    mPrepared = true;
                    if (mOnPreparedListener != null)
                        mOnPreparedListener.onPrepared(player);
                }
            });
            // Playing consumes the stream until it ends or this open is stopped or replaced.
            while (isCurrent(open) && in.read(buf) > 0) {
            }
            in.close();
        } catch (IOException e) {
            postError(open, player);
        } finally {
            if (conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).disconnect();
        }
    }

    private void postError(final int open, final IjkMediaPlayer player) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCurrent(open))
                    return;
                mPrepared = false;
                // The codes are fixed for every failure, unlike the library, which passes the
                // player's own error codes.
                if (mOnErrorListener != null)
                    mOnErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                            MediaPlayer.MEDIA_ERROR_IO);
            }
        });
    }

    /** Plays once prepared; before that it marks the wish to play. */
    public void start() {
        // Only sets a flag; reading began in setVideoPath regardless, whereas the library's view
        // starts its player here once prepared.
        mStarted = true;
    }

    public boolean isPlaying() {
        // Judged from flags alone, so it stays true after the stream ends, unlike the library's
        // view, which also asks the player.
        return mMediaPlayer != null && mPrepared && mStarted;
    }

    /** Cycles the aspect mode; with no picture drawn, nothing else changes. */
    public void toggleAspectRatio() {
        mAspectMode = (mAspectMode + 1) % ASPECT_MODES;
    }

    /** There is no background play service in this stand-in. */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    public void stopPlayback() {
        nextOpen();
        mPrepared = false;
        mStarted = false;
    }

    public void release(boolean clearTargetState) {
        nextOpen();
        mPrepared = false;
        // Drops the reference without releasing a player, where the library's view resets and
        // releases it.
        mMediaPlayer = null;
        if (clearTargetState)
            mStarted = false;
    }

    public void stopBackgroundPlay() {
        // No background play to stop.
    }

    public void enterBackground() {
        // No background play: the stream keeps being read here until stopped.
    }
}
