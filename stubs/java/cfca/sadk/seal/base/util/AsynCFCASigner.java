package cfca.sadk.seal.base.util;

/*
 * STAND-IN for CFCA SADK's holder of an externally made signature (the raw PKCS#1 signature of the data
 * CFCAP7Signer gave out, and its algorithm), for AsyncSignatureUtil.combineExternalP7Signature.
 */
public class AsynCFCASigner {

    private final byte[] signature;
    private final String signAlg;

    public AsynCFCASigner(byte[] signature, String signAlg) {
        this.signature = signature == null ? null : signature.clone();
        this.signAlg = signAlg;
    }

    public byte[] getSignature() {
        return signature == null ? null : signature.clone();
    }

    public String getSignAlg() {
        return signAlg;
    }
}
