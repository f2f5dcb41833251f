package com.velderex.machine.mqttservice;

/**
 * Simple trace handler used to write different levels of trace.
 */
public interface MqttTraceHandler {

	void traceDebug(String tag, String message);
	void traceError(String tag, String message);
	/**
	 * Reports the exception separately from the message text.
	 */
	void traceException(String tag, String message, Exception e);
}
