/*
 * Callback contract with a single no-argument method, so an implementation can be a lambda.
 */
package audio;

/**
 * Told by OpusPlaybackManager when a playback ends, whether it played to the end or failed.
 */
public interface PlaybackListener {

    void onPlaybackFinished();

}
