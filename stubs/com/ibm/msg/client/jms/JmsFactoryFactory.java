// Stand-in for the vendor's MQTT JMS client, which is not available here: it makes connection
// factories that keep their properties, and queues and topics that carry their names. There is no
// broker, so a connection cannot be created.
package com.ibm.msg.client.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

public final class JmsFactoryFactory {

    private final String connectionType;

    private JmsFactoryFactory(String connectionType) {
        this.connectionType = connectionType;
    }

    public static JmsFactoryFactory getInstance(String connectionType) throws JMSException {
        return new JmsFactoryFactory(connectionType);
    }

    public JmsConnectionFactory createConnectionFactory() throws JMSException {
        return new PropertyConnectionFactory();
    }

    public Queue createQueue(String name) throws JMSException {
        return new Queue() {
            public String getQueueName() {
                return name;
            }

            public String toString() {
                return "queue://" + name;
            }
        };
    }

    public Topic createTopic(String name) throws JMSException {
        return new Topic() {
            public String getTopicName() {
                return name;
            }

            public String toString() {
                return "topic://" + name;
            }
        };
    }

    @Override
    public String toString() {
        return "JmsFactoryFactory[" + connectionType + "]";
    }

    private static final class PropertyConnectionFactory implements JmsConnectionFactory {

        private final Map<String, Object> properties = new HashMap<>();

        public synchronized void setStringProperty(String name, String value) {
            properties.put(name, value);
        }

        public synchronized void setIntProperty(String name, int value) {
            properties.put(name, value);
        }

        public synchronized String getStringProperty(String name) {
            Object value = properties.get(name);
            return value == null ? null : value.toString();
        }

        public synchronized int getIntProperty(String name) {
            return (Integer) properties.get(name);
        }

        /**
         * Always throws in this stub, whereas the real client's factory connects to the broker at
         * its url.
         */
        public Connection createConnection() throws JMSException {
            throw new JMSException("No broker is available to the stand-in client at " + getStringProperty("url"));
        }

        public Connection createConnection(String userName, String password) throws JMSException {
            return createConnection();
        }

        @Override
        public synchronized String toString() {
            return "JmsConnectionFactory" + properties;
        }
    }

}
