/*
 * Marker annotation with no members, kept at runtime and placed on the key classes.
 */
package com.dalvivik.wireguard.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NonNullForAll {
}
