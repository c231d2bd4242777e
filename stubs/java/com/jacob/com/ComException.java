package com.jacob.com;

/*
 * STAND-IN for jacob's ComException: a COM call failed (HRESULT in getHResult()).
 */
public class ComException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    protected int hr;

    public ComException(String message, int hr) {
        super(message);
        this.hr = hr;
    }

    public int getHResult() {
        return hr;
    }
}
