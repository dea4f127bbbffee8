package zero.network.internal.ssl;

/**
 * A JSSE implementation that a JVM may run with; see JSSEProviderFactory.
 */
public interface JSSEProvider {
}
