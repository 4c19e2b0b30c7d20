package com.dalvivik.wireguard.util;

import com.dalvivik.wireguard.crypto.Key;

import java.util.HashMap;
import java.util.Map;

/**
 * Byte counters of each peer of a running tunnel, with the time of the latest handshake.
 */
@NonNullForAll
public class Statistics {
    private final Map<Key, long[]> peers = new HashMap<>();
    private long last_handshake_time_sec;
    private long last_handshake_time_nsec;

    /**
     * Records the received and transmitted bytes of a peer, replacing what it had before.
     */
    public void add(final Key key, final long rx, final long tx) {
        peers.put(key, new long[]{rx, tx});
    }

    public long totalRx() {
        long rx = 0;
        for (final long[] val : peers.values())
            rx += val[0];
        return rx;
    }

    public long totalTx() {
        long tx = 0;
        for (final long[] val : peers.values())
            tx += val[1];
        return tx;
    }

    public long getLast_handshake_time_sec() {
        return last_handshake_time_sec;
    }

    public void setLast_handshake_time_sec(final long last_handshake_time_sec) {
        this.last_handshake_time_sec = last_handshake_time_sec;
    }

    public void setLast_handshake_time_nsec(final long last_handshake_time_nsec) {
        this.last_handshake_time_nsec = last_handshake_time_nsec;
    }
}
