package zero.connection.jms.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;

/**
 * Base of the connection configuration managers: keeps one ConnectionConfig per connection name,
 * read from the map stored in the global context under globalContextKey + "/" + name.
 */
public abstract class AbstractConfigManager {

    //=================================================================================================
    // CLASS ConnectionConfig
    //=================================================================================================
    public abstract class ConnectionConfig {

        /**
         * Set before buildConfig runs. It is false only when no map was stored and
         * silentIfMissing, and such configs are never kept.
         */
        private final boolean configured;

        /**
         * Reads the map stored for connectionName and hands it to buildConfig. A missing map
         * throws, unless silentIfMissing, in which case nothing is built.
         */
        @SuppressWarnings("unchecked")
        protected ConnectionConfig(String connectionName, boolean silentIfMissing) throws ConnectionException {
            String key = globalContextKey + "/" + connectionName;
            Object configMap = GlobalContext.zget(key);
            // A stored value of any type other than Map counts as missing, just as null does.
            configured = configMap instanceof Map;
            if (configured) {
                // buildConfig runs inside this constructor, before the subclass's field
                // initializers and constructor body. Those may overwrite fields it sets.
                buildConfig(connectionName, (Map<String, Object>) configMap);
            } else if (!silentIfMissing) {
                throw new ConnectionException("No connection configuration found at " + key);
            }
        }

        protected abstract void buildConfig(String connectionName, Map<String, Object> configMap) throws ConnectionException;

        protected abstract ConnectionFactory buildConnectionFactory() throws ConnectionException, JMSException;

        /**
         * @return the value of key as a String
         * @throws ConnectionException when key is absent
         */
        protected String readRequiredProperty(Map<String, Object> configMap, String key) throws ConnectionException {
            Object value = configMap.get(key);
            if (value == null) {
                throw new ConnectionException("Required property missing: " + key);
            }
            // toString lets a numeric value pass, so port 1883 becomes "1883". An empty string is
            // accepted as present.
            return value.toString();
        }

        /**
         * @return the int value of a Number or a numeric String, or defaultValue when key is absent
         * @throws ConnectionException when the value is not a number
         */
        protected int readIntegerProperty(Map<String, Object> configMap, String key, int defaultValue) throws ConnectionException {
            Object value = configMap.get(key);
            if (value == null) {
                return defaultValue;
            }
            if (value instanceof Number) {
                // intValue truncates and wraps: 1.9 gives 1, and a Long beyond int range wraps
                // around.
                return ((Number) value).intValue();
            }
            try {
                // The value is trimmed, so " 30000 " gives 30000. A string beyond int range, such
                // as "3000000000", fails here.
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                throw new ConnectionException("Property " + key + " is not a number: " + value);
            }
        }

    }
    //=================================================================================================

    private final String globalContextKey;
    /**
     * Registered with PoolCleaner, which may clear this map from outside. ConcurrentHashMap lets
     * that clear run while a lookup holds this manager's lock.
     */
    private final Map<String, ConnectionConfig> configs = new ConcurrentHashMap<>();

    protected AbstractConfigManager(String globalContextKey) {
        this.globalContextKey = globalContextKey;
        PoolCleaner.register(configs);
    }

    protected abstract ConnectionConfig createConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException;

    /**
     * @return the kept configuration for name, or a new one; null when none is stored and silentIfMissing
     * @throws ConnectionException when none is stored and not silentIfMissing, or it cannot be read
     */
    public synchronized ConnectionConfig getConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException {
        // A kept config is returned without reading the global context again, so later changes
        // there are seen only after the map is cleared.
        ConnectionConfig config = (name == null ? null : configs.get(name));
        if (config == null) {
            config = createConnectionConfig(name, silentIfMissing);
            if (!config.configured) {
                // Not kept, so a map stored later is found by the next lookup.
                return null;
            }
            configs.put(name, config);
        }
        return config;
    }

}
