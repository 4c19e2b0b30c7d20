/*
 * Holds one remote peer's settings, built through Builder: the parse methods validate text into
 * the builder's fields, build requires a public key, and the constructor copies the allowed IPs
 * into an unmodifiable ordered set. The endpoint is kept as host text and port and is resolved
 * only in toWgUserspaceString, which writes the public key, then the endpoint if it resolves, the
 * keepalive if above zero and one line per allowed IP.
 */
package com.dalvivik.wireguard.config;

import com.dalvivik.wireguard.crypto.Key;
import com.dalvivik.wireguard.crypto.KeyFormatException;
import com.dalvivik.wireguard.util.NonNullForAll;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The remote side of a WireGuard tunnel: its public key, endpoint, keepalive and allowed IPs.
 */
@NonNullForAll
public final class Peer {
    private final Set<InetNetwork> allowedIps;
    /**
     * Null when no endpoint was parsed; then no endpoint line is written.
     */
    private final String endpointHost;
    private final int endpointPort;
    private final int persistentKeepalive;
    private final Key publicKey;

    private Peer(final Builder builder) {
        allowedIps = Collections.unmodifiableSet(new LinkedHashSet<>(builder.allowedIps));
        endpointHost = builder.endpointHost;
        endpointPort = builder.endpointPort;
        persistentKeepalive = builder.persistentKeepalive;
        publicKey = builder.publicKey;
    }

    public Set<InetNetwork> getAllowedIps() {
        return allowedIps;
    }

    /**
     * The peer's lines of the userspace settings text. The endpoint host is resolved here, as the
     * text takes only an IP address; a host that does not resolve leaves the endpoint out.
     */
    String toWgUserspaceString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("public_key=").append(publicKey.toHex()).append('\n');
        if (endpointHost != null) {
            try {
                // getByName takes a literal directly but may do a DNS lookup for a name, so
                // building the text can block.
                final InetAddress address = InetAddress.getByName(endpointHost);
                if (address instanceof Inet6Address)
                    sb.append("endpoint=[").append(address.getHostAddress()).append("]:");
                else
                    sb.append("endpoint=").append(address.getHostAddress()).append(':');
                sb.append(endpointPort).append('\n');
            } catch (final UnknownHostException ignored) {
            }
        }
        // Zero, the builder's default, leaves the line out.
        if (persistentKeepalive > 0)
            sb.append("persistent_keepalive_interval=").append(persistentKeepalive).append('\n');
        for (final InetNetwork allowedIp : allowedIps)
            sb.append("allowed_ip=").append(allowedIp).append('\n');
        return sb.toString();
    }

    public static final class Builder {
        private final Set<InetNetwork> allowedIps = new LinkedHashSet<>();
        private String endpointHost;
        private int endpointPort;
        private int persistentKeepalive;
        private Key publicKey;

        /**
         * Adds each network of a comma-separated list, in CIDR form or bare.
         */
        public Builder parseAllowedIPs(final CharSequence allowedIps) throws BadConfigException {
            // Same splitting as the interface addresses: a trailing comma is ignored, an empty
            // part is refused by parse.
            for (final String allowedIp : allowedIps.toString().split(","))
                this.allowedIps.add(InetNetwork.parse(allowedIp.trim()));
            return this;
        }

        /**
         * Takes "host:port", an IPv6 host in brackets ("[fd00::1]:51820").
         */
        public Builder parseEndpoint(final String endpoint) throws BadConfigException {
            // The last colon is taken, so the colons inside an IPv6 host stay with it:
            // "[fd00::1]:51820" gives host fd00::1 and port 51820.
            final int colon = endpoint.lastIndexOf(':');
            String host = colon < 0 ? "" : endpoint.substring(0, colon);
            if (host.startsWith("[") && host.endsWith("]"))
                host = host.substring(1, host.length() - 1);
            final int port;
            try {
                // With no colon, colon is -1 and the whole text is read as the port; either that
                // fails or the empty host is refused below.
                port = Integer.parseInt(endpoint.substring(colon + 1));
            } catch (final NumberFormatException e) {
                throw new BadConfigException("Invalid endpoint: " + endpoint, e);
            }
            // Port 0 passes; the host is neither checked nor resolved here.
            if (host.isEmpty() || port < 0 || port > 65535)
                throw new BadConfigException("Invalid endpoint: " + endpoint);
            // Fields are set only after all checks, so a refused endpoint leaves the previous one.
            endpointHost = host;
            endpointPort = port;
            return this;
        }

        /**
         * Takes the interval in seconds; 0 turns keepalive off.
         */
        public Builder parsePersistentKeepalive(final String persistentKeepalive) throws BadConfigException {
            try {
                this.persistentKeepalive = Integer.parseInt(persistentKeepalive);
            } catch (final NumberFormatException e) {
                throw new BadConfigException("Invalid persistent keepalive: " + persistentKeepalive, e);
            }
            if (this.persistentKeepalive < 0 || this.persistentKeepalive > 65535)
                throw new BadConfigException("Invalid persistent keepalive: " + persistentKeepalive);
            return this;
        }

        public Builder parsePublicKey(final String publicKey) throws BadConfigException {
            try {
                this.publicKey = Key.fromBase64(publicKey);
            } catch (final KeyFormatException e) {
                throw new BadConfigException("Invalid public key", e);
            }
            return this;
        }

        public Peer build() throws BadConfigException {
            // Only the public key is required; endpoint, keepalive and allowed IPs may be absent.
            if (publicKey == null)
                throw new BadConfigException("Peer has no public key");
            return new Peer(this);
        }
    }
}
