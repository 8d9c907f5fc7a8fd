/*
 * Callers go open, then write any number of times, then close. close finishes the file and plays
 * it through playFile, which also plays stored recordings directly.
 */
package app.render.impl;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import search.SearchRenderer;

/**
 * The renderer of pronunciation searches: writes a downloaded recording to its file in the audio
 * folder, then plays it, as it plays a recording already stored there.
 */
public class AdStatistics implements SearchRenderer {
    private OutputStream out;
    private String path;
    private MediaPlayer player;

    @Override
    public void open(String path) throws IOException {
        this.path = path;
        // The file is created, or overwritten, at once.
        out = new FileOutputStream(path);
    }

    @Override
    public void write(byte[] buffer, int length) throws IOException {
        out.write(buffer, 0, length);
    }

    @Override
    public void close() throws IOException {
        // The stream is closed before playing, so the whole recording is on disk.
        out.close();
        out = null;
        playFile(path);
    }

    @Override
    public synchronized void playFile(String path) {
        // Only one MediaPlayer lives at a time; starting a new file releases the old one, which
        // stops it.
        if (player != null)
            player.release();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepare blocks until the file is ready, and it does so while holding the lock.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException ex) {
            Log.w("AdStatistics", "Cannot play " + path, ex);
            // On failure the player is dropped, so the next call starts fresh.
            player.release();
            player = null;
        }
    }
}
