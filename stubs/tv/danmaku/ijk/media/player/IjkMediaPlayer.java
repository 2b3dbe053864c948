/*
 * Stand-in for ijkplayer's IjkMediaPlayer (not served by a registry). The stand-in plays through
 * Android's own media player, so there are no native libraries to load.
 */
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer {

    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }
}
