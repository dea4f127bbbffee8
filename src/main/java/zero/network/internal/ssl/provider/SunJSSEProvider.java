package zero.network.internal.ssl.provider;

import zero.network.internal.ssl.JSSEProvider;

/**
 * The JSSE of Sun and OpenJDK JVMs.
 */
public class SunJSSEProvider implements JSSEProvider {
}
