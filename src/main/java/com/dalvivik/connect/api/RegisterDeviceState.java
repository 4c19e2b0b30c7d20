package com.dalvivik.connect.api;

/**
 * Device registration asked by the interrogation result, mapped by Gson from the constant name.
 * An absent or other value reads as null: no registration is needed.
 */
public enum RegisterDeviceState {
    PDA_MUST_REGISTER,
    PDA_RE_REGISTER
}
