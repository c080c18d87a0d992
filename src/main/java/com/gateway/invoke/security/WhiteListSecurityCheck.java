/*
 * Rejects requests whose server and method, or whose subscribed topic, are not in a whitelist
 * file. init turns lines of the form server,entry into a map from server name to a set of entries,
 * and the pair loginsvr,login is always added. check looks up the lowercased server name. For
 * subscribe or unsubscribe it matches the content against each entry through TopicUtils; for any
 * other method the lowercased method must be in the set. The map starts empty, so every request is
 * rejected until init has run.
 */
package com.gateway.invoke.security;

import com.gateway.connector.proto.Proto;
import com.gateway.utils.TopicUtils;
import com.gateway.message.SystemMessage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class WhiteListSecurityCheck implements ISecurityCheck {

	private static int WhiteListCheck = 10004;
	private static String WhiteListCheckMsg = "";
	private String whiteListPath;

	public String getWhiteListPath() {
		return whiteListPath;
	}

	public void setWhiteListPath(String whiteListPath) {
		this.whiteListPath = whiteListPath;
	}

	private ConcurrentHashMap<String, CopyOnWriteArraySet<String>> whiteListHm = new ConcurrentHashMap<String, CopyOnWriteArraySet<String>>();

	public void init() throws Exception {
		ArrayList<String> tmp = readAll(whiteListPath);
		// Lines are already lowercased by readAll, so this pair is added in the same form.
		tmp.add("loginsvr,login");
		if (tmp != null) {
			// The map is rebuilt from scratch, so entries removed from the file disappear on the
			// next init.
			whiteListHm.clear();
			for (String str : tmp) {
				// For example "loginsvr,login" maps loginsvr to {login}. Lines without a comma are
				// skipped, and fields after the second are ignored.
				String[] strs = str.split(",");
				if (strs.length > 1) {
					String serverName = strs[0];
					String topic = strs[1];
					CopyOnWriteArraySet<String> cas = whiteListHm.get(serverName);
					if (cas == null) {
						cas = new CopyOnWriteArraySet<String>();
						whiteListHm.put(serverName, cas);
					}
					if (!cas.contains(topic)) {
						cas.add(topic);
					}
				}
			}
		}
	}

	@Override
	public SecurityResult check(SystemMessage sMsg, Proto message, String serverName, String method, String content,
			Map<?, ?> hm) {
		SecurityResult pr = new SecurityResult();

		// An unknown server name falls to the final else and is rejected.
		CopyOnWriteArraySet<String> cas = whiteListHm.get(serverName.toLowerCase());
		if (cas != null) {
			if (method.equals("subscribe") || method.equals("unsubscribe")) {
				// The first matching entry returns the passing result; if nothing matches, the
				// request is rejected.
				for (String stopic : cas) {
					if (TopicUtils.matchTopic(stopic, content.toLowerCase())) {
						return pr;
					}
				}
				pr.code = WhiteListCheck;
				pr.msg = WhiteListCheckMsg;
			} else {
				if (!cas.contains(method.toLowerCase())) {
					pr.code = WhiteListCheck;
					pr.msg = WhiteListCheckMsg;
				}
			}
		} else {
			pr.code = WhiteListCheck;
			pr.msg = WhiteListCheckMsg;
		}

		return pr;
	}

	/**
	 * Returns the file's non-empty lines, decoded as UTF-8 and lowercased. A missing file throws
	 * from FileInputStream, while errors during close are ignored.
	 */
	public static ArrayList<String> readAll(String fileName) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		InputStreamReader fileReader = null;
		BufferedReader reader = null;
		try {
			fileReader = new InputStreamReader(new FileInputStream(fileName), Charset.forName("utf-8"));
			reader = new BufferedReader(fileReader);
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line != null && line.length() > 0) {
					list.add(line.toLowerCase());
				}
			}
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
			try {
				if (fileReader != null) {
					fileReader.close();
				}
			} catch (IOException e) {
			}
		}
		return list;
	}

}
