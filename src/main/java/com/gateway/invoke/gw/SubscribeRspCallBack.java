/*
 * Splits a JSON object reply into topic and content pairs and pushes each pair to the one session
 * through NotifyProxy.
 */
package com.gateway.invoke.gw;

import com.alibaba.fastjson.JSON;
import com.gateway.connector.tcp.client.IMessage;
import com.gateway.notify.NotifyProxy;

import java.util.Map;

/**
 * 订阅的镜像应答 {topic: content}：逐个topic只推送给该会话
 */
public class SubscribeRspCallBack implements IMessage<String> {
	private final NotifyProxy notifyProxy;

	public SubscribeRspCallBack(NotifyProxy notifyProxy) {
		this.notifyProxy = notifyProxy;
	}

	@Override
	public void onMessage(String sid, String content) {
		for (Map.Entry<String, Object> entry : JSON.parseObject(content).entrySet()) {
			Object value = entry.getValue();
			// Values that are not strings are serialised back to JSON text, e.g. {"news":{"a":1}}
			// delivers {"a":1} on topic news.
			notifyProxy.notify(sid, entry.getKey(), value instanceof String ? (String) value : JSON.toJSONString(value));
		}
	}
}
