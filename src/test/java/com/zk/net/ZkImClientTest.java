/*
 * Integration tests that run ZkImClient against an ImServerStub listening on loopback. Each test
 * gets a new server on a free port, connects clients through connect or login, and waits on
 * Recorder queues or CountDownLatches bounded by WAIT. Every connected client is recorded in
 * clients so stopAll can shut its event loop down before the server stops. The cases cover login,
 * chat to users and groups, group notifications, extension commands, receipts, listener repeat and
 * clearing, the raw heartbeat frame, reconnecting, kick-off and failed connects.
 */
package com.zk.net;

import static com.zk.net.message.ZkMessageType.COMMAND_ACK_C2C;
import static com.zk.net.message.ZkMessageType.COMMAND_AUTH_RESP;
import static com.zk.net.message.ZkMessageType.COMMAND_AUTH_RESP_KILLOFF;
import static com.zk.net.message.ZkMessageType.COMMAND_CHAT_RESP;
import static com.zk.net.message.ZkMessageType.COMMAND_EXT_RESP;
import static com.zk.net.message.ZkMessageType.COMMAND_JOIN_GROUP_NOTIFY_RESP;
import static com.zk.net.message.ZkMessageType.COMMAND_LEAVE_GROUP_NOTIFY_RESP;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zk.stub.ImServerStub;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ZkImClient 对 stubs/ 中IM服务器替身的各项功能
 */
public class ZkImClientTest {
	/**
	 * Upper bound in milliseconds for every wait; the reconnect case allows twice this for the
	 * login after a restart.
	 */
	private static final long WAIT = 5000;
	private final ImServerStub server = new ImServerStub();
	private final List<ZkImClient> clients = new ArrayList<ZkImClient>();
	private int port;

	@Before
	public void startServer() throws Exception {
		port = freePort();
		server.start(port);
	}

	@After
	public void stopAll() {
		for (ZkImClient client : clients) {
			client.shutdownGracefully();
		}
		server.stop();
	}

	private static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port. After close, getLocalPort still returns the port
		// that was bound, so the number can be reused, or used as a port with nothing listening.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * connectListener may be null, as login passes it. The client sends its login on connect, so
	 * callers wait for COMMAND_AUTH_RESP on the listener instead of calling a login method.
	 */
	private ZkImClient connect(String userId, int port, Recorder listener, ZkConnectListener connectListener) {
		ZkImClient client = new ZkImClient();
		client.config.userId = userId;
		client.initEventLoopGroup();
		client.createBootstrap();
		client.addReceiveMessageListener(listener);
		client.connect(port, "127.0.0.1", connectListener);
		clients.add(client);
		return client;
	}

	/** 连接并等待登录响应 */
	private ZkImClient login(String userId, Recorder listener) throws InterruptedException {
		ZkImClient client = connect(userId, port, listener, null);
		// Waiting for the login response ensures the server knows this user before the test sends
		// anything to it.
		assertTrue(listener.awaitType(COMMAND_AUTH_RESP, WAIT));
		return client;
	}

	private static ZkConnectListener latches(final CountDownLatch success, final CountDownLatch failed) {
		return new ZkConnectListener() {
			@Override
			public void onSuccess() {
				success.countDown();
			}

			@Override
			public void onFailed() {
				failed.countDown();
			}
		};
	}

	private static List<String> users(String... userIds) {
		return Arrays.asList(userIds);
	}

	@Test
	public void connectLogsInAndReceivesChat() throws Exception {
		CountDownLatch success = new CountDownLatch(1);
		Recorder a = new Recorder();
		connect("a", port, a, latches(success, new CountDownLatch(1)));
		assertTrue(success.await(WAIT, MILLISECONDS));
		assertTrue(a.awaitType(COMMAND_AUTH_RESP, WAIT));
		// b must be logged in before it sends, and a is already logged in, so the chat has a live
		// target.
		login("b", new Recorder()).sendChatMsgRequest("hi", users("a"), null);
		assertTrue(a.awaitType(COMMAND_CHAT_RESP, WAIT));
	}

