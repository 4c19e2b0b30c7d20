package com.dalvivik.wireguard.config;

import com.dalvivik.wireguard.util.NonNullForAll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A WireGuard tunnel's settings: one interface and its peers.
 */
@NonNullForAll
public final class Config {
    private final Interface interfaze;
    private final List<Peer> peers;

    private Config(final Builder builder) {
        interfaze = builder.interfaze;
        peers = Collections.unmodifiableList(new ArrayList<>(builder.peers));
    }

    public Interface getInterface() {
        return interfaze;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    /**
     * Renders the settings in WireGuard's userspace "set" form (key=value lines, keys in hex)
     * that the native tunnel takes: the interface's lines, replace_peers=true, then each peer's.
     */
    public String toWgUserspaceString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(interfaze.toWgUserspaceString());
        sb.append("replace_peers=true\n");
        for (final Peer peer : peers)
            sb.append(peer.toWgUserspaceString());
        return sb.toString();
    }

    public static final class Builder {
        private final List<Peer> peers = new ArrayList<>();
        private Interface interfaze;

        public Builder addPeer(final Peer peer) {
            peers.add(peer);
            return this;
        }

        public Config build() {
            return new Config(this);
        }

        public Builder setInterface(final Interface interfaze) {
            this.interfaze = interfaze;
            return this;
        }
    }
}
