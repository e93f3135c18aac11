/*
 * Unit test that drives ZkMessageRouter through a Netty EmbeddedChannel, so frames are handled on
 * the calling thread with no socket and no waiting. It checks that a JSON frame reaches only the
 * handler registered for its type plus the general receive listener. It also checks that a
 * non-JSON frame is dropped without reaching anyone or making the write throw.
 */
package com.zk.net;

import static com.zk.net.message.ZkMessageType.COMMAND_CHAT_RESP;
import static com.zk.net.message.ZkMessageType.COMMAND_EXT_RESP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zk.Json;
import com.zk.net.message.ChatResponseMessage;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ZkMessageRouterTest {

	@Test
	public void routesFrameByTypeAndDropsNonJson() throws Exception {
		ZkImClient client = new ZkImClient();
		client.config.enableAckC2C = false;
		ZkMessageRouter router = new ZkMessageRouter(client);
		Recorder chat = new Recorder();
		Recorder other = new Recorder();
		Recorder listener = new Recorder();
		router.addListener(COMMAND_CHAT_RESP, chat);
		router.addListener(COMMAND_EXT_RESP, other);
		router.setReceiverMessageListener(listener);
		EmbeddedChannel channel = new EmbeddedChannel(router);

		Map<String, Object> body = new HashMap<String, Object>();
		body.put("sendUserId", "u1");
		body.put("msgId", "m1");
		// The frame is the same JSON text a client would receive, built with the real packet
		// serializer.
		channel.writeInbound(ZkMessagePacket.GetIMMessagePacket(COMMAND_CHAT_RESP, body).toJson());
		// Reaching the asserts below means this frame did not throw out of writeInbound.
		channel.writeInbound("not json");

		assertEquals(1, chat.bodies.size());
		// The queued JSONObject is turned back into a bean to show that the body's fields survive
		// routing unchanged.
		ChatResponseMessage response = Json.toBean(chat.bodies.poll().toString(), ChatResponseMessage.class);
		assertEquals("u1", response.getSendUserId());
		assertEquals("m1", response.getMsgId());
		assertTrue(other.bodies.isEmpty());
		assertEquals(Integer.valueOf(COMMAND_CHAT_RESP), listener.types.poll());
		// Only the chat frame produced a listener call, so the non-JSON frame reached no listener.
		assertTrue(listener.types.isEmpty());
	}
}
