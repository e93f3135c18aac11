/*
 * The last inbound handler on each client channel. It parses each decoded string into a
 * ZkMessagePacket and dispatches it in this order: kill-off handling, then automatic acks for chat
 * and ext messages when enableAckC2C is set, then each handler registered for that type, then the
 * single receive listener. Channel loss and exceptions go to all handlers and the listener.
 * Activation triggers a login through ZkImClient, and loss can schedule a reconnect.
 */
package com.zk.net;

import com.zk.Json;
import com.zk.net.message.ChatResponseMessage;
import com.zk.net.message.ExtCmdResponseMessage;
import com.zk.net.message.ZkMessageType;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 服务器返回的消息路由
 *  
 */
public class ZkMessageRouter extends ChannelInboundHandlerAdapter {

	/**
	 * One registration; the list may hold several pairs with the same type.
	 */
	class MessageHandlerPair {
		public int MsgType = 0;
		public ZkMessageHandler Handler = null;
	}

	protected List<MessageHandlerPair> handlerList = new ArrayList<MessageHandlerPair>();
	protected ZkReceiveMessageListener receiveMessageListener = null;

	/**
	 * 
	 * 业务层监听器
	 *  
	 * 
	 * 
	 * @param messageType
	 * @param handler
	 */
	public void addListener(int messageType, ZkMessageHandler handler) {
		MessageHandlerPair handlerPair = new MessageHandlerPair();
		handlerPair.MsgType = messageType;
		handlerPair.Handler = handler;
		handlerList.add(handlerPair);
	}

	/**
	 * 
	 * 注册
	 *  
	 * 
	 * @param listener
	 */
	public void setReceiverMessageListener(ZkReceiveMessageListener listener) {
		receiveMessageListener = listener;
	}

	/**
	 * Every handler is copied, in order. The receive listener, even if null, replaces this
	 * router's one.
	 */
	public void setRouter(ZkMessageRouter router) {
		for (MessageHandlerPair messageHandler : router.handlerList) {
			this.addListener(messageHandler.MsgType, messageHandler.Handler);
		}

		this.setReceiverMessageListener(router.receiveMessageListener);

	}

	/**
	 * 清理注册的监听
	 */
	public void clearListener() {
		handlerList.clear();
	}

	/**
	 * 清理注册的监听
	 */
	public void removeReceiverMessageListener() {
		receiveMessageListener = null;
	}

	private ZkImClient mImClient = null;
	/**
	 * Set by a COMMAND_AUTH_RESP_KILLOFF message. It blocks one reconnect and is cleared in
	 * channelInactive.
	 */
	private boolean killOffline = false;

	public ZkMessageRouter(ZkImClient imClient) {
		super();
		mImClient = imClient;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		System.out.println("channelActive()!!");
		mImClient.sendAuthRequest();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		System.out.println("channelInactive(),断开连接!!");
		// A kill-off blocks only this reconnect; the flag is reset right after, so later drops
		// reconnect as normal.
		if (mImClient.config.enableRefConnect && killOffline == false) {
			System.out.println("channelInactive(),重连!!");
			mImClient.ReConnect();
		}
		killOffline = false;

		// Every handler is told, whatever type it registered for.
		for (ZkMessageRouter.MessageHandlerPair messageHandler : handlerList) {
			messageHandler.Handler.channelInactive(ctx);
		}
		if (receiveMessageListener != null) {
			receiveMessageListener.channelInactive(ctx);
		}
		System.out.println("channelInactive");
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		System.out.println("channelRead(),成功!!");
		// msg is a String because StringDecoder comes before this handler in the pipeline.
		String jsonString = (String) msg;
		ZkMessagePacket message = null;
		try {
			// Input that cannot be parsed is dropped: no handler is told and nothing is passed
			// along the pipeline.
			message = Json.toBean(jsonString, ZkMessagePacket.class);
		} catch (Exception e) {
			return;
		}
		if (message == null) {
			return;
		}
		// 下线消息: 关闭连接, 且断开后不重连
		if (message.getMessageType() == ZkMessageType.COMMAND_AUTH_RESP_KILLOFF) {
			System.out.println("channelRead(),关闭连接!!");
			killOffline = true;
			// Closing does not stop processing; the kill-off packet still reaches the handlers and
			// the listener below.
			ctx.channel().close();
		}

		/**
		 * 1.收到C2C消息
		 * 
		 * 2.如果开启ACK机制,主动返回消息回执
		 */
		if (mImClient.config.enableAckC2C) {
			System.out.println("channelRead(),mImClient.config.enableAckC2C---->>>" + mImClient.config.enableAckC2C);
			System.out.println("channelRead(),消息类型---->>>" + message.getMessageType());
			// C2C
			if (message.getMessageType() == ZkMessageType.COMMAND_CHAT_RESP) {
				// The payload is turned back into a string and parsed into the response class to
				// get the sender and the message id.
				ChatResponseMessage response = Json.toBean(message.getMessage().toString(), ChatResponseMessage.class);
				mImClient.sendAckC2CMsgRequest(response.getSendUserId(), response.getMsgId());
			}
			// 透传消息
			if (message.getMessageType() == ZkMessageType.COMMAND_EXT_RESP) {
				ExtCmdResponseMessage response = Json.toBean(message.getMessage().toString(), ExtCmdResponseMessage.class);
				mImClient.sendAckC2CMsgRequest(response.getSendUserId(), response.getMsgId());
			}
		}

		// Every handler registered for this type runs, in the order it was added.
		for (ZkMessageRouter.MessageHandlerPair messageHandler : handlerList) {
			if (messageHandler.MsgType == message.getMessageType()) {
				messageHandler.Handler.messageHandle(message.getMessage(), ctx);
			}

		}

		if (receiveMessageListener != null) {
			receiveMessageListener.messageHandle(message.getMessageType(), message.getMessage(), ctx);
		}

		// Passes the raw string on to the next handler in the pipeline.
		super.channelRead(ctx, msg);

	}

	/**
	 * True when at least one handler is registered for the type; addNetMessageListener uses it to
	 * skip duplicates.
	 */
	public boolean IsListener(int messageType) {
		for (MessageHandlerPair messageHandler : handlerList) {
			if (messageHandler.MsgType == messageType) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		super.channelReadComplete(ctx);
		System.out.println("channelReadComplete()!!");
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		super.userEventTriggered(ctx, evt);
		System.out.println("userEventTriggered()!!");
	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		super.channelWritabilityChanged(ctx);
		System.out.println("channelWritabilityChanged()!!");
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

		System.out.println("exceptionCaught(),网络连接异常!!");

		// The exception is not passed further along the pipeline, so the handlers and the listener
		// are the only ones told.
		for (MessageHandlerPair messageHandler : handlerList) {
			messageHandler.Handler.exceptionCaught(ctx, cause);
		}

		if (receiveMessageListener != null) {
			receiveMessageListener.exceptionCaught(ctx, cause);
		}
	}

}
