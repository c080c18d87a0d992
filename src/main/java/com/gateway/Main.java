/*
 * Starts the gateway by loading a properties file, building the session, notification, security
 * and proxy parts, wiring them together through setters, and returning a WebSocket server on the
 * configured port. One TcpSessionManager is shared by the TcpConnector, the rate-limit check and
 * the GWProxy, which joins it as a listener. One TopicManager is shared by NotifyProxy and
 * GWProxy. Each part gets all its setters before its init() is called, and the server is
 * initialised last, after the proxy it forwards to.
 */
package com.gateway;

import com.gateway.connector.tcp.TcpConnector;
import com.gateway.connector.tcp.TcpSessionManager;
import com.gateway.connector.tcp.config.ServerTransportConfig;
import com.gateway.connector.tcp.server.WebSocketServer;
import com.gateway.invoke.TopicManager;
import com.gateway.invoke.filter.apikey.ApiKeyService;
import com.gateway.invoke.gw.GWProxy;
import com.gateway.invoke.security.LimitSecurityCheck;
import com.gateway.invoke.security.SqlInjSecurityCheck;
import com.gateway.invoke.security.WhiteListSecurityCheck;
import com.gateway.notify.NotifyProxy;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * 启动网关：读取配置，创建各部件并通过setter连接
 */
public class Main {
	private static final String SUBSCRIBES = "subscribes.";

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		// The first command-line argument, if given, names the properties file; otherwise
		// conf/gateway.properties is read relative to the working directory, and a missing file
		// stops the start with an exception.
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "conf/gateway.properties")) {
			properties.load(in);
		}
		WebSocketServer server = start(properties);
		// The hook shuts the server down when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
	}

	public static WebSocketServer start(Properties properties) throws Exception {
		TopicManager topicManager = new TopicManager();
		TcpSessionManager tcpSessionManager = new TcpSessionManager();
		TcpConnector tcpConnector = new TcpConnector();
		tcpConnector.setTcpSessionManager(tcpSessionManager);

		NotifyProxy notifyProxy = new NotifyProxy();
		notifyProxy.setTopicManager(topicManager);
		notifyProxy.setTcpConnector(tcpConnector);

		// 安全检测
		WhiteListSecurityCheck whiteListSecurityCheck = new WhiteListSecurityCheck();
		whiteListSecurityCheck.setWhiteListPath(properties.getProperty("whiteListPath"));
		whiteListSecurityCheck.init();
		SqlInjSecurityCheck sqlInjSecurityCheck = new SqlInjSecurityCheck();
		sqlInjSecurityCheck.init();
		LimitSecurityCheck limitSecurityCheck = new LimitSecurityCheck();
		limitSecurityCheck.setTcpSessionManager(tcpSessionManager);
		// limitQps must be present and numeric: Integer.parseInt throws on null or non-numeric
		// text, which aborts the start.
		limitSecurityCheck.setLimitQps(Integer.parseInt(properties.getProperty("limitQps")));
		limitSecurityCheck.init();

		ApiKeyService apiKeyService = new ApiKeyService();
		apiKeyService.setFilterTopic(properties.getProperty("apiKeyTopic"));

		HashMap<String, String> subscribes = new HashMap<String, String>();
		// Every property named subscribes.<x> becomes an entry x -> value, e.g.
		// subscribes.news=abc gives news -> abc.
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(SUBSCRIBES)) {
				subscribes.put(key.substring(SUBSCRIBES.length()), properties.getProperty(key));
			}
		}

		GWProxy proxy = new GWProxy();
		proxy.setApiKeyService(apiKeyService);
		// The checks are handed over in this order: whitelist, SQL injection, rate limit.
		proxy.setSecurityChecks(List.of(whiteListSecurityCheck, sqlInjSecurityCheck, limitSecurityCheck));
		proxy.setTcpConnector(tcpConnector);
		proxy.setTopicManager(topicManager);
		proxy.setNotifyProxy(notifyProxy);
		proxy.setRequestService(properties.getProperty("requestService"));
		proxy.setSubscribes(subscribes);
		proxy.setSessionService(properties.getProperty("sessionService"));
		// The ApiKeyService is also registered as a topic filter, which is how its key table gets
		// filled from apiKeyTopic.
		proxy.setFilterTopics(List.of(apiKeyService));
		// As a listener, the proxy hears of each session added to or removed from the shared
		// manager.
		tcpSessionManager.addSessionListener(proxy);
		proxy.init();

		ServerTransportConfig serverConfig = new ServerTransportConfig(tcpConnector, proxy, notifyProxy);
		// Boolean.parseBoolean gives false for a missing property, so login and syncFlag are off
		// unless set.
		serverConfig.setLogin(Boolean.parseBoolean(properties.getProperty("login")));
		serverConfig.setSyncFlag(Boolean.parseBoolean(properties.getProperty("syncFlag")));
		WebSocketServer server = new WebSocketServer();
		server.setServerConfig(serverConfig);
		// Like limitQps, a missing or non-numeric port aborts the start.
		server.setPort(Integer.parseInt(properties.getProperty("port")));
		server.init();
		return server;
	}
}
