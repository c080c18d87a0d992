/*
 * Carries the session that was added to or removed from TcpSessionManager to each SessionListener.
 */
package com.gateway.connector.api.listener;

import com.gateway.connector.Session;

public class SessionEvent {
	private final Session session;

	public SessionEvent(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}
}
