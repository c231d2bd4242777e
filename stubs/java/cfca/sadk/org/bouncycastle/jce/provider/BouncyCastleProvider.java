package cfca.sadk.org.bouncycastle.jce.provider;

/*
 * STAND-IN for the BouncyCastle provider that CFCA SADK ships under its own package: a JCA provider ("CFCA_BC")
 * whose services are those of the served BouncyCastle provider.
 */

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public class BouncyCastleProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public BouncyCastleProvider() {
        super("CFCA_BC", "1.0", "CFCA SADK BouncyCastle provider (stand-in on BouncyCastle)");
        for (Service s : new org.bouncycastle.jce.provider.BouncyCastleProvider().getServices()) {
            putService(new Delegate(this, s));
        }
    }

    private static final class Delegate extends Service {
        private final Service target;

        Delegate(Provider provider, Service target) {
            super(provider, target.getType(), target.getAlgorithm(), target.getClassName(), null, null);
            this.target = target;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return target.newInstance(constructorParameter);
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return target.supportsParameter(parameter);
        }
    }
}
