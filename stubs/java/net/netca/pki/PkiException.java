package net.netca.pki;

/*
 * STAND-IN for the NETCA (网证通) PKI SDK's exception, net.netca.pki.PkiException, thrown by the
 * cn.com.wzt.kpi.NetcaPKI stand-in when the software token (stubs.device.SoftToken) refuses a call.
 * Written from its call site (NETCAService.generateSymKey).
 */
public class PkiException extends Exception {

    private static final long serialVersionUID = 1L;

    public PkiException(String message) {
        super(message);
    }

    public PkiException(String message, Throwable cause) {
        super(message, cause);
    }
}
