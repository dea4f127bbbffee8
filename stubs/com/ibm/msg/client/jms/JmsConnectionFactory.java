// Stand-in for the vendor's MQTT JMS client, which is not available here: a connection factory
// that keeps the properties it is given. There is no broker behind it.
package com.ibm.msg.client.jms;

import javax.jms.ConnectionFactory;

public interface JmsConnectionFactory extends ConnectionFactory {

    void setStringProperty(String name, String value);

    void setIntProperty(String name, int value);

    String getStringProperty(String name);

    int getIntProperty(String name);

}
