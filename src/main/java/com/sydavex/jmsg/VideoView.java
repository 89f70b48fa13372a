/*
 * Plays one video from an asset descriptor on a surface and tells a listener when it ends.
 * setVideo must come before the window system creates the surface, because surfaceCreated is what
 * attaches, prepares and starts the player. The completion callback then releases the player and
 * calls onVideoFinish.
 */
package com.sydavex.jmsg;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

//播放视频的View，播放结束后通知监听者
public class VideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

    public interface OnFinishListener {
        void onVideoFinish();
    }

    private OnFinishListener onFinishListener;
    private MediaPlayer player;

    public VideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.onFinishListener = listener;
    }

    public void setVideo(AssetFileDescriptor afd) throws IOException {
        // Each call makes a new player; the descriptor is closed here once its range has been
        // handed to the player.
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
    }

    // Playback starts once the window system has created the surface to draw on.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without a video set, creating the surface does nothing, and no later call starts
        // playback.
        if (player == null) {
            return;
        }
        try {
            player.setDisplay(holder);
            player.prepare();
            player.start();
        } catch (IOException e) {
            // A failed prepare is only logged, so the finish listener is never called for this
            // video.
            Log.e("VideoView", "cannot play video", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        player.release();
        player = null;
        if (onFinishListener != null) {
            onFinishListener.onVideoFinish();
        }
    }
}
