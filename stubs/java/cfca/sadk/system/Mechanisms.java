package cfca.sadk.system;

/*
 * STAND-IN for CFCA SADK's algorithm names.
 */
public class Mechanisms {

    public static final String M_SHA1_RSA = "SHA1withRSA";
}
