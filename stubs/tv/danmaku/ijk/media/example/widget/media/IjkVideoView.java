/*
 * Stand-in for ijkplayer's IjkVideoView widget (not served by a registry): Android's VideoView,
 * passing its error and info events on to the ijkplayer listeners.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends VideoView {

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in always fits the video into the view, as VideoView does. */
    public void setAspectRatio(int aspectRatio) {
    }

    public void release(boolean clearTargetState) {
        stopPlayback();
    }

    public void setOnErrorListener(final IMediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(null, what, extra);
            }
        });
    }

    public void setOnInfoListener(final IMediaPlayer.OnInfoListener listener) {
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return listener.onInfo(null, what, extra);
            }
        });
    }
}
