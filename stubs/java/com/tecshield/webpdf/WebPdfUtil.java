package com.tecshield.webpdf;

/*
 * STAND-IN for the WebPDF SDK's helper class (HBCA). The project only constructs it (HBPDFService's unused
 * singleton holder); the work goes through HBPDFUtil and the WebPDF control.
 */
public class WebPdfUtil {

    public WebPdfUtil() {
    }
}
