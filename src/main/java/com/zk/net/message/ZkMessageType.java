/*
 * Holds the integer command codes for network messages as distinct constants from 0x00 to 0x11,
 * most requests paired with the code that follows for their response.
 */
package com.zk.net.message;

/**
 * Has only static constants, so code uses the values directly and never needs an instance.
 */
public class ZkMessageType
{
    /**
     * Zero lies outside the 0x01–0x11 range that every other code uses.
     */
    public static final int COMMAND_UNKNOW                      = 0x00;
    
    public static final int COMMAND_HANDSHAKE_REQ               = 0x01; // 握手请求
    public static final int COMMAND_HANDSHAKE_RESP              = 0x02; // 握手响应
    public static final int COMMAND_AUTH_REQ                    = 0x03; // 认证请求
    public static final int COMMAND_AUTH_RESP                   = 0x04; // 认证响应
    /**
     * Adds a second auth outcome code next to the plain auth response.
     */
    public static final int COMMAND_AUTH_RESP_KILLOFF           = 0x05; // 认证后踢掉其他登录
    public static final int COMMAND_JOIN_GROUP_REQ              = 0x06; // 加入群组请求
    public static final int COMMAND_JOIN_GROUP_NOTIFY_RESP      = 0x07; // 成员加入群组通知响应
    public static final int COMMAND_LEAVE_GROUP_REQ             = 0x08; // 离开群组请求
    public static final int COMMAND_LEAVE_GROUP_NOTIFY_RESP     = 0x09; // 成员离开群组通知响应
    public static final int COMMAND_CHAT_REQ                    = 0x0a; // 聊天请求
    public static final int COMMAND_CHAT_RESP                   = 0x0b; // 聊天响应
    public static final int COMMAND_EXT_REQ                     = 0x0C; // 扩展请求
    public static final int COMMAND_EXT_RESP                    = 0x0D; // 扩展响应
    /**
     * No heartbeat response code is defined here.
     */
    public static final int COMMAND_HEARTBEAT_REQ               = 0x0e; // 心跳请求
    public static final int COMMAND_CLOSE_REQ                   = 0x0f; // 关闭通道请求, 无响应
    /**
     * The two acknowledgement codes continue the numbering right after the close request.
     */
    public static final int COMMAND_ACK_S2C                     = 0x10;
    public static final int COMMAND_ACK_C2C                     = 0x11;
}
