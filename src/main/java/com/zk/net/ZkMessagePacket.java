/*
 * Wire envelope of a type code and a body, serialized by fastjson through the two getters into one
 * JSON object per frame. Because fastjson leaves out null fields by default, a packet built with a
 * null message is written as just {"messageType":N}. The static factory is how senders build
 * packets; receivers read the body back and map it with Json.toBean.
 */
package com.zk.net;

import com.zk.Json;

/**
 * 
 * 数据包: 一帧一个JSON对象, 例如 {"messageType":10,"message":{...}}
 *  
 */
public class ZkMessagePacket {

	/**
	 * 消息类型, 见 ZkMessageType
	 */
	private int messageType;
	/**
	 * 消息体, 收到时为 JSONObject
	 */
	private Object message;

	/**
	 * 创建数据包
	 */
	public static ZkMessagePacket GetIMMessagePacket(int messageType, Object message) {
		ZkMessagePacket packet = new ZkMessagePacket();
		packet.messageType = messageType;
		packet.message = message;
		return packet;
	}

	/**
	 * 转JSON字符串
	 */
	public String toJson() {
		return Json.toJson(this);
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}
}
