package cfca.sadk.seal.base.bean.sign;

/*
 * STAND-IN for CFCA SADK's seal result: whether a seal step worked and, if not, why.
 */
public class SealResultInfo {

    private final boolean success;
    private final String failReason;

    public SealResultInfo(boolean success, String failReason) {
        this.success = success;
        this.failReason = failReason;
    }

    public boolean isSuccess() {
        return success;
    }

    /** Why the step failed; "" when it worked. */
    public String getFailReason() {
        return failReason;
    }
}
