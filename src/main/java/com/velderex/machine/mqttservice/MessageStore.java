package com.velderex.machine.mqttservice;

import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Keeps arrived MQTT messages per client handle until they are discarded, so they can be handed
 * over again later.
 */
interface MessageStore {

	/**
	 * Discards an arrived message from the message store.
	 * @param clientHandle indicates which client has received the message
	 * @param id the identifier returned by {@link #storeArrived}
	 */
	boolean discardArrived(String clientHandle, String id);
	
	/**
	 * Stores an arrived message in the message store.
	 * @param clientHandle indicates which client has received the message
	 * @param topic the topic on which the message arrived
	 * @param message the message to be stored
	 * @return an identifier for the message, which can be used with {@link #discardArrived} 
	 */
	String storeArrived(String clientHandle, String topic, MqttMessage message);
		
	/**
	 * Removes all messages for the specified clientHandle from the store.
	 * @param clientHandle a client handle
	 */
	void clearArrivedMessages(String clientHandle);
	
	/**
	 * Ends use of the store. No other method should be called after it.
	 */
	void close();
	
	/**
	 * Get an iterator over all the messages in the store for the given client
	 * @param clientHandle a client handle
	 * @return an Iterator for the arrived messages
	 */
	Iterator<StoredMessage> getAllArrivedMessages(String clientHandle);
	
	/**
	 * One stored message together with the client handle and id it was filed under.
	 */
	interface StoredMessage {
		String getClientHandle();
		String getMessageId();
		String getTopic();
		MqttMessage getMessage();
	}
}
