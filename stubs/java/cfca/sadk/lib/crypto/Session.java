package cfca.sadk.lib.crypto;

/*
 * STAND-IN for CFCA SADK's crypto Session: an open session on a crypto device (here only its name; the
 * signature itself comes from the caller's CA service).
 */
public class Session {

    private final String deviceName;

    Session(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
