/*
 * Netty TCP client for the chat server. Outgoing JSON strings get a 4-byte length prefix, and
 * incoming frames are decoded back into UTF-8 strings for a ZkMessageRouter. Callers must run
 * initEventLoopGroup, then createBootstrap, then connect; the listener methods do nothing until
 * createBootstrap has made a router. The shared channelFuture holds the latest connection, and
 * each send checks it. Failed connects, and dropped channels when reconnecting is enabled, go
 * through ReConnect, which rebuilds the bootstrap and router after one second.
 */
package com.zk.net;

import com.zk.ZkDeviceType;
import com.zk.net.message.AckC2CMessage;
import com.zk.net.message.AuthRequestMessage;
import com.zk.net.message.ChatRequestMessage;
import com.zk.net.message.ExtCmdRequestMessage;
import com.zk.net.message.JoinGroupRequestMessage;
import com.zk.net.message.LeaveGroupRequestMessage;
import com.zk.net.message.ZkMessageType;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 
 * 
 * ZkImClient:TCP客户端,主要处理链接服务器，消息发送,有失败重连机制 发送登录消息 加入群组、离开群组
 * 
 * 
 */
public class ZkImClient {

	/**
	 * Future of the latest connect attempt; connect replaces it, and every send method reads it to
	 * reach the channel.
	 */
	private ChannelFuture channelFuture = null;
	private Bootstrap bootstrap = null;
	private EventLoopGroup group = null;
	/**
	 * The same router instance is added to the pipeline of every channel this bootstrap creates.
	 */
	private ZkMessageRouter router = null;
	/**
	 * Recreated by each createBootstrap, so the connect listener it holds must be carried over by
	 * the caller.
	 */
	private ZkChannelFutureListener channelFutureListener = null;

	/**
	 * Fields are read when a message is built or a channel is set up, so a changed userId or token
	 * takes effect on the next send or login.
	 */
	public class Config {
		/**
		 * 最大数据包大小, 默认:4096
		 */
		public int messageMaxLength = 1024 * 4;
		/**
		 * 心跳发送时间间隔,默认:60
		 */
		public int heartBeatSeconds = 60;
		/**
		 * 断开是否尝试重新连接,默认 true
		 */
		public boolean enableRefConnect = true;
		/*
		 * C2C消息是否需要回执, 默认true
		 */
		public boolean enableAckC2C = true;
		/**
		 * IP
		 */
		public String mHost = "";
		/**
		 * 端口号
		 */
		public int mPort = 5566;
		/**
		 * 用户编号
		 */
		public String userId = "";
		/**
		 * 设备类型
		 */
		public String devType = ZkDeviceType.Mobile;
		/**
		 * 设备编号
		 */
		public String devMac = "";
		/**
		 * 用户登陆成功后的Token
		 */
		public String token = "";
	}

	public Config config = new Config();

	/**
	 * 初始化事件模型组
	 */
	public void initEventLoopGroup() {
		// Must run before createBootstrap, ReConnect or sendHeartBeat, all of which use this
		// group.
		group = new NioEventLoopGroup();
	}

	/**
	 * 关闭事件组
	 */
	public void shutdownGracefully() {
		group.shutdownGracefully();
	}

