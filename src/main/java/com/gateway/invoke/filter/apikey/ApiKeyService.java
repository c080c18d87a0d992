/*
 * Keeps the table of API keys pushed by the backend and checks signed HTTP API calls against it.
 * onMessage builds a complete new table from a JSON list and swaps it in through a volatile field,
 * so verifySignature reads either the old table or the new one, never a partly filled one. Until
 * the first push the table is empty, and every key is refused.
 */
package com.gateway.invoke.filter.apikey;

import com.app.common.utils.PResult;
import com.gateway.invoke.filter.IFilterTopic;
import com.gateway.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http api的签名校验，api key由后端在apiKeyTopic上推送
 */
public class ApiKeyService implements IFilterTopic {
	private static final Logger logger = LoggerFactory.getLogger(ApiKeyService.class);

	private String filterTopic;
	private volatile Map<String, ApiKeyReq> apiKeys = new HashMap<String, ApiKeyReq>();

	public void setFilterTopic(String filterTopic) {
		this.filterTopic = filterTopic;
	}

	@Override
	public String getFilterTopic() {
		return filterTopic;
	}

	@Override
	public void onMessage(String topic, String content) {
		Map<String, ApiKeyReq> keys = new HashMap<String, ApiKeyReq>();
		for (ApiKeyReq req : JsonUtils.DeserializeList(content, ApiKeyReq.class)) {
			// Keys are indexed by api_key; if the list holds a duplicate, the last entry wins.
			keys.put(req.api_key, req);
		}
		// The new map replaces the old one as a whole, so keys missing from this push stop
		// working.
		apiKeys = keys;
		logger.info("{} api keys from {}", keys.size(), topic);
	}

	/**
	 * 签名为secret_key对 expiry+content 的HmacSHA256（小写十六进制）
	 */
	public PResult verifySignature(String apiKey, long expiry, String content, String signature) throws Exception {
		// Result codes: 10005 for an unknown key or one whose enable is not the string "1", 10006
		// for a past expiry, and 10007 for a signature mismatch; on success the code is left as
		// PResult sets it, and info1 carries the user id.
		PResult pr = new PResult();
		ApiKeyReq req = apiKeys.get(apiKey);
		if (req == null || !"1".equals(req.enable)) {
			pr.code = 10005;
			pr.msg = "invalid apikey";
		} else if (expiry < System.currentTimeMillis() / 1000) {
			pr.code = 10006;
			pr.msg = "request expired";
		} else {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(req.secret_key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String expected = HexFormat.of().formatHex(mac.doFinal((expiry + content).getBytes(StandardCharsets.UTF_8)));
			// The hex text is compared exactly, so a signature written in uppercase hex is
			// refused.
			if (!expected.equals(signature)) {
				pr.code = 10007;
				pr.msg = "invalid signature";
			} else {
				pr.info1 = req.user_id;
			}
		}
		return pr;
	}
}
