/*
 * 桩服务: 本库所连接的IM服务器的替身 (stand-in), 不是那台服务器本身。
 * 内存中保存登录用户与群组, 按客户端发来的数据包转发消息; 不校验token (不重建登录服务)。
 */
package com.zk.stub;

import static com.zk.net.message.ZkMessageType.COMMAND_ACK_C2C;
import static com.zk.net.message.ZkMessageType.COMMAND_AUTH_REQ;
import static com.zk.net.message.ZkMessageType.COMMAND_AUTH_RESP;
import static com.zk.net.message.ZkMessageType.COMMAND_AUTH_RESP_KILLOFF;
import static com.zk.net.message.ZkMessageType.COMMAND_CHAT_REQ;
import static com.zk.net.message.ZkMessageType.COMMAND_EXT_REQ;
import static com.zk.net.message.ZkMessageType.COMMAND_JOIN_GROUP_REQ;
import static com.zk.net.message.ZkMessageType.COMMAND_LEAVE_GROUP_REQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zk.net.ZkMessagePacket;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.AttributeKey;
import io.netty.util.CharsetUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class ImServerStub {

	private static final AttributeKey<String> USER = AttributeKey.valueOf("userId");
	private static final AttributeKey<String> SESSION = AttributeKey.valueOf("session");

	/** userId/deviceType -> 通道 */
	private final Map<String, Channel> sessions = new ConcurrentHashMap<String, Channel>();
	/** groupId -> 成员userId */
	private final Map<String, Set<String>> groups = new ConcurrentHashMap<String, Set<String>>();
	private EventLoopGroup group;
	private Channel server;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5566;
		ImServerStub stub = new ImServerStub();
		stub.start(port);
		stub.server.closeFuture().sync();
	}

	/** 在 127.0.0.1:port 上监听 */
	public void start(int port) throws InterruptedException {
		final Handler handler = new Handler();
		group = new NioEventLoopGroup();
		server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_REUSEADDR, true)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// 与 ZkImClient 相同的分帧: 4字节长度(不含自身) + UTF-8字符串
						ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(4096, 0, 4, 0, 4),
								new StringDecoder(CharsetUtil.UTF_8), new LengthFieldPrepender(4),
								new StringEncoder(CharsetUtil.UTF_8), handler);
					}
				}).bind("127.0.0.1", port).sync().channel();
		log("listening on 127.0.0.1:" + port);
	}

	/** 关闭服务及所有连接 */
	public void stop() {
		server.close().syncUninterruptibly();
		group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
	}

	private static void log(String line) {
		System.out.println("[stub] " + line);
	}

	private static void send(Channel channel, int messageType, Object message) {
		channel.writeAndFlush(ZkMessagePacket.GetIMMessagePacket(messageType, message).toJson());
	}

	private Set<Channel> channelsOf(Iterable<String> userIds) {
		Set<Channel> result = new HashSet<Channel>();
		for (String userId : userIds) {
			for (Channel channel : sessions.values()) {
				if (userId.equals(channel.attr(USER).get())) {
					result.add(channel);
				}
			}
		}
		return result;
	}

	private Set<String> members(String groupId) {
		Set<String> members = groupId == null ? null : groups.get(groupId);
		return members == null ? new HashSet<String>() : members;
	}

	@Sharable
	private class Handler extends SimpleChannelInboundHandler<String> {

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, String frame) {
			Channel channel = ctx.channel();
			String userId = channel.attr(USER).get();
			if ("HT".equals(frame)) {
				log("heartbeat from " + userId + " " + channel.remoteAddress());
				return;
			}
			log(channel.remoteAddress() + " (" + userId + "): " + frame);
			JSONObject packet;
			try {
				packet = JSON.parseObject(frame);
			} catch (Exception e) {
				log("not JSON, dropped");
				return;
			}
			int type = packet.getIntValue("messageType");
			JSONObject body = packet.getJSONObject("message");
			if (type == COMMAND_AUTH_REQ) {
				userId = body.getString("userId");
				String session = userId + "/" + body.getString("deviceType");
				Channel old = sessions.put(session, channel);
				if (old != null && old != channel) {
					send(old, COMMAND_AUTH_RESP_KILLOFF, null);
				}
				channel.attr(USER).set(userId);
				channel.attr(SESSION).set(session);
				send(channel, COMMAND_AUTH_RESP, new JSONObject().fluentPut("userId", userId));
				return;
			}
			if (userId == null) {
				log("not logged in, dropped");
				return;
			}
			if (type == COMMAND_JOIN_GROUP_REQ || type == COMMAND_LEAVE_GROUP_REQ) {
				String groupId = body.getString("groupId");
				JSONObject notify = new JSONObject().fluentPut("groupId", groupId).fluentPut("userId", userId);
				if (type == COMMAND_JOIN_GROUP_REQ) {
					groups.computeIfAbsent(groupId, k -> ConcurrentHashMap.<String>newKeySet()).add(userId);
				}
				// 通知加入后、离开前的成员
				Set<Channel> targets = channelsOf(members(groupId));
				if (type == COMMAND_LEAVE_GROUP_REQ) {
					members(groupId).remove(userId);
				}
				for (Channel target : targets) {
					send(target, type + 1, notify);
				}
			} else if (type == COMMAND_CHAT_REQ || type == COMMAND_EXT_REQ) {
				Set<String> users = new HashSet<String>(members(body.getString("groupId")));
				if (body.getJSONArray("toUserList") != null) {
					users.addAll(body.getJSONArray("toUserList").toJavaList(String.class));
				}
				Set<Channel> targets = channelsOf(users);
				targets.remove(channel);
				for (Channel target : targets) {
					send(target, type + 1, body);
				}
			} else if (type == COMMAND_ACK_C2C) {
				for (Channel target : channelsOf(Collections.singleton(body.getString("recvUserId")))) {
					send(target, COMMAND_ACK_C2C, body);
				}
			} else {
				log("unknown type " + type + ", dropped");
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			String session = ctx.channel().attr(SESSION).get();
			if (session != null) {
				sessions.remove(session, ctx.channel());
			}
			log("disconnected " + ctx.channel().remoteAddress());
		}
	}
}
