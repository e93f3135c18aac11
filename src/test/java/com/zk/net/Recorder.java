/*
 * Test helper that is both a per-type message handler and the general receive listener. Handler
 * calls queue the body, listener calls queue the type code, and a disconnect releases a one-shot
 * latch. Tests register one instance per role and then block on next, awaitType or the latch with
 * a timeout instead of sleeping.
 */
package com.zk.net;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 测试用: 记录收到的消息体、类型与断开
 */
class Recorder implements ZkMessageHandler, ZkReceiveMessageListener {
	final BlockingQueue<JSONObject> bodies = new LinkedBlockingQueue<JSONObject>();
	final BlockingQueue<Integer> types = new LinkedBlockingQueue<Integer>();
	/**
	 * A count of one means only the first disconnect is visible; later ones change nothing.
	 */
	final CountDownLatch inactive = new CountDownLatch(1);

	@Override
	public Object messageHandle(Object messageObject, ChannelHandlerContext ctx) {
		// The cast relies on the router handing per-type handlers a JSONObject, as
		// ZkMessageRouterTest shows. Any other body type would throw ClassCastException here.
		bodies.add((JSONObject) messageObject);
		return null;
	}

	@Override
	public Object messageHandle(int messageType, Object messageObject, ChannelHandlerContext ctx) {
		types.add(messageType);
		return null;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		inactive.countDown();
	}

	/** 等待下一条消息体, 最多 timeoutMs 毫秒, 超时为 null */
	JSONObject next(long timeoutMs) throws InterruptedException {
		return bodies.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** 等待某类型的消息, 跳过其他类型, 最多 timeoutMs 毫秒 */
	boolean awaitType(int messageType, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		Integer type;
		// Each poll waits only for the time left before the deadline. Types that don't match are
		// taken off the queue and lost: with [A, B] queued, awaitType(B) returns true, and a later
		// awaitType(A) then times out.
		while ((type = types.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (type == messageType) {
				return true;
			}
		}
		return false;
	}
}
