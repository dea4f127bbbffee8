/*
 * Exercises MessagingConfigManager through the global context. Each test stores broker maps with
 * put, looks them up, and checks the bridge factory's URL, client ID, credentials, TLS and timing
 * properties, as well as destinations, pipe state and error messages. The context and the
 * manager's kept configurations are process-wide, so setUp resets the kept configurations and
 * removes the home broker. A test that changes a map must reset as well. Messages are captured
 * through a handler on the manager's logger, so the error texts can be checked.
 */
package zero.messaging.connection.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.jms.Queue;
import javax.jms.Topic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.msg.client.jms.JmsConnectionFactory;

import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.messaging.connection.MessagingContextURIs;
import zero.messaging.connection.config.MessagingConfigManager.BridgeState;
import zero.messaging.connection.config.MessagingConfigManager.MessagingConnectionConfig;

public class MessagingConfigManagerTest {

    private final List<String> severeMessages = new ArrayList<>();
    /**
     * Collects every record logged to the manager's logger. formatMessage looks the key up in the
     * record's resource bundle and fills in {0}, so the assertions compare finished texts such as
     * CWPZA5002E with the name inserted.
     */
    private final Handler capture = new Handler() {
        public void publish(LogRecord record) {
            severeMessages.add(new SimpleFormatter().formatMessage(record));
        }

        public void flush() {
        }

        public void close() {
        }
    };

    private MessagingConfigManager manager;

    /**
     * A null host or port is stored as a null value, which Map.get cannot tell apart from a
     * missing key; the invalid-configuration test relies on this.
     */
    private static Map<String, Object> broker(String host, Object port) {
        Map<String, Object> config = new HashMap<>();
        config.put("hostname", host);
        config.put("port", port);
        return config;
    }

    private static void put(String name, Map<String, Object> config) {
        GlobalContext.zput(MessagingContextURIs.MESSAGING_CONNECTION_CONFIG_KEY + "/" + name, config);
    }

