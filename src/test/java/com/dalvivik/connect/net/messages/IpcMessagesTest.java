/*
 * Round-trips the start-tunnel message through the IPC encoding. The request test serializes a
 * message and reads back the header and then each record in order; the reply test builds a header
 * plus records with known IDs, including nested record blocks, and checks what
 * MessageHandler.parseMessage fills in. records, join and wrap are the helpers that read and build
 * those byte buffers.
 */
package com.dalvivik.connect.net.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dalvivik.connect.net.MessageHandler;
import com.dalvivik.connect.net.messages.common.IpcBuffer;
import com.dalvivik.connect.net.messages.common.IpcHeader;
import com.dalvivik.connect.net.messages.common.IpcLocalNetwork;
import com.dalvivik.connect.net.messages.common.IpcObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** IPC_Start_Tunnel_Msg on the wire: the request as AvVpnServiceManager builds it, the engine's reply as MessageHandler reads it. */
@RunWith(RobolectricTestRunner.class)
public class IpcMessagesTest {
    /**
     * Reads records back to back until the buffer is used up; the caller must already have read
     * any header, so reading starts at the first record.
     */
    private static List<IpcBuffer> records(ByteBuffer b) {
        List<IpcBuffer> list = new ArrayList<>();
        while (b.hasRemaining()) {
            IpcBuffer r = new IpcBuffer();
            r.deserialize(b);
            list.add(r);
        }
        return list;
    }

    /**
     * Lays out an optional head and then the records; with a header, its packet size is set to the
     * total first so it matches the bytes written. A null head gives a bare record block, used for
     * nested payloads. The buffer is flipped for reading.
     */
    private static ByteBuffer join(IpcObject head, IpcBuffer... recs) {
        int size = head == null ? 0 : head.size();
        for (IpcBuffer r : recs) size += r.size();
        if (head instanceof IpcHeader) ((IpcHeader) head).setPacketSize(size);
        ByteBuffer b = IpcObject.allocate(size);
        if (head != null) head.serialize(b);
        for (IpcBuffer r : recs) r.serialize(b);
        b.flip();
        return b;
    }

    /**
     * Puts raw bytes into a buffer and flips it so records can read them.
     */
    private static ByteBuffer wrap(byte[] data) {
        ByteBuffer b = IpcObject.allocate(data.length).put(data);
        b.flip();
        return b;
    }

    @Test
    public void requestWithLastAddressesAndAmid() {
        // The amid travels Base64-encoded in the constructor and is expected back as these raw
        // bytes in record 11.
        byte[] amid = {9, 8, 7, 6, 5};
        IPC_Start_Tunnel_Msg msg = new IPC_Start_Tunnel_Msg("vpn.example", "bG9nb24=", (byte) 1, (byte) 0, true, false,
                "odid-1", (byte) 2, Arrays.asList("10.0.0.7", "fd00::7"), Base64.encodeToString(amid, Base64.DEFAULT));
        msg.setLocalNetworkConfig(new IpcLocalNetwork((byte) 0, new ArrayList<>()));
        ByteBuffer b = msg.serialize(null);
        assertEquals(6, msg.getMessageType());

        IpcHeader header = new IpcHeader((byte) 0);
        header.deserialize(b);
        assertEquals(6, header.getMessageType());
        assertFalse(header.getIsAck());
        // The header's packet size covers the whole serialized message.
        assertEquals(b.limit(), header.getPacketSize());
        List<IpcBuffer> r = records(b);
        // Record IDs run 1, 2, 3 and on with no gap, so r.get(i) is record i + 1.
        for (int i = 0; i < r.size(); i++) assertEquals(i + 1, r.get(i).getID());
        assertEquals(12, r.size());
        assertEquals("vpn.example", r.get(0).getDataAsString());
        assertEquals("bG9nb24=", r.get(1).getDataAsString());
        assertEquals("1 0 true false", r.get(2).getDataAsByte() + " " + r.get(3).getDataAsByte() + " "
                + r.get(4).getDataAsBool() + " " + r.get(5).getDataAsBool());
        assertEquals("odid-1", r.get(6).getDataAsString());
        assertEquals(2, r.get(7).getDataAsByte());
        assertEquals(2, r.get(8).getDataAsByte());
        // Record 10 is itself a record block, one string per last address in list order.
        List<IpcBuffer> ips = records(wrap(r.get(9).getDataAsByteArray()));
        assertEquals("10.0.0.7 fd00::7", ips.get(0).getDataAsString() + " " + ips.get(1).getDataAsString());
        assertArrayEquals(amid, r.get(10).getDataAsByteArray());
    }

    @Test
    public void replyReadAsTheManagerReadsIt() {
        IpcHeader header = new IpcHeader((byte) 6, true);
        header.setSyncID((short) 41);
        // Records 1 to 3 of the cipher block are expected back as name, proto and key exchange;
        // with no record 4, auth stays null.
        ByteBuffer cipher = join(null, new IpcBuffer("TLS_AES_256_GCM_SHA384", 1), new IpcBuffer("TLSv1.3", 2),
                new IpcBuffer("ECDHE", 3));
        ByteBuffer esp = join(null, new IpcBuffer("1", 1), new IpcBuffer("4", 2), new IpcBuffer("0", 3));
        // Boolean records 13, 14 and 15 are read back as the Z, RIP and ESP flags; 16 and 17 carry
        // the nested cipher and ESP blocks.
        ByteBuffer b = join(header, new IpcBuffer(true, (byte) 13), new IpcBuffer(false, (byte) 14),
                new IpcBuffer(true, (byte) 15), new IpcBuffer(cipher.array(), 16), new IpcBuffer(esp.array(), 17));

        IPC_Start_Tunnel_Msg ack = (IPC_Start_Tunnel_Msg) new MessageHandler().parseMessage((byte) 6, b);
        assertEquals(6, ack.getMessageType());
        assertEquals(41, ack.getSyncID());
        assertTrue(ack.isZEnabled());
        assertFalse(ack.isRIPEnabled());
        assertTrue(ack.isEspEnabled());
        assertEquals("TLS_AES_256_GCM_SHA384 TLSv1.3 ECDHE null", ack.getCipherDetails().getName() + " "
                + ack.getCipherDetails().getProto() + " " + ack.getCipherDetails().getKeyEx() + " " + ack.getCipherDetails().getAuth());
        assertEquals("1 4 0", ack.getEspCipherDetails().getMode() + " " + ack.getEspCipherDetails().getName() + " "
                + ack.getEspCipherDetails().getMac());
        assertTrue(ack.getEspCipherDetails().isGCMEnabled());

        // Without the optional records: flags off, no cipher details
        IPC_Start_Tunnel_Msg bare = (IPC_Start_Tunnel_Msg) new MessageHandler().parseMessage((byte) 6,
                join(new IpcHeader((byte) 6, true)));
        assertFalse(bare.isZEnabled() || bare.isEspEnabled());
        assertNull(bare.getCipherDetails());
        assertNull(bare.getEspCipherDetails());
    }
}
