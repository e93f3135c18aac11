package com.zk.net;

import io.netty.channel.ChannelHandlerContext;

/**
 * 业务层监听器
 * 
 *  
 */
public interface ZkMessageHandler {

	/**
	 * 消息处理
	 * 
	 *  
	 * 
	 * @param messageObject
	 *            消息
	 * @param ctx
	 *            ChannelHandlerContext
	 * @return
	 * @throws Exception
	 */
	Object messageHandle(Object messageObject, ChannelHandlerContext ctx) throws Exception;

	/**
	 * 异常
	 * 
	 *  
	 * 
	 * @param ctx
	 *            ChannelHandlerContext
	 * @param cause
	 *            异常
	 * @throws Exception
	 */
	void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception;

	/**
	 * 断开
	 * 
	 *  
	 * 
	 * @param ctx
	 *            ChannelHandlerContext
	 * @throws Exception
	 */
	void channelInactive(ChannelHandlerContext ctx) throws Exception;
}
