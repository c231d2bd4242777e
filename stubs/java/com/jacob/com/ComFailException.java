package com.jacob.com;

/*
 * STAND-IN for jacob's ComFailException: thrown when a COM object cannot be made or a call on it fails.
 */
public class ComFailException extends ComException {

    private static final long serialVersionUID = 1L;

    public ComFailException(String message) {
        super(message, 0x80004005);
    }

    public ComFailException(String message, int hr) {
        super(message, hr);
    }
}
