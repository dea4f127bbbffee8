/*
 * Fills the global context before any lookup, because AbstractConfigManager reads a broker's map
 * from GlobalContext on its first lookup and then keeps the result. It then prints the home
 * broker's bridge factory, the TLS broker's factory, two destinations and two store-and-forward
 * names, and ends with an over-long destination name.
 */
import java.util.HashMap;
import java.util.Map;

import com.ibm.msg.client.jms.JmsConnectionFactory;

import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.messaging.connection.MessagingContextURIs;
import zero.messaging.connection.config.MessagingConfigManager;
import zero.messaging.connection.config.MessagingConfigManager.MessagingConnectionConfig;
import zero.messaging.connection.config.StoreAndForwardName;

/**
 * Puts two broker configurations and the home broker name into the global context, as the
 * application does at start, then prints what the library builds from them.
 */
public class MessagingExample {

    public static void main(String[] args) throws Exception {
        // The password is in XOREncoder's {xor} form; the test of the same map expects the factory
        // to hold it decoded.
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("userid", "bridge");
        credentials.put("password", "{xor}PS02Ozg6Dz4sLA==");
        Map<String, Object> plant = new HashMap<>();
        plant.put("hostname", "localhost");
        // The port is an Integer here and a String for office; the tests build brokers with both
        // forms and get the same URL.
        plant.put("port", 1883);
        plant.put("bridgeCredentials", credentials);
        // The pipe state test expects this padded lower-case value to read as QUIESCED.
        plant.put("bridgeState", " quiesced ");
        Map<String, Object> office = new HashMap<>();
        office.put("hostname", "localhost");
        office.put("port", "8883");
        office.put("trustStore", "/etc/zero/trust.jks");
        office.put("trustStorePassword", "{xor}LCswLToPPiws");
        office.put("trustStoreType", "JKS");
        office.put("cypherSuites", "TLS_AES_128_GCM_SHA256");
        office.put("deliveryTimeout", 30000);
        GlobalContext.zput(MessagingContextURIs.MESSAGING_CONNECTION_CONFIG_KEY + "/plant", plant);
        GlobalContext.zput(MessagingContextURIs.MESSAGING_CONNECTION_CONFIG_KEY + "/office", office);
        // Only the name is stored; getHomeBrokerConnectionConfig returns the same kept
        // configuration as getConnectionConfig("plant").
        GlobalContext.zput(MessagingContextURIs.ConfigMessaging.Client.homeBroker, "plant");

        MessagingConfigManager manager = MessagingConfigManager.getConnectionConfigManager();
        MessagingConnectionConfig home = manager.getHomeBrokerConnectionConfig();
        JmsConnectionFactory bridge = (JmsConnectionFactory) home.getBridgeConnectionFactory();
        System.out.println("home broker bridge factory:");
        for (String property : new String[] {"url", "XMSC_CLIENT_ID", "XMSC_USERID", "XMSC_PASSWORD"}) {
            System.out.println("  " + property + " = " + bridge.getStringProperty(property));
        }
        System.out.println("home broker pipe state: " + home.getPipeState());

        MessagingConnectionConfig tls = manager.getConnectionConfig("office");
        JmsConnectionFactory secure = (JmsConnectionFactory) tls.getBridgeConnectionFactory();
        System.out.println("office broker factory:");
        for (String property : new String[] {"url", "Truststore", "TruststorePwd", "TruststoreType", "CipherSuites", "TrustManagerAlg"}) {
            System.out.println("  " + property + " = " + secure.getStringProperty(property));
        }
        System.out.println("  retry = " + secure.getIntProperty("retry"));
        System.out.println("  keepAlive = " + secure.getIntProperty("keepAlive"));

        System.out.println("queue: " + home.getDestination("orders", false));
        System.out.println("topic: " + home.getDestination("news", true));

        // Gives storeAndForward:plant/queue/orders, with the broker, kind and resource joined by
        // slashes.
        String built = StoreAndForwardName.toString("plant", "orders", StoreAndForwardName.Type.QUEUE);
        System.out.println("store-and-forward name built: " + built);
        // Splits into broker office, type TOPIC and resource alerts/fire; everything after the
        // kind stays in the resource, slashes included.
        StoreAndForwardName parsed = StoreAndForwardName.parse("storeAndForward:office/topic/alerts/fire");
        System.out.println("store-and-forward name parsed: broker=" + parsed.getBrokerName() + " type=" + parsed.getResourceType() + " resource=" + parsed.getResourceName());

        try {
            // The catch expects this 34-character name to exceed MAX_NAME_LENGTH; the tests show
            // that an over-long destination name throws ConnectionException and logs CWPZA5001E.
            home.getDestination("aDestinationNameTooLongForTheLimit", false);
        } catch (ConnectionException e) {
            System.out.println("rejected: " + e.getMessage());
        }
    }

}
