package com.dalvivik.sra.service;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IPv4 or IPv6 address with a prefix length: a client address (/32, /128) or a route.
 */
public class Address {

    private String mAddr;
    private int mPrefixLength;
    private boolean mIsIpv4;

    /**
     * The family follows the address text: one with a ':' is IPv6, any other IPv4.
     */
    public Address(String addr, int prefixLength) {
        mAddr = addr;
        mPrefixLength = prefixLength;
        mIsIpv4 = addr.indexOf(':') < 0;
    }

    /**
     * Parses "address/mask" (IPv4 dotted mask, e.g. 10.0.0.0/255.255.255.0, or an IPv6 mask) and
     * "address/prefix" (e.g. 10.0.0.0/24, fd00::/64). An address without a '/' is a host: /32 or
     * /128.
     */
    public static Address parseAddrSlashSubnetString(String s) {
        int slash = s.indexOf('/');
        if (slash < 0) {
            String addr = s.trim();
            return new Address(addr, addr.indexOf(':') < 0 ? 32 : 128);
        }

        String addr = s.substring(0, slash).trim();
        String subnet = s.substring(slash + 1).trim();
        int prefixLength;
        if (subnet.indexOf('.') >= 0 || subnet.indexOf(':') >= 0) {
            prefixLength = maskToPrefixLength(subnet);
        } else {
            prefixLength = Integer.parseInt(subnet);
        }
        return new Address(addr, prefixLength);
    }

    // Counts the leading one bits of a dotted IPv4 mask or an IPv6 mask.
    private static int maskToPrefixLength(String mask) {
        byte[] bytes;
        if (mask.indexOf(':') >= 0) {
            try {
                bytes = InetAddress.getByName(mask).getAddress();
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("Bad subnet mask: " + mask, e);
            }
        } else {
            String[] octets = mask.split("\\.");
            if (octets.length != 4) {
                throw new IllegalArgumentException("Bad subnet mask: " + mask);
            }
            bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                bytes[i] = (byte) Integer.parseInt(octets[i]);
            }
        }

        int prefixLength = 0;
        for (byte b : bytes) {
            for (int bit = 7; bit >= 0; bit--) {
                if ((b & (1 << bit)) == 0) {
                    return prefixLength;
                }
                prefixLength++;
            }
        }
        return prefixLength;
    }

    public String getAddr() {
        return mAddr;
    }

    public int getPrefixLength() {
        return mPrefixLength;
    }

    public boolean ismIsIpv4() {
        return mIsIpv4;
    }

    public void setmIsIpv4(boolean isIpv4) {
        mIsIpv4 = isIpv4;
    }

    /**
     * The prefix as a mask: dotted for IPv4 (24 gives 255.255.255.0), eight hex groups for IPv6
     * (64 gives ffff:ffff:ffff:ffff:0:0:0:0).
     */
    public String getSubnetMaskString() {
        StringBuilder sb = new StringBuilder();
        if (mIsIpv4) {
            for (int i = 0; i < 4; i++) {
                int n = Math.max(0, Math.min(8, mPrefixLength - i * 8));
                if (i > 0) {
                    sb.append('.');
                }
                sb.append((0xFF << (8 - n)) & 0xFF);
            }
        } else {
            for (int i = 0; i < 8; i++) {
                int n = Math.max(0, Math.min(16, mPrefixLength - i * 16));
                if (i > 0) {
                    sb.append(':');
                }
                sb.append(Integer.toHexString((0xFFFF << (16 - n)) & 0xFFFF));
            }
        }
        return sb.toString();
    }

    public String toStringWithSubnetMask() {
        return mAddr + "/" + getSubnetMaskString();
    }

    @Override
    public String toString() {
        return mAddr + "/" + mPrefixLength;
    }
}
