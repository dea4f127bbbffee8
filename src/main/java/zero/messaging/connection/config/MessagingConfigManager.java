/*
 * Builds MQTT JMS connection settings for named broker connections and hands out connection
 * factories, destinations and bridge state for them. A single lazily created manager, keyed by the
 * global context path for messaging connections, creates one MessagingConnectionConfig per name
 * through the base class hook. Each config fills its fields from a map in buildConfig and later
 * turns them into a JMS factory in buildConnectionFactory. The home broker is found by reading its
 * name from the global context and looking up the config of that name. Resetting drops the
 * singleton and closes current pools, so the next lookup builds a fresh manager.
 */
package zero.messaging.connection.config;

import com.ibm.msg.client.jms.JmsConnectionFactory;
import com.ibm.msg.client.jms.JmsFactoryFactory;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;

import zero.connection.jms.config.AbstractConfigManager;
import zero.connection.jms.config.ConnectionHelper;
import zero.connection.jms.config.PoolCleaner;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;
import zero.messaging.connection.MessagingContextURIs;
import zero.messaging.connection.MessagingTransport;
import zero.network.internal.ssl.JSSEProvider;
import zero.network.internal.ssl.JSSEProviderFactory;
import zero.network.internal.ssl.provider.IBMJSSE2Provider;
import zero.network.internal.ssl.provider.SunJSSEProvider;

/**
 * Extends the base config manager with messaging-specific parsing; the one-argument lookup and
 * both home-broker lookups are synchronized on the manager instance.
 */
public class MessagingConfigManager extends AbstractConfigManager {
	
	//Logging vars
	//==========================================================================================
	private static String		CLASS_NAME								= MessagingConfigManager.class.getCanonicalName();
	/**
	 * Logger bound to a resource bundle named after MessagingTransport's package plus ".messages".
	 */
	private static Logger		_logger									= Logger.getLogger(CLASS_NAME, MessagingTransport.class.getPackage().getName() + ".messages");
	//==========================================================================================
	
	//JndiName property key names
	//=================================================================================================
	public static final String	HOSTNAME								= "hostname";
	public final static String	PORT									= "port";
	public final static String	TRUST_STORE								= "trustStore";
	public final static String	TRUST_STORE_PASSWORD					= "trustStorePassword";
	public final static String	TRUST_STORE_TYPE						= "trustStoreType";
	public final static String	CYPHER_SUITES							= "cypherSuites";
	public final static String	BRIDGE_STATE							= "bridgeState";
	public static final String	BRIDGE_CREDENTIALS						= "bridgeCredentials";
	/**
	 * The config map key for the MQTT retry value is "deliveryTimeout"; when it is absent
	 * buildConfig falls back to defaultMqttRetry.
	 */
	public static final String	MQTT_RETRY								= "deliveryTimeout";
	/**
	 * Used twice: as the retry default and as the lower bound of the keepAlive value in
	 * buildConnectionFactory.
	 */
	public static final int 	defaultMqttRetry						= 60000;
	/**
	 * Upper limit for connection names, non-system destination names and the broker and resource
	 * names in StoreAndForwardName; it is not final, so any change applies to all later checks.
	 */
	public static int			MAX_NAME_LENGTH							= 20;
	/**
	 * Trust manager algorithm names, chosen by JSSE provider when TLS is used.
	 */
	private static final String	IBM_TRUST_MANAGER						= "IbmX509";
	private static final String	SUN_TRUST_MANAGER						= "SunX509";
	//=================================================================================================

	private static MessagingConfigManager theConfigManager = null;

	//=================================================================================================
	/**
	 * @return MessagingConfigManager
	 */
	public synchronized static MessagingConfigManager getConnectionConfigManager() {
		// The singleton is created on the first call with the messaging connection config key;
		// later calls return the same instance until resetConnectionConfigurations clears it.
		if (theConfigManager == null) {
			theConfigManager = new MessagingConfigManager(MessagingContextURIs.MESSAGING_CONNECTION_CONFIG_KEY);
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectionConfigManager", "theConfigManager:{0}", new Object[]{theConfigManager});
		}
		return theConfigManager;
	}