	@Test
	public void chatToUsersAndGroupCarriesMsgId() throws Exception {
		final ZkImClient idle = new ZkImClient();
		// An unconnected client throws on chat, with a message starting "连接无效", before any
		// argument checks.
		assertTrue(assertThrows(Exception.class, () -> idle.sendChatMsgRequest("x", users("b"), null))
				.getMessage().startsWith("连接无效"));
		Recorder bEvents = new Recorder();
		Recorder bChat = new Recorder();
		ZkImClient b = login("b", bEvents);
		b.addNetMessageListener(COMMAND_CHAT_RESP, bChat, false);
		b.sendJoinGroup("g");
		// b must be a member of g before a sends to the group, so the test waits for b's own join
		// notification first.
		assertTrue(bEvents.awaitType(COMMAND_JOIN_GROUP_NOTIFY_RESP, WAIT));
		final ZkImClient a = login("a", new Recorder());
		// An empty recipient list together with an empty groupId counts as no recipients and is
		// rejected with "参数错误".
		assertTrue(assertThrows(Exception.class, () -> a.sendChatMsgRequest("x", new ArrayList<String>(), ""))
				.getMessage().startsWith("参数错误"));

		// The returned string is the msgId that the receiver sees in the body, and each send gets
		// a different one.
		String toUsers = a.sendChatMsgRequest("to users", users("b"), null);
		String toGroup = a.sendChatMsgRequest("to group", null, "g");
		// Both messages travel over the same connections, so they arrive in sending order: the
		// direct one first, then the group one.
		JSONObject first = bChat.next(WAIT);
		assertEquals("to users", first.getString("chatContent"));
		assertEquals(toUsers, first.getString("msgId"));
		JSONObject second = bChat.next(WAIT);
		assertEquals("to group", second.getString("chatContent"));
		assertEquals(toGroup, second.getString("msgId"));
		assertFalse(toUsers.equals(toGroup));
	}

	@Test
	public void joinAndLeaveGroupNotifyMembers() throws Exception {
		ZkImClient idle = new ZkImClient();
		// Unlike sending a chat, joining or leaving on an unconnected client returns false instead
		// of throwing.
		assertFalse(idle.sendJoinGroup("g"));
		assertFalse(idle.leaveJoinGroup("g"));
		Recorder aNotify = new Recorder();
		Recorder bChat = new Recorder();
		ZkImClient a = login("a", new Recorder());
		a.addNetMessageListener(COMMAND_JOIN_GROUP_NOTIFY_RESP, aNotify, true);
		a.addNetMessageListener(COMMAND_LEAVE_GROUP_NOTIFY_RESP, aNotify, true);
		ZkImClient b = login("b", new Recorder());
		b.addNetMessageListener(COMMAND_CHAT_RESP, bChat, false);
		assertTrue(a.sendJoinGroup("g"));
		// The joining user is notified too, since a's own join is reported to a.
		assertEquals("a", aNotify.next(WAIT).getString("userId"));
		b.sendJoinGroup("g");
		assertEquals("b", aNotify.next(WAIT).getString("userId"));
		assertTrue(b.leaveJoinGroup("g"));
		JSONObject left = aNotify.next(WAIT);
		assertEquals("b", left.getString("userId"));
		assertEquals("g", left.getString("groupId"));

		// b has left g, so it should get only the direct message; the check below that b's first
		// chat is "direct" proves the group message did not reach it.
		a.sendChatMsgRequest("to group", null, "g");
		a.sendChatMsgRequest("direct", users("b"), null);
		assertEquals("direct", bChat.next(WAIT).getString("chatContent"));
	}

