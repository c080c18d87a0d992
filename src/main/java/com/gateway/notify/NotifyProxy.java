/*
 * Delivers topic notifications to connected TCP sessions. Both notify overloads queue a notifyMsg
 * on an AsyncSeqThreadGroup with the topic as key, and its worker calls dispatchNotify, so sending
 * happens off the caller's thread. A message without a session id goes to every session whose
 * TopicManager subscriptions match the topic, and one with an id goes only to that session.
 * topicManager and tcpConnector must be set before the first message is processed.
 */
package com.gateway.notify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.app.common.thread.AsyncSeqThreadGroup;
import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.TcpConnector;
import com.gateway.invoke.TopicManager;
import com.gateway.utils.ProtoUtils;
import com.gateway.utils.TopicUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyProxy {
	protected Logger logger=LoggerFactory.getLogger(NotifyProxy.class);
	
	private TopicManager topicManager;
	public TopicManager getTopicManager() {
		return topicManager;
	}
	public void setTopicManager(TopicManager topicManager) {
		this.topicManager = topicManager;
	}
	
	/**
	 * The worker count is twice the available processors, fixed when the proxy is created.
	 */
	private AsynNotify asynNotify=new AsynNotify(Runtime.getRuntime().availableProcessors()*2);
	private TcpConnector tcpConnector;
	public void setTcpConnector(TcpConnector tcpConnector) {
		this.tcpConnector = tcpConnector;
	}
	
	/**
	 * Carries one queued notification. A sid left null marks it as a broadcast.
	 */
	public class notifyMsg{
		public String sid;
		public String topic;
		public String content;
	}
	
	public class AsynNotify extends AsyncSeqThreadGroup<notifyMsg>{
		public AsynNotify(int asyncBaseNum){
			super(asyncBaseNum);
		}
		@Override
		protected void process(notifyMsg msg){
			NotifyProxy.this.dispatchNotify(msg);
		}
	};
	public void notify(String topic,String content){
		notifyMsg msg=new notifyMsg();
		msg.topic=topic;
		msg.content=content;
		asynNotify.add(topic, msg);
	}
	
	public void dispatchNotify(notifyMsg msg){
		String sid = msg.sid;
		// StringUtils.isEmpty treats both null and "" as no session, so either one routes to
		// broadcast.
		if (StringUtils.isEmpty(sid)) {
			broadcastNotify(msg);
		}
		else {
			p2pNotify(msg);
		}
	}
	
	public void broadcastNotify(notifyMsg msg){
		String topic = msg.topic;
		String content = msg.content;
		
		// The body is serialized on the first matching session and then reused for every later
		// send of this message.
		byte[] body = null;
		for (Map.Entry<String, CopyOnWriteArraySet<String>> entry:topicManager.getTopics().entrySet()) {
			String sid=entry.getKey();
			CopyOnWriteArraySet<String> cas=entry.getValue();
			if(cas.contains(topic)){
				if(body==null){
					body=getBody(topic, content);
				}
				Proto proto=ProtoUtils.generateNotify(sid, body);
				// Each send is wrapped on its own, so one failing session does not stop delivery
				// to the rest.
				try{
					String userName=tcpConnector.send(sid, proto);
					logger.debug("{},{},{},{}",sid,userName,topic,content);
				} catch (Exception e) {
					logger.error("notify error",e);
        		}
			}
		}
		// Wildcard subscriptions are checked after exact ones. A session that matches both, or
		// several patterns, gets one frame per match.
		for (Map.Entry<String, CopyOnWriteArraySet<String>> entry:topicManager.getTopicsWildCard().entrySet()) {
			String sid=entry.getKey();
			CopyOnWriteArraySet<String> cas=entry.getValue();
			for(String stopic:cas){
				if(TopicUtils.matchTopic(stopic, topic)){
					if(body==null){
						body=getBody(topic, content);
					}
					Proto proto=ProtoUtils.generateNotify(sid, body);
					try{
						String userName=tcpConnector.send(sid, proto);
						logger.debug("{},{},{},{}",sid,userName,topic,content);
					} catch (Exception e) {
						logger.error("notify error",e);
	        		}
				}
			}
		}
	}
	
	/**
	 * The body is a JSON object with "topic" and "content" keys, for example
	 * {"topic":"a","content":"b"}, with key order taken from the HashMap.
	 */
	private byte[] getBody(String topic,String content){
		HashMap<String,String> hm=new HashMap<String,String>();
		hm.put("topic", topic);
		hm.put("content", content);
		return JSON.toJSONBytes(hm, new SerializerFeature[0]);
	}
	
	public void p2pNotify(notifyMsg msg){
		String sid = msg.sid;
		String topic = msg.topic;
		String content = msg.content;
		
		byte[] body = getBody(topic, content);
		Proto proto = ProtoUtils.generateNotify(sid, body);
		try{
			// Sends only while the connector still knows the session; otherwise the message is
			// dropped without logging.
			if(tcpConnector.exist(sid)){
				String userName=tcpConnector.send(sid, proto);
				logger.debug("{},{},{},{}",sid,userName,topic,content);
			}
		} catch (Exception e) {
			logger.error("notify error",e);
		}
	}
	
	public void notify(String sid,String topic,String content){
		notifyMsg msg=new notifyMsg();
		msg.sid=sid;
		msg.topic=topic;
		msg.content=content;
		asynNotify.add(topic, msg);
	}
}
