/*
 * Stand-in for the ijkplayer library's player interface (tv.danmaku.ijk.media.player.IMediaPlayer):
 * only the members that the app calls.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    void setVolume(float leftVolume, float rightVolume);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
