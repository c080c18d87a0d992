/*
 * Entry point that the handlers use to process a client packet: invoke for WebSocket traffic and
 * invokeAsync with a callback for HTTP. The WebSocket handler treats a null result as an answer
 * that arrives later.
 */
package com.gateway.invoke;

import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.client.IMessage;
import com.gateway.message.MessageWrapper;
import com.gateway.message.SystemMessage;

public interface ApiProxy {

	MessageWrapper invoke(SystemMessage sMsg, Proto message);

	MessageWrapper invokeAsync(SystemMessage sMsg, Proto message, IMessage<String> callback);
}
