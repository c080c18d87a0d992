/*
 * Converts outbound Proto objects into binary WebSocket frames and inbound binary frames back into
 * Proto, using the fixed big-endian layout given in the class comment.
 */
package com.gateway.connector.proto;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 二进制帧与Proto互转，大端：int32 cmd, int16 format, int32 seq, int16 长度+UTF-8 sessionId, 其余为body
 */
public class ProtoCodec extends MessageToMessageCodec<BinaryWebSocketFrame, Proto> {

	@Override
	protected void encode(ChannelHandlerContext ctx, Proto proto, List<Object> out) {
		// A null sessionId is written with length 0, so it decodes back as an empty string, not
		// null.
		byte[] sessionId = proto.getSessionId() == null ? new byte[0]
				: proto.getSessionId().getBytes(StandardCharsets.UTF_8);
		ByteBuf buf = ctx.alloc().buffer();
		buf.writeInt(proto.getCmd());
		buf.writeShort(proto.getFormat());
		buf.writeInt(proto.getSeq());
		// The length is the UTF-8 byte count, not the character count; an id must stay within
		// 32767 bytes, because decode reads this length back as a signed short.
		buf.writeShort(sessionId.length);
		buf.writeBytes(sessionId);
		if (proto.getBody() != null) {
			buf.writeBytes(proto.getBody());
		}
		out.add(new BinaryWebSocketFrame(buf));
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, BinaryWebSocketFrame frame, List<Object> out) {
		ByteBuf buf = frame.content();
		Proto proto = new Proto();
		proto.setCmd(buf.readInt());
		proto.setFormat(buf.readShort());
		proto.setSeq(buf.readInt());
		proto.setSessionId(buf.readCharSequence(buf.readShort(), StandardCharsets.UTF_8).toString());
		// Whatever follows the header is the body; a frame holding only the 12-byte header with an
		// empty id yields an empty array, never null.
		byte[] body = new byte[buf.readableBytes()];
		buf.readBytes(body);
		proto.setBody(body);
		out.add(proto);
	}
}
