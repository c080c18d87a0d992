/*
 * Static entry point between the gateway and back-end services, all reached through one shared
 * GwClientWrapper. GWProxy first fills the static listener, connector, notify proxy, subscription
 * and service fields, then calls init, which registers a connection listener for each configured
 * service. On every connect or disconnect that listener records the service status; on the first
 * connect it also subscribes that service's topics and republishes the current sessions.
 * Synchronous calls wait up to requestTimeout and turn any failure or timeout into a JSON code/msg
 * string instead of throwing. Asynchronous calls route replies either to the notify proxy or back
 * to the requesting client's Proto.
 */
package com.gateway.invoke.gw;

import com.alibaba.fastjson.JSON;
import com.app.common.exception.CodeException;
import com.app.common.utils.Consts;
import com.gateway.utils.JsonUtils;
import com.gateway.connector.Session;
import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.TcpConnector;
import com.gateway.connector.tcp.client.IMessage;
import com.gateway.connector.tcp.client.IRspCallBack;
import com.gateway.notify.NotifyProxy;
import com.gw.common.utils.GwClientWrapper;
import com.gw.common.utils.IConnectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.serializer.SerializerException;

public class GWApi {
	/**
	 * Single client shared by every request, subscription and connection listener in this class;
	 * init() initialises it before any listener is registered.
	 */
	public static GwClientWrapper cedaClientWrapper = new GwClientWrapper();

	private static Logger logger = LoggerFactory.getLogger(GWApi.class);
	// 与系统通信用
	public static String sid = "BaseApi";
	/**
	 * Timeout handed to every synchronous request; a null reply is reported as TimeOut.
	 */
	public static long requestTimeout = 10000;

	// 未知异常
	public static int NoKnowCode = 1003;
	public static int TimeOut = 1007;
	public static String TimeOutMsg = "";

	public static int NoOnline = 1015;
	public static String NoOnlineMsg = " is not Online";

	/**
	 * Prefix joined to a service name before it reaches the wrapper, so LoginSvr becomes
	 * SERVER.LoginSvr.
	 */
	final static String serverKey = "SERVER.";

	// 服务状态存储
	private static ConcurrentHashMap<String, Integer> serverStatusHm = new ConcurrentHashMap<>();
	// 请求服务
	public static String requestService = "LoginSvr";
	/**
	 * Maps a service name to its topics separated by '|', where a leading '1' marks a subscription
	 * with image. GWProxy.setSubscribes fills it, and it is read on first connect, so it must be
	 * set by then.
	 */
	public static HashMap<String, String> subscribes;
	public static IMessage<String> messageListener;
	public static TcpConnector tcpConnector;
	public static NotifyProxy notifyProxy;
	public static GWProxy cedaProxy;

	public static IMessage<String> rpmessageListener;

	/**
	 * Records 0 (down) or 1 (up) for the service. If a listener is set, it pushes the whole status
	 * map as JSON on gateway.serverStatus, e.g. {"LoginSvr":1}; listener failures are only logged.
	 */
	private static void serverStatusChange(String serverName, int status) {
		serverStatusHm.put(serverName, status);
		if (messageListener != null) {
			try {
				String str = JSON.toJSONString(serverStatusHm);
				messageListener.onMessage("gateway.serverStatus", str);
			} catch (Exception e) {
				logger.error("serverStatusChange error.", e);
			}
		}
	}

