/*
 * Keeps, for each session id, the topics that session subscribed to, with wildcard topics (as
 * TopicUtils.isWildcard decides) held in a map separate from exact ones. add, remove and clear are
 * synchronized on the instance, so the check-then-insert in add never interleaves with another
 * change. The getters return the live maps, and CopyOnWriteArraySet lets readers iterate while
 * topics change.
 */
package com.gateway.invoke;

import com.gateway.utils.TopicUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * topic
 * 管理器
 *
 */
public class TopicManager{

	private static final Logger logger = LoggerFactory
			.getLogger(TopicManager.class);
	
	

	private ConcurrentHashMap<String, CopyOnWriteArraySet<String>> topicHm;
	//支持通配符
	private ConcurrentHashMap<String, CopyOnWriteArraySet<String>> topicWildCardHm;

	public TopicManager() {
		topicHm = new ConcurrentHashMap();
		topicWildCardHm= new ConcurrentHashMap();
	}

	public ConcurrentHashMap<String, CopyOnWriteArraySet<String>> getTopics() {
		return topicHm;
	}
	public ConcurrentHashMap<String, CopyOnWriteArraySet<String>> getTopicsWildCard() {
		return topicWildCardHm;
	}

	/**
	 * Returns false only for a null or empty session id, and true otherwise, whether the topic was
	 * stored or dropped. A topic is dropped when any stored wildcard of the same session matches
	 * it through TopicUtils.matchTopic, or when it is already in the exact set. That duplicate
	 * check runs only if the session has a wildcard set. The target set is created before these
	 * checks, so a dropped topic can leave an empty set behind.
	 */
	public synchronized boolean add(String sessionid, String topic) {
		boolean flag = false;
		if (StringUtils.isNoneEmpty(sessionid)) {
			CopyOnWriteArraySet<String> cas = null;
			boolean isWildcard=TopicUtils.isWildcard(topic);
			if(!isWildcard){
				cas = topicHm.get(sessionid);
				if (cas == null) {
					cas = new CopyOnWriteArraySet<String>();
					topicHm.put(sessionid, cas);				
				}
			}else{
				cas = topicWildCardHm.get(sessionid);
				if (cas == null) {
					cas = new CopyOnWriteArraySet<String>();
					topicWildCardHm.put(sessionid, cas);
				}
			}
			
			
			//判断是否母子关系
			CopyOnWriteArraySet<String> tmpWildCard=topicWildCardHm.get(sessionid);
			CopyOnWriteArraySet<String> tmp=topicHm.get(sessionid);
			if(tmpWildCard!=null){							
				for (String stopic : tmpWildCard) {
					if (TopicUtils.matchTopic(stopic,topic)) {	
						logger.warn("topic:{} match topic：{},so drop,sessionid:{} from sessions",topic,stopic,sessionid);
						flag =true;
					}
				}
				//判断是否重复
				if(!flag){
					if(tmp!=null){
						if(tmp.contains(topic)){
							logger.warn("topic:{} duplicate：{},so drop,sessionid:{} from sessions",topic,sessionid);
							flag =true;
						}						
					}
				}								
			}	
			if(!flag){
				logger.warn("add topic:{},sessionid:{} from sessions",topic,sessionid);
				cas.add(topic);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Picks the map by the topic's wildcard status and always returns true; an unknown session or
	 * topic changes nothing, and an emptied set stays in the map.
	 */
	public synchronized boolean remove(String sessionid, String topic) {
		CopyOnWriteArraySet<String> cas =null;
		boolean isWildcard=TopicUtils.isWildcard(topic);
		if(!isWildcard){
			cas = topicHm.get(sessionid);
		}else{
			cas = topicWildCardHm.get(sessionid);
		}
		if (cas != null) {
			cas.remove(topic);
			logger.warn("remove topic:{},sessionid:{} from sessions",topic,sessionid);
		}
		return true;
	}

	/**
	 * Drops the session's entries from both maps; an unknown session id is a no-op.
	 */
	public synchronized boolean clear(String sessionid) {
		topicHm.remove(sessionid);
		topicWildCardHm.remove(sessionid);
		logger.warn("clear topic "+sessionid+" from sessions!");
		return true;
	}	

}
