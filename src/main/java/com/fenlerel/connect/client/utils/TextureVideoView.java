/*
 * Plays a video from a path or an asset into this view's texture surface. Playback starts only
 * when a source is set, the player is prepared and the surface is available, whichever happens
 * last. startPlayback records the request, and the prepared and surface-available callbacks retry
 * it. Optional cues, each a start time and a point, re-centre the view on that point once playback
 * reaches their time; they are checked on every new frame and on each video size change. Detaching
 * releases the player, and attaching again creates a fresh one, but a source must then be set
 * again.
 */
package com.fenlerel.connect.client.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import app.util.MatrixUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener{

    private MediaPlayer      mediaPlayer;
    private MediaPlayerListener     playerListener;
    private VideoSizeListener       sizeListener;
    private float                   videoWidth;
    private float                   videoHeight;
    private List<Cue> cues = new ArrayList<>();
    private int                     cueIndex;
    private boolean                 surfaceReady;
    private boolean                 prepared;
    private boolean                 sourceSet;
    /**
     * Set by startPlayback even when the player is not ready yet, so the prepared or surface
     * callbacks can start playback later.
     */
    private boolean					playRequested;
    private PlaybackState			state;


    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Applies at most one cue per call; the next cue fires once the player position reaches its
     * start time. Example: with cues at 0 and 1000 ms and the position at 1200, one frame applies
     * cue 0 and the next frame applies cue 1.
     */
    private void advanceCues(){

        if (cueIndex >= cues.size())
            return;

        Cue cue = cues.get(cueIndex);

        if (cue.startTime > getPosition())
            return;

        cueIndex++;

        setCenter(cue.position);
    }

    /**
     * Reuses an existing player by resetting it to idle. sourceSet is left unchanged here; it is
     * set again only by a successful setDataSource.
     */
    private void resetPlayer(){

        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        else
            mediaPlayer.reset();

        prepared = false;
        playRequested = false;
        state = PlaybackState.UNINITIALIZED;
    }

    private void init() {

        resetPlayer();

        setSurfaceTextureListener(this);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mediaPlayer == null)
            resetPlayer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Clearing these flags means startPlayback does nothing until a new source is set.
        sourceSet = false;
        prepared = false;
        playRequested = false;
    }

    private void attachListeners(){

        try {

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                    videoWidth = width;
                    videoHeight = height;

                    if (sizeListener != null)
                        sizeListener.onVideoSizeChanged(TextureVideoView.this, videoWidth, videoHeight);

                    checkCues();
                }

            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    state = PlaybackState.END;

                    if (playerListener != null)
                        playerListener.onCompletion();
                }
            });

            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {

                    prepared = true;

                    // Starts playback here if startPlayback was called before preparation finished
                    // and the surface is already ready.
                    if (playRequested && surfaceReady) {
                        startPlayback();
                    }

                    if (playerListener != null)
                        playerListener.onPrepared();
                }
            });


        } catch (IllegalArgumentException e) {
            e.getMessage();
        } catch (SecurityException e) {
            e.getMessage();
        } catch (IllegalStateException e) {
            e.toString();
        }
    }

    private void checkCues() {
        advanceCues();
    }

    /**
     * Combines the view-to-fitted-rectangle transform with a video-to-view mapping to find where
     * the cue point falls in the view. It then adds a translation that moves that point to the
     * view centre and applies the result as the texture transform. The video size comes from the
     * size-change callback and is 0 before it.
     */
    private void setCenter(PointF center) {

        RectF vb = new RectF(0, 0, getWidth(), getHeight());
        RectF cb = MatrixUtils.fitRect(vb, getVideoWidth(), getVideoHeight());
        Matrix t = MatrixUtils.rectsToMatrix(vb, cb);

        RectF sb = new RectF(0, 0, getVideoWidth(), getVideoHeight());
        Matrix m = MatrixUtils.rectsToMatrix(sb, vb);

        m = MatrixUtils.concat(m, t);

        PointF pt = MatrixUtils.mapPoint(center, m);

        m = MatrixUtils.pointsToMatrix(pt.x, pt.y, getWidth() / 2, getHeight() / 2);

        m = MatrixUtils.concat(t, m);

        this.setTransform(m);
    }

    /**
     * This and getPosition need a live player; after detach the player is null and they throw.
     */
    public int getDuration(){
        return mediaPlayer.getDuration();
    }

    protected int getPosition(){
        return mediaPlayer.getCurrentPosition();
    }

    public float getVideoHeight() {
        return videoHeight;
    }

    public float getVideoWidth() {
        return videoWidth;
    }

    /**
     * Cues are appended, not sorted, and are consumed in list order. Add them in ascending start
     * time, since a cue with an earlier time still waits for every cue before it.
     */
    public boolean addCue(int startTime, PointF position) {

        return cues.add(new Cue(startTime, position));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // The player renders into a Surface wrapping this view's texture. If a source, a play
        // request and preparation are all already in place, playback starts now.
        Surface varSurface = new Surface(surface);
        mediaPlayer.setSurface(varSurface);

        surfaceReady = true;

        if (sourceSet && playRequested && prepared){
            startPlayback();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        // Returning false tells the view not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Runs once per new frame, so cues are checked at the frame rate.
        advanceCues();
    }


    /**
     * Without a source the request is dropped; otherwise it is remembered and playback begins once
     * the player is prepared and the surface is ready. From PAUSE playback resumes in place, from
     * END or STOP it seeks to 0 first, and from UNINITIALIZED it starts from the beginning.
     */
    public void startPlayback() {

        if (!sourceSet)
            return;

        playRequested = true;

        if (!prepared)
            return;

        if (!surfaceReady)
            return;

        if (state == PlaybackState.PLAY)
            return;
        else if (state == PlaybackState.PAUSE) {
            state = PlaybackState.PLAY;
            mediaPlayer.start();
            return;
        } else if (state == PlaybackState.END || state == PlaybackState.STOP) {
            state = PlaybackState.PLAY;
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            return;
        }

        state = PlaybackState.PLAY;
        mediaPlayer.start();
    }

    public void setDataSource(String path){
        // Resetting first returns the player to idle so a new source can be set, and clears any
        // pending play request. Preparation then starts asynchronously in attachListeners.
        resetPlayer();

        try {
            mediaPlayer.setDataSource(path);
            sourceSet = true;

            attachListeners();

        } catch (IOException e) {
            e.getMessage();
        }
    }

    public void setDataSource(AssetFileDescriptor assetFileDescriptor){
        resetPlayer();

        try{
            long start = assetFileDescriptor.getStartOffset();
            // Despite its name, end holds the byte length counted from the start offset, which is
            // what the third argument of setDataSource takes.
            long end = assetFileDescriptor.getLength();
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), start, end);

            sourceSet = true;

            attachListeners();
        }catch(IOException e){
            e.getMessage();
        }
    }

    public void setLooping(boolean looping){
        mediaPlayer.setLooping(looping);
    }

    public void setMediaPlayerListener(MediaPlayerListener listener) {
        this.playerListener = listener;
    }

    public void setVideoSizeListener(final VideoSizeListener listener) {
        this.sizeListener = listener;
    }

    public interface MediaPlayerListener{

        public void onPrepared();
        public void onCompletion();
    }

    public interface VideoSizeListener {
        public void onVideoSizeChanged(TextureVideoView view, float videoWidth, float videoHeight);
    }

    private static class Cue {

        protected int      startTime;
        protected PointF   position;


        public Cue(int startTime, PointF position) {

            this.startTime = startTime;
            this.position  = position;
        }
    }

    public enum PlaybackState {
        UNINITIALIZED,
        PLAY,
        STOP,
        PAUSE,
        END
    }
}
