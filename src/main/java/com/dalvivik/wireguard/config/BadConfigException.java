package com.dalvivik.wireguard.config;

import com.dalvivik.wireguard.util.NonNullForAll;

/**
 * Thrown when a value of a WireGuard config cannot be parsed or a required one is missing.
 */
@NonNullForAll
public class BadConfigException extends Exception {
    public BadConfigException(final String message) {
        super(message);
    }

    public BadConfigException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
