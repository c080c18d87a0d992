// Stand-in for the maker's login service (LoginSvr), served nowhere: it answers on the in-process bus of
// GwClientWrapper, with its users in stubs/users.json and its sessions and online users in memory.
package com.gw.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class LoginSvr {
	static final String NAME = "LoginSvr";
	private static final String LOGIN = "SYS.ATS.LOGIN";

	private final GwClientWrapper bus;
	private final JSONArray users;
	// sid -> user_id
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Set<String> onlineUsers = ConcurrentHashMap.newKeySet();

	LoginSvr(GwClientWrapper bus, String usersPath) {
		this.bus = bus;
		try {
			users = JSON.parseArray(Files.readString(Paths.get(usersPath)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		JSONArray keys = new JSONArray();
		for (int i = 0; i < users.size(); i++) {
			JSONObject user = users.getJSONObject(i);
			JSONObject key = new JSONObject();
			for (String field : new String[] { "user_id", "api_key", "secret_key", "enable" }) {
				key.put(field, user.get(field));
			}
			keys.add(key);
		}
		bus.publish(NAME, "SYS.APIKEY", keys.toJSONString());
	}

	String handle(String topic, String content) {
		if (content == null || content.isEmpty()) {// 订阅镜像
			JSONObject image = new JSONObject();
			String last = bus.lastMessage(NAME, topic);
			if (last != null) {
				image.put(topic, last);
			}
			return image.toJSONString();
		}
		JSONObject request = JSON.parseObject(content);
		if ("SessionStatus".equals(topic)) {
			return sessionStatus(request);
		}
		if (LOGIN.equals(topic)) {
			String method = request.getString("method");
			if ("login".equals(method)) {
				return login(request.getString("user_id"), request.getString("password"));
			}
			String sid = request.getJSONObject("parameter").getString("sid");
			String userId = sessions.get(sid);
			if (userId == null) {
				return result(1002, "session " + sid + " not exist").toJSONString();
			}
			if ("userInfo".equals(method)) {
				return result(0, "Success").fluentPut("sid", sid).fluentPut("user_id", userId).toJSONString();
			}
			if ("logout".equals(method)) {
				sessions.remove(sid);
				bus.publish(NAME, LOGIN, new JSONObject().fluentPut("type", "logout").fluentPut("sid", sid).toJSONString());
				return result(0, "Success").toJSONString();
			}
		}
		return result(1004, "unknown request " + topic).toJSONString();
	}

	private String login(String userId, String password) {
		for (int i = 0; i < users.size(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.getString("user_id").equals(userId) && user.getString("password").equals(password)) {
				String sid = UUID.randomUUID().toString();
				sessions.put(sid, userId);
				bus.publish(NAME, LOGIN, new JSONObject().fluentPut("type", "login").fluentPut("sid", sid)
						.fluentPut("user_id", userId).toJSONString());
				return result(0, "Success").fluentPut("sid", sid).fluentPut("user_id", userId).toJSONString();
			}
		}
		return result(1001, "wrong user_id or password").toJSONString();
	}

	/**
	 * 网关的在线用户：status 1上线 0下线，all为全部在线用户；应答当前在线用户
	 */
	private String sessionStatus(JSONObject request) {
		if (request.getBooleanValue("all")) {
			onlineUsers.clear();
		}
		for (String userName : request.getJSONArray("userNames").toJavaList(String.class)) {
			if (userName == null) {
				continue;
			}
			if (request.getIntValue("status") == 1) {
				onlineUsers.add(userName);
			} else {
				onlineUsers.remove(userName);
			}
		}
		return result(0, "Success").fluentPut("userNames", onlineUsers).toJSONString();
	}

	private static JSONObject result(int code, String msg) {
		return new JSONObject().fluentPut("Code", code).fluentPut("Msg", msg);
	}
}
