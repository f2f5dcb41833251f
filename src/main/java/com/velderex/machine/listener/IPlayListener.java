/*
 * Callbacks for playback stages: in background, before, after, and on error.
 */
package com.velderex.machine.listener;

public interface IPlayListener {

    void backgroundInPlay();

    void beforePlay();

    void afterPlay();

    void playError();
}