	public synchronized static void resetConnectionConfigurations() {
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "resetConnectionConfigurations", "theConfigManager:{0}", new Object[]{theConfigManager});
		// The reference is cleared under the class lock, so the next getConnectionConfigManager
		// call builds a new manager; the current pools are then closed as well.
		theConfigManager = null;
		PoolCleaner.closeAllCurrentPools();
	}
	//=================================================================================================

	public static enum BridgeState {NORMAL, QUIESCED}
	//=================================================================================================
	// CLASS MessagingConnectionConfig
	//=================================================================================================
	public class MessagingConnectionConfig extends ConnectionConfig {
		
		//============================================================================
		private String							brokerHost;
		private int								brokerPort;
		private String							trustStore;
		private String							trustStorePassword;
		private String							trustStoreType;
		private String							cypherSuites;
		private String							bridgeUserid;
		private String							bridgePassword;
		/**
		 * Retry value in the map's units, passed unchanged to the factory's "retry" property.
		 */
		private int								mqttRetry;
		/**
		 * Built on the first getBridgeConnectionFactory call and reused after that.
		 */
		private ConnectionFactory				bridgeConnectionFactory;
		private BridgeState						bridgeState;
		//============================================================================
		
		//=================================================================================================
		/**
		 * 
		 * @param connectionName
		 * @param silentIfMissing
		 * @throws ConnectionException
		 */
		protected MessagingConnectionConfig(String connectionName, boolean silentIfMissing) throws ConnectionException {
			// Java requires super to run first, so a name that is then rejected has already gone
			// through base construction.
			super(connectionName, silentIfMissing);
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "MessagingConnectionConfig", "this:{0}", new Object[]{this});
			}
			// Names must be non-null and at most MAX_NAME_LENGTH (20) characters; a 21-character
			// name is logged at SEVERE and raises a ConnectionException.
			if (connectionName == null || connectionName.length() > MAX_NAME_LENGTH) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "MessagingConnectionConfig", "CWPZA5002", new Object[]{connectionName});
				throw new ConnectionException("Broker connection name invalid: " + connectionName);
			}
		}
		//=================================================================================================
		
		//=================================================================================================
		/**
		 * @see zero.connection.jms.config.AbstractConfigManager.ConnectionConfig#buildConfig(java.lang.String, java.util.Map)
		 */
		@Override
		protected void buildConfig(String connectionName, Map<String, Object> configMap) throws ConnectionException {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildConfig", "this:{0} connectionName:{1} configMap:{2}", new Object[]{this, connectionName, configMap});
			}
			brokerHost = readRequiredProperty(configMap, HOSTNAME);
			// The return value is discarded; the port number itself comes from readIntegerProperty
			// below, with 0 as the fallback.
			readRequiredProperty(configMap, PORT);
			brokerPort = readIntegerProperty(configMap, PORT, 0);
			// Optional TLS values stay null when absent; a non-null trustStore or cypherSuites
			// later switches the URL to tls.
			trustStore = (configMap.get(TRUST_STORE) == null ? null : configMap.get(TRUST_STORE).toString());
			trustStorePassword = (configMap.get(TRUST_STORE_PASSWORD) == null ? null : configMap.get(TRUST_STORE_PASSWORD).toString());
			trustStoreType = (configMap.get(TRUST_STORE_TYPE) == null ? null : configMap.get(TRUST_STORE_TYPE).toString());
			cypherSuites = (configMap.get(CYPHER_SUITES) == null ? null : configMap.get(CYPHER_SUITES).toString());
			Object bridgeCredentials = configMap.get(BRIDGE_CREDENTIALS);
			// Credentials are taken only from a nested map with "userid" and "password" entries;
			// any other value type leaves both fields unset.
			if (bridgeCredentials instanceof Map) {
				Object userid = ((Map<?,?>)bridgeCredentials).get("userid");
				Object password = ((Map<?,?>)bridgeCredentials).get("password");
				bridgeUserid = (userid == null ? null : userid.toString());
				bridgePassword = (password == null ? null : password.toString());
			}
			mqttRetry = readIntegerProperty(configMap, MQTT_RETRY, defaultMqttRetry);
			// Defaults to NORMAL. A value such as " quiesced " is trimmed and upper-cased to
			// QUIESCED. An unknown value like "paused" makes valueOf throw; the exception is
			// swallowed and NORMAL stays.
			bridgeState = BridgeState.NORMAL;
			Object obj = configMap.get(BRIDGE_STATE);
			if (obj != null) {
				try {
					String val = obj.toString().trim().toUpperCase();
					bridgeState = BridgeState.valueOf(val);
				} catch (IllegalArgumentException e) {
					// Do nothing
				}
			}
		}
		//=================================================================================================
		
		//=================================================================================================
		/**
		 * @return ConnectionFactory
		 * @throws ConnectionException
		 * @throws JMSException
		 * @see zero.connection.jms.config.AbstractConfigManager.ConnectionConfig#buildConnectionFactory()
		 */
		@Override
		protected ConnectionFactory buildConnectionFactory() throws ConnectionException, JMSException {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildConnectionFactory", "ENTRY this:{0}", new Object[]{this});
			}
			// Asks the JMS client for its MQTT provider, so the factory built here speaks MQTT.
			JmsFactoryFactory jmsFactory = JmsFactoryFactory.getInstance("com.ibm.msg.client.mqtt");
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getConnectionFactory", "this:{0} jmsFactory:{1}", new Object[]{this, jmsFactory});
			}
			JmsConnectionFactory newConnectionFactory = jmsFactory.createConnectionFactory();
			if (trustStore == null && cypherSuites == null) {
				newConnectionFactory.setStringProperty("url", "tcp://" + brokerHost + ":" + brokerPort);
			} else {
				newConnectionFactory.setStringProperty("url", "tls://" + brokerHost + ":" + brokerPort);
				if (trustStore != null) {
					newConnectionFactory.setStringProperty("Truststore", trustStore);
				}
				if (trustStorePassword != null) {
					// The stored password is XOR-encoded and is decoded just before it is handed
					// to the factory.
					newConnectionFactory.setStringProperty("TruststorePwd", XOREncoder.decode(trustStorePassword));
				}
				if (trustStoreType != null) {
					newConnectionFactory.setStringProperty("TruststoreType", trustStoreType);
				}
				if (cypherSuites != null) {
					newConnectionFactory.setStringProperty("CipherSuites", cypherSuites);
				}
				// The trust manager algorithm must match the running JSSE provider; any provider
				// other than the Sun one or IBM JSSE2 aborts the build with a ConnectionException.
				JSSEProvider provider=JSSEProviderFactory.getInstance();
				if (provider instanceof SunJSSEProvider){
					newConnectionFactory.setStringProperty("TrustManagerAlg", SUN_TRUST_MANAGER);
				} else if (provider instanceof IBMJSSE2Provider){
					newConnectionFactory.setStringProperty("TrustManagerAlg", IBM_TRUST_MANAGER);
				} else {
					throw new ConnectionException("Unknown provider: " + provider.getClass());
				}
			}
			// The retry and keepAlive settings are applied on both the tcp and the tls branch.
			newConnectionFactory.setIntProperty("retry", mqttRetry);
			// keepAlive is three times the retry but never below 60000. The default retry of 60000
			// gives 180000, while a retry of 10000 gives max(60000, 30000) = 60000.
			newConnectionFactory.setIntProperty("keepAlive", Math.max(defaultMqttRetry, mqttRetry * 3));
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildConnectionFactory", "EXIT this:{0} newConnectionFactory:{1}", new Object[]{this, newConnectionFactory});
			}
			return newConnectionFactory;
		}
		//=================================================================================================
		
		//=================================================================================================
		/**
		 * @param destinationName
		 * @return Destination
		 * @throws ConnectionException
		 * @throws JMSException
		 */
		public Destination getDestination(String destinationName, boolean isTopic) throws ConnectionException, JMSException {
			// Application destinations always go through the length check.
			return getDestination(destinationName, isTopic, false);
		}
		
		public Destination getDestination(String destinationName, boolean isTopic, boolean isSystemDestination) throws ConnectionException, JMSException {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getDestination", "ENTRY this:{0} destinationName:{1} isTopic:{2} isSystemDestination:{3}", new Object[] { this, destinationName, isTopic, isSystemDestination });
			}
			// Null names are always rejected; system destinations skip only the MAX_NAME_LENGTH
			// limit, so a 30-character system name passes while the same name as an ordinary
			// destination fails.
			if (destinationName == null || (!isSystemDestination && destinationName.length() > MAX_NAME_LENGTH)) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getDestination", "CWPZA5001", new Object[] { destinationName });
				throw new ConnectionException("Destination name invalid: " + destinationName);
			}
			JmsFactoryFactory jmsFactory = JmsFactoryFactory.getInstance("com.ibm.msg.client.mqtt");
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getDestination", "this:{0} jmsFactory:{1}", new Object[] { this, jmsFactory });
			}
			// Nothing is cached: each call creates a fresh topic or queue object from the MQTT
			// provider.
			Destination result = (isTopic ? jmsFactory.createTopic(destinationName) : jmsFactory.createQueue(destinationName));
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getDestination", "EXIT this:{0} result:{1}", new Object[] { this, result });
			}
			return result;
		}
		//=================================================================================================
		
		//=================================================================================================
		/**
		 * @return the BridgeConnectionFactory for this broker
		 */
		public synchronized ConnectionFactory getBridgeConnectionFactory() throws ConnectionException, JMSException {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getBridgeConnection", "ENTRY");
			}
			// Built once per config under this instance's lock, so concurrent callers share one
			// factory; later changes to the config fields do not reach it.
			if (bridgeConnectionFactory == null){
				JmsConnectionFactory newConnectionFactory = (JmsConnectionFactory)buildConnectionFactory();
				// The client id is the one generateClientID produces for this factory, with "B"
				// prepended.
				newConnectionFactory.setStringProperty("XMSC_CLIENT_ID", "B" + ConnectionHelper.generateClientID(newConnectionFactory));
				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getBridgeConnection", "bridgeUserid:{0}", bridgeUserid);
				}
				// Credentials are set only when a userid was configured; otherwise the factory
				// carries none.
				if (bridgeUserid != null){
					newConnectionFactory.setStringProperty("XMSC_USERID", bridgeUserid);
					newConnectionFactory.setStringProperty("XMSC_PASSWORD", XOREncoder.decode(bridgePassword));
				}
				bridgeConnectionFactory = newConnectionFactory;
			}
			return bridgeConnectionFactory;
		}
		//=================================================================================================
		
		//=================================================================================================
		/**
		 * @return the bridgeState of the named broker connection
		 */
		public synchronized BridgeState getPipeState(){
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getPipeState", "this:{0} pipeState:{1}", new Object[]{this, bridgeState});
			}
			// Set when buildConfig ran; nothing in this class changes it afterwards.
			return bridgeState;
		}
		//=================================================================================================
		
	}
	//=================================================================================================
	
	//=================================================================================================
	// CLASS MessagingConfigManager
	//=================================================================================================
	/**
	 * @param globalContextKey
	 */
	public MessagingConfigManager(String globalContextKey) {
		// The key names the global context entry that holds the connection configs; the singleton
		// passes MESSAGING_CONNECTION_CONFIG_KEY.
		super(globalContextKey);
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "MessagingConfigManager", "this:{0} globalContextKey:{1}", new Object[]{this, globalContextKey});
		}
	}
	//=================================================================================================
	
	//=================================================================================================
	/**
	 * @param name
	 * @param silentIfMissing
	 * @return the ConnectionConfig for the name supplied
	 * @throws ConnectionException
	 * @see zero.connection.jms.config.AbstractConfigManager#createConnectionConfig(java.lang.String, boolean)
	 */
	@Override
	protected AbstractConfigManager.ConnectionConfig createConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createConnectionConfig", "this:{0} name:{1}", new Object[]{this, name});
		}
		// Overrides the base-class hook so that every config it creates is a
		// MessagingConnectionConfig and goes through that class's name check.
		return new MessagingConnectionConfig(name, silentIfMissing);
	}
	//=================================================================================================
	
	//=================================================================================================
	/**
	 * @param name
	 * @return the MessagingConnectionConfig
	 * @throws ConnectionException
	 */
	@Override
	public MessagingConnectionConfig getConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException {
		// Narrows the base result to MessagingConnectionConfig, the only type
		// createConnectionConfig above produces.
		return (MessagingConnectionConfig)super.getConnectionConfig(name, silentIfMissing);
	}
	//=================================================================================================
	
	//=================================================================================================
	/**
	 * @param name
	 * @return the MessagingConnectionConfig
	 * @throws ConnectionException
	 */
	public synchronized MessagingConnectionConfig getConnectionConfig(String name) throws ConnectionException {
		// Missing configs are not silenced, because silentIfMissing is passed as false.
		return getConnectionConfig(name, false);
	}
	//=================================================================================================
	
	//=================================================================================================
	/**
	 * @return the MessagingConnectionConfig for the home broker
	 * @throws ConnectionException
	 */
	public synchronized MessagingConnectionConfig getHomeBrokerConnectionConfig(boolean silentIfMissing) throws ConnectionException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHomeBrokerConnectionConfig", "ENTRY this:{0}", new Object[] { this });
		}
		// The home broker's connection name is stored in the global context under the client
		// homeBroker key; its toString value is used as the lookup name.
		Object hbName = GlobalContext.zget(MessagingContextURIs.ConfigMessaging.Client.homeBroker);
		// There is no fallback without a configured home broker: the key is logged at SEVERE and a
		// ConnectionException is thrown regardless of silentIfMissing.
		if (hbName == null) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getHomeBrokerConnectionConfig", "CWPZA5000", new Object[] {MessagingContextURIs.ConfigMessaging.Client.homeBroker});
			throw new ConnectionException("No home broker specified.");
		}
		MessagingConnectionConfig homeConfig = getConnectionConfig(hbName.toString(), silentIfMissing);
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHomeBrokerConnectionConfig", "ENTRY this:{0} homeConfig:{1}", new Object[] { this, homeConfig });
		}
		return homeConfig;
	}
	//=================================================================================================
	
	//=================================================================================================
	/**
	 * @return the MessagingConnectionConfig for the home broker
	 * @throws ConnectionException
	 */
	public synchronized MessagingConnectionConfig getHomeBrokerConnectionConfig() throws ConnectionException {
		// Same lookup, with silentIfMissing set to false.
		return getHomeBrokerConnectionConfig(false);
	}
	//=================================================================================================
	
}
