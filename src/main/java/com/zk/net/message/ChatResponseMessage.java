/*
 * Maps only the two fields needed for a receipt out of a received chat body. fastjson skips any
 * other keys in the JSON, and ExtCmdResponseMessage reuses this class for extension messages.
 */
package com.zk.net.message;

/**
 * 收到的聊天消息 (11), 回执所需字段
 */
public class ChatResponseMessage {
	private String sendUserId;
	private String msgId;

	public String getSendUserId() {
		return sendUserId;
	}

	public void setSendUserId(String sendUserId) {
		this.sendUserId = sendUserId;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
}
