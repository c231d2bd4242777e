package cfca.sadk.seal.base.util;

/*
 * STAND-IN for CFCA SADK's P7 signer of an asynchronous (external) signature: after
 * AsyncSignatureUtil.signCoordinates it holds the data the key must sign (the PKCS#7 signed attributes).
 */

import cfca.sadk.seal.base.bean.sign.SignInfoConfig;

public class CFCAP7Signer {

    private final SignInfoConfig signInfo;
    private byte[] hashValue;

    public CFCAP7Signer(SignInfoConfig signInfo) {
        this.signInfo = signInfo;
    }

    public SignInfoConfig getSignInfo() {
        return signInfo;
    }

    /** The data to sign with the private key (set by AsyncSignatureUtil.signCoordinates). */
    public byte[] getHashValue() {
        if (hashValue == null) {
            throw new IllegalStateException("签章预处理未完成，没有待签名数据");
        }
        return hashValue.clone();
    }

    public void setHashValue(byte[] hashValue) {
        this.hashValue = hashValue == null ? null : hashValue.clone();
    }
}
