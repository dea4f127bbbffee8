package zero.connection.jms.config;

import java.util.concurrent.atomic.AtomicLong;

import com.ibm.msg.client.jms.JmsConnectionFactory;

/**
 * Helpers for JMS connections.
 */
public final class ConnectionHelper {

    // This process's id and start time, then a counter: unique within the JVM.
    private static final String JVM_PREFIX = Long.toString(ProcessHandle.current().pid(), 36) + Long.toString(System.currentTimeMillis(), 36);
    /**
     * Shared by all threads. incrementAndGet gives each concurrent call its own value.
     */
    private static final AtomicLong counter = new AtomicLong();

    private ConnectionHelper() {
    }

    /**
     * @return a client ID that no other call in this JVM returns, at most 22 characters, so that a
     *         one-letter prefix keeps it within MQTT's 23-character limit
     */
    public static String generateClientID(JmsConnectionFactory connectionFactory) {
        // Example: pid 12345 is "9ix" in base 36, and counter 1 adds "1". Base 36 keeps the ID
        // short.
        return JVM_PREFIX + Long.toString(counter.incrementAndGet(), 36);
    }

}