	@Test
	public void extCommandArrivesAsType13() throws Exception {
		Recorder bExt = new Recorder();
		login("b", new Recorder()).addNetMessageListener(COMMAND_EXT_RESP, bExt, false);
		// An extension command goes to listeners of COMMAND_EXT_RESP, not COMMAND_CHAT_RESP, with
		// the same chatContent and msgId fields as a chat.
		String msgId = login("a", new Recorder()).sendExtCmdRequest("cmd", users("b"), null);
		JSONObject body = bExt.next(WAIT);
		assertEquals("cmd", body.getString("chatContent"));
		assertEquals(msgId, body.getString("msgId"));
	}

	@Test
	public void receiptComesBackOnlyWhenEnabled() throws Exception {
		Recorder aAck = new Recorder();
		Recorder aChat = new Recorder();
		Recorder bChat = new Recorder();
		ZkImClient a = login("a", new Recorder());
		a.addNetMessageListener(COMMAND_ACK_C2C, aAck, false);
		a.addNetMessageListener(COMMAND_CHAT_RESP, aChat, false);
		ZkImClient b = login("b", new Recorder());
		b.addNetMessageListener(COMMAND_CHAT_RESP, bChat, false);
		String msgId = a.sendChatMsgRequest("hi", users("b"), null);
		// b never calls sendAckC2CMsgRequest, so this receipt comes from b's client on its own
		// while enableAckC2C has its default value.
		assertEquals(msgId, aAck.next(WAIT).getString("msgId"));

		b.config.enableAckC2C = false;
		a.sendChatMsgRequest("hi again", users("b"), null);
		assertNotNull(bChat.next(WAIT));
		// bChat holds both "hi" and "hi again", so the second message was received even with
		// receipts turned off.
		assertNotNull(bChat.next(WAIT));
		// 若有回执, 它先于这条回复到达a
		b.sendChatMsgRequest("reply", users("a"), null);
		assertNotNull(aChat.next(WAIT));
		// The reply has reached a, so any receipt would already be queued; an empty queue shows
		// that none was sent.
		assertTrue(aAck.bodies.isEmpty());
	}

	@Test
	public void receiptNeedsBothRecvUserIdAndMsgId() throws Exception {
		final ZkImClient a = login("a", new Recorder());
		// An empty msgId is rejected, and below a null user is rejected too, both with a message
		// starting "参数错误".
		assertTrue(assertThrows(Exception.class, () -> a.sendAckC2CMsgRequest("b", ""))
				.getMessage().startsWith("参数错误"));
		assertTrue(assertThrows(Exception.class, () -> a.sendAckC2CMsgRequest(null, "m1"))
				.getMessage().startsWith("参数错误"));
	}

	@Test
	public void repeatFlagAndClearControlDelivery() throws Exception {
		Recorder all = new Recorder();
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		Recorder repeat = new Recorder();
		Recorder aAck = new Recorder();
		ZkImClient b = login("b", all);
		b.addNetMessageListener(COMMAND_CHAT_RESP, first, false);
		b.addNetMessageListener(COMMAND_CHAT_RESP, second, false);
		// Three handlers share one type: the two non-repeat ones were added first and the repeat
		// one last.
		b.addNetMessageListener(COMMAND_CHAT_RESP, repeat, true);
		ZkImClient a = login("a", new Recorder());
		a.addNetMessageListener(COMMAND_ACK_C2C, aAck, false);
		a.sendChatMsgRequest("one", users("b"), null);
		assertNotNull(repeat.next(WAIT));
		// The wait time of 0 means first must have been filled no later than repeat. The empty
		// second shows that only the first non-repeat handler for a type gets the message, while
		// repeat handlers get it too.
		assertNotNull(first.next(0));
		assertTrue(second.bodies.isEmpty());
		// The general receive listener still sees the type, whichever per-type handlers ran.
		assertTrue(all.awaitType(COMMAND_CHAT_RESP, WAIT));
		assertNotNull(aAck.next(WAIT));

		// Both kinds of listener are removed, while the connection and the automatic receipt stay
		// in place.
		b.clearListener();
		b.clearReceiverMessageListener();
		a.sendChatMsgRequest("two", users("b"), null);
		// b 处理后发回执
		assertNotNull(aAck.next(WAIT));
		// The receipt above shows b has handled "two", so these empty queues mean no removed
		// listener was called.
		assertTrue(first.bodies.isEmpty());
		assertTrue(repeat.bodies.isEmpty());
		assertTrue(all.types.isEmpty());
	}

