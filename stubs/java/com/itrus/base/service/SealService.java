package com.itrus.base.service;

/*
 * STAND-IN for the 天威诚信 (iTrus) seal service com.itrus.base.service.SealService: getSealBytes
 * gives the seal picture the key holds for a signing certificate. The software token
 * (stubs.device.SoftToken) holds one seal, a blank placeholder PNG, for its own certificate.
 * Written from its call site (TWCXCAService.getSealImageBase64).
 */

import java.security.cert.X509Certificate;

import stubs.device.SoftToken;

public class SealService {

    /** PNG bytes of the seal for this certificate; throws when the key holds none for it. */
    public static byte[] getSealBytes(X509Certificate cert) throws Exception {
        if (!SoftToken.get().cert().equals(cert)) {
            throw new Exception("no seal for this certificate");
        }
        return SoftToken.sealImage();
    }
}
