package com.zk.net;

import io.netty.channel.ChannelHandlerContext;

/**
 * 服务器返回的消息处理
 * 
 *  
 */
public interface ZkReceiveMessageListener {

	/**
	 * 消息处理
	 * 
	 *  
	 * 
	 * @param messageType
	 * @param messageObject
	 * @param ctx
	 * @return
	 * @throws Exception
	 */
	Object messageHandle(int messageType, Object messageObject, ChannelHandlerContext ctx) throws Exception;

	/**
	 * 异常
	 * 
	 *  
	 * 
	 * @param ctx
	 * @param cause
	 * @throws Exception
	 */
	void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception;

	/**
	 * 连接断开
	 * 
	 *  
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	void channelInactive(ChannelHandlerContext ctx) throws Exception;
}
