/*
 * Callback that receives one response message as a string.
 */
package com.gateway.connector.tcp.client;

public interface IRspCallBack {
	void onRspMessage(String t);
}
