package com.itrus.client;

/*
 * STAND-IN for the 天威诚信 (iTrus) client SDK interface com.itrus.client.ISigner, with the members
 * TWCXCAService calls. Implemented by the com.itrus.client.impl.SignerImpl stand-in on the software
 * token (stubs.device.SoftToken).
 */

import java.security.cert.X509Certificate;

import com.itrus.exception.CAException;

public interface ISigner {

    boolean isUsbKeyExist() throws CAException;

    boolean login(String password) throws CAException;

    X509Certificate getSignCert() throws CAException;

    String getSignCertCN() throws CAException;

    String getSymmKeySeed(String seed) throws CAException;

    byte[] encryptRaw(byte[] data) throws CAException;

    byte[] decryptRaw(byte[] data) throws CAException;

    boolean encryptFile(String inPath, String outPath, String key) throws CAException;

    boolean decryptFile(String inPath, String outPath, String key) throws CAException;

    String signMessage(String message) throws CAException;

    byte[] signMessageRaw(byte[] data) throws CAException;
}
