/*
 * Parses and formats resource names of the form "storeAndForward:<broker>/<kind>[/<resource>]",
 * where kind is queue, topic, connectionFactory or syncQueue. Both constructors pass their values
 * through the static toString. That method checks the broker and resource name lengths against
 * MessagingConfigManager.MAX_NAME_LENGTH and builds the canonical string kept as fullName. The
 * parsed parts are then read through the getters.
 */
package zero.messaging.connection.config;

public class StoreAndForwardName {
    public enum Type {
        QUEUE,
        TOPIC,
        CONNECTION_FACTORY,
        SYNC_QUEUE
    }

    public static StoreAndForwardName parse(String resourceName) throws IllegalArgumentException {
        return new StoreAndForwardName(resourceName);
    }

    public static String toString(String brokerName, String resourceName, Type resourceType) throws IllegalArgumentException {
        // Broker names must be 1 to MAX_NAME_LENGTH characters long and contain no '/', since '/'
        // separates the segments.
        if (brokerName.indexOf('/') >= 0 || brokerName.length() == 0 || brokerName.length() > MessagingConfigManager.MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("brokerName: " + brokerName);
        }
        // Connection factory and sync queue names have no resource part, so resourceName is
        // ignored for them; for example, broker "b1" gives "storeAndForward:b1/connectionFactory".
        if (resourceType == Type.CONNECTION_FACTORY) {
            return STORE_AND_FORWARD + brokerName + '/' + CONNECTION_FACTORY_STR;
        }
        if (resourceType == Type.SYNC_QUEUE) {
            return STORE_AND_FORWARD + brokerName + '/' + SYNC_QUEUE_STR;
        }
        if (resourceName.length() == 0 || resourceName.length() > MessagingConfigManager.MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("resourceName: " + resourceName);
        }
        // For broker "b1" and queue "orders" this gives "storeAndForward:b1/queue/orders".
        return STORE_AND_FORWARD + brokerName + '/' + (resourceType == Type.TOPIC ? TOPIC_STR : QUEUE_STR) + '/' + resourceName;
    }

    //=================================================================================================
    // INSTANCE
    //=================================================================================================

    //Parsed values
    private String          fullName;
    private String          brokerName;
    private String          resourceName;
    private Type            resourceType;

    public StoreAndForwardName(String fullName) throws IllegalArgumentException {
        if (!fullName.startsWith(STORE_AND_FORWARD)) {
            throw new IllegalArgumentException("fullName: " + fullName);
        }
        // The limit of 3 keeps any further '/' inside the resource name, so
        // "storeAndForward:b1/queue/a/b" yields resource "a/b".
        String[] segments = fullName.split("/", 3);
        if (segments.length < 2) {
            throw new IllegalArgumentException("fullName: " + fullName);
        }
        // "storeAndForward:/queue/x" leaves an empty broker name and is rejected just below.
        brokerName = segments[0].substring(STORE_AND_FORWARD.length());
        if (brokerName.length() == 0) {
            throw new IllegalArgumentException("fullName: " + fullName);
        }
        // Segment 1 must match a kind exactly, including case; anything else throws.
        if (CONNECTION_FACTORY_STR.equals(segments[1])) {
            resourceType = Type.CONNECTION_FACTORY;
        } else if (SYNC_QUEUE_STR.equals(segments[1])) {
            resourceType = Type.SYNC_QUEUE;
        } else if (TOPIC_STR.equals(segments[1])) {
            resourceType = Type.TOPIC;
        } else if (QUEUE_STR.equals(segments[1])) {
            resourceType = Type.QUEUE;
        } else {
            throw new IllegalArgumentException("fullName: " + fullName);
        }
        if (resourceType == Type.QUEUE || resourceType == Type.TOPIC) {
            if (segments.length < 3) {
                throw new IllegalArgumentException("fullName: " + fullName);
            }
            resourceName = segments[2];
            if (resourceName.length() == 0) {
                throw new IllegalArgumentException("fullName: " + fullName);
            }
        }
        // Rebuilding the name through toString also applies the length limits, which the parsing
        // above does not check.
        this.fullName = toString(brokerName, resourceName, resourceType);
    }

    public StoreAndForwardName(String brokerName, String resourceName, Type resourceType) throws IllegalArgumentException {
        fullName = toString(brokerName, resourceName, resourceType);
        this.brokerName = brokerName;
        this.resourceName = resourceName;
        this.resourceType = resourceType;
    }

    @Override
    public String toString() {
        return fullName;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Type getResourceType() {
        return resourceType;
    }

    //=================================================================================================
    // STATIC
    //=================================================================================================

    private static String   STORE_AND_FORWARD           = "storeAndForward:";
    /**
     * Like STORE_AND_FORWARD, these kind names sit below the code that uses them. As static
     * initialisers they are set when the class is initialised, before any constructor or static
     * method runs.
     */
    private static String   TOPIC_STR                   = "topic";
    private static String   QUEUE_STR                   = "queue";
    private static String   CONNECTION_FACTORY_STR      = "connectionFactory";
    private static String   SYNC_QUEUE_STR              = "syncQueue";

}
