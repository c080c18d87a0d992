/*
 * Builds Proto frames for connect, heartbeat, success-reply and notify messages, and optionally
 * gzips or ungzips a body.
 */
package com.gateway.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.gateway.connector.proto.Proto;

import java.util.HashMap;

public class ProtoUtils {
	public static Proto generateConnect(){
		Proto proto=new Proto();
		proto.setCmd(0);
		proto.setFormat((short)0);
		proto.setSeq(SeqUtils.getSeq());
		return proto;
	}
	
	/**
	 * The heartbeat echoes the caller's seq, while connect and notify draw a new one from
	 * SeqUtils.
	 */
	public static Proto generateHeartbeat(String sid,int seq){
		Proto proto=new Proto();
		proto.setCmd(2);
		proto.setFormat((short)3);
		proto.setSeq(seq);
		proto.setSessionId(sid);
		return proto;
	}
	
	/**
	 * Reuses the request's cmd and seq so the reply matches the request. The body is
	 * {"Code":"0000","Msg":"Success"}, serialized from a HashMap.
	 */
	public static Proto generateReplySuccess(String sid,int cmd,int seq){
		Proto proto=new Proto();
		proto.setCmd( cmd);
		proto.setFormat((short)1);
		proto.setSeq(seq);
		proto.setSessionId(sid);
		HashMap<String,String> hm=new HashMap<String,String>();
		hm.put("Code", "0000");
		hm.put("Msg", "Success");
		proto.setBody(JSON.toJSONBytes(hm, new SerializerFeature[0]));
		return proto;
	}
	
	public static Proto generateNotify(String sid,byte[] body){
		Proto proto = new Proto();
		proto.setCmd(3);
		proto.setFormat((short) 2);
		proto.setSeq(SeqUtils.getSeq());
		proto.setSessionId(sid);
		proto.setBody(body);
		return proto;
	}
	
	/**
	 * With isGzip false, the same array is returned, not a copy.
	 */
	public static byte[] gzipBody(boolean isGzip,byte[] body){
		if(isGzip){
			return GzipUtils.gzip(body);
		}
		else{
			return body;
		}
	}
	
	public static byte[] ungzipBody(boolean isGzip,byte[] body){
		if(isGzip){
			return GzipUtils.ungzip(body);
		}
		else{
			return body;
		}
	}
}
