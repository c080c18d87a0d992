// Stand-in for the maker's message-bus client (com.gw.common.utils), served nowhere: an in-process bus.
// Its services answer requests and publish messages on topics; init() brings up the stand-in login service (LoginSvr).
package com.gw.common.utils;

import com.gateway.connector.tcp.client.IMessage;
import com.gateway.connector.tcp.client.IRspCallBack;
import com.gateway.utils.ThreadNameFactory;
import com.gateway.utils.TopicUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GwClientWrapper {
	private static final String serverKey = "SERVER.";

	private final Map<String, LoginSvr> services = new ConcurrentHashMap<String, LoginSvr>();
	// 每个服务各topic的最后一条消息
	private final Map<String, Map<String, String>> lastMessages = new ConcurrentHashMap<String, Map<String, String>>();
	private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();
	private final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadNameFactory("bus"));

	private record Subscription(String serverName, String topic, IMessage<String> listener) {
	}

	private static String name(String serverName) {
		return serverName.startsWith(serverKey) ? serverName.substring(serverKey.length()) : serverName;
	}

	public synchronized void init() {
		if (!services.containsKey(LoginSvr.NAME)) {
			services.put(LoginSvr.NAME, new LoginSvr(this, "stubs/users.json"));
		}
	}

	public void init(String serverName) {
		init();
	}

	public GwClientWrapper getOnlineStatus() {
		return this;
	}

	public boolean isOnline(String serverName) {
		return services.containsKey(name(serverName));
	}

	public void addClientConnectListener(String serviceKey, IConnectionListener listener) {
		if (isOnline(serviceKey)) {
			listener.onConnected(serviceKey);
		}
	}

	private LoginSvr service(String serverName) {
		LoginSvr service = services.get(name(serverName));
		if (service == null) {
			throw new IllegalStateException(serverName + " is not on the bus");
		}
		return service;
	}

	public String requestSync(String sid, String serverName, String topic, String content, long timeout) {
		return service(serverName).handle(topic, content);
	}

	public void requestAsync(String sid, String serverName, String topic, String content, long timeout,
			IRspCallBack callBack) {
		LoginSvr service = service(serverName);
		executorService.execute(() -> callBack.onRspMessage(service.handle(topic, content)));
	}

	synchronized void publish(String serverName, String topic, String content) {
		lastMessages.computeIfAbsent(serverName, k -> new ConcurrentHashMap<String, String>()).put(topic, content);
		for (Subscription subscription : subscriptions) {
			if (subscription.serverName().equals(serverName) && TopicUtils.matchTopic(subscription.topic(), topic)) {
				subscription.listener().onMessage(topic, content);
			}
		}
	}

	String lastMessage(String serverName, String topic) {
		return lastMessages.getOrDefault(serverName, Map.of()).get(topic);
	}

	public synchronized void subscribe(String serverName, String topic, IMessage<String> listener) {
		subscriptions.add(new Subscription(name(serverName), topic, listener));
	}

	public synchronized void subscribeWithImage(String serverName, String topic, String svrId, String sid,
			IMessage<String> listener) {
		lastMessages.getOrDefault(name(serverName), Map.of()).forEach((t, content) -> {
			if (TopicUtils.matchTopic(topic, t)) {
				listener.onMessage(t, content);
			}
		});
		subscribe(serverName, topic, listener);
	}
}
