/*
 * Keeps the live sessions by id and tells registered SessionListeners about each addition and
 * removal. The map is a ConcurrentHashMap and the listener list a CopyOnWriteArrayList, so
 * sessions can be added and looked up from different channel threads, and listeners can be
 * registered while events are being fired. Listeners run on the thread that adds or removes the
 * session.
 */
package com.gateway.connector.tcp;

import com.gateway.connector.Session;
import com.gateway.connector.api.listener.SessionEvent;
import com.gateway.connector.api.listener.SessionListener;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpSessionManager {
	private static final Logger logger = LoggerFactory.getLogger(TcpSessionManager.class);

	private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();

	public void addSessionListener(SessionListener sessionListener) {
		sessionListeners.add(sessionListener);
	}

	public Session getSession(String sessionId) {
		return sessions.get(sessionId);
	}

	public Session[] getSessions() {
		// Returns a snapshot array; later changes to the map do not show in it.
		return sessions.values().toArray(new Session[0]);
	}

	public void addSession(Session session) {
		// put replaces any session already stored under the same id; no sessionDestroyed fires for
		// the old one, while sessionCreated fires for the new one.
		sessions.put(session.getSessionId(), session);
		logger.info("add session:{},userName:{}", session.getSessionId(), session.getUserName());
		for (SessionListener listener : sessionListeners) {
			listener.sessionCreated(new SessionEvent(session));
		}
	}

	public void removeSession(String sessionId) {
		Session session = sessions.remove(sessionId);
		// Only an id that was actually present fires sessionDestroyed, so removing the same id
		// twice notifies listeners once.
		if (session != null) {
			logger.info("remove session:{},userName:{}", sessionId, session.getUserName());
			for (SessionListener listener : sessionListeners) {
				listener.sessionDestroyed(new SessionEvent(session));
			}
		}
	}
}
