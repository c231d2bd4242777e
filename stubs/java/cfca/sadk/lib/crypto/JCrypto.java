package cfca.sadk.lib.crypto;

/*
 * STAND-IN for CFCA SADK's JCrypto: the crypto device registry. Devices: JSOFT_LIB (software) and CSU_LIB
 * (PKCS#11), as named at ZZHLPDFService; a device must be initialised before a session is opened on it.
 */

import java.util.HashSet;
import java.util.Set;

public class JCrypto {

    private static final JCrypto INSTANCE = new JCrypto();

    private final Set<String> devices = new HashSet<>();

    private JCrypto() {
    }

    public static JCrypto getInstance() {
        return INSTANCE;
    }

    public synchronized boolean initialize(String deviceName, Object param) {
        if (!"JSOFT_LIB".equals(deviceName) && !"CSU_LIB".equals(deviceName)) {
            throw new IllegalArgumentException("不支持的设备：" + deviceName);
        }
        devices.add(deviceName);
        return true;
    }

    public synchronized Session openSession(String deviceName) {
        if (!devices.contains(deviceName)) {
            throw new IllegalStateException("设备未初始化：" + deviceName);
        }
        return new Session(deviceName);
    }
}
