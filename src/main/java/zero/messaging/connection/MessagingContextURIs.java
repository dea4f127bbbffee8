/*
 * Defines the string keys under which messaging settings and per-request messaging values are
 * stored in a shared context. Each nested class holds one branch: its _self is the branch path,
 * and every other constant appends a segment to it, so the keys nest the same way the classes do.
 * The configuration tree under /config/messaging covers broker and client settings. The /request
 * branches name values tied to a single request, such as the connection config, session, kicker,
 * queue, message and headers.
 */
package zero.messaging.connection;

/**
 * Holds key constants only; its top-level MESSAGING_CONNECTION_CONFIG_KEY lies outside the
 * /config/messaging tree and is the key MessagingConfigManager's singleton is created with.
 */
public final class MessagingContextURIs {
    /**
     * This is the global context key used to store messaging connection configurations
     */
    public static final String MESSAGING_CONNECTION_CONFIG_KEY = "/config/connection/messaging";

    public static final class ConfigMessaging {

        public static final String _self = "/config/messaging";

        public static final class Broker {

            /**
             * Built from the enclosing _self, so this resolves to "/config/messaging/broker" and
             * each setting below to, for example, "/config/messaging/broker/port".
             */
            public static final String _self = ConfigMessaging._self + "/broker";
            public static final String name = _self + "/name";
            public static final String port = _self + "/port";
            public static final String destroyCurrentMessageStore = _self + "/destroyCurrentMessageStore";
            public static final String messageStore = _self + "/messageStore";
            public static final String maxMessageSize = _self + "/maxMessageSize";
            public static final String maxObjectStoreSize = _self + "/maxObjectStoreSize";
            public static final String minObjectStoreSize = _self + "/minObjectStoreSize";
            public static final String persistence = _self + "/persistence";
            public static final String maxQueueDepth = _self + "/maxQueueDepth";
            public static final String queueExpiry = _self + "/queueExpiry";
            public static final String trace = _self + "/trace";
            public static final String transactionLogSize = _self + "/transactionLogSize";
            public static final String quiesceTimeout = _self + "/quiesceTimeout";
            public static final String bridgeRetryDuration = _self + "/bridgeRetryDuration";
            public static final String bridgeRetryInterval = _self + "/bridgeRetryInterval";
            public static final String configFile = _self + "/configFile";

            public static final class SSLConfig {

                public static final String _self = Broker._self + "/sslconfig";
                /**
                 * SSL settings use '#' rather than '/' after the branch path, giving
                 * "/config/messaging/broker/sslconfig#keyStore".
                 */
                public static final String keyStore = _self + "#keyStore";
                public static final String keyStorePassword = _self + "#keyStorePassword";
                public static final String keyStoreType = _self + "#keyStoreType";
                public static final String cypherSuites = _self + "#cypherSuites";

            }

        }

        public static final class Client {

            public static final String _self = ConfigMessaging._self + "/client";
            /**
             * Read by MessagingConfigManager.getHomeBrokerConnectionConfig to pick the broker
             * connection that acts as home; a missing value there raises a ConnectionException.
             */
            public static final String homeBroker = _self + "/homeBroker";
            public static final String kickerCredentials = _self + "/kickerCredentials";
            public static final String receiverCredentials = _self + "/receiverCredentials";

        }

    }

    public static final class RequestConnectionMessaging {

        /**
         * Request keys form a root separate from the configuration tree.
         */
        public static final String _self = "/request/connection/messaging";
        public static final String connectionConfig = _self + "/connectionConfig";
        public static final String session = _self + "/session";

    }

    public static final class RequestMessaging {

        public static final String _self = "/request/messaging";
        public static final String kicker = _self + "/kicker";
        public static final String queue = _self + "/queue";
        public static final String message = _self + "/message";
        public static final String headers = _self + "/headers";

    }

}
