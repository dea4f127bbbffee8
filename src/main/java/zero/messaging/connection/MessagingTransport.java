package zero.messaging.connection;

/**
 * The messaging transport; its package names the resource bundle of the messaging loggers,
 * zero.messaging.connection.messages.
 */
public class MessagingTransport {
}
