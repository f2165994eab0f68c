/*
 * Robolectric tests for the BLE command framing. Requests are built packet by packet with
 * RequestCommandBuilder, checking header layout and payload splitting. ResponseCommandParser is
 * fed those same packets to check that it reassembles them and reports one complete command to a
 * recording handler. It is also given malformed or out-of-order packets to check that it throws
 * and is never marked done.
 */
package com.jalvotec.android.scioconnection.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK layer alone, without the app's Application
public class CommandProtocolTest {

    /**
     * Payload bytes run 1, 2, 3 and so on, so each position is distinct and a misplaced slice
     * fails the comparison; past 255 the cast wraps.
     */
    private static byte[] payload(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i + 1);
        }
        return data;
    }

    /** Packet n of a request, built the way SCiOBLeService.performCommand builds it. */
    private static byte[] packet(byte commandId, byte[] data, int msgSequence) {
        // The whole payload is passed every time; the sequence number chooses which slice of it
        // this packet carries.
        return new RequestCommandBuilder().setCommand(commandId).setData(data)
                .setSequence((byte) msgSequence).build().getBytes();
    }

    private static byte[] concat(byte[] header, byte[] body) {
        // copyOf pads the header out to the combined length with zeros, and arraycopy then writes
        // the body over that padding.
        byte[] all = Arrays.copyOf(header, header.length + body.length);
        System.arraycopy(body, 0, all, header.length, body.length);
        return all;
    }

    @Test
    public void requestPackets_haveHeaderThenPayloadSplitIn20BytePackets() {
        // A 40-byte payload splits as 15 + 19 + 6 across three packets.
        byte[] data = payload(40);

        byte[] first = packet((byte) 0x91, data, 0);
        byte[] second = packet((byte) 0x91, data, 1);
        byte[] third = packet((byte) 0x91, data, 2);

        // sequence 1, marker 0xBA, command id, length 40 as LE16, then 15 payload bytes
        assertArrayEquals(concat(new byte[]{0x01, (byte) 0xBA, (byte) 0x91, 0x28, 0x00},
                Arrays.copyOfRange(data, 0, 15)), first);
        // later packets: sequence byte and the next 19 payload bytes, the last one what is left
        assertArrayEquals(concat(new byte[]{0x02}, Arrays.copyOfRange(data, 15, 34)), second);
        // The last packet is 1 + 6 = 7 bytes long, so only the first two are checked for the full
        // 20 bytes.
        assertArrayEquals(concat(new byte[]{0x03}, Arrays.copyOfRange(data, 34, 40)), third);
        assertEquals(20, first.length);
        assertEquals(20, second.length);
    }

    @Test
    public void requestWithoutPayload_isHeaderOnly() {
        // A null payload gives a length of 0 and a 5-byte packet with no body.
        assertArrayEquals(new byte[]{0x01, (byte) 0xBA, CommandIDs.READ_BATTERY_STATE, 0x00, 0x00},
                packet(CommandIDs.READ_BATTERY_STATE, null, 0));
        byte[] longPayload = payload(300);
        byte[] first = packet((byte) 0x81, longPayload, 0);
        // 300 is 0x012C, so the length bytes are 0x2C then 0x01, low byte first.
        assertEquals(0x2C, first[3]);
        assertEquals(0x01, first[4]);
    }

    private static class RecordingHandler extends ResponseCommandHandler {
        LinkedList<ResponseCommand> received;
        boolean successful;

        RecordingHandler() {
            // The handler expects exactly one command, so the parser finishes after one
            // reassembled response.
            setNumberOfCommands(1);
        }

        @Override
        public void onCommandComplete(boolean successful, LinkedList<ResponseCommand> responseCommands) {
            this.successful = successful;
            this.received = responseCommands;
        }
    }

    @Test
    public void responseSpanningPackets_isReassembledToCommandAndPayload() {
        byte[] data = payload(40);
        RecordingHandler handler = new RecordingHandler();
        ResponseCommandParser parser = new ResponseCommandParser();
        parser.setResponseCommandHandler(handler);

        parser.add(packet((byte) 0x94, data, 0));
        // The parser is not done until it has received all 40 bytes declared in the header.
        assertFalse(parser.isDone());
        parser.add(packet((byte) 0x94, data, 1));
        assertFalse(parser.isDone());
        parser.add(packet((byte) 0x94, data, 2));

        assertTrue(parser.isDone());
        assertTrue(handler.successful);
        assertEquals(1, handler.received.size());
        // The command id is taken from the header of the first packet.
        assertEquals((byte) 0x94, handler.received.get(0).getCommand());
        assertArrayEquals(data, handler.received.get(0).getData());
    }

    @Test
    public void malformedResponses_areRejected() {
        byte[] data = payload(40);

        // Each malformed packet goes to its own fresh parser, so one rejection cannot affect the
        // next case.
        assertRejected(new byte[]{0x01, 0x55, 0x05, 0x00, 0x00});            // no 0xBA marker
        assertRejected(new byte[]{0x02, (byte) 0xBA, 0x05, 0x00, 0x00});     // starts with packet 2
        assertRejected(new byte[21]);                                        // longer than 20 bytes

        ResponseCommandParser parser = parserWithHandler();
        parser.add(packet((byte) 0x94, data, 0));
        try {
            // Sequence byte 3 arriving after 1 is a gap, and the parser must throw instead of
            // reassembling the payload with a piece missing.
            parser.add(packet((byte) 0x94, data, 2));                        // packet 2 skipped
            fail("out of order packet accepted");
        } catch (ParseResponseCommandException expected) {
            assertFalse(parser.isDone());
        }
    }

    private static ResponseCommandParser parserWithHandler() {
        ResponseCommandParser parser = new ResponseCommandParser();
        parser.setResponseCommandHandler(new RecordingHandler());
        return parser;
    }

    private static void assertRejected(byte[] packet) {
        // A packet passes this check only if add throws ParseResponseCommandException and the
        // parser is still not done afterwards.
        ResponseCommandParser parser = parserWithHandler();
        try {
            parser.add(packet);
            fail("malformed packet accepted: " + Arrays.toString(packet));
        } catch (ParseResponseCommandException expected) {
            assertFalse(parser.isDone());
        }
    }
}
