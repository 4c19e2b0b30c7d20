package com.dalvivik.wireguard.util;

/**
 * A failure to bring up the WireGuard tunnel. The message names the reason, with its arguments
 * (for GO_ACTIVATION_ERROR_CODE the error code the native tunnel returned).
 */
@NonNullForAll
public final class BackendException extends Exception {
    public BackendException(final Reason reason, final Object... format) {
        super(String.format(reason.getFormat(), format));
    }

    public enum Reason {
        TUN_CREATION_ERROR("Unable to create the VPN interface"),
        GO_ACTIVATION_ERROR_CODE("Unable to start the WireGuard tunnel (error %d)");

        private final String format;

        Reason(final String format) {
            this.format = format;
        }

        String getFormat() {
            return format;
        }
    }
}
