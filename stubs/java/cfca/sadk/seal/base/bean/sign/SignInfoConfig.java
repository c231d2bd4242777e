package cfca.sadk.seal.base.bean.sign;

/*
 * STAND-IN for CFCA SADK's signing settings: session, certificate chain, algorithm, asynchronous (external)
 * signing and the P7 signer that receives the data to sign.
 */

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.seal.base.util.CFCAP7Signer;
import cfca.sadk.x509.certificate.X509Cert;

public class SignInfoConfig {

    private Session session;
    private X509Cert[] chain;
    private String signAlg;
    private boolean asyn;
    private int signatureVersion;
    private CFCAP7Signer p7Signer;

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public X509Cert[] getChain() {
        return chain;
    }

    public void setChain(X509Cert[] chain) {
        this.chain = chain;
    }

    public String getSignAlg() {
        return signAlg;
    }

    public void setSignAlg(String signAlg) {
        this.signAlg = signAlg;
    }

    public boolean isAsyn() {
        return asyn;
    }

    public void setAsyn(boolean asyn) {
        this.asyn = asyn;
    }

    public int getSignatureVersion() {
        return signatureVersion;
    }

    public void setSignatureVersion(int signatureVersion) {
        this.signatureVersion = signatureVersion;
    }

    public CFCAP7Signer getP7Signer() {
        return p7Signer;
    }

    public void setP7Signer(CFCAP7Signer p7Signer) {
        this.p7Signer = p7Signer;
    }
}
