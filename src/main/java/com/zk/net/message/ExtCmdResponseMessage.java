package com.zk.net.message;

/**
 * 收到的扩展消息 (13), 与聊天消息字段相同
 */
public class ExtCmdResponseMessage extends ChatResponseMessage {
}
