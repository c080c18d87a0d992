/*
 * Turns Proto packets from client connections into MessageWrapper replies according to the command
 * code: 0 logs in, 2 answers a heartbeat and 3 carries a JSON business request. A business request
 * gives serverName (or server_name), method and content, then runs through the configured
 * ISecurityCheck list in order. subscribe and unsubscribe are recorded in the shared TopicManager,
 * and other methods go to the subclass's processAppRequestReply. The HTTP path, invokeAsync with a
 * callback, first verifies an API-key signature when the URL is /api, then does the same parsing
 * and checks and delegates to the subclass's six-argument invokeAsync. Failures mostly come back
 * as REPLY packets whose body is a code/msg JSON.
 */
package com.gateway.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.common.utils.Consts;
import com.app.common.utils.PResult;
import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.TcpConnector;
import com.gateway.connector.tcp.client.IMessage;
import com.gateway.connector.tcp.server.HttpServerHandler;
import com.gateway.invoke.filter.apikey.ApiKeyService;
import com.gateway.invoke.gw.GWApi;
import com.gateway.invoke.security.ISecurityCheck;
import com.gateway.invoke.security.SecurityResult;
import com.gateway.message.MessageWrapper;
import com.gateway.message.SystemMessage;
import com.gateway.utils.JsonUtils;
import com.gateway.utils.ProtoUtils;
import com.gateway.utils.ThreadNameFactory;

