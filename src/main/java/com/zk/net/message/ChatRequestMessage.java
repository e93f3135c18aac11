/*
 * Body of an outgoing chat request, written by fastjson through its getters; ExtCmdRequestMessage
 * inherits all of it. Recipients come from toUserList, groupId or both, and whichever is null is
 * left out of the JSON.
 */
package com.zk.net.message;

import java.util.List;
import java.util.UUID;

/**
 * 聊天请求 (10)
 */
public class ChatRequestMessage {
	/**
	 * 消息ID, 每个请求创建时生成
	 */
	private String msgId = UUID.randomUUID().toString();
	private String chatContent;
	private String sendUserId;
	private String deviceType;
	private String groupId;
	/**
	 * Defaults to 0 when never set, and 0 is then sent.
	 */
	private long time;
	private List<String> toUserList;

	public String getMsgId() {
		return msgId;
	}

	public String getChatContent() {
		return chatContent;
	}

	public void setChatContent(String chatContent) {
		this.chatContent = chatContent;
	}

	public String getSendUserId() {
		return sendUserId;
	}

	public void setSendUserId(String sendUserId) {
		this.sendUserId = sendUserId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public List<String> getToUserList() {
		return toUserList;
	}

	public void setToUserList(List<String> toUserList) {
		this.toUserList = toUserList;
	}
}
