/*
 * Starts a gateway through GatewayClient.startGateway and posts a fixed login request over HTTP.
 * Each request is signed the way ApiKeyService.verifySignature checks: HmacSHA256 of expiry plus
 * body, in lowercase hex, sent in the apikey, expiry and signature headers. Each case then reads
 * the Code field of the JSON answer.
 */
package com.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gateway.connector.tcp.server.WebSocketServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HTTP requests, on /api signed with the API keys that the login service publishes. */
class HttpApiTest {
	/**
	 * The same body is posted and signed in every case, so only the headers differ.
	 */
	static final String BODY = "{\"serverName\":\"LoginSvr\",\"method\":\"SYS.ATS.LOGIN\","
			+ "\"content\":{\"method\":\"login\",\"user_id\":\"alice\",\"password\":\"wonderland\"}}";
	static WebSocketServer server;

	@BeforeAll
	static void start() throws Exception {
		server = GatewayClient.startGateway();
		// the keys come through the bus after the start
		for (int i = 0; i < 100 && post("/api", "ak-alice", "sk-alice-2f9b", future()).getIntValue("Code") == 10005; i++) {
			Thread.sleep(50);
		}
	}

	@AfterAll
	static void stop() {
		server.shutdown();
	}

	static String future() {
		// An expiry one minute ahead, in seconds since the epoch, as ApiKeyService compares it.
		return String.valueOf(System.currentTimeMillis() / 1000 + 60);
	}

	static JSONObject post(String path, String apiKey, String secretKey, String expiry) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path))
				.POST(HttpRequest.BodyPublishers.ofString(BODY)).header("apikey", apiKey);
		// A null expiry sends neither an expiry nor a signature header.
		if (expiry != null) {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			request.header("expiry", expiry).header("signature",
					HexFormat.of().formatHex(mac.doFinal((expiry + BODY).getBytes(StandardCharsets.UTF_8))));
		}
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Every answer, refusals included, comes as HTTP 200 with JSON; the outcome is found only
		// in Code.
		assertEquals(200, response.statusCode());
		assertEquals("application/json", response.headers().firstValue("content-type").get());
		return JSON.parseObject(response.body());
	}

	@Test
	void signedRequestReachesTheBackend() throws Exception {
		JSONObject answer = post("/api", "ak-alice", "sk-alice-2f9b", future());
		assertEquals(0, answer.getIntValue("Code"));
		// A signed request passes with Code 0 and comes back with a sid.
		assertNotNull(answer.getString("sid"));
	}

	@Test
	void badKeysSignaturesAndExpiriesAreRefused() throws Exception {
		// A wrong secret gives 10007, an expiry of 1000 seconds after the epoch gives 10006, and
		// an unknown key gives 10005; ak-bob is refused with 10005 as well, the code ApiKeyService
		// gives for an unknown or disabled key; with no signature headers the answer is 1003.
		assertEquals(10007, post("/api", "ak-alice", "not-the-secret", future()).getIntValue("Code"));
		assertEquals(10006, post("/api", "ak-alice", "sk-alice-2f9b", "1000").getIntValue("Code"));
		assertEquals(10005, post("/api", "ak-nobody", "sk-alice-2f9b", future()).getIntValue("Code"));
		assertEquals(10005, post("/api", "ak-bob", "sk-bob-7c1d", future()).getIntValue("Code"));
		assertEquals(1003, post("/api", "ak-alice", "sk-alice-2f9b", null).getIntValue("Code"));
	}

	@Test
	void otherPathsAreForwardedWithoutAKey() throws Exception {
		// A path other than /api is answered with Code 0 even with an unknown key and no
		// signature.
		assertEquals(0, post("/other", "ak-nobody", "", null).getIntValue("Code"));
	}
}
