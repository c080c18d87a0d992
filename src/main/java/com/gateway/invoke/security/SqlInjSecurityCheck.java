/*
 * Screens request content for SQL-like and markup tokens. check takes the "content" entry from the
 * request map and passes each string it finds to isInj, which looks for a listed token inside the
 * lowercased text. A match sets result code 10004 on the returned SecurityResult. init must run
 * first, because the token list starts empty and nothing is flagged until it is filled.
 */
package com.gateway.invoke.security;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gateway.connector.proto.Proto;
import com.gateway.message.SystemMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlInjSecurityCheck implements ISecurityCheck {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private static int SqlInjCheck=10004;
	private static String SqlInjCheckMsg="";
	 
	private List<String> sqls=new ArrayList<String>();
	public void init(){
		sqls.add("'");
		sqls.add("<");
		sqls.add(">");
		sqls.add("`");
		sqls.add("~");
		sqls.add("$");
		sqls.add("%");
		sqls.add("^");
		sqls.add("exec");
		sqls.add("insert");
		sqls.add("select");
		sqls.add("delete");
		sqls.add("update");
		sqls.add("mid");
		sqls.add("master");
		sqls.add("truncate");
		sqls.add("char");
		sqls.add("declare");
	}
	
	@Override
	public SecurityResult check(SystemMessage sMsg,Proto message,String serverName,String method,String content,Map<?,?> hm) {
		SecurityResult pr=new SecurityResult();
		
		// The content argument is overwritten by the map's "content" entry, and a missing entry
		// returns the default result.
		Object contentObj=hm.get("content");
		if(contentObj!=null){
			if(contentObj instanceof String){
				content=(contentObj)+"";
				if(isInj(content)){
					pr.code=SqlInjCheck;
					pr.msg=SqlInjCheckMsg;
					return pr;
				}
			}
			else if(contentObj instanceof JSONArray){
				JSONArray jsonArray=(JSONArray)contentObj;
				for(Object object:jsonArray){
					JSONObject jo=(JSONObject)object;
					if(jo!=null) {
						for (Map.Entry<?, ?> entry : jo.entrySet()) {
							// Concatenation turns a null value into the text "null" and a nested
							// object into its JSON text, so nested values are scanned as well.
							String value=entry.getValue()+"";
							if(isInj(value)){
								pr.code=SqlInjCheck;
								pr.msg=SqlInjCheckMsg;
								break;
							}
						}
					}
				}
			}
			else{
				JSONObject jo=(JSONObject)contentObj;
				if(jo!=null) {
					for (Map.Entry<?, ?> entry : jo.entrySet()) {
						String value=entry.getValue()+"";
						if(isInj(value)){
							pr.code=SqlInjCheck;
							pr.msg=SqlInjCheckMsg;
							break;
						}
					}
				}
			}
		}
		return pr;
	}

	
	/**
	 * 判断值是否注入
	 */
	private  boolean isInj(String value){
	  boolean flag = false;
	  // This is a plain substring match: "Selected" lowercases to "selected", which contains
	  // "select", so it is flagged. Only the first matching token is logged.
	  String lowerValue = value.toLowerCase();
	  for(String sql:sqls){	  
		  if(lowerValue.indexOf(sql) >= 0){
		   flag = true;
		   logger.warn(String.format("value:%s sql:%s",value,sql));
		   break;
		  }
	  }
	  return flag;
	}
	
}
