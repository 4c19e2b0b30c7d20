/*
 * Holds the local tunnel settings, built through Builder. The parse methods add to or replace the
 * builder's state, and build checks that a private key is set before everything is copied into an
 * Interface. The copied sets are unmodifiable and keep insertion order. toWgUserspaceString gives
 * the interface's part of the userspace text.
 */
package com.dalvivik.wireguard.config;

import com.dalvivik.wireguard.crypto.Key;
import com.dalvivik.wireguard.crypto.KeyFormatException;
import com.dalvivik.wireguard.util.NonNullForAll;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * The local side of a WireGuard tunnel: its private key, addresses and DNS servers.
 */
@NonNullForAll
public final class Interface {
    private final Set<InetNetwork> addresses;
    private final Set<InetAddress> dnsServers;
    private final Set<String> excludedApplications;
    private final Set<String> includedApplications;
    private final Optional<Integer> mtu;
    private final Key privateKey;

    private Interface(final Builder builder) {
        // Copies each builder set, so later calls on the builder do not change a built Interface;
        // duplicate networks collapse, as InetNetwork equality compares address and prefix.
        addresses = Collections.unmodifiableSet(new LinkedHashSet<>(builder.addresses));
        dnsServers = Collections.unmodifiableSet(new LinkedHashSet<>(builder.dnsServers));
        excludedApplications = Collections.unmodifiableSet(new LinkedHashSet<>(builder.excludedApplications));
        includedApplications = Collections.unmodifiableSet(new LinkedHashSet<>(builder.includedApplications));
        mtu = builder.mtu;
        privateKey = builder.privateKey;
    }

    public Set<InetNetwork> getAddresses() {
        return addresses;
    }

    public Set<InetAddress> getDnsServers() {
        return dnsServers;
    }

    public Set<String> getExcludedApplications() {
        return excludedApplications;
    }

    public Set<String> getIncludedApplications() {
        return includedApplications;
    }

    public Optional<Integer> getMtu() {
        return mtu;
    }

    /**
     * The interface's lines of the userspace settings text, keys in hex.
     */
    String toWgUserspaceString() {
        // Only the private key is written; addresses, DNS servers and the MTU are not part of this
        // text.
        return "private_key=" + privateKey.toHex() + '\n';
    }

    public static final class Builder {
        private final Set<InetNetwork> addresses = new LinkedHashSet<>();
        private final Set<InetAddress> dnsServers = new LinkedHashSet<>();
        private final Set<String> excludedApplications = new LinkedHashSet<>();
        private final Set<String> includedApplications = new LinkedHashSet<>();
        private Optional<Integer> mtu = Optional.empty();
        private Key privateKey;

        /**
         * Adds each address of a comma-separated list, in CIDR form or bare.
         */
        public Builder parseAddresses(final CharSequence addresses) throws BadConfigException {
            for (final String address : addresses.toString().split(","))
                this.addresses.add(InetNetwork.parse(address.trim()));
            return this;
        }

        /**
         * Adds each numeric IP address of a comma-separated list.
         */
        public Builder parseDnsServers(final CharSequence dnsServers) throws BadConfigException {
            for (final String dnsServer : dnsServers.toString().split(","))
                this.dnsServers.add(InetNetwork.parseAddress(dnsServer.trim()));
            return this;
        }

        public Builder parsePrivateKey(final String privateKey) throws BadConfigException {
            try {
                // On failure the previous key, if any, is kept and the KeyFormatException becomes
                // the cause.
                this.privateKey = Key.fromBase64(privateKey);
            } catch (final KeyFormatException e) {
                throw new BadConfigException("Invalid private key", e);
            }
            return this;
        }

        public Interface build() throws BadConfigException {
            // The private key is the only required value; every set may stay empty.
            if (privateKey == null)
                throw new BadConfigException("Interface has no private key");
            return new Interface(this);
        }
    }
}
