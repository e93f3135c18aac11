package com.zk.net.message;

/**
 * 扩展请求 (12), 与聊天请求字段相同
 */
public class ExtCmdRequestMessage extends ChatRequestMessage {
}
