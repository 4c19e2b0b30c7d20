/*
 * Parses an address with an optional prefix length into an immutable value and formats it back as
 * address/prefix. parse splits off the text after the last slash, hands the rest to parseAddress
 * and checks the prefix against the family's maximum. parseAddress accepts only numeric IPv4 or
 * IPv6 text. Equality and hashing use both the address and the prefix.
 */
package com.dalvivik.wireguard.config;

import com.dalvivik.wireguard.util.NonNullForAll;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * An IP address with a prefix length, as in "10.0.0.0/24" or "fd00::/64". A bare address is a
 * single host (/32 or /128).
 */
@NonNullForAll
public final class InetNetwork {
    /**
     * Four groups of one to three digits; the regex lets 999 through, so each octet is
     * range-checked in parseAddress.
     */
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    /**
     * Hex digits, colons and dots with at least one colon, so a host name never matches; the
     * platform does the strict IPv6 check.
     */
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    private final InetAddress address;
    private final int mask;

    private InetNetwork(final InetAddress address, final int mask) {
        this.address = address;
        this.mask = mask;
    }

    public static InetNetwork parse(final String network) throws BadConfigException {
        final int slash = network.lastIndexOf('/');
        final String addressString = slash < 0 ? network : network.substring(0, slash);
        final InetAddress address = parseAddress(addressString);
        final int maxMask = address instanceof Inet4Address ? 32 : 128;
        int mask = maxMask;
        if (slash >= 0) {
            try {
                mask = Integer.parseInt(network.substring(slash + 1));
            } catch (final NumberFormatException e) {
                throw new BadConfigException("Invalid network prefix length: " + network, e);
            }
            if (mask < 0 || mask > maxMask)
                throw new BadConfigException("Invalid network prefix length: " + network);
        }
        return new InetNetwork(address, mask);
    }

    /**
     * Parses a numeric IPv4 or IPv6 address; a host name is refused, so no name lookup is made.
     */
    static InetAddress parseAddress(final String address) throws BadConfigException {
        try {
            if (IPV4.matcher(address).matches()) {
                final String[] parts = address.split("\\.");
                final byte[] bytes = new byte[4];
                for (int i = 0; i < 4; ++i) {
                    final int part = Integer.parseInt(parts[i]);
                    if (part > 255)
                        throw new BadConfigException("Invalid IP address: " + address);
                    bytes[i] = (byte) part;
                }
                return InetAddress.getByAddress(bytes);
            }
            if (IPV6.matcher(address).matches())
                // The brackets make the platform read it as an IPv6 literal only.
                return InetAddress.getByName('[' + address + ']');
        } catch (final UnknownHostException e) {
            throw new BadConfigException("Invalid IP address: " + address, e);
        }
        throw new BadConfigException("Invalid IP address: " + address);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof InetNetwork))
            return false;
        final InetNetwork other = (InetNetwork) obj;
        return address.equals(other.address) && mask == other.mask;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getMask() {
        return mask;
    }

    @Override
    public int hashCode() {
        return address.hashCode() ^ mask;
    }

    @Override
    public String toString() {
        return address.getHostAddress() + '/' + mask;
    }
}
