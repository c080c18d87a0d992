/*
 * Starts a gateway with limitQps set to 2 and sends requests from WebSocket clients. Requests to
 * servers, methods or topics outside the whitelist, and bodies containing SQL, must be refused
 * with 10004. Rate limiting must count each user separately. The last case calls
 * LimitApi.LimitCheck directly from 16 threads at once and then reads Sentinel's flow rules to see
 * that each user got a rule.
 */
package com.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.fastjson.JSONObject;
import com.gateway.connector.tcp.server.WebSocketServer;
import com.gateway.invoke.security.LimitApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Whitelist, SQL injection and the per-user rate limit (limitQps=2), in front of every request. */
class SecurityCheckTest {
	static WebSocketServer server;

	@BeforeAll
	static void start() throws Exception {
		server = GatewayClient.startGateway("limitQps", "2");
	}

	@AfterAll
	static void stop() {
		server.shutdown();
	}

	@Test
	void whiteListRefusesUnlistedServersMethodsAndTopics() throws Exception {
		try (GatewayClient client = new GatewayClient(server)) {
			// An unknown server, an unknown method on a known server, and a subscribe to an
			// unlisted topic are each refused with 10004.
			assertEquals(10004, client.request("OrderSvr", "place", new JSONObject()).getIntValue("Code"));
			assertEquals(10004, client.request("LoginSvr", "SYS.ATS.ORDER", new JSONObject()).getIntValue("Code"));
			assertEquals(10004, client.request("LoginSvr", "subscribe", "SYS.ATS.ORDER").getIntValue("Code"));
		}
	}

	@Test
	void sqlInjectionIsRefused() throws Exception {
		try (GatewayClient client = new GatewayClient(server)) {
			// SQL is refused both as a plain string body and inside a notify content.
			assertEquals(10004, client.request("LoginSvr", "SYS.ATS.LOGIN", "select 1").getIntValue("Code"));
			JSONObject notify = new JSONObject().fluentPut("topic", "news").fluentPut("content", "select 1");
			assertEquals(10004, client.request("gateway", "notify", notify).getIntValue("Code"));
			// A capitalised Select is caught as well.
			notify.put("content", "Select 1");
			assertEquals(10004, client.request("gateway", "notify", notify).getIntValue("Code"));
		}
	}

	@Test
	void eachUserIsLimitedOnItsOwn() throws Exception {
		try (GatewayClient alice = new GatewayClient(server); GatewayClient bob = new GatewayClient(server)) {
			// Logging in gives each client its own user name, which is what the limit is counted
			// by.
			alice.login("{\"userName\":\"alice\",\"pwd\":\"wonderland\"}");
			bob.login("{\"userName\":\"bob\",\"pwd\":\"builder\"}");
			assertLimited(alice, "alice");
			// bob still gets his two requests after alice has been refused, so the limit is per
			// user.
			assertLimited(bob, "bob");
			// Sleeping a little over one second lets the counting window pass, so alice gets two
			// allowed requests again.
			Thread.sleep(1100);
			assertLimited(alice, "alice");
		}
	}

	@Test
	void usersArrivingTogetherEachGetTheirRule() throws Exception {
		List<String> users = new ArrayList<String>();
		List<Callable<Boolean>> firstRequests = new ArrayList<Callable<Boolean>>();
		// The barrier releases the 16 threads only once all of them have arrived, so the first
		// LimitCheck calls for 16 new users run concurrently; await returns an index of 0 or more,
		// so the condition only chains into the check.
		CyclicBarrier together = new CyclicBarrier(16);
		for (int i = 0; i < 16; i++) {
			String user = "together" + i;
			users.add(user);
			firstRequests.add(() -> together.await() >= 0 && LimitApi.LimitCheck(user, 2));
		}
		ExecutorService pool = Executors.newFixedThreadPool(16);
		// invokeAll waits until every task has finished, so the rules are read afterwards.
		pool.invokeAll(firstRequests);
		pool.shutdown();
		Set<String> resources = FlowRuleManager.getRules().stream().map(FlowRule::getResource).collect(Collectors.toSet());
		// Every user must have a rule afterwards; on failure, the message lists the rules that
		// were found.
		assertTrue(resources.containsAll(users), resources.toString());
	}

	/**
	 * With limitQps 2, the first two notify requests in a window pass with Code 0 and the third is
	 * refused with 10003, carrying the user name as Msg.
	 */
	static void assertLimited(GatewayClient client, String userName) throws InterruptedException {
		JSONObject notify = new JSONObject().fluentPut("topic", "news").fluentPut("content", "x");
		assertEquals(0, client.request("gateway", "notify", notify).getIntValue("Code"));
		assertEquals(0, client.request("gateway", "notify", notify).getIntValue("Code"));
		JSONObject refused = client.request("gateway", "notify", notify);
		assertEquals(10003, refused.getIntValue("Code"));
		assertEquals(userName, refused.getString("Msg"));
	}
}
