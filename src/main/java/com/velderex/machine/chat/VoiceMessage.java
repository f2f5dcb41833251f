/*
 * Extends ChatMessage without additions, so it inherits the persistence, download and local path
 * handling.
 */
package com.velderex.machine.chat;

public class VoiceMessage extends ChatMessage {
}