	/**
	 * 创建Bootstrap
	 */
	public void createBootstrap() {
		// Each call makes a fresh bootstrap and router; the old router's handlers and receive
		// listener are copied through setRouter, so reconnects keep them.
		bootstrap = new Bootstrap();
		if (router != null) {
			ZkMessageRouter newRouter = new ZkMessageRouter(this);
			newRouter.setRouter(this.router);
			this.router = newRouter;
		} else {
			router = new ZkMessageRouter(this);
		}
		channelFutureListener = new ZkChannelFutureListener(this);
		// A connect that takes longer than 3000 ms fails, which reaches the future listener and
		// starts a reconnect.
		bootstrap.group(group).channel(NioSocketChannel.class)

		.option(ChannelOption.TCP_NODELAY, true)

				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
				/*
				 * 设置超时时间
				 */
				.handler(new ChannelInitializer<SocketChannel>() {

					// Inbound, the 4-byte length at offset 0 is read and then stripped, and a
					// frame longer than messageMaxLength is rejected, e.g. one declaring 5000
					// bytes against the default 4096. Outbound, StringEncoder runs first, then
					// LengthFieldPrepender(4, false) prepends a length that excludes itself.
					@Override
					protected void initChannel(SocketChannel ch)
							throws Exception {

						// 将队列解码器添加进入handler的链中
						ch.pipeline().addLast(
								new LengthFieldBasedFrameDecoder(
										config.messageMaxLength, 0, 4, 0, 4));

						// 字符串解码器
						ch.pipeline().addLast(new StringDecoder(CharsetUtil.UTF_8));

						// 添加编码器-此长度 + 实际内容组成一个数据packet
						ch.pipeline().addLast(new LengthFieldPrepender(4, false));
						// 字符串编码器
						ch.pipeline().addLast(new StringEncoder(CharsetUtil.UTF_8));
						ch.pipeline().addLast(router);
					}
				});

	}

	/**
	 * 
	 * 业务层监听器
	 *  
	 * 
	 * 
	 * @param messageType
	 * @param handler
	 * @param isRepeat
	 */
	public void addNetMessageListener(int messageType, ZkMessageHandler handler, boolean isRepeat) {
		// Calls made before createBootstrap are dropped without notice.
		if (router == null) {
			return;
		}
		// With isRepeat false, a type that already has a handler is left alone; with true, several
		// handlers can share one type and all of them run.
		if (isRepeat == false && router.IsListener(messageType)) {
			return;
		}

		router.addListener(messageType, handler);
	}

	/**
	 * 注册
	 *  
	 * 
	 * @param listener
	 */
	public void addReceiveMessageListener(ZkReceiveMessageListener listener) {
		// Only one receive listener is kept; a later call replaces the earlier one.
		if (router == null) {
			return;
		}
		router.setReceiverMessageListener(listener);
	}

	/**
	 * 清理注册的监听
	 */
	public void clearListener() {
		// Clears the current router; because the next createBootstrap copies from it, the handlers
		// stay cleared across reconnects.
		router.clearListener();
	}

	/**
	 * 清理注册的监听
	 */
	public void clearReceiverMessageListener() {
		router.removeReceiverMessageListener();
	}

	/**
	 * 重连
	 */
	public void ReConnect() {

		// The retry runs one second later on the event loop. If it fails, the future listener
		// schedules another, so attempts repeat every second while the server cannot be reached.
		group.schedule(new Runnable() {
			@Override
			public void run() {
				// 在createBootstrap换掉channelFutureListener之前取出连接监听
				ZkConnectListener connectListener = channelFutureListener.getConnectListener();
				createBootstrap();
				connect(config.mPort, config.mHost, connectListener);
			}
		}, 1, TimeUnit.SECONDS);
	}

	/**
	 * 发送心跳
	 */
	public void sendHeartBeat() {
		// Each call starts its own chain of heartbeats at heartBeatSeconds intervals, so calling
		// it twice gives two chains; "HT" is framed like any other string.
		group.schedule(new Runnable() {
			@Override
			public void run() {
				channelFuture.channel().writeAndFlush("HT");
				// 发送心跳后，在循环执行本身。
				sendHeartBeat();
			}
		}, config.heartBeatSeconds, TimeUnit.SECONDS);
	}

