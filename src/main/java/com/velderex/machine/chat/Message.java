/*
 * Declares an empty Message class with no fields or behavior.
 */
package com.velderex.machine.chat;

public class Message {
}
