package com.fendevio.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.Test;

import unnamed.Compressor;
import unnamed.Decompressor;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.NtpPacket;
import unnamed.Packet;

/** The message codec: each family read from its bytes and written back, the packet checksum, compressed sync. */
public class ProtocolCodecTest {

    /**
     * Copies just the message's window of its backing array, offset to offset + length, so
     * comparisons ignore whatever else that array holds.
     */
    private static byte[] bytes(Message2 m) {
        return Arrays.copyOfRange(m.data, m.offset, m.offset + m.length);
    }

    /**
     * Payload bytes are given as ints and cut to their low 8 bits, so 0x0c stays 12 and a value
     * like 0xff would become the byte -1.
     */
    private static Message2 withPayload(Message2 m, int... payload) {
        byte[] b = new byte[payload.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) payload[i];
        m.setPayload(b, 0, b.length, false);
        return m;
    }

    @Test
    public void eachFamilyIsReadFromItsBytesAndWrittenBackToTheSame() {
        NtpPacket ntp = new NtpPacket();
        ntp.transmitTime = 0x0123456789abcdefL;
        DeviceReset reset = new DeviceReset(1);
        // The reset flag is written straight into the first payload byte rather than through a
        // setter; the last row expects getResetStrokes to read it back as true.
        reset.data[reset.getPayloadOffset()] = 0x40;
        // Each row is a message built through its setters and a check on the fields parsed back
        // from its bytes, or null where matching bytes and class are the whole test.
        Object[][] table = {
            { new DeviceInformation(2).setPhysicalWidth(12000).setAnalog(true),
                (Predicate<DeviceInformation>) m -> m.getPhysicalWidth() == 12000 && m.getAnalog() },
            { new DeviceStatus().setTimestamp(77L), (Predicate<DeviceStatus>) m -> m.getGeneralStatus() == 0 },
            { new SyncBegin(1).setUuid(new UUID(1, 2)), (Predicate<SyncBegin>) m -> m.isOpt() },
            { new SyncBegin(2).setOldest(1).setNewest(2).setFlags(0x80).setTitle("Meeting"),
                (Predicate<SyncBegin>) SyncBegin::isCompressed },
            { withPayload(new SyncData(), 1, 2, 3), (Predicate<SyncData>) m -> m.getPayloadLength() == 3 },
            { new SyncEnd(), null },
            { new StrokeBegin().setObjectKind(2).setNibSize(3).setTime(1000L).setX(70000).setY(5).setContactNumber(5),
                (Predicate<StrokeBegin>) m -> m.getX() == 70000 && m.getNibSize() == 3 && m.getContactNumber() == 5 },
            { new LinePath().setDelta(-100, 2047).setContactNumber(5),
                (Predicate<LinePath>) m -> m.getDx() == -100 && m.getDy() == 2047 && m.getContactNumber() == 5 },
            { new CurvePath().setDx(10).setDy(-20).setControlPoint2Y(-2048).setContactNumber(5),
                (Predicate<CurvePath>) m -> m.getDy() == -20 && m.getControlPoint2Y() == -2048 },
            { new CircleShape().setRadius(300).setContactNumber(5), (Predicate<CircleShape>) m -> m.getRadius() == 300 },
            { ((EllipseShape) withPayload(new EllipseShape(), 0, 50, 0, 20, 0, 45)).setContactNumber(5),
                (Predicate<EllipseShape>) m -> m.getContactNumber() == 5 },
            { new StrokeEnd().setContactNumber(5), (Predicate<StrokeEnd>) m -> m.getContactNumber() == 5 },
            { new Viewport().setLeft(-100).setRight(2000).setTethered(true),
                (Predicate<Viewport>) m -> m.getLeft() == -100 && m.isTethered() },
            { new Snapshot(), null },
            { new DeviceSetting(1, 9, 1), (Predicate<DeviceSetting>) m -> m.getSetting() == 9 && m.getOperation() == 1 },
            { new ProtocolUpgrade(1, 3, true).getPacketRate().applyDefaults().setPacketsPerSecond(800).upgrade,
                (Predicate<ProtocolUpgrade>) m -> m.getUpgrade() == 3 && m.getNegotiate() && m.getPacketRate().getPacketsPerSecond() == 800 },
            { new NewFirmwareMetadata().setComponent(1).setVersion(0x01020003).setLength(5000).setMd5(new byte[16]),
                (Predicate<NewFirmwareMetadata>) m -> m.getLength() == 5000 && m.getVersion() == 0x01020003 },
            { new NewFirmwareData(1).setComponent(1).setOffset(94).setLength(188),
                (Predicate<NewFirmwareData>) m -> m.getOffset() == 94 && m.getLength() == 188 },
            { new NewFirmwareData(2).setData(new byte[94], 0, 94), (Predicate<NewFirmwareData>) m -> m.getPayloadLength() == 94 },
            { withPayload(new DiagnosticMetadata(1), 0x0c), (Predicate<DiagnosticMetadata>) m -> m.getSource() == 1 && m.getVerbosity() == 4 },
            { new DiagnosticData(1).setSource(1).setLength(100), (Predicate<DiagnosticData>) m -> m.getLength() == 100 },
            { new ClockConfiguration(1).setClock(ntp), (Predicate<ClockConfiguration>) m -> m.getClock().transmitTime == ntp.transmitTime },
            { reset, (Predicate<DeviceReset>) DeviceReset::getResetStrokes },
        };
        // Java zero-fills the array, so the gap left after each message is a zero byte without
        // writing one.
        byte[] stream = new byte[4096];
        int end = 0;
        for (Object[] row : table) {
            Message2 message = (Message2) row[0];
            byte[] bytes = bytes(message);
            // The message is parsed from a copy, so the parsed message cannot share the original's
            // array.
            Message2 read = Message2.parse(bytes, 0, bytes.length);
            assertEquals(message.getClass(), read.getClass());
            assertArrayEquals(bytes, bytes(read));
            @SuppressWarnings("unchecked")
            Predicate<Message2> fields = (Predicate<Message2>) row[1];
            assertTrue(read.getClass().getSimpleName(), fields == null || fields.test(read));
            assertNotNull(read.toString());
            System.arraycopy(bytes, 0, stream, end, bytes.length);
            end += bytes.length + 1; // a zero byte of padding between messages
        }
        ArrayList<Message2> parsed = new ArrayList<>();
        // The count must equal the number of rows, so no zero padding byte may be taken for a
        // message of its own.
        Message2.parseAll(stream, 0, end, parsed);
        assertEquals(table.length, parsed.size());
        for (int i = 0; i < table.length; i++) {
            assertArrayEquals(bytes((Message2) table[i][0]), bytes(parsed.get(i)));
        }
    }

