package zero.network.internal.ssl;

import java.security.Security;

import zero.network.internal.ssl.provider.IBMJSSE2Provider;
import zero.network.internal.ssl.provider.SunJSSEProvider;

/**
 * Tells which JSSE implementation the running JVM has.
 */
public final class JSSEProviderFactory {

    private JSSEProviderFactory() {
    }

    /**
     * @return IBMJSSE2Provider where the JVM has the security provider "IBMJSSE2", else SunJSSEProvider
     */
    public static JSSEProvider getInstance() {
        // Checks the providers installed at the moment of each call, and returns a new object
        // every time.
        return Security.getProvider("IBMJSSE2") != null ? new IBMJSSE2Provider() : new SunJSSEProvider();
    }

}
