package com.cymenex.pebble;

import android.content.Context;
import android.graphics.Bitmap;

import com.cymenex.UIStructs.CountdownLayer;
import com.cymenex.UIStructs.ImageData;
import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.ScrollLayer;
import com.cymenex.UIStructs.SerializableStruct;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.UIStructs.TimeUnit;
import com.cymenex.UIStructs.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules of the link to the watch: packing into packets, packet ids, byte layouts read, time stamps shown. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {
	private final Context c = RuntimeEnvironment.getApplication();

	private static OutMessage message(final int size) {
		return new OutMessage() {
			@Override protected byte getKey() { return 99; }
			@Override protected int calcMessageSize() { return size; }
			@Override protected ByteBuffer createBuffer() {
				ByteBuffer b = super.createBuffer();
				while (b.hasRemaining()) b.put((byte) b.position());
				return b;
			}
		};
	}

	private static short next(short id) {
		return id == 30000 ? -1 : (short) (id + 1);
	}

	@Test
	public void messagesArePackedSplitAndCompletedInTheirLastPacket() {
		PebbleIO.packetQueue.clear();
		OutMessage big = message(120);
		PebbleIO.queueMessage(c, big);
		assertEquals(2, PebbleIO.packetQueue.size());
		DataPacket p0 = PebbleIO.packetQueue.get(0), p1 = PebbleIO.packetQueue.get(1);
		// 2-byte id + 108 bytes, then the 12 left over; only the packet with the last byte delivers the message.
		assertEquals(DataPacket.MAX_PACKET_SIZE, p0.payloadSize);
		assertEquals(14, p1.payloadSize);
		assertTrue(p0.completeMessages.isEmpty());
		assertEquals(Collections.singletonList(big), p1.completeMessages);
		assertEquals(next(p0.packetId), p1.packetId);
		assertEquals(p0.packetId, ByteBuffer.wrap(p0.payload.array()).order(ByteOrder.LITTLE_ENDIAN).getShort());
		byte[] joined = new byte[120];
		System.arraycopy(p0.payload.array(), 2, joined, 0, 108);
		System.arraycopy(p1.payload.array(), 2, joined, 108, 12);
		assertArrayEquals(big.createBuffer().array(), joined);

		// Small messages share a packet; one left with fewer than 6 bytes free, or already sent, takes no more.
		PebbleIO.queueMessage(c, message(92));
		assertEquals(2, PebbleIO.packetQueue.size());
		assertEquals(106, p1.payloadSize);
		PebbleIO.queueMessage(c, message(4));
		assertEquals(3, PebbleIO.packetQueue.size());
		PebbleIO.packetQueue.get(2).sending = true;
		PebbleIO.queueMessage(c, message(4));
		assertEquals(4, PebbleIO.packetQueue.size());
		assertEquals(6, PebbleIO.packetQueue.get(3).payloadSize);
		PebbleIO.packetQueue.clear();
	}

	@Test
	public void packetIdsRunFromMinusOneTo30000ThenWrap() {
		OutMessage m = message(4);
		DataPacket p = new DataPacket();
		p.appendMessage(m, m.createBuffer());
		boolean wrapped = false;
		for (int i = 0; i < 30002; i++) {
			DataPacket n = new DataPacket();
			n.appendMessage(m, m.createBuffer());
			assertEquals(next(p.packetId), n.packetId);
			wrapped |= p.packetId == 30000;
			p = n;
		}
		assertTrue(wrapped);
	}

	@Test
	public void inMessagesAreLittleEndianAfterTheToken() {
		ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(7).putInt(19);
		PebbleAppLaunchedInMessage launched = new PebbleAppLaunchedInMessage();
		launched.deserialize(b.array());
		// An older watch app sends no minimum Android version: it stays 0.
		assertEquals(7, launched.getToken());
		assertEquals(19, launched.getPebbleAppVersion());
		assertEquals(0, launched.getMinAndroidAppVersionCode());

		b = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putShort((short) 4).putShort((short) 300).putShort((short) 299);
		DesyncInMessage desync = new DesyncInMessage();
		desync.deserialize(b.array());
		assertEquals(DesyncInMessage.Reason.OUT_OF_ORDER_PACKET.value(), desync.reason);
		assertEquals(300, desync.packetId);
		assertEquals(299, desync.lastProcessedPacketId);
	}

	@Test
	public void timestampBuckets() {
		Page page = new Page() {
			@Override public void onCreate(Context ctx, Window win) {}
			@Override public String getAnalyticsName() { return "t"; }
		};
		long now = System.currentTimeMillis() / 1000;
		// The clock only moves on, so each age below is exact or one second more.
		long[] ages = {-100, 58, 60, 150, 3598, 3600, 7200, 86398, 86400, 3 * 86400};
		String[] shown = {"just now", "just now", "1 mins ago", "2 mins ago", "59 mins ago", "1 hrs ago", "2 hrs ago", "23 hrs ago", "1 days ago", "3 days ago"};
		String[] got = new String[ages.length];
		for (int i = 0; i < ages.length; i++) got[i] = page.createTimestampString(now - ages[i]);
		assertEquals(Arrays.asList(shown), Arrays.asList(got));
	}

	private ByteBuffer serialized(SerializableStruct s) {
		ByteBuffer b = ByteBuffer.allocate(s.calcStructSize());
		s.serialize(c, b);
		return b;
	}

	@Test
	public void layersAndImagesSendWhatTheyAreGiven() {
		// A layer's flags byte sits at 16, after the struct header, the rect and the layer id; a text
		// layer's tick units at 24; a countdown's target after the text layer's 28 bytes.
		ScrollLayer scroll = new ScrollLayer(new Rect(0, 0, 144, 168));
		scroll.setShowShadow(true);
		assertEquals(Layer.LayerFlag.SHOW_SHADOW.value(), serialized(scroll).get(16));
		TextLayer text = new TextLayer(new Rect(0, 0, 144, 20), TextLayer.Font.GOTHIC_14, "80%");
		text.setText("#{time_short}");
		assertEquals(TimeUnit.MINUTE.value, serialized(text).get(24));
		Date target = new Date(System.currentTimeMillis() + 3600000);
		CountdownLayer countdown = new CountdownLayer(new Rect(0, 0, 144, 20), TextLayer.Font.GOTHIC_14, "#{m}", target, TimeUnit.MINUTE.value);
		assertEquals(target.getTime() / 1000 + TimeZone.getDefault().getOffset(target.getTime()) / 1000, serialized(countdown).getInt(28));

		// An image row of 64 pixels takes two 32-bit words.
		ImageData wide = new ImageData(c, Bitmap.createBitmap(64, 2, Bitmap.Config.ARGB_8888), "wide.png");
		assertEquals(4 + 8 + 2 * 8, wide.calcStructSize());
	}
}