	/**
	 * Splits requestService on commas (by default just LoginSvr), marks each service down, and
	 * registers its listener under SERVER.<name>.
	 */
	public static void init(final ExecutorService executorService) {
		cedaClientWrapper.init();

		String[] strs = requestService.split(",");

		for (String serverName : strs) {

			serverStatusChange(serverName, 0);
			IConnectionListener cedaClientConnectListener = new IConnectionListener() {
				// One flag per listener, so subscription and session republishing happen on the
				// first connect only, not on reconnects; onConnected is synchronized to guard it.
				boolean isFirstConnected = false;

				@Override
				public void onDisconnected(String name) {
					serverStatusChange(serverName, 0);
				}

				@Override
				public synchronized void onConnected(final String name) {
					serverStatusChange(serverName, 1);
					if (!isFirstConnected) {
						String topics = subscribes.get(serverName);
						// An absent or blank entry subscribes that service to **.
						if (TextUtils.isBlank(topics)) {
							topics = "**";
						}
						// For example, "1A.B|C" gives subscribeWithImage for A.B with id and sid
						// "1", and a plain subscribe for C.
						final String[] strs = topics.split("\\|");
						// Subscribing and session publishing run on the executor, so the
						// connection callback returns without waiting for them.
						Runnable command = new Runnable() {

							@Override
							public void run() {
								for (String topic : strs) {
									if (topic.startsWith("1")) {
										topic = topic.substring(1);
										subscribeWithImage(name, "1", topic, "1", messageListener);
									} else {
										subscribe(name, topic, messageListener);
									}
								}
								logger.info("{} onConnected,subscribe:{}", serverName, strs);
								// Only services in GWProxy's session service list get the user
								// names of every open TCP session, sent with all=true.
								if (cedaProxy.getSessionService().contains(serverName)) {
									Session[] sessions = tcpConnector.getTcpSessionManager().getSessions();
									List<String> userNames = new ArrayList<>();
									for (Session session : sessions) {
										userNames.add(session.getUserName());
									}
									cedaProxy.publishSession(userNames, 1, true);
								}

							}

						};

						executorService.execute(command);
						// Set after queuing, so a reconnect skips subscription even if the queued
						// task has not run yet.
						isFirstConnected = true;
					}
				}
			};
			addCedaClientConnectListener(serverKey + serverName, cedaClientConnectListener);
		}
	}

	/**
	 * Initialises the wrapper for this one service before querying it; offline results log at
	 * info, online ones at debug.
	 */
	public static boolean isOnline(String serverName) {

		cedaClientWrapper.init(serverName);

		boolean flag = cedaClientWrapper.getOnlineStatus().isOnline(serverName);
		if (flag) {
			logger.debug("{} is online:{}", serverName, flag);
		} else {
			logger.info("{} is online:{}", serverName, flag);
		}
		return flag;
	}

	public static void addCedaClientConnectListener(String serviceKey,
			IConnectionListener cedaClientConnectListener) {
		cedaClientWrapper.addClientConnectListener(serviceKey, cedaClientConnectListener);

	}

