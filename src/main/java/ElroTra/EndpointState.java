package ElroTra;

/**
 * Base of the AMQP endpoint states (links).
 */
public abstract class EndpointState {
}
