/*
 * A single method, so a lambda can serve; it receives the key code, the event and the target view.
 */
package com.fenlerel.ixbeto.viewer.views;

import android.view.KeyEvent;

/**
 * Handles a key pressed on an article view; true when the key was used.
 */
public interface KeyHandler {
    boolean handleKey(int keyCode, KeyEvent event, ArticleView articleView);
}
