package zero.network.internal.ssl.provider;

import zero.network.internal.ssl.JSSEProvider;

/**
 * The IBMJSSE2 JSSE of IBM JVMs.
 */
public class IBMJSSE2Provider implements JSSEProvider {
}