import io.netty.handler.codec.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractApiProxy implements ApiProxy {
	protected static final Logger logger = LoggerFactory
			.getLogger(AbstractApiProxy.class);

	/**
	 * A cached pool starts a new thread whenever none is idle; only processSubscribeWithImage
	 * submits work to it.
	 */
	protected ExecutorService executorService = Executors
			.newCachedThreadPool(new ThreadNameFactory("invoke"));

	protected ApiKeyService apiKeyService;

	public ApiKeyService getApiKeyService() {
		return apiKeyService;
	}

	public void setApiKeyService(ApiKeyService apiKeyService) {
		this.apiKeyService = apiKeyService;
	}

	/**
	 * The checks run in list order and the first failing one ends the chain.
	 */
	private List<ISecurityCheck> securityChecks = new ArrayList();

	public TcpConnector tcpConnector;

	private static final String api = "/api";

	public List<ISecurityCheck> getSecurityChecks() {
		return securityChecks;
	}

	public void setSecurityChecks(List<ISecurityCheck> securityChecks) {
		this.securityChecks = securityChecks;
	}

	/**
	 * Returns the result of the last check that ran, which is either the first failure or the
	 * final pass; with an empty list it returns the SecurityResult just constructed.
	 */
	private SecurityResult securityCheck(SystemMessage sMsg, Proto message,
			String serverName, String method, String content, Map<?, ?> hm) {
		SecurityResult pr = new SecurityResult();

		for (ISecurityCheck iRule : securityChecks) {
			pr = iRule.check(sMsg, message, serverName, method, content, hm);
			if (!pr.isSuccess()) {
				logger.warn("{}:{} {} {} {} {}", message.getSessionId(),
						serverName, method, content, pr.code, pr.msg);
				break;
			}
		}
		return pr;
	}

	public void setTcpConnector(TcpConnector tcpConnector) {
		this.tcpConnector = tcpConnector;
	}

	/**
	 * Carries the request arguments so processAppRequestReply can run on executorService; the
	 * MessageWrapper it returns there is dropped.
	 */
	public class ExecutorImpl implements Runnable {
		private SystemMessage sMsg;
		private Proto message;
		private String serverName;
		private String method;
		private String content;

		public ExecutorImpl(SystemMessage sMsg, Proto message,
				String serverName, String method, String content) {
			this.sMsg = sMsg;
			this.message = message;
			this.serverName = serverName;
			this.method = method;
			this.content = content;
		}

		@Override
		public void run() {
			processAppRequestReply(sMsg, message, serverName, method, content);
		}
	}

	/**
	 * Returns at once, so any reply the background processAppRequestReply builds never reaches
	 * this caller.
	 */
	public void processSubscribeWithImage(SystemMessage sMsg, Proto message,
			String serverName, String method, String content) {
		executorService.execute(new ExecutorImpl(sMsg, message, serverName,
				method, content));
	}

	private TopicManager topicManager;

	public TopicManager getTopicManager() {
		return topicManager;
	}

	public void setTopicManager(TopicManager topicManager) {
		this.topicManager = topicManager;
	}

	/**
	 * 同步调用
	 */
	@Override
	public MessageWrapper invoke(final SystemMessage sMsg, Proto message) {
		final byte[] body = message.getBody();
		// new String(body) decodes with the platform default charset.
		String content = (body != null) ? new String(body) : "";
		logger.debug(String.format(
				"cmd:%s,format:%s,seq:%s,sessionid:%s,body:%s",
				message.getCmd(), message.getFormat(), message.getSeq(),
				message.getSessionId(), content));
		if (message.getCmd() == 0) {// login
			return login(sMsg, message, content);
		} else if (message.getCmd() == 2) {// 心跳包
			return new MessageWrapper(MessageWrapper.MessageProtocol.HEART_BEAT,
					message.getSessionId(), message);
		}
		else if (message.getCmd() == 3) {// 业务请求
			// Only format 0 is parsed; any other format gets null, as an unknown command does.
			if (message.getFormat() != 0) {
				return null;
			}
			// 3先判断再说，即检查包格式是否正确
			final Map<?, ?> hm;
			try {
				hm = JsonUtils.Deserialize(content,
						Map.class);
			} catch (Exception e) {// 非json内容
				// Appending "" turns a null exception message into the text "null" instead of a
				// null msg.
				return createReply(Consts.NoKnowCode, e.getMessage() + "", message);
			}
			if (hm == null) {// 空内容
				return createReply(Consts.NoKnowCode, "empty body", message);
			}
			String serverName = "";
			// serverName wins over server_name, and with neither present it stays empty; a missing
			// method becomes the string "null".
			if (hm.containsKey("serverName")) {
				serverName = hm.get("serverName") + "";
			} else if (hm.containsKey("server_name")) {
				serverName = hm.get("server_name") + "";
			}
			final String method = hm.get("method") + "";
			final Object contentObj = hm.get("content");
			// A string content is used as-is, any other value is serialized back to JSON, e.g.
			// {"content":{"a":1}} gives {"a":1}; without content the whole raw body stays in
			// content.
			if (contentObj != null) {
				if (contentObj instanceof String) {
					content = contentObj + "";
				} else {
					content = JsonUtils.Serializer(contentObj);
				}
			}
			logger.debug(String.format("request->severName:%s,method:%s,content:%s",
							serverName, method, content));
			//安全检测
			SecurityResult pr = securityCheck(sMsg, message, serverName, method,
					content, hm);
			if (!pr.isSuccess()) {
				return createReply(pr.code, pr.msg, message);
			}
			//订阅方法特殊处理
			if ("subscribe".equals(method) || "unsubscribe".equals(method)) {
				if("gateway".equals(serverName)&&!"gateway.serverStatus".equals(content)){
				
				}else{
					if ("subscribe".equals(method)) {
						processSubscribeWithImage(sMsg, message,serverName, method, content);
					}
				}
							
				return processGateWayRequestReply(sMsg, message,serverName, method, content);
			} else {
				// An exception from the subclass becomes a NoKnowCode reply rather than reaching
				// the caller.
				try {
					return processAppRequestReply(sMsg, message,serverName, method, content);
				} catch (Exception e) {
					logger.error(e.getMessage());
					return createReply(Consts.NoKnowCode, e.getMessage() + "",message);
				}
			}
		}
		return null;
	}

	/**
	 * 错误消息响应
	 * @param code
	 * @param msg
	 * @param message
	 * @return
	 */
	public MessageWrapper createReply(int code, String msg, Proto message) {
		// Reuses the incoming packet, so its request body is overwritten; format 1 marks the body
		// as unencrypted JSON.
		java.util.HashMap<String, Object> ehm = new java.util.HashMap<String, Object>();
		ehm.put(Consts.Code, code);
		ehm.put(Consts.Msg, msg);
		byte[] resultValue = JsonUtils.SerializerBytes(ehm);
		//json返回
		message.setBody(resultValue);
		//表示非加密
		message.setFormat((short) 1);
		// 提交响应
		return new MessageWrapper(MessageWrapper.MessageProtocol.REPLY, message.getSessionId(), message);
	}

	/**
	 * 网关操作成功消息
	 * @param sMsg
	 * @param message
	 * @param serverName
	 * @param method
	 * @param topic
	 * @return
	 */
	public MessageWrapper processGateWayRequestReply(SystemMessage sMsg, Proto message,
			String serverName, String method, String topic) {
		// Builds a new success packet with the request's session id, cmd and seq; the topic is the
		// request's content string, kept under that session id.
		String sessionid = message.getSessionId();
		message = ProtoUtils
				.generateReplySuccess(sessionid, message.getCmd(), message.getSeq());
		if ("subscribe".equals(method)) {
			topicManager.add(sessionid, topic);
		} else if ("unsubscribe".equals(method)) {
			topicManager.remove(sessionid, topic);
		}
		return new MessageWrapper(MessageWrapper.MessageProtocol.REPLY, message.getSessionId(), message);
	}

	/**
	 * 登录
	 * @param sMsg
	 * @param message
	 * @param content
	 * @return
	 */
	public MessageWrapper login(final SystemMessage sMsg, final Proto message,
			final String content) {
		MessageWrapper mw = null;
		// 安全检测
		Map<?, ?> hm = JsonUtils.Deserialize(content, Map.class);
		if (hm == null) {// 空内容：按sid登录
			hm = new HashMap<>();
		}
		SecurityResult pr = securityCheck(sMsg, message, "LoginSvr", "login",
				content, hm);
		// On a failed check the session id is cleared and the wrapper is NO_CONNECT, not REPLY.
		if (!pr.isSuccess()) {//安全检测不通过
			java.util.HashMap<String, Object> ehm = new java.util.HashMap<String, Object>();
			ehm.put(Consts.Code, pr.code);
			ehm.put(Consts.Msg, pr.msg);
			byte[] resultValue = JsonUtils.SerializerBytes(ehm);
			//错误消息json返回
			message.setBody(resultValue);
			//清除session
			message.setSessionId("");			
			//未连接消息
			mw = new MessageWrapper(MessageWrapper.MessageProtocol.NO_CONNECT,
					message.getSessionId(), message);
			return mw;
		} 
		// 监测是否登录
		if (!sMsg.isLogin()) {//未注册监听
			// processLogin calls defaultLogin unless a subclass overrides it, so both branches act
			// the same by default.
			mw = defaultLogin(sMsg, message, content);
		} else {//注册监听
			mw = processLogin(sMsg, message, content);
		}
		return mw;
	}

	/**
	 * 根据连接种类进行登录
	 * @param sMsg
	 * @param message
	 * @param content
	 * @return
	 */
	public MessageWrapper defaultLogin(SystemMessage sMsg, Proto message,String content) {
		// 登录成功
		String sessionId = message.getSessionId();
		String userName="";
		// Only a packet without a session id gets a random UUID and has userName read from its
		// JSON; an existing session keeps its id with an empty userName. A parse failure leaves
		// userName empty, and a missing key gives "null".
		if (StringUtils.isEmpty(sessionId)) {
			sessionId = UUID.randomUUID().toString();
			message.setSessionId(sessionId);
			message.setBody(content.getBytes());
			try{
				HashMap<String, String> hm=JsonUtils.Deserialize(content, HashMap.class);
				userName=hm.get("userName")+"";
			}catch(Exception e){
				
			}
		}
		MessageWrapper mr = new MessageWrapper(MessageWrapper.MessageProtocol.CONNECT, sessionId,message);
		mr.setUserName(userName);
		return mr;
	}

	/**
	 * 其他登录方式/登录
	 */
	public MessageWrapper processLogin(SystemMessage sMsg, Proto message,
			String content) {
		return defaultLogin(sMsg, message, content);
	}

	/**
	 * 业务请求
	 */
	public abstract MessageWrapper processAppRequestReply(SystemMessage sMsg, Proto message,
			String serverName, String method, String content);

	/**
	 * 异步调用
	 * @param sMsg
	 * @param message
	 * @param serverName
	 * @param method
	 * @param content
	 * @param callback
	 * @return
	 */
	public abstract MessageWrapper invokeAsync(SystemMessage sMsg,
			Proto message, String serverName, String method, String content,
			IMessage<String> callback);

	/**
	 * 异步调用处理
	 */
	@Override
	public MessageWrapper invokeAsync(SystemMessage sMsg, Proto message,
			IMessage<String> callback) {
		try {
			// 3先判断再说，即检查包格式是否正确
			final byte[] body = message.getBody();
			String content = (body != null) ? new String(body) : "";
			if (message.getCmd() == 3) {// 业务请求
				if (message.getFormat() != 0) {
					return null;
				}
				// The callback must be an HttpCallBack; any other type throws ClassCastException,
				// which the catch below turns into a failure reply.
				HttpServerHandler.HttpCallBack httpCallBack = (HttpServerHandler.HttpCallBack) callback;
				//http请求
				HttpRequest request = httpCallBack.getRequest();						
				final String url = request.uri().toString();
				String user_id = null;
				//api请求处理
				if (url.equals(api)) {
					final String apiKey = request.headers().get("apikey");
					final String expireStr = request.headers().get("expiry");
					final String signature = request.headers().get(
							"signature");
					// A missing or non-numeric expiry header makes parseLong throw and lands in
					// the catch.
					final long expire = Long.parseLong(expireStr);

					PResult pr = apiKeyService.verifySignature(apiKey,expire, content, signature);
					if (!pr.isSuccess()) {
						return createReply(pr.code, pr.msg, message);
					}else{
						// info1 from the signature check is taken as the user id, and the session
						// id becomes "gateway" for this request.
						user_id=pr.info1;
						message.setSessionId("gateway");
					}
				} 
				final Map<?, ?> hm = JsonUtils.Deserialize(content,Map.class);
				String serverName = "";
				if (hm.containsKey("serverName")) {
					serverName = hm.get("serverName") + "";
				} else if (hm.containsKey("server_name")) {
					serverName = hm.get("server_name") + "";
				}
				final String method = hm.get("method") + "";
				final Object contentObj = hm.get("content");
				if(contentObj != null){
					if(contentObj instanceof String){
						content =contentObj+"";
					}else if(contentObj instanceof JSONArray){
						content=JsonUtils.Serializer(contentObj);
					}else{
						// Any value that is neither a string nor an array must be a JSONObject, or
						// the cast throws into the catch. The object gets the caller's ip and, for
						// a verified API key, user_id and UserID, e.g. {"q":1} with user id 42
						// gains "user_id":"42" and "UserID":"42".
						JSONObject jo = (JSONObject) contentObj;
						if(jo != null){
							jo.put("ip", sMsg.getRemoteAddress());
							if(StringUtils.isNotBlank(user_id)){
								jo.put("user_id", user_id);
								jo.put("UserID", user_id);
							}
						}	
						content=JsonUtils.Serializer(contentObj);
					}
					
				}
				logger.debug(String.format(
						"request->severName:%s,method:%s,content:%s",
						serverName, method, content));
				//安全检测
				SecurityResult pr = securityCheck(sMsg, message,
						serverName, method, content, hm);
				if (!pr.isSuccess()) {
					return createReply(pr.code, pr.msg, message);
				}
				return invokeAsync(sMsg, message, serverName, method,
						content, callback);
			}
		} catch (Exception e) {//出错，返回NoKnowCode
			// The body is built by GWApi.faileMsg with NoKnowCode and the exception message,
			// marked as format 1 and sent back as a REPLY.
			final String ct = GWApi.faileMsg(Consts.NoKnowCode,e.getMessage());
			logger.info("response:{}->remoteaddress:{},content:{}",
					message.getSessionId(), sMsg.getRemoteAddress(), ct);
			message.setBody(ct.getBytes());
			//表示非加密
			message.setFormat((short) 1);
			// 提交响应
			return new MessageWrapper(MessageWrapper.MessageProtocol.REPLY,message.getSessionId(), message);
		}
		// Commands other than 3 get no reply.
		return null;
	}

}