	/**
	 * Builds the standard failure body, a map of Consts.Code and Consts.Msg, e.g. code 1007 with
	 * an empty msg. It returns null if JsonUtils throws SerializerException.
	 */
	public static String faileMsg(int code, String msg) {
		HashMap<String, Object> hm = new HashMap<>();
		hm.put(Consts.Code, code);
		hm.put(Consts.Msg, msg);
		String content = null;
		try {
			content = JsonUtils.Serializer(hm);
		} catch (SerializerException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Sends method login to LoginSvr on SYS.ATS.LOGIN, with user_id and password at the top level.
	 * Only a Map given as the first extra argument is read: its isEncrypt and isManage keys
	 * override the N defaults at the top level, and every entry, plus the caller ip, goes into
	 * parameter.
	 */
	public static String Login(String userName, String pwd, String ip, Object... extendsParam) {
		String serverName = "LoginSvr";
		String topic = "SYS.ATS.LOGIN";
		HashMap<String, Object> hm = new HashMap<>();
		hm.put("method", "login");
		hm.put("isEncrypt", "N");
		hm.put("isManage", "N");
		HashMap<String, Object> phm = new HashMap<>();
		hm.put("user_id", userName);
		hm.put("password", pwd);

		if (extendsParam != null && extendsParam.length > 0 && extendsParam[0] instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) extendsParam[0];
			for (Map.Entry<String, Object> kv : map.entrySet()) {
				if (kv.getKey().equals("isEncrypt")) {
					hm.put("isEncrypt", kv.getValue());
				} else if (kv.getKey().equals("isManage")) {
					hm.put("isManage", kv.getValue());
				}
				phm.put(kv.getKey(), kv.getValue());
			}
		}
		phm.put("ip", ip);
		hm.put("parameter", phm);
		String content = JSON.toJSONString(hm);
		return requestSync(serverName, topic, content, "");
	}

	/**
	 * Asks LoginSvr for the user behind an existing sid, using method userInfo on the login topic.
	 */
	public static String getUserInfo(String sid) {
		String serverName = "LoginSvr";
		String topic = "SYS.ATS.LOGIN";
		HashMap<String, Object> hm = new HashMap<>();
		hm.put("method", "userInfo");
		HashMap<String, String> args = new HashMap<>();
		args.put("sid", sid);
		hm.put("parameter", args);

		String content = JSON.toJSONString(hm);
		return requestSync(serverName, topic, content, "");
	}

	public static String requestSync(String serverName, String topic, String content, String sid) {
		return requestSync(serverName, topic, content, true, sid);
	}

	/**
	 * 同步调用后端服务
	 * 
	 * @param serverName
	 * @param topic
	 * @param content
	 * @param isZip
	 * @return
	 */
	public static String requestSync(String serverName, String topic, String content, boolean isZip, String sid) {
		// Never throws CodeException. A wrapper exception becomes NoKnowCode with its message, and
		// a null reply becomes TimeOut; both come back as faileMsg JSON. The prefix is added here,
		// so callers pass the bare service name.
		try {
			serverName = serverKey + serverName;

			try {
				content = cedaClientWrapper.requestSync(sid, serverName, topic, content, requestTimeout);
			} catch (Exception e) {
				throw new CodeException(NoKnowCode, e.getMessage());
			}

			if (content == null) {
				logger.warn(String.format("Timeout, request to svr %s time out", serverName));
				throw new CodeException(TimeOut, TimeOutMsg);
			}
		} catch (CodeException e) {
			content = faileMsg(e.code(), e.getMessage());
		}
		logger.info("{}[{}]->response content:{}", serverName, topic, content);
		return content;
	}

	/**
	 * Wraps the live status map under the topic key, e.g. {"gateway.serverStatus":{"LoginSvr":1}}.
	 */
	private static String createServerStatusMessage(String topic, boolean isZip, String sid) throws CodeException {
		HashMap<String, Object> rhm = new HashMap<>();
		rhm.put(topic, serverStatusHm);
		return JSON.toJSONString(rhm);
	}

	/**
	 * Lowest-level async call. It takes an already-prefixed service name and a timeout of 60000,
	 * and hands the reply to rsp with sid as the first argument; a null rsp drops the reply.
	 */
	public static void requestAsync(final String serverName, final String topic, final String content, final String sid,
			final IMessage<String> rsp) throws Exception {

		IRspCallBack rspCallBack = new IRspCallBack() {

			@Override
			public void onRspMessage(String t) {
				if (rsp != null) {
					rsp.onMessage(sid, t);
				}
			}
		};
		cedaClientWrapper.requestAsync(sid, serverName, topic, content, 60000, rspCallBack);
	}

	/**
	 * 调用后端服务
	 * 
	 * @param serverName
	 * @param topic
	 * @param content
	 * @param isZip
	 * @throws CodeException
	 */
	public static void requestAsync(String serverName, String topic, String content, boolean isZip, String sid)
			throws CodeException {
		// The gateway's own status topic is answered locally from serverStatusHm, with no back-end
		// call.
		if (serverName.equals("gateway") && "gateway.serverStatus".equals(topic)) {
			String message = createServerStatusMessage(topic, isZip, sid);
			new SubscribeRspCallBack(notifyProxy).onMessage(sid, message);
			return;
		}
		serverName = serverKey + serverName;
		try {
			requestAsync(serverName, topic, content, sid, new SubscribeRspCallBack(notifyProxy));
		} catch (Exception e) {
			throw new CodeException(NoKnowCode, e.getMessage());
		}
	}

	/**
	 * Replies go through RspCallBack, which gets the original Proto and the prefixed name;
	 * GWProxy.publishSession calls this with a null proto and sid.
	 */
	public static void requestAsync(Proto proto, String serverName, String topic, String content, boolean isZip,
			String sid) throws CodeException {
		serverName = serverKey + serverName;
		try {
			requestAsync(serverName, topic, content, sid, new RspCallBack(proto, serverName, topic, tcpConnector));
		} catch (Exception e) {
			throw new CodeException(NoKnowCode, e.getMessage());
		}
	}

	/**
	 * SvrId is passed to the wrapper after topic, in a different order from this signature.
	 */
	public static void subscribeWithImage(final String serverName, final String SvrId, final String topic,
 final String sid,
			final IMessage<String> messageListener) {
		cedaClientWrapper.subscribeWithImage(serverName, topic, SvrId, sid, messageListener);
	}

	public static void subscribe(final String serverName, final String topic, final IMessage<String> messageListener) {
		cedaClientWrapper.subscribe(serverName, topic, messageListener);
	}
}
