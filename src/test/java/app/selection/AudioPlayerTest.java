/*
 * Encodes short sine-tone clips in memory as Ogg Speex and Ogg Opus and plays them through
 * AudioPlayer.playAudio. A listener registered with the shadow AudioTrack in setUp, and removed in
 * tearDown, collects every byte written to it. The callback wraps LoadingIndicator's progress
 * callback and counts down a latch on onFailure, which is how the tests see playback end, before
 * they check the button and progress views. Expected byte counts are samples times 2 for 16-bit
 * mono PCM.
 */
package app.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusInfo;
import org.gagravarr.opus.OpusTags;
import org.gagravarr.speex.SpeexAudioData;
import org.gagravarr.speex.SpeexFile;
import org.gagravarr.speex.SpeexInfo;
import org.gagravarr.speex.SpeexTags;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

/** Embedded audio (media type 2 = Ogg Speex, 3 = Ogg Opus) played as HomeFragment plays it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Writes go under played's lock because audio data may arrive on a thread other than the one
     * reading played().
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };
    private Activity activity;
    private View button;
    private ProgressBar progress;
    /**
     * A single count, released only by the callback's onFailure.
     */
    private final CountDownLatch finished = new CountDownLatch(1);

    @Before
    public void setUp() {
        ShadowAudioTrack.addAudioDataListener(sink);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        button = new View(activity);
        progress = new ProgressBar(activity);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(sink);
    }

    /** The app's callback for the audio button, which also counts down when playback ends. */
    private LoadCallback callback() {
        // The app's own progress handling for this button and bar; every callback is forwarded to
        // it.
        final LoadCallback shown = LoadingIndicator.showProgress(activity, button, progress, true);
        return new LoadCallback() {
            public void onSuccess() {
                shown.onSuccess();
            }

            public void onFailure() {
                shown.onFailure();
                // Counting down after forwarding lets the tests wait for the end of playback.
                finished.countDown();
            }

            public void onCancel() {
                shown.onCancel();
            }
        };
    }

    private static short[] tone(int rate, int samples) {
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine of amplitude 8000, well inside the short range. At rate 8000 and i = 5
            // the angle is 2π·0.275 ≈ 1.728 rad, and 8000·0.9877 is cast down to 7901.
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
        }
        return pcm;
    }

    /** 20 narrowband frames of 160 samples at 8 kHz, one frame a packet. */
    private static byte[] speex() throws Exception {
        SpeexEncoder encoder = new SpeexEncoder();
        // Mode 0 at 8000 Hz mono, matching the SpeexInfo header written below.
        encoder.init(0, 8, 8000, 1);
        SpeexInfo info = new SpeexInfo();
        info.setMode(0);
        info.setRate(8000);
        info.setNumChannels(1);
        info.setFrameSize(160);
        info.setFramesPerPacket(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SpeexFile file = new SpeexFile(out, info, new SpeexTags());
        short[] pcm = tone(8000, 20 * 160);
        byte[] packet = new byte[200];
        for (int frame = 0; frame < 20; frame++) {
            encoder.processData(pcm, frame * 160, 160);
            // getProcessedData returns the encoded length, and the packet is trimmed to it from
            // the 200-byte buffer.
            int size = encoder.getProcessedData(packet, 0);
            SpeexAudioData data = new SpeexAudioData(Arrays.copyOf(packet, size));
            // The granule position counts samples up to the end of the frame: 160 after frame 0
            // and 3200 after frame 19.
            data.setGranulePosition((frame + 1) * 160L);
            file.writeAudioData(data);
        }
        file.close();
        return out.toByteArray();
    }

    /** 10 frames of 20 ms at 48 kHz, mono, with a pre-skip of 312 samples. */
    private static byte[] opus() throws Exception {
        // Mono at 48 kHz, where 960 samples make one 20 ms frame.
        OpusEncoder encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        OpusInfo info = new OpusInfo();
        info.setNumChannels(1);
        info.setSampleRate(48000);
        // The player drops these 312 leading samples, which is why the Opus test expects fewer
        // bytes than were encoded.
        info.setPreSkip(312);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OpusFile file = new OpusFile(out, info, new OpusTags());
        short[] pcm = tone(48000, 10 * 960);
        byte[] packet = new byte[1500];
        for (int frame = 0; frame < 10; frame++) {
            int size = encoder.encode(pcm, frame * 960, 960, packet, 0, packet.length);
            OpusAudioData data = new OpusAudioData(Arrays.copyOf(packet, size));
            // Granule positions run from 960 to 9600 over the ten frames.
            data.setGranulePosition((frame + 1) * 960L);
            file.writeAudioData(data);
        }
        file.close();
        return out.toByteArray();
    }

    private byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    private static boolean silent(byte[] pcm) {
        for (byte b : pcm) {
            // Any nonzero byte means something was heard; an empty array counts as silent.
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private File buffer() {
        // The file the Opus path buffers to; the tests check that it is gone after playback.
        return new File(activity.getFilesDir(), "temp/buffer.opus");
    }

    @Test
    public void speexIsPlayedToTheEndBeforeReturning() throws Exception {
        // Speex plays to the end before playAudio returns, so the bytes and the released latch are
        // checked without waiting.
        assertTrue(AudioPlayer.playAudio(activity, 2, new ByteArrayInputStream(speex()), callback()));

        byte[] pcm = played();
        // 20 frames × 160 samples × 2 bytes is 6400 bytes.
        assertEquals(20 * 160 * 2, pcm.length);
        assertFalse(silent(pcm));
        assertEquals(0, finished.getCount());
        // A visible button at full alpha and an invisible progress bar show the indicator back at
        // rest.
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(1.0f, button.getAlpha(), 0);
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void opusIsPlayedFromTheBufferFileAndItsEndIsHeard() throws Exception {
        assertTrue(AudioPlayer.playAudio(activity, 3, new ByteArrayInputStream(opus()), callback()));

        // Opus plays after playAudio returns, so the test waits up to 10 seconds for the latch.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        byte[] pcm = played();
        // (9600 − 312) samples × 2 bytes is 18576 bytes.
        assertEquals((10 * 960 - 312) * 2, pcm.length);
        assertFalse(silent(pcm));
        assertFalse(buffer().exists());
        assertEquals(1.0f, button.getAlpha(), 0);
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void streamsThatAreNotAudioPlayNothing() throws Exception {
        byte[] text = "cat: a pet".getBytes("UTF-8");

        // Text under type 3 is still accepted, ends through the callback, and leaves no buffer
        // file behind.
        assertTrue(AudioPlayer.playAudio(activity, 3, new ByteArrayInputStream(text), callback()));
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertFalse(buffer().exists());
        // Type 2 is accepted even with a null callback, while type 1 is refused.
        assertTrue(AudioPlayer.playAudio(activity, 2, new ByteArrayInputStream(text), null));
        assertFalse(AudioPlayer.playAudio(activity, 1, new ByteArrayInputStream(text), null));
        // Neither stream wrote any sample.
        assertEquals(0, played().length);
    }
}
