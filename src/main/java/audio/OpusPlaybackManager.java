/*
 * play starts a new worker thread for each file and interrupts the one before it. The worker
 * decodes packet by packet with Concentus into a streaming AudioTrack, waits for the track to play
 * out, then releases it. The worker field, guarded by the object lock, marks which thread is
 * current, so only the latest playback clears playing and calls the listener.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusInfo;

import java.io.FileInputStream;

import io.github.jaredmdobson.concentus.OpusDecoder;

/**
 * Plays one Ogg Opus file at a time on a worker thread, decoded to 16-bit PCM and written to an
 * AudioTrack. The listener is told when the playback ends, also when the file can't be played.
 */
public class OpusPlaybackManager {

    private static final int SAMPLE_RATE = 48000;
    private static final int MAX_FRAME_SIZE = 5760; // 120 ms at 48 kHz

    private static OpusPlaybackManager instance;

    /**
     * Volatile, so isPlaying on other threads sees the worker's updates.
     */
    private volatile boolean playing;
    private volatile PlaybackListener listener;
    private Thread worker;

    public static synchronized OpusPlaybackManager getInstance() {
        if (instance == null) {
            instance = new OpusPlaybackManager();
        }
        return instance;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public synchronized void play(final String path) {
        // Set before the thread starts, so isPlaying is true at once.
        playing = true;
        if (worker != null) {
            // The old worker stops at its next packet check or sleep; because it is no longer
            // current, it neither clears playing nor calls the listener.
            worker.interrupt();
        }
        worker = new Thread(new Runnable() {
            public void run() {
                try {
                    decode(path);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    boolean current;
                    synchronized (OpusPlaybackManager.this) {
                        // The test and the reset run under the lock, so play cannot swap in a new
                        // worker between them.
                        current = worker == Thread.currentThread();
                        if (current) {
                            playing = false;
                            worker = null;
                        }
                    }
                    // The listener runs outside the lock, on the worker thread.
                    PlaybackListener l = listener;
                    if (current && l != null) {
                        l.onPlaybackFinished();
                    }
                }
            }
        }, "OpusPlayback");
        worker.start();
    }

    private static void decode(String path) throws Exception {
        AudioTrack track = null;
        try (FileInputStream in = new FileInputStream(path)) {
            OpusFile file = new OpusFile(new OggFile(in));
            OpusInfo info = file.getInfo();
            int channels = info.getNumChannels();
            OpusDecoder decoder = new OpusDecoder(SAMPLE_RATE, channels);
            // Any channel count other than 1 is played as stereo.
            int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, config, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, config,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            track.play();

            // Room for the longest frame of 16-bit samples: 5760 x 2 channels x 2 bytes is 23040
            // bytes for stereo.
            byte[] pcm = new byte[MAX_FRAME_SIZE * channels * 2];
            // The first pre-skip samples only prime the decoder and are not played.
            int skip = info.getPreSkip() * channels * 2;
            int frames = 0;
            OpusAudioData packet;
            while (!Thread.currentThread().isInterrupted()
                    && (packet = file.getNextAudioPacket()) != null) {
                byte[] data = packet.getData();
                int samples = decoder.decode(data, 0, data.length, pcm, 0, MAX_FRAME_SIZE, false);
                int bytes = samples * channels * 2;
                // For stereo with a pre-skip of 312, skip is 1248 bytes; a 960-sample packet gives
                // 3840 bytes, so 2592 bytes are written from offset 1248 and skip drops to 0.
                int from = Math.min(skip, bytes);
                skip -= from;
                track.write(pcm, from, bytes - from);
                // Counts the sample frames actually written: 2592 / 4 = 648 in that example.
                frames += (bytes - from) / (channels * 2);
            }
            // write returns once the data is buffered, so this waits until the head has played
            // every written frame; stopping earlier would cut off the end.
            while (track.getPlaybackHeadPosition() < frames) {
                Thread.sleep(20);
            }
            track.stop();
        } finally {
            if (track != null) {
                // Released on every path, including decode errors and interrupts.
                track.release();
            }
        }
    }
}
