/*
 * Plays an audio stream according to its type code. Type 2 is passed to
 * SpeexUtils.createAudioTrack. Type 3 is written to temp/buffer.opus under the app's files
 * directory and then played through the shared OpusPlaybackManager. Any other type does nothing.
 * The LoadCallback is signalled in a fixed order: onCancel just before playback, then onFailure
 * when it ends (right after the Speex call, or from the Opus listener once the temp file is
 * deleted). onSuccess is sent only when Opus playback is already running.
 */
package app.selection;

import android.content.Context;

import com.fenlerel.ixbeto.SpeexUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import audio.OpusPlaybackManager;
import audio.PlaybackListener;

public class AudioPlayer {

    /**
     * Creates the temp directory if it is missing and overwrites buffer.opus with the whole
     * stream. Any exception is printed and swallowed, so playAudio goes on to play whatever file
     * is there.
     */
    private static void saveToTempFile(Context context, InputStream inputStream) {
        File dirFile = new File(context.getFilesDir(), "temp");

        if (!dirFile.exists()) {
            dirFile.mkdir();
        }

        try {
            File file = new File(dirFile, "buffer.opus");
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            StreamUtils2.copyStream(inputStream, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes only buffer.opus and leaves the temp directory in place for the next save.
     */
    private static void deleteTempFile(Context context) {
        File dirFile = new File(context.getFilesDir(), "temp");
        if (dirFile.exists()) {
            try {
                File file = new File(dirFile, "buffer.opus");
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    public static boolean playAudio(final Context context, int audioType, InputStream audio,
                                    final LoadCallback callback) {

        // Stays true for both handled types, whatever happens during playback, so false means only
        // that the type code was not recognised.
        boolean isLoading = true;

        switch (audioType) {
            // Speex audio
            case 2:
                if (callback != null) {
                    callback.onCancel();
                }
                SpeexUtils.createAudioTrack(audio);
                if (callback != null) {
                    callback.onFailure();
                }
                break;

            // Opus audio, played from a temporary file
            case 3:
                // If a clip is already playing, the new stream is never read and the callback gets
                // onSuccess instead of a second playback starting.
                if (!OpusPlaybackManager.getInstance().isPlaying()) {
                    saveToTempFile(context, audio);

                    // Must name the same directory and file that saveToTempFile writes.
                    String path = context.getFilesDir() + "/temp/buffer.opus";
                    if (callback != null) {
                        callback.onCancel();
                    }

                    // The listener is set on the shared manager before play starts, so the end of
                    // this clip deletes the file and then signals onFailure.
                    OpusPlaybackManager.getInstance().setListener(new PlaybackListener() {
                        @Override
                        public void onPlaybackFinished() {
                            deleteTempFile(context);
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
                    OpusPlaybackManager.getInstance().play(path);
                } else {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
                break;

            default:
                isLoading = false;
                break;
        }
        return isLoading;
    }

}
