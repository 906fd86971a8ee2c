/*
 * Stand-in for the ijkplayer library's native player (tv.danmaku.ijk.media.player.IjkMediaPlayer):
 * no native code and no audio output. IjkVideoView reads the stream itself.
 */
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer implements IMediaPlayer {

    /** There are no native libraries to load; the loader argument is unused. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /** Native profiling is not available. */
    public static void native_profileBegin(String libName) {
    }

    /**
     * Does nothing, unlike the library's native call.
     */
    public static void native_profileEnd() {
    }

    /** Nothing is played aloud, so there is no volume to set. */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
    }
}
