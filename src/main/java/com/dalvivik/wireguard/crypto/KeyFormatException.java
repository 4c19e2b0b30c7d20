package com.dalvivik.wireguard.crypto;

import com.dalvivik.wireguard.util.NonNullForAll;

/**
 * Thrown when a key does not have the length of its format or holds characters that the format
 * does not allow.
 */
@NonNullForAll
public final class KeyFormatException extends Exception {
    public KeyFormatException(final Key.Format format, final Type type) {
        super("Invalid " + format + " key: " + type);
    }

    public enum Type {
        CONTENTS,
        LENGTH
    }
}