	/**
	 * 连接网络
	 * 
	 * @param port
	 *            端口号
	 * @param host
	 *            IP
	 * @param connectListener
	 *            连接结果监听
	 */
	public synchronized void connect(int port, String host, ZkConnectListener connectListener) {
		config.mPort = port;
		config.mHost = host;
		// A null listener keeps whatever listener the future listener already holds.
		if (connectListener != null) {
			channelFutureListener.setConnectListener(connectListener);
		}
		// Returns at once; the outcome reaches channelFutureListener, and the router's
		// channelActive sends the login.
		channelFuture = bootstrap.connect(host, port);
		channelFuture.addListener(channelFutureListener);

	}

	/**
	 * 发送数据
	 * 
	 * @param packetObject
	 *            数据包
	 */
	protected void send(Object packetObject) {
		// When there is no successful connection, the packet is dropped and the caller is not
		// told.
		if (channelFuture != null && channelFuture.isSuccess()) {
			channelFuture.channel().writeAndFlush(packetObject);
		}
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		if (channelFuture != null && channelFuture.isSuccess()) {
			try {
				// Blocks until the channel is closed; the router's channelInactive then runs and,
				// with enableRefConnect set, schedules a reconnect.
				channelFuture.channel().close().sync();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 状态
	 * 
	 *         连接状态
	 */
	public boolean isSuccess() {
		// Reflects how the latest connect attempt ended, not whether the channel is still open.
		return channelFuture.isSuccess();
	}

	/**
	 * 发送登录消息
	 * 
	 *  
	 *         操作状态
	 */
	public synchronized boolean sendAuthRequest() {
		// Called by the router on channelActive, so every new connection logs in again with the
		// current config values. Synchronized with connect(), since channelActive can come before
		// connect() has stored the new channelFuture.
		if (channelFuture != null && channelFuture.isSuccess()) {
			AuthRequestMessage request = new AuthRequestMessage();
			request.setDeviceType(config.devType);
			request.setUserId(config.userId);
			request.setDevMac(config.devMac);
			request.setToken(config.token);
			// Each request is wrapped in a packet tagged with its type and written as one JSON
			// string, which the pipeline then frames.
			ZkMessagePacket messagePacket = ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_AUTH_REQ,
					request);
			String strJson = messagePacket.toJson();
			channelFuture.channel().writeAndFlush(strJson);
			return true;
		}
		return false;

	}
	
	/**
	 * 发送消息
	 * 
	 * @param chatContent
	 *            消息内容
	 * @param toUserList
	 *            消息发送用户列表，与toGroupId必须存在一个
	 * @param toGroupId
	 *            接收的群组Id ，与toUserList必须存在一个
	 *  
	 *         消息ID
	 */
	public String sendChatMsgRequest(String chatContent, List<String> toUserList, String toGroupId) throws Exception {
		// Both the null check and the not-connected branch throw the same message, so callers get
		// one error for having no connection.
		if (channelFuture == null) {
			throw new Exception("连接无效，请稍后再试");
		}
		if (channelFuture.isSuccess()) {
			// At least one target is required, e.g. toUserList=[] together with toGroupId=""
			// throws; both may be set.
			if ((toUserList == null || toUserList.size() == 0) && (toGroupId == null || "".equals(toGroupId))) {
				throw new Exception("参数错误 (toUserList:toGroupId必须有一个不能为空");
			}
			ChatRequestMessage request = new ChatRequestMessage();
			request.setChatContent(chatContent);
			request.setSendUserId(config.userId);
			request.setDeviceType(config.devType);
			request.setGroupId(toGroupId);
			request.setTime(System.currentTimeMillis());
			request.setToUserList(toUserList);
			ZkMessagePacket messagePacket = ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_CHAT_REQ,
					request);
			String strJson = messagePacket.toJson();
			channelFuture.channel().writeAndFlush(strJson);
			return request.getMsgId();
		}
		throw new Exception("连接无效，请稍后再试");
	}
	
	
	/**
	 * 发送消息回执
	 * 
	 * @param recvUserId
	 *            接收消息用户
	 * @param msgId
	 *            消息ID 
	 */
	public void sendAckC2CMsgRequest(String recvUserId,String msgId) throws Exception {

		if (channelFuture == null) {
			throw new Exception("连接无效，请稍后再试");
		}
		if (channelFuture.isSuccess()) {
			// Unlike a chat send, where one of two targets is enough, both the receiver and the
			// message id must be non-empty here.
			if ((recvUserId == null || "".equals(recvUserId)) || (msgId == null || "".equals(msgId))) {
				throw new Exception("参数错误 (recvUserId,msgId不能为空");
			}
			AckC2CMessage request = new AckC2CMessage();
			request.setRecvUserId(recvUserId);
			request.setSendUserId(config.userId);
			request.setDeviceType(config.devType);
			request.setMsgId(msgId);
			request.setTime(System.currentTimeMillis());
			ZkMessagePacket messagePacket = ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_ACK_C2C,
					request);
			String strJson = messagePacket.toJson();
			channelFuture.channel().writeAndFlush(strJson);
			return;
		}
		throw new Exception("连接无效，请稍后再试");

	}

