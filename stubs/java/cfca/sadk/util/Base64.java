package cfca.sadk.util;

/*
 * STAND-IN for CFCA SADK's Base64 helper, on the JDK codec.
 */
public class Base64 {

    public static String toBase64String(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
