/*
 * Console chat client that configures a ZkImClient for the userId in args[2], connects it to host
 * args[0] and port args[1], and starts heartbeats, in the same set-up order the tests use. One
 * receive listener prints every incoming type and body, each error and each disconnect. Each stdin
 * line is then mapped to a single client call, and that call's result is printed.
 */
package com.zk.example;

import com.zk.net.ZkConnectListener;
import com.zk.net.ZkImClient;
import com.zk.net.ZkReceiveMessageListener;

import io.netty.channel.ChannelHandlerContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * 示例客户端: 参数 host port userId, 从标准输入读命令:
 * to u1,u2 内容 | group g 内容 | ext u1,u2 内容 | ack 用户 msgId | join g | leave g | close | quit
 */
public class ChatExample {

	public static void main(String[] args) throws Exception {
		final ZkImClient client = new ZkImClient();
		client.config.userId = args[2];
		client.initEventLoopGroup();
		client.createBootstrap();
		client.addReceiveMessageListener(new ZkReceiveMessageListener() {
			@Override
			public Object messageHandle(int messageType, Object messageObject, ChannelHandlerContext ctx) {
				System.out.println("收到 " + messageType + " " + messageObject);
				return null;
			}

			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
				System.out.println("异常 " + cause);
			}

			@Override
			public void channelInactive(ChannelHandlerContext ctx) {
				System.out.println("连接断开");
			}
		});
		client.connect(Integer.parseInt(args[1]), args[0], new ZkConnectListener() {
			@Override
			public void onSuccess() {
				System.out.println("连接成功");
			}

			@Override
			public void onFailed() {
				System.out.println("连接失败");
			}
		});
		client.sendHeartBeat();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			// The limit of 3 keeps spaces inside the text: "to u1,u2 hi all" gives ["to", "u1,u2",
			// "hi all"]. A command with too few parts, such as "join" alone, throws
			// ArrayIndexOutOfBoundsException, which is caught below; an unknown word or an empty
			// line does nothing.
			String[] part = line.trim().split(" ", 3);
			try {
				if ("to".equals(part[0])) {
					System.out.println(client.sendChatMsgRequest(part[2], Arrays.asList(part[1].split(",")), null));
				} else if ("group".equals(part[0])) {
					System.out.println(client.sendChatMsgRequest(part[2], null, part[1]));
				} else if ("ext".equals(part[0])) {
					System.out.println(client.sendExtCmdRequest(part[2], Arrays.asList(part[1].split(",")), null));
				} else if ("ack".equals(part[0])) {
					client.sendAckC2CMsgRequest(part[1], part[2]);
				} else if ("join".equals(part[0])) {
					System.out.println(client.sendJoinGroup(part[1]));
				} else if ("leave".equals(part[0])) {
					System.out.println(client.leaveJoinGroup(part[1]));
				} else if ("close".equals(part[0])) {
					// close only drops the connection and the loop keeps reading; quit also shuts
					// the event loop group down and exits.
					client.close();
				} else if ("quit".equals(part[0])) {
					client.close();
					client.shutdownGracefully();
					System.exit(0);
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}
}
