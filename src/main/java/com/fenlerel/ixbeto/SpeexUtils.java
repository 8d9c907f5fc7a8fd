/*
 * Plays an Ogg Speex stream and blocks until it ends. createAudioTrack reads the Ogg packets,
 * decodes each packet's frames to 16-bit PCM, and writes them to a streaming AudioTrack. It then
 * polls the playback head until every written frame has been heard. Everything runs on the calling
 * thread, so that thread is held for the length of the audio.
 */
package com.fenlerel.ixbeto;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.speex.SpeexAudioData;
import org.gagravarr.speex.SpeexFile;
import org.gagravarr.speex.SpeexInfo;
import org.xiph.speex.SpeexDecoder;

import java.io.InputStream;

/**
 * Plays embedded Speex audio, an Ogg Speex stream, through an AudioTrack.
 */
public class SpeexUtils {

    /**
     * Decodes the stream and plays it to the end before returning. Returns the track it played,
     * already released, or null when the stream is not Speex audio.
     */
    public static AudioTrack createAudioTrack(InputStream inputStream) {
        AudioTrack track = null;
        try {
            SpeexFile file = new SpeexFile(new OggFile(inputStream));
            SpeexInfo info = file.getInfo();
            int channels = info.getNumChannels();
            SpeexDecoder decoder = new SpeexDecoder();
            // Mode, sample rate and channel count come from the stream's header; the last argument
            // turns on the decoder's enhancement.
            decoder.init(info.getMode(), info.getSampleRate(), channels, true);

            // Any channel count other than 1 is played as stereo.
            int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            // Uses the smallest buffer the device allows; in stream mode write blocks until there
            // is room, and that is what paces the decode loop.
            int bufferSize = AudioTrack.getMinBufferSize(info.getSampleRate(), config, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, info.getSampleRate(), config,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            track.play();

            // A packet holds framesPerPacket frames: the first call reads the packet, the others
            // decode the frames that follow in it.
            byte[] pcm = new byte[info.getFrameSize() * channels * 2];
            // pcm holds one decoded frame: frameSize samples per channel at two bytes each, so a
            // mono frame of 160 samples needs 320 bytes. frames counts the sample frames written
            // so far.
            int frames = 0;
            SpeexAudioData packet;
            while ((packet = file.getNextAudioPacket()) != null) {
                byte[] data = packet.getData();
                for (int i = 0; i < info.getFramesPerPacket(); i++) {
                    if (i == 0) {
                        decoder.processData(data, 0, data.length);
                    } else {
                        decoder.processData(false);
                    }
                    int size = decoder.getProcessedData(pcm, 0);
                    track.write(pcm, 0, size);
                    // size is in bytes; dividing by channels * 2 gives sample frames, so 640
                    // stereo bytes make 160 frames.
                    frames += size / (channels * 2);
                }
            }
            // The head position counts frames played, so waiting for it to reach frames lets the
            // tail of the audio sound before stop; it checks every 20 ms.
            while (track.getPlaybackHeadPosition() < frames) {
                Thread.sleep(20);
            }
            track.stop();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a stream that is not Speex or an interrupted sleep, frees the
            // track if one was made and returns null.
            if (track != null) {
                track.release();
            }
            return null;
        }
        track.release();
        return track;
    }
}
