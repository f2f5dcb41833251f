/*
 * Implements a text-only chat message: it is never audio, download does nothing, and getLocalPaths
 * returns an empty string because no file exists.
 */
package com.velderex.machine.chat;

public class TextMessage implements IChatMessage {
    private String text;

    @Override
    public boolean isAudio() {
        return false;
    }

    @Override
    public void download() throws Exception {

    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public String getLocalPaths() {
        return "";
    }

    public void setText(String text) {
        this.text = text;
    }
}