    @Test
    public void aPacketWithAWrongChecksumIsRefused() {
        Packet packet = new Packet(100).setSeqNum(7);
        // Only the first 4 bytes of the LinePath message are copied, so it must be at least that
        // long or arraycopy throws.
        System.arraycopy(bytes(new LinePath().setDelta(3, 4)), 0, packet.data, packet.getPayloadOffset(), 4);
        packet.updateChecksum();
        assertTrue(packet.verifyChecksum());
        // One bit flipped in the payload must fail the check.
        packet.data[packet.getPayloadOffset() + 1] ^= 0x10;
        assertFalse(packet.verifyChecksum());
        // Flipping the same bit again restores the payload, so the next failure can come only from
        // byte 3.
        packet.data[packet.getPayloadOffset() + 1] ^= 0x10;
        // With the payload back as it was, this shows the checksum also covers byte 3 of the
        // packet.
        packet.data[3] ^= 0x01;
        assertFalse(packet.verifyChecksum());
    }

    @Test
    public void compressedSyncDataExpandsToTheStrokesThatWentIn() {
        List<Message2> strokes = new ArrayList<>();
        // 40 contacts of four messages each make 160 messages to compress.
        for (int i = 1; i <= 40; i++) {
            strokes.add(new StrokeBegin().setObjectKind(1 + i % 5).setTime(1000L * i).setX(100 * i).setY(50 * i).setContactNumber(i));
            strokes.add(new LinePath().setDelta(i, -i).setContactNumber(i));
            strokes.add(new CurvePath().setDx(i).setControlPoint1X(-i).setContactNumber(i));
            strokes.add(new StrokeEnd().setContactNumber(i));
        }
        Compressor compressor = new Compressor();
        ArrayList<Message2> syncData = new ArrayList<>();
        for (Message2 m : strokes) {
            // Each message goes to the deflater on its own; compress may add SYNC_DATA messages to
            // syncData or none yet.
            compressor.deflater.setInput(m.data, m.offset, m.length);
            compressor.compress(MessageType.SYNC_DATA, 0, 94, syncData, false);
        }
        // finish flushes what the deflater still holds; without it the last strokes would never
        // come out.
        compressor.finish(MessageType.SYNC_DATA, 0, 94, syncData);
        // More than one SYNC_DATA message means the expansion below also has to join data across
        // message boundaries.
        assertTrue(syncData.size() > 1);

        Decompressor decompressor = new Decompressor(94);
        ArrayList<Message2> expanded = new ArrayList<>();
        for (Message2 m : syncData) {
            byte[] bytes = bytes(m);
            Message2 read = Message2.parse(bytes, 0, bytes.length);
            assertEquals(bytes.length, read.length);
            decompressor.add(read);
            // Draining after every add collects each stroke as soon as its bytes are in; finish
            // then takes what is left.
            decompressor.drain(expanded);
        }
        decompressor.finish(expanded);
        // The expanded messages are new objects, so this compares through Message2.equals, element
        // by element and in order.
        assertEquals(strokes, expanded);
    }
}