    /**
     * fail throws AssertionError, which is an Error, so it passes both catch clauses. Any other
     * exception is wrapped, so the test reports the wrong type instead of passing.
     */
    private static void expectConnectionException(String what, Lookup lookup) {
        try {
            lookup.run();
            fail(what);
        } catch (ConnectionException expected) {
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /**
     * Runnable cannot throw checked exceptions, so lambdas that throw ConnectionException need
     * this interface.
     */
    private interface Lookup {
        void run() throws Exception;
    }

    @Before
    public void setUp() {
        // Drops configurations kept by earlier tests. Maps they put in GlobalContext stay, so each
        // test puts what it reads.
        MessagingConfigManager.resetConnectionConfigurations();
        // zput with null removes the key, which leaves no home broker for findsTheHomeBroker.
        GlobalContext.zput(MessagingContextURIs.ConfigMessaging.Client.homeBroker, null);
        manager = MessagingConfigManager.getConnectionConfigManager();
        Logger.getLogger(MessagingConfigManager.class.getCanonicalName()).addHandler(capture);
    }

    @After
    public void tearDown() {
        // Loggers are shared by the whole process, so without this the handlers would pile up
        // across tests.
        Logger.getLogger(MessagingConfigManager.class.getCanonicalName()).removeHandler(capture);
    }

    @Test
    public void looksUpABrokerByName() throws Exception {
        put("plant", broker("plant.example", "1883"));
        MessagingConnectionConfig config = manager.getConnectionConfig("plant");
        // The second lookup returns the instance kept in the manager's map and does not read the
        // context again.
        assertSame(config, manager.getConnectionConfig("plant"));
        JmsConnectionFactory factory = (JmsConnectionFactory) config.getBridgeConnectionFactory();
        // The port was the String "1883" and still forms the URL, with tcp because no TLS setting
        // is present.
        assertEquals("tcp://plant.example:1883", factory.getStringProperty("url"));
    }

    @Test
    public void refusesMissingOrInvalidConfigurations() throws Exception {
        expectConnectionException("missing config", () -> manager.getConnectionConfig("nowhere"));
        // With silentIfMissing, a missing map gives null; it is not kept, so a later lookup tries
        // again.
        assertNull(manager.getConnectionConfig("nowhere", true));
        String tooLong = "x".repeat(MessagingConfigManager.MAX_NAME_LENGTH + 1);
        // Stored so that the failure comes from the name check and not from a missing map.
        put(tooLong, broker("h", 1));
        expectConnectionException("long name", () -> manager.getConnectionConfig(tooLong));
        assertTrue(severeMessages.toString(), severeMessages.contains("CWPZA5002E: The broker connection name " + tooLong + " is not valid."));
        put("nohost", broker(null, 1));
        expectConnectionException("no hostname", () -> manager.getConnectionConfig("nohost"));
        put("noport", broker("h", null));
        expectConnectionException("no port", () -> manager.getConnectionConfig("noport"));
    }

    @Test
    public void findsTheHomeBroker() throws Exception {
        expectConnectionException("no home broker", () -> manager.getHomeBrokerConnectionConfig());
        assertTrue(severeMessages.toString(), severeMessages.contains(
                "CWPZA5000E: No home broker is set at the global context key " + MessagingContextURIs.ConfigMessaging.Client.homeBroker + "."));
        put("plant", broker("h", 1));
        GlobalContext.zput(MessagingContextURIs.ConfigMessaging.Client.homeBroker, "plant");
        assertSame(manager.getConnectionConfig("plant"), manager.getHomeBrokerConnectionConfig());
    }

    @Test
    public void buildsThePlainBridgeFactoryOnce() throws Exception {
        Map<String, Object> config = broker("plant.example", 1883);
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("userid", "bridge");
        credentials.put("password", "{xor}PS02Ozg6Dz4sLA==");
        config.put("bridgeCredentials", credentials);
        config.put("deliveryTimeout", 30000);
        put("plant", config);
        MessagingConnectionConfig plant = manager.getConnectionConfig("plant");
        JmsConnectionFactory factory = (JmsConnectionFactory) plant.getBridgeConnectionFactory();
        assertEquals("tcp://plant.example:1883", factory.getStringProperty("url"));
        String clientId = factory.getStringProperty("XMSC_CLIENT_ID");
        // The B prefix plus ConnectionHelper's ID, documented as at most 22 characters, stays
        // within the 23-character bound checked here.
        assertTrue(clientId, clientId.startsWith("B") && clientId.length() <= 23);
        assertEquals("bridge", factory.getStringProperty("XMSC_USERID"));
        // Expects the password decoded by XOREncoder, not the stored {xor} form.
        assertEquals("bridgePass", factory.getStringProperty("XMSC_PASSWORD"));
        // No trust store means no TLS property is set, and reading it gives null.
        assertNull(factory.getStringProperty("Truststore"));
        assertEquals(30000, factory.getIntProperty("retry"));
        // Worked pair: a deliveryTimeout of 30000 gives retry 30000 and keepAlive 90000; the
        // cipher case below gives 60000 for 10000.
        assertEquals(90000, factory.getIntProperty("keepAlive"));
        // The factory is built on first use, and later calls return that same instance.
        assertSame(factory, plant.getBridgeConnectionFactory());
    }

    @Test
    public void buildsTheTlsBridgeFactory() throws Exception {
        Map<String, Object> config = broker("office.example", 8883);
        config.put("trustStore", "/trust.jks");
        config.put("trustStorePassword", "{xor}LCswLToPPiws");
        config.put("trustStoreType", "JKS");
        // A numeric String timeout is expected to read like the Integer in the plain test.
        config.put("deliveryTimeout", "30000");
        put("office", config);
        JmsConnectionFactory factory = (JmsConnectionFactory) manager.getConnectionConfig("office").getBridgeConnectionFactory();
        assertEquals("tls://office.example:8883", factory.getStringProperty("url"));
        assertEquals("/trust.jks", factory.getStringProperty("Truststore"));
        assertEquals("storePass", factory.getStringProperty("TruststorePwd"));
        assertEquals("JKS", factory.getStringProperty("TruststoreType"));
        assertNull(factory.getStringProperty("CipherSuites"));
        // Mirrors JSSEProviderFactory's rule: the IBMJSSE2 security provider selects IbmX509, and
        // any other JVM gets SunX509.
        assertEquals(Security.getProvider("IBMJSSE2") == null ? "SunX509" : "IbmX509", factory.getStringProperty("TrustManagerAlg"));
        assertEquals(30000, factory.getIntProperty("retry"));
        assertEquals(90000, factory.getIntProperty("keepAlive"));

        Map<String, Object> ciphersOnly = broker("h", 1);
        ciphersOnly.put("cypherSuites", "TLS_AES_128_GCM_SHA256");
        ciphersOnly.put("deliveryTimeout", 10000);
        put("ciphers", ciphersOnly);
        factory = (JmsConnectionFactory) manager.getConnectionConfig("ciphers").getBridgeConnectionFactory();
        assertEquals("tls://h:1", factory.getStringProperty("url"));
        assertEquals(10000, factory.getIntProperty("retry"));
        assertEquals(60000, factory.getIntProperty("keepAlive"));
    }

    @Test
    public void makesQueuesAndTopics() throws Exception {
        put("plant", broker("h", 1));
        MessagingConnectionConfig plant = manager.getConnectionConfig("plant");
        // The boolean picks the kind: false makes a Queue and true a Topic, each carrying the
        // given name.
        assertEquals("orders", ((Queue) plant.getDestination("orders", false)).getQueueName());
        assertEquals("news", ((Topic) plant.getDestination("news", true)).getTopicName());
        String tooLong = "x".repeat(MessagingConfigManager.MAX_NAME_LENGTH + 1);
        expectConnectionException("long destination", () -> plant.getDestination(tooLong, false));
        assertTrue(severeMessages.toString(), severeMessages.contains("CWPZA5001E: The destination name " + tooLong + " is not valid."));
        // The third argument lifts the length limit, as the next line shows, but a null name is
        // still refused.
        expectConnectionException("null destination", () -> plant.getDestination(null, false, true));
        assertEquals(tooLong, ((Queue) plant.getDestination(tooLong, false, true)).getQueueName());
    }

    @Test
    public void readsThePipeState() throws Exception {
        // Each row holds the stored bridgeState and the expected state: spaces and case are
        // ignored, and an unknown or missing value gives NORMAL.
        String[][] cases = {{" quiesced ", "QUIESCED"}, {"paused", "NORMAL"}, {null, "NORMAL"}};
        for (int i = 0; i < cases.length; i++) {
            Map<String, Object> config = broker("h", 1);
            config.put("bridgeState", cases[i][0]);
            // Each case uses its own name, because a name already looked up would return its kept
            // configuration.
            put("b" + i, config);
            assertEquals(BridgeState.valueOf(cases[i][1]), manager.getConnectionConfig("b" + i).getPipeState());
        }
    }

    @Test
    public void seesAChangedConfigurationOnlyAfterReset() throws Exception {
        put("plant", broker("old", 1));
        assertEquals("tcp://old:1", ((JmsConnectionFactory) manager.getConnectionConfig("plant").getBridgeConnectionFactory()).getStringProperty("url"));
        put("plant", broker("new", 2));
        // The changed map is not seen, because the configuration kept from the first lookup still
        // answers.
        assertEquals("tcp://old:1", ((JmsConnectionFactory) manager.getConnectionConfig("plant").getBridgeConnectionFactory()).getStringProperty("url"));
        MessagingConfigManager.resetConnectionConfigurations();
        // After the reset the manager is fetched again and reads the new map.
        assertEquals("tcp://new:2", ((JmsConnectionFactory) MessagingConfigManager.getConnectionConfigManager()
                .getConnectionConfig("plant").getBridgeConnectionFactory()).getStringProperty("url"));
    }

}
