/*
 * Checks StoreAndForwardName in both directions. Building joins the storeAndForward: scheme, the
 * broker, the kind and the resource with slashes, and parsing takes such a string apart again. Bad
 * names or malformed strings give IllegalArgumentException, not ConnectionException.
 */
package zero.messaging.connection.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import zero.messaging.connection.config.StoreAndForwardName.Type;

public class StoreAndForwardNameTest {

    @Test
    public void buildsEachKindOfName() {
        // A queue or topic name carries its resource after the kind.
        assertEquals("storeAndForward:b1/queue/orders", StoreAndForwardName.toString("b1", "orders", Type.QUEUE));
        assertEquals("storeAndForward:b1/topic/news", new StoreAndForwardName("b1", "news", Type.TOPIC).toString());
        // Connection factory and sync queue names have no resource part, so a null resource is
        // accepted.
        assertEquals("storeAndForward:b1/connectionFactory", StoreAndForwardName.toString("b1", null, Type.CONNECTION_FACTORY));
        assertEquals("storeAndForward:b1/syncQueue", StoreAndForwardName.toString("b1", null, Type.SYNC_QUEUE));
    }

    @Test
    public void refusesBadBrokerAndResourceNames() {
        String tooLong = "x".repeat(MessagingConfigManager.MAX_NAME_LENGTH + 1);
        // Each pair is rejected: a broker containing a slash, an over-long or empty broker, and an
        // over-long or empty resource.
        for (String[] bad : new String[][] {{"a/b", "q"}, {tooLong, "q"}, {"", "q"}, {"b1", tooLong}, {"b1", ""}}) {
            try {
                StoreAndForwardName.toString(bad[0], bad[1], Type.QUEUE);
                fail("accepted " + bad[0] + ", " + bad[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void parsesBrokerKindAndResource() {
        // Only the broker and the kind are split off, so the resource keeps its slash, and
        // toString rebuilds the same string.
        StoreAndForwardName name = StoreAndForwardName.parse("storeAndForward:b1/queue/x/y");
        assertEquals("b1", name.getBrokerName());
        assertEquals(Type.QUEUE, name.getResourceType());
        assertEquals("x/y", name.getResourceName());
        assertEquals("storeAndForward:b1/queue/x/y", name.toString());
        StoreAndForwardName factory = StoreAndForwardName.parse("storeAndForward:b1/connectionFactory");
        assertEquals(Type.CONNECTION_FACTORY, factory.getResourceType());
        assertNull(factory.getResourceName());
        assertEquals(Type.TOPIC, StoreAndForwardName.parse("storeAndForward:b1/topic/t").getResourceType());
        assertEquals(Type.SYNC_QUEUE, StoreAndForwardName.parse("storeAndForward:b1/syncQueue").getResourceType());
    }

    @Test
    public void refusesMalformedNames() {
        // The rejected strings are a wrong scheme, an unknown kind, a queue with no resource, a
        // topic with an empty resource, an empty broker, and no kind at all.
        for (String bad : new String[] {"forward:b1/queue/q", "storeAndForward:b1/mailbox/q", "storeAndForward:b1/queue",
                "storeAndForward:b1/topic/", "storeAndForward:/queue/q", "storeAndForward:b1"}) {
            try {
                StoreAndForwardName.parse(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

}
