/*
 * Applies LimitApi's per-key rate limit to the user behind each request. The user is found through
 * the session named in the message.
 */
package com.gateway.invoke.security;

import com.gateway.connector.Session;
import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.TcpSessionManager;
import com.gateway.message.SystemMessage;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LimitSecurityCheck implements ISecurityCheck{
	private static int LimitCheck = 10003; 
	private static String LimitCheckMsg = "%s";
	private int limitQps = 100;
	private TcpSessionManager tcpSessionManager;

	public void setTcpSessionManager(TcpSessionManager tcpSessionManager) {
		this.tcpSessionManager = tcpSessionManager;
	}

	public int getLimitQps() {
		return limitQps;
	}

	public void setLimitQps(int limitQps) {
		this.limitQps = limitQps;
	}
	
	public void init() {
		
	}

	@Override
	public SecurityResult check(SystemMessage sMsg, Proto message, String serverName, String method,String content, Map<?, ?> hm) {
		SecurityResult pr = new SecurityResult();
		
		// Messages with no session id, or whose session is not found, keep the default passing
		// result.
		if (StringUtils.isNoneBlank(message.getSessionId())) {
			Session session = tcpSessionManager.getSession(message.getSessionId());
			if (session != null) {
				// Appending "" turns a null user name into the text "null", so all such sessions
				// share one key.
				String userName = session.getUserName() + "";
				// Every session of one user shares a single budget. limitQps only matters when
				// LimitApi first registers the key, so later changes do not affect keys already
				// seen.
				boolean flag = LimitApi.LimitCheck(userName, limitQps);
				if (!flag) {
					pr.code = LimitCheck;
					pr.msg = String.format(LimitCheckMsg, userName);
				}
			}
		}

		return pr;
	}
}
