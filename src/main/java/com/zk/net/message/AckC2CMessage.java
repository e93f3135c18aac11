/*
 * Receipt body that fastjson fills and writes through the getters and setters. msgId carries the
 * id of the acknowledged message, which ZkImClientTest matches against the id returned when the
 * chat was sent. time is a primitive, so it is written as 0 when never set.
 */
package com.zk.net.message;

/**
 * 消息回执 (17)
 */
public class AckC2CMessage {
	private String recvUserId;
	private String sendUserId;
	private String deviceType;
	private String msgId;
	private long time;

	public String getRecvUserId() {
		return recvUserId;
	}

	public void setRecvUserId(String recvUserId) {
		this.recvUserId = recvUserId;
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

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
