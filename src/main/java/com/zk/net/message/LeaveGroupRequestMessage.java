package com.zk.net.message;

/**
 * 离开群组请求 (8), 与加入群组请求字段相同
 */
public class LeaveGroupRequestMessage extends JoinGroupRequestMessage {
}
