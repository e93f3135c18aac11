/*
 * Join-group request body holding only groupId; LeaveGroupRequestMessage reuses it for leave
 * requests.
 */
package com.zk.net.message;

/**
 * 加入群组请求 (6)
 */
public class JoinGroupRequestMessage {
	private String groupId;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