	@Test
	public void heartbeatSendsRawHtFrame() throws Exception {
		// A plain ServerSocket stands in for the server so the test can read raw bytes off the
		// wire.
		ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The timeout keeps accept and the reads below from blocking the test forever if nothing
		// arrives.
		peer.setSoTimeout((int) WAIT);
		try {
			ZkImClient client = connect("a", peer.getLocalPort(), new Recorder(), null);
			// Set before sendHeartBeat so the first beat comes within about one second.
			client.config.heartBeatSeconds = 1;
			client.sendHeartBeat();
			Socket socket = peer.accept();
			socket.setSoTimeout((int) WAIT);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// readInt reads the 4-byte big-endian length of the first frame, the login sent on
			// connect, and the frame is skipped.
			in.readFully(new byte[in.readInt()]);
			byte[] frame = new byte[6];
			in.readFully(frame);
			// The heartbeat is a length of 2 followed by the bytes 'H' and 'T', not a JSON packet.
			assertArrayEquals(new byte[] { 0, 0, 0, 2, 'H', 'T' }, frame);
		} finally {
			peer.close();
		}
	}

	@Test
	public void reconnectsAndLogsInAfterServerRestart() throws Exception {
		// A count of 2 requires onSuccess both for the first connect and again after the
		// reconnect.
		CountDownLatch success = new CountDownLatch(2);
		Recorder aEvents = new Recorder();
		Recorder aChat = new Recorder();
		Recorder aRepeat = new Recorder();
		Recorder bEvents = new Recorder();
		ZkImClient a = connect("a", port, aEvents, latches(success, new CountDownLatch(1)));
		assertTrue(aEvents.awaitType(COMMAND_AUTH_RESP, WAIT));
		a.addNetMessageListener(COMMAND_CHAT_RESP, aChat, false);
		a.addNetMessageListener(COMMAND_CHAT_RESP, aRepeat, true);
		ZkImClient b = login("b", bEvents);
		server.stop();
		// The restart drops both connections, so each client must reconnect and log in again on
		// its own, shown by a second COMMAND_AUTH_RESP for each.
		server.start(port);
		assertTrue(aEvents.awaitType(COMMAND_AUTH_RESP, 2 * WAIT));
		assertTrue(bEvents.awaitType(COMMAND_AUTH_RESP, 2 * WAIT));
		assertTrue(success.await(WAIT, MILLISECONDS));
		b.sendChatMsgRequest("back", users("a"), null);
		// Handlers added before the restart, both non-repeat and repeat, still receive messages
		// after the reconnect.
		assertEquals("back", aChat.next(WAIT).getString("chatContent"));
		assertEquals("back", aRepeat.next(WAIT).getString("chatContent"));
	}

	@Test
	public void secondLoginKicksFirstOffline() throws Exception {
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		login("a", first);
		// Both clients use the same userId and the default config, so the second login replaces
		// the first one's session.
		login("a", second);
		assertTrue(first.awaitType(COMMAND_AUTH_RESP_KILLOFF, WAIT));
		// The kicked client also sees its connection close, through channelInactive.
		assertTrue(first.inactive.await(WAIT, MILLISECONDS));
		// 若重连, 1秒后再次登录会踢掉第二个
		assertNull(second.types.poll(2500, MILLISECONDS));
	}

	@Test
	public void connectFailureCallsOnFailed() throws Exception {
		// 每次重试失败都通知
		CountDownLatch failed = new CountDownLatch(3);
		// A port freed just before has nothing listening, so every attempt fails. The latch needs
		// at least three onFailed calls within WAIT, so retries must follow each other well within
		// that time.
		connect("a", freePort(), new Recorder(), latches(new CountDownLatch(1), failed));
		assertTrue(failed.await(WAIT, MILLISECONDS));
	}
}
