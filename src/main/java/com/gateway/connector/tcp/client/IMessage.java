/*
 * Callback that receives a value of type T for a key; the implementations here receive a session
 * id and a string.
 */
package com.gateway.connector.tcp.client;

public interface IMessage<T> {
	void onMessage(String key, T t);
}
