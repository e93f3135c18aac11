/*
 * Channel initializer whose initChannel adds no handlers, so a channel's pipeline is left as it
 * is.
 */
package com.zk.net;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

/**
 * 
 * 空实现
 *  
 */
public class ZkChannelInitializer extends ChannelInitializer<SocketChannel> {

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
	}

}
