package com.tecshield.webpdf;

/*
 * STAND-IN for the WebPDF SDK's exception (HBCA): a failed WebPDF control call with the control's error code and
 * message. Only the members HBPDFUtil/HBPDFService call.
 */
public class WebPdfException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errCode;
    private final String errMsg;

    public WebPdfException(int errCode, String errMsg) {
        super(errCode + ":" + errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
