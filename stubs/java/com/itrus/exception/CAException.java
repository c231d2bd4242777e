package com.itrus.exception;

/*
 * STAND-IN for the 天威诚信 (iTrus) client SDK's exception com.itrus.exception.CAException, thrown
 * by the com.itrus.client.impl.SignerImpl stand-in when the software token refuses a call.
 * Written from its call site (TWCXCAService constructor).
 */
public class CAException extends Exception {

    private static final long serialVersionUID = 1L;

    public CAException(String message) {
        super(message);
    }

    public CAException(String message, Throwable cause) {
        super(message, cause);
    }
}
