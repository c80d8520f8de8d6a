/*
 * Builds EC public and private keys from encoded key info or key specs, turns keys back into
 * standard or extended specs, and rewraps other EC keys into this provider's own key classes. Each
 * key is built as a PublicKeyImpl or PrivateKeyImpl that receives the shared configuration field
 * and, except when translating, the algorithm name. When a key has no curve parameters, they are
 * taken from the provider-wide implicit curve spec. Input that is not recognised goes to the
 * superclass or ends in an exception.
 */
package libs;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public abstract class BaseKeyFactory extends KeyFactorySpi {
    public final String algorithm;
    public final ProviderConfig configuration;

    public BaseKeyFactory(String algorithm, KeyParams configuration) {
        this.algorithm = algorithm;
        this.configuration = configuration;
    }

    @Override
    public final PublicKey generatePublic(PublicKeyInfo keyInfo) {
        AlgorithmIdentifier algId = keyInfo.algId;
        ObjectIdentifier algOid = algId.algorithm;
        // Only the EC public key algorithm OID is accepted; every other identifier falls through
        // to the IOException below.
        if (algOid.equals(AlgorithmOids.ecPublicKey)) {
            return new PublicKeyImpl(algorithm, keyInfo, configuration);
        }
        // The overridden method does not declare IOException, so it is thrown unchecked.
        throw sneakyThrow(new IOException("algorithm identifier " + algOid + " in key not recognised"));
    }

    @Override
    public final PrivateKey generatePrivate(PrivateKeyInfo keyInfo) throws IOException {
        AlgorithmIdentifier algId = keyInfo.privateKeyAlgorithm;
        ObjectIdentifier algOid = algId.algorithm;
        // PKCS#8 EC private keys carry the same ecPublicKey OID, so the private path tests for
        // that identifier too.
        if (algOid.equals(AlgorithmOids.ecPublicKey)) {
            return new PrivateKeyImpl(algorithm, keyInfo, configuration);
        }
        throw new IOException("algorithm identifier " + algOid + " in key not recognised");
    }

    @Override // java.security.KeyFactorySpi
    public final PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        // The extended spec is tested first, so a spec that passes both tests goes to its own
        // constructor.
        if (keySpec instanceof ECPrivateKeySpecEx) {
            return new PrivateKeyImpl(algorithm, (ECPrivateKeySpecEx) keySpec, configuration);
        } else if (keySpec instanceof ECPrivateKeySpec) {
            return new PrivateKeyImpl(algorithm, (ECPrivateKeySpec) keySpec, configuration);
        } else {
            // Any other spec type is left to the superclass's handling.
            return super.engineGeneratePrivate(keySpec);
        }
    }

    @Override // java.security.KeyFactorySpi
    public final PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof ECPublicKeySpecEx) {
            return new PublicKeyImpl(algorithm, (ECPublicKeySpecEx) keySpec, configuration);
        } else if (keySpec instanceof ECPublicKeySpec) {
            return new PublicKeyImpl(algorithm, (ECPublicKeySpec) keySpec, configuration);
        } else {
            return super.engineGeneratePublic(keySpec);
        }
    }

    @Override // java.security.KeyFactorySpi
    public final KeySpec engineGetKeySpec(Key key, Class cls) throws InvalidKeySpecException {
        // isAssignableFrom is true when cls is the standard spec class or a supertype such as
        // KeySpec, so asking for KeySpec.class with a public key yields a plain ECPublicKeySpec;
        // branches are tried in order, so the standard form is checked before the extended one.
        if (cls.isAssignableFrom(ECPublicKeySpec.class) && (key instanceof ECPublicKey)) {
            ECPublicKey k = (ECPublicKey) key;
            if (k.getParams() != null) {
                return new ECPublicKeySpec(k.getW(), k.getParams());
            } else {
                // A key without its own parameters uses the implicit curve from the global
                // SecurityProvider configuration, not this factory's configuration field,
                // converted into a Java parameter spec.
                CurveSpec spec = SecurityProvider.CONFIGURATION.getImplicitCurveSpec();
                return new ECPublicKeySpec(k.getW(), EcSpecUtil.toJavaSpec(EcSpecUtil.convertCurve(spec.curve), spec));
            }
        } else if (cls.isAssignableFrom(ECPrivateKeySpec.class) && (key instanceof ECPrivateKey)) {
            ECPrivateKey k2 = (ECPrivateKey) key;
            if (k2.getParams() != null) {
                return new ECPrivateKeySpec(k2.getS(), k2.getParams());
            } else {
                CurveSpec spec2 = SecurityProvider.CONFIGURATION.getImplicitCurveSpec();
                return new ECPrivateKeySpec(k2.getS(), EcSpecUtil.toJavaSpec(EcSpecUtil.convertCurve(spec2.curve), spec2));
            }
        } else if (cls.isAssignableFrom(ECPublicKeySpecEx.class) && (key instanceof ECPublicKey)) {
            ECPublicKey k3 = (ECPublicKey) key;
            if (k3.getParams() != null) {
                // The extended spec holds the point converted against the key's parameters, plus a
                // curve spec built from those parameters with fromJavaSpec's flag set to false.
                return new ECPublicKeySpecEx(EcSpecUtil.convertPoint(k3.getParams(), k3.getW()), EcSpecUtil.fromJavaSpec(k3.getParams(), false));
            } else {
                CurveSpec spec3 = SecurityProvider.CONFIGURATION.getImplicitCurveSpec();
                return new ECPublicKeySpecEx(EcSpecUtil.convertPoint(k3.getParams(), k3.getW()), spec3);
            }
        } else if (cls.isAssignableFrom(ECPrivateKeySpecEx.class) && (key instanceof ECPrivateKey)) {
            ECPrivateKey k4 = (ECPrivateKey) key;
            if (k4.getParams() != null) {
                return new ECPrivateKeySpecEx(k4.getS(), EcSpecUtil.fromJavaSpec(k4.getParams(), false));
            } else {
                CurveSpec spec4 = SecurityProvider.CONFIGURATION.getImplicitCurveSpec();
                // The implicit curve spec is stored as is, without going through the Java spec
                // conversion.
                return new ECPrivateKeySpecEx(k4.getS(), spec4);
            }
        } else {
            return super.engineGetKeySpec(key, cls);
        }
    }

    @Override // java.security.KeyFactorySpi
    public final Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (key instanceof ECPublicKey) {
            // Any EC key object is rewrapped with this factory's configuration; the algorithm name
            // is not passed on this path.
            return new PublicKeyImpl((ECPublicKey) key, configuration);
        } else if (key instanceof ECPrivateKey) {
            return new PrivateKeyImpl((ECPrivateKey) key, configuration);
        } else {
            throw new InvalidKeyException("key type unknown");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