	/**
	 * 发送扩展消息
	 * 
	 * @param chatContent
	 *            消息内容
	 * @param toUserList
	 *            消息发送用户列表，与toGroupId必须存在一个
	 * @param toGroupId
	 *            接收的群组Id ，与toUserList必须存在一个
	 *  
	 *         消息ID
	 */
	public String sendExtCmdRequest(String chatContent, List<String> toUserList, String toGroupId)
			throws Exception {
		// Same checks and fields as sendChatMsgRequest; only the message class and COMMAND_EXT_REQ
		// differ.
		if (channelFuture == null) {
			throw new Exception("连接无效，请稍后再试");
		}
		if (channelFuture.isSuccess()) {
			if ((toUserList == null || toUserList.size() == 0) && (toGroupId == null || "".equals(toGroupId))) {
				throw new Exception("参数错误 (toUserList:toGroupId必须有一个不能为空");
			}
			ExtCmdRequestMessage request = new ExtCmdRequestMessage();
			request.setChatContent(chatContent);
			request.setSendUserId(config.userId);
			request.setDeviceType(config.devType);
			request.setGroupId(toGroupId);
			request.setTime(System.currentTimeMillis());
			request.setToUserList(toUserList);
			ZkMessagePacket messagePacket = ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_EXT_REQ,
					request);
			String strJson = messagePacket.toJson();
			channelFuture.channel().writeAndFlush(strJson);
			return request.getMsgId();
		}
		throw new Exception("连接无效，请稍后再试");
	}

	/**
	 * 加入群组消息
	 * 
	 * @param groupId
	 *  
	 *         操作状态
	 */
	public boolean sendJoinGroup(String groupId) {
		// Returns false without sending when not connected; groupId itself is not checked.
		if (channelFuture != null && channelFuture.isSuccess()) {
			JoinGroupRequestMessage request = new JoinGroupRequestMessage();
			request.setGroupId(groupId);
			ZkMessagePacket messagePacket = ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_JOIN_GROUP_REQ,
					request);
			String strJson = messagePacket.toJson();
			channelFuture.channel().writeAndFlush(strJson);
			return true;
		}
		return false;
	}

	/**
	 * 退出群组
	 * 
	 * @param groupId
	 *  
	 *         操作状态
	 */
	public boolean leaveJoinGroup(String groupId) {
		// Same as sendJoinGroup, but with the leave message type.
		if (channelFuture != null && channelFuture.isSuccess()) {
			LeaveGroupRequestMessage request = new LeaveGroupRequestMessage();
			request.setGroupId(groupId);
			ZkMessagePacket messagePacket = ZkMessagePacket.GetIMMessagePacket(ZkMessageType.COMMAND_LEAVE_GROUP_REQ,
					request);
			String strJson = messagePacket.toJson();
			channelFuture.channel().writeAndFlush(strJson);
			return true;
		}
		return false;
	}

}
