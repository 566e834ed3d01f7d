/*
 * Checks the ComDataHelper singleton's serial frames in both directions. It compares built command
 * bytes with expected arrays, and reads reply strings through getData. It feeds reply frames to
 * the callback methods, which post DataBeanEvents on RxBus. Each test subscribes a fresh queue to
 * the bus before it runs and unsubscribes after it, so events can be awaited with timeouts and do
 * not leak between tests.
 */
package com.tornero.idogpotty.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tornero.idogpotty.event.DataBeanEvent;
import com.xiaowei.core.rx.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The MCU serial frames every device page rests on: the commands the app sends (AA cmd len
 * payload 55) and the replies it reads (FE len .. BB type n payload xor FF, as decimal bytes
 * joined by "-").
 */
public class ComDataHelperTest {
	private final ComDataHelper helper = ComDataHelper.getInstance();
	/**
	 * A blocking queue lets a test wait, with a timeout, for events delivered on whatever thread
	 * the bus uses.
	 */
	private final LinkedBlockingQueue<DataBeanEvent> events = new LinkedBlockingQueue<DataBeanEvent>();
	private Subscription subscription;

	@Before
	public void subscribe() {
		subscription = RxBus.getInstance().toObserverable(DataBeanEvent.class).subscribe(new Action1<DataBeanEvent>() {
			@Override
			public void call(DataBeanEvent event) {
				events.add(event);
			}
		});
	}

	@After
	public void unsubscribe() {
		// Without this, each finished test's subscription would keep collecting events.
		subscription.unsubscribe();
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The narrowing cast keeps the low 8 bits, so 0xAA is stored as the byte -86.
			b[i] = (byte) values[i];
		}
		return b;
	}

	@Test
	public void commandFramesCarryCodeLengthPayload() {
		assertArrayEquals(bytes(0xAA, 0x01, 0x01, 0x01, 0x55), helper.buildCleanCMD());
		assertArrayEquals(bytes(0xAA, 0x02, 0x01, 0x07, 0x55), helper.buildAddLooCMD(7));
		// Counts are clamped to one byte: 300 gives 0xFF and -3 gives 0x00.
		assertArrayEquals(bytes(0xAA, 0x02, 0x01, 0xFF, 0x55), helper.buildAddLooCMD(300));
		assertArrayEquals(bytes(0xAA, 0x02, 0x01, 0x00, 0x55), helper.buildAddLooCMD(-3));
		assertArrayEquals(bytes(0xAA, 0x03, 0x02, 0x02, 0x05, 0x55), helper.buildCleanSetCMD(2, 5));
		assertArrayEquals(bytes(0xAA, 0x04, 0x01, 0x01, 0x55), helper.buildBingStateCMD(1));
		assertArrayEquals(bytes(0xAA, 0x06, 0x00, 0x55), helper.getFirmwareVersionCMD());
		assertArrayEquals(bytes(0xAA, 0x07, 0x00, 0x55), helper.resetCMD());
		assertArrayEquals(bytes(0xAA, 0x30, 0x00, 0x55), helper.startUpgradeCMD());
		assertArrayEquals(bytes(0xAA, 0x32, 0x00, 0x55), helper.prepareUpgradeCMD());
		// 70000 is 0x011170, sent as three big-endian bytes 01 11 70 after length 3.
		assertArrayEquals(bytes(0xAA, 0x33, 0x03, 0x01, 0x11, 0x70, 0x55), helper.fileSizeCMD(70000));
		// Length 6 is the four single bytes followed by the two data bytes, which come last.
		assertArrayEquals(bytes(0xAA, 0x50, 0x06, 0x01, 0x02, 0x03, 0x04, 0x09, 0x08, 0x55),
				helper.upgrade3518CMD(bytes(0x09, 0x08), (byte) 1, (byte) 2, (byte) 3, (byte) 4));
	}

	@Test
	public void replyFramesBecomeEventsAndData() throws Exception {
		// a frame after some noise: payload length first, then the payload
		assertArrayEquals(new int[]{1, 2}, helper.getData(0x01, "9-254-5-0-187-1-1-2-185-255"));
		assertArrayEquals(new int[]{2, 2, 3}, helper.getData(0x55, "254-6-0-187-85-2-2-3-237-255"));

		String[] frames = {"254-5-0-187-1-1-1-186-255", "254-5-0-187-2-1-1-185-255", "254-5-0-187-3-1-1-184-255",
				"254-5-0-187-4-1-1-191-255", "254-5-0-187-48-1-1-139-255", "254-5-0-187-49-1-6-141-255",
				"254-5-0-187-7-1-1-188-255", "254-6-0-187-85-2-2-3-237-255"};
		helper.getCleanCallback(frames[0]);
		helper.getAddLooCallback(frames[1]);
		helper.getCleanSetCallback(frames[2]);
		helper.getBindCallback(frames[3]);
		helper.getStartUpgrade(frames[4]);
		helper.iapUpdateStep(frames[5]);
		helper.factoryDataReset(frames[6]);
		helper.deviceUpgrade3518(frames[7]);
		// Events are indexed by msgType minus 1001, so arrival order does not matter; msgData[1]
		// is the first payload byte, which is 6 for type 49 and 2 for type 85. A missing event
		// makes poll give null and the test fails.
		int[][] expected = {{1001, 1}, {1002, 1}, {1003, 1}, {1004, 1}, {1005, 1}, {1006, 6}, {1007, 1}, {1008, 2}};
		boolean[] seen = new boolean[expected.length];
		for (int i = 0; i < expected.length; i++) {
			DataBeanEvent event = events.poll(5, TimeUnit.SECONDS);
			int k = event.getMsgType() - 1001;
			assertEquals(expected[k][1], event.getMsgData()[1]);
			seen[k] = true;
		}
		for (boolean s : seen) {
			assertEquals(true, s);
		}
		// a frame of another type is not this callback's
		helper.getCleanCallback(frames[1]);
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void badFramesAreRefused() throws Exception {
		assertNull(helper.getData(0x01, "254-5-0-187-1-1-1-187-255"));   // checksum
		assertNull(helper.getData(0x01, "254-5-0-187-1-1-1-186-254"));   // end byte
		assertNull(helper.getData(0x01, "254-5-0-187-1-1-1-186"));       // cut short
		// A count of 9 claims more payload bytes than the frame holds.
		assertNull(helper.getData(0x01, "254-5-0-187-1-9-1-186-255"));   // payload past the end
		// A frame with a bad checksum reaches no subscriber.
		helper.getCleanCallback("254-5-0-187-1-1-1-187-255");
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}
}
