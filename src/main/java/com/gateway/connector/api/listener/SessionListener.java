/*
 * Callbacks that TcpSessionManager fires after a session is added or removed.
 */
package com.gateway.connector.api.listener;

public interface SessionListener {
	void sessionCreated(SessionEvent se);

	void sessionDestroyed(SessionEvent se);
}
