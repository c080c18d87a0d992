/*
 * Gateway-side proxy that connects GWApi to the TCP connector. Its setters write GWApi's static
 * configuration, and init copies the listener, connector, notify proxy and this object into GWApi
 * before starting it. Back-end messages are queued to a thread group with the topic as key, pass
 * through the matching topic filters, and go on to the notify proxy; login-topic messages are
 * forwarded only for logouts. Client requests are split into login, subscribe, local notify,
 * synchronous and asynchronous calls. Session creation and destruction, and each service's first
 * connect, publish user status to the configured session services.
 */
package com.gateway.invoke.gw;

import com.alibaba.fastjson.JSON;
import com.app.common.exception.CodeException;
import com.app.common.thread.AsyncSeqThreadGroup;
import com.gateway.connector.api.listener.SessionEvent;
import com.gateway.connector.api.listener.SessionListener;
import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.client.IMessage;
import com.gateway.invoke.AbstractApiProxy;
import com.gateway.invoke.filter.IFilterTopic;
import com.gateway.message.MessageWrapper;
import com.gateway.message.SystemMessage;
import com.gateway.notify.NotifyProxy;
import com.gateway.utils.JsonUtils;
import com.gateway.utils.TopicUtils;
import com.gw.common.utils.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GWProxy extends AbstractApiProxy implements SessionListener {
	public NotifyProxy notifyProxy;

	public NotifyProxy getNotifyProxy() {
		return notifyProxy;
	}

	public void setNotifyProxy(NotifyProxy notifyProxy) {
		this.notifyProxy = notifyProxy;
	}

	/**
	 * Writes GWApi's static field, so it takes effect only if called before init.
	 */
	public void setRequestService(String requestService) {
		GWApi.requestService = requestService;
	}

	public void setSubscribes(HashMap<String, String> subscribes) {
		GWApi.subscribes = subscribes;
	}

	private List<IFilterTopic> filterTopics = new ArrayList<>();

	public List<IFilterTopic> getFilterTopics() {
		return filterTopics;
	}

	public void setFilterTopics(List<IFilterTopic> filterTopics) {
		this.filterTopics = filterTopics;
	}

	/**
	 * Every filter whose pattern matches the topic under TopicUtils.matchTopic sees the message;
	 * with no match, no filter is called.
	 */
	public void filter(String topic, String content) {
		for (IFilterTopic filter : filterTopics) {
			if (TopicUtils.matchTopic(filter.getFilterTopic(), topic)) {
				filter.onMessage(topic, content);
			}
		}
	}

	/**
	 * Call after notifyProxy, subscribes and requestService are set, since GWApi.init reads them;
	 * tcpConnector and executorService are inherited.
	 */
	public void init() {
		Consts.ServerName = "gateway";
		GWApi.messageListener = messageListener;
		GWApi.tcpConnector = tcpConnector;
		GWApi.notifyProxy = notifyProxy;
		GWApi.cedaProxy = this;

		GWApi.init(executorService);
	}

	/**
	 * Listener GWApi uses for every subscription and status push; it only queues the message, so
	 * filters and notification do not run on the caller's thread.
	 */
	IMessage<String> messageListener = new IMessage<String>() {
		// Twice the processor count is the base size given to the thread group.
		private AsynOnMessage asynOnMessage = new AsynOnMessage(Runtime.getRuntime().availableProcessors() * 2);

		@Override
		public void onMessage(String topic, String content) {
			asynOnMessage.add(topic, new String[] { topic, content });
		}

		class AsynOnMessage extends AsyncSeqThreadGroup<String[]> {

			public AsynOnMessage(int asyncBaseNum) {
				super(asyncBaseNum);
			}

			@Override
			protected void process(String[] t) {
				try {
					String topic = t[0];
					String content = t[1];

					GWProxy.logger.debug("{},{}", topic, content);
					// Filters see every message, including login-topic ones dropped below.
					GWProxy.this.filter(topic, content);
					String sid = null;
					// On the login topic only type logout is forwarded, targeted at its sid when
					// one is present; other login events stop here. Every other topic is broadcast
					// without a sid.
					if ("SYS.ATS.LOGIN".equals(topic)) {
						HashMap<?, ?> hm = JsonUtils.Deserialize(content, HashMap.class);
						Object tsid = hm.get("sid");
						String type = hm.get("type") + "";
						if (!"logout".equals(type)) {
							return;
						}
						if (tsid != null) {
							sid = tsid + "";
						}
					}
					if (GWProxy.this.notifyProxy != null) {
						if (StringUtils.isEmpty(sid)) {
							GWProxy.this.notifyProxy.notify(topic, content);
						} else {
							GWProxy.this.notifyProxy.notify(sid, topic, content);
						}
					}

				} catch (Exception e) {
					GWProxy.logger.error("", e);
				}
			}

		}

	};

	@SuppressWarnings("unchecked")
	@Override
	public MessageWrapper processLogin(SystemMessage sMsg, Proto message, String content) {
		try {
			String sid = message.getSessionId();
			String result = null;

			String userName = null;
			if (StringUtils.isEmpty(content) && !StringUtils.isEmpty(sid)) {
				// 通过sid获取用户信息
				result = GWApi.getUserInfo(sid);
			} else {
				HashMap<String, String> hm = JSON.parseObject(content, HashMap.class);
				if (hm.containsKey("userName")) {
					userName = hm.get("userName") + "";
				} else if (hm.containsKey("user_id")) {
					userName = hm.get("user_id") + "";
				}
				String pwd = hm.get("pwd") + "";
				// 扩展参数
				Object extendParam = hm.get("extendParam");

				// The extra parameter travels as the only element of the varargs array, which
				// GWApi.Login reads only if it is a Map.
				List<Object> arr = null;
				if (extendParam != null) {
					arr = new ArrayList<>();
					arr.add(extendParam);
				}

				result = GWApi.Login(userName, pwd, sMsg.getRemoteAddress(), arr != null ? arr.toArray() : null);

			}
			String sessionId = "";
			boolean isSuccess = false;
			if (!StringUtils.isEmpty(result)) {
				HashMap<String, Object> rhm = JsonUtils.Deserialize(result, HashMap.class);
				int code = (Integer) rhm.get(com.app.common.utils.Consts.Code);
				if (0 == code) {
					if (rhm.containsKey("sid")) {
						sessionId = rhm.get("sid") + "";
					} else if (rhm.containsKey("data")) {
						Map dataMap = (Map) rhm.get("data");
						sessionId = dataMap.get("sid") + "";
					}

					isSuccess = true;
				}
				message.setBody(result.getBytes());
			}

			message.setSessionId(sessionId);
			MessageWrapper mr = new MessageWrapper(
					isSuccess
							? MessageWrapper.MessageProtocol.CONNECT
							: MessageWrapper.MessageProtocol.NO_CONNECT,
					sessionId, message);
			mr.setUserName(userName);
			return mr;
		} catch (Exception e) {
			// the request content carries the password, so it is not logged
			logger.error("processLogin error");
			throw e;
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public MessageWrapper processAppRequestReply(SystemMessage sMsg, Proto message, String serverName, String method, String content) {
		message.setFormat((short) 1);
		String sid = message.getSessionId();
		// For subscribe, content is the topic and the reply goes through GWApi's async path to the
		// notify proxy; errors are only logged.
		if ("subscribe".equals(method)) {
			try {
				GWApi.requestAsync(serverName, content, "", false, sid);
			} catch (Exception e) {
				logger.error("processAppRequestReply error", e);
			}
			return null;
		}

		// A notify addressed to the gateway itself is broadcast locally from the topic and content
		// fields and acknowledged with code 0.
		if (serverName.equals("gateway") && "notify".equals(method)) {
			Map<?, ?> map = JsonUtils.Deserialize(content, Map.class);
			String topic = map.get("topic") + "";
			String notifyContent = map.get("content") + "";
			notifyProxy.notify(topic, notifyContent);

			// 需要返回结果
			return createReply(0, "Success", message);
		}

		try {
			// With the sync flag, the blocking call's JSON body, success or failure, is returned
			// at once; otherwise RspCallBack answers this Proto later.
			if (sMsg.isSyncFlag()) {
				String body = GWApi.requestSync(serverName, method, content, sid);
				message.setBody(body.getBytes());
				logger.info("{}:{} result:{}", serverName, method, body);
				return new MessageWrapper(MessageWrapper.MessageProtocol.REPLY, message.getSessionId(), message);
			} else {
				GWApi.requestAsync(message, serverName, method, content, false, sid);
			}
		} catch (CodeException e) {
			String ct = GWApi.faileMsg(e.code(), e.getMessage());
			message.setBody(ct.getBytes());
			message.setFormat((short) 1);
			return new MessageWrapper(MessageWrapper.MessageProtocol.REPLY, message.getSessionId(), message);
		}

		return null;

	}

	private List<String> sessionServiceLt = new ArrayList<String>();

	public List<String> getSessionService() {
		return sessionServiceLt;
	}

	/**
	 * Appends to the list rather than replacing it and skips empty pieces of the comma list, so
	 * "A,,B" gives A and B.
	 */
	public void setSessionService(String sessionService) {
		String[] strs = sessionService.split(",");
		for (String str : strs) {
			if (!StringUtils.isEmpty(str)) {
				sessionServiceLt.add(str);
			}
		}
	}

	@Override
	public void sessionCreated(SessionEvent se) {
		publishSession(se.getSession().getUserName(), 1);
	}

	@Override
	public void sessionDestroyed(SessionEvent se) {
		publishSession(se.getSession().getUserName(), 0);
	}

	/**
	 * A single user's change, sent with all=false.
	 */
	private void publishSession(String userName, int status) {
		List<String> userNames = new ArrayList<String>();
		userNames.add(userName);
		publishSession(userNames, status, false);
	}

	/**
	 * Sends userNames, status and all as JSON with method SessionStatus to each session service.
	 * Status is 1 on session creation and 0 on destruction; a failure for one service is logged
	 * and the loop continues.
	 */
	public void publishSession(List<String> userNames, int status, boolean isall) {
		HashMap<String, Object> hm = new HashMap<>();
		hm.put("userNames", userNames);
		hm.put("status", status);
		hm.put("all", isall);
		String content = JSON.toJSONString(hm);
		for (String serverName : sessionServiceLt) {
			try {
				GWApi.requestAsync(null, serverName, "SessionStatus", content, false, null);
			} catch (CodeException e) {
				logger.error("publishSession {} error", serverName, e);
			}
		}
	}

	@Override
	public MessageWrapper invokeAsync(SystemMessage sMsg, Proto message, String serverName, String method, String content, IMessage<String> callback) {
		try {
			String sid = message.getSessionId();
			GWApi.requestAsync(GWApi.serverKey + serverName, method, content, sid, callback);
		} catch (Exception e) {
			String ct = GWApi.faileMsg(com.app.common.utils.Consts.NoKnowCode, e.getMessage());
			message.setBody(ct.getBytes());
			message.setFormat((short) 1);
			return new MessageWrapper(MessageWrapper.MessageProtocol.REPLY, message.getSessionId(), message);
		}
		return null;
	}

}
