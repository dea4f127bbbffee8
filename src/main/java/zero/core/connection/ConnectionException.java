package zero.core.connection;

/**
 * Thrown when a connection configuration cannot be found, read or used.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message. No cause can be attached through this class.
     */
    public ConnectionException(String message) {
        super(message);
    }

}
