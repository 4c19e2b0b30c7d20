package com.dalvivik.wireguard.crypto;

import com.dalvivik.wireguard.util.NonNullForAll;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

/**
 * X25519 (RFC 7748), handed on to the platform's XDH key agreement.
 */
@NonNullForAll
public final class Curve25519 {
    private Curve25519() {
    }

    /**
     * Writes the 32-byte X25519 of privateKey and basepoint (little-endian u-coordinate) to
     * out[outOff..]. A null basepoint means the standard base point 9, which gives the public key.
     */
    public static void eval(final byte[] out, final int outOff, final byte[] privateKey, final byte[] basepoint) {
        BigInteger u = BigInteger.valueOf(9);
        if (basepoint != null) {
            // The u-coordinate is little-endian and its top bit is ignored.
            final byte[] bigEndian = new byte[33];
            for (int i = 0; i < 32; ++i)
                bigEndian[32 - i] = basepoint[i];
            bigEndian[1] &= 0x7f;
            u = new BigInteger(bigEndian);
        }
        try {
            final KeyFactory keyFactory = KeyFactory.getInstance("XDH");
            final PrivateKey scalar = keyFactory.generatePrivate(
                    new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey));
            final PublicKey point = keyFactory.generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, u));
            final KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(scalar);
            agreement.doPhase(point, true);
            System.arraycopy(agreement.generateSecret(), 0, out, outOff, 32);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
