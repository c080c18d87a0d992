/*
 * Common contract for checks that pass or reject a gateway request, reporting the outcome as a
 * SecurityResult.
 */
package com.gateway.invoke.security;

import com.gateway.connector.proto.Proto;
import com.gateway.message.SystemMessage;

import java.util.Map;

public interface ISecurityCheck {
	public SecurityResult check(SystemMessage sMsg, Proto message, String serverName, String method, String content, Map<?, ?> hm);
}
