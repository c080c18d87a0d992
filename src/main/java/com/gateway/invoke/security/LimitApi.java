/*
 * Throttles calls per string key with Sentinel flow control. LimitCheck registers a QPS rule the
 * first time it sees a key, takes a non-blocking entry and releases it at once, so each call only
 * counts toward the rate. The static rules list records which keys already have a rule and is
 * shared by all callers. The async pair lets a caller hold an entry across an asynchronous call,
 * which must then be closed with ExitAsynLimitCheck.
 */
package com.gateway.invoke.security;

import com.alibaba.csp.sentinel.AsyncEntry;
import com.alibaba.csp.sentinel.SphO;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LimitApi {
	private static final Logger logger = LoggerFactory.getLogger(LimitApi.class);
	
	static CopyOnWriteArrayList<String> rules = new CopyOnWriteArrayList<String>();

	public static void AddRule(String key, int qps) {
		addFlowRules(key, qps);
	}

	public static void RemoveRule(String key) {
		if (rules.contains(key)) {
			rules.remove(key);
		}
	}

	/**
	 * A blocked key yields null rather than an exception, and ExitAsynLimitCheck accepts that
	 * null.
	 */
	public static AsyncEntry GetAsynLimitCheck(String key) {
		AsyncEntry entry = null;
		try {
			entry = SphU.asyncEntry(key);
		} catch (BlockException e1) {
		}
		return entry;
	}

	public static void ExitAsynLimitCheck(AsyncEntry entry) {
		if (entry != null)
			entry.exit();
	}

	public static boolean LimitCheck(String key, int limitQps) {
		boolean pass = true;
		logger.debug("LimitCheck:{} begin", key);
		logger.debug("LimitCheck:{}", key+":"+Thread.currentThread().getId());
		if (!rules.contains(key)) {
			AddRule(key, limitQps);
			rules.add(key);
			logger.debug("rules add:{}", key);
		}
		try {
			logger.debug("entry:{} begin", key);
			// SphO.entry returns false instead of throwing when the key's QPS rule is exceeded.
			pass = SphO.entry(key);
			logger.debug("entry:{} {} end", key, pass);
		} finally {
			// Sentinel needs exit only for an entry that was actually granted.
			if (pass) {
				SphO.exit();
			}
		}
		if (!pass) {
			logger.warn("LimitCheck:{} {}", key, pass ? "success" : "failed");
		} else {
			logger.debug("LimitCheck:{} {}", key, pass ? "success" : "failed");
		}
		return pass;
	}

	private static synchronized void addFlowRules(String key, int qps) {
		logger.debug("addFlowRules:{} {} begin", key, qps);
		// FlowRuleManager.loadRules replaces the whole rule set, so the existing rules are copied
		// and the new one is appended.
		List<FlowRule> rules = new ArrayList<FlowRule>(FlowRuleManager.getRules());
		FlowRule rule = new FlowRule();
		rule.setResource(key);
		rule.setGrade(RuleConstant.FLOW_GRADE_QPS);
		rule.setCount(qps);
		rules.add(rule);
		FlowRuleManager.loadRules(rules);
		logger.info("addFlowRules:{},{}", key, qps);
	}
	
}
