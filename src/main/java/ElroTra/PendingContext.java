package ElroTra;

/**
 * The context a pending state is taken in: the value current at the time.
 */
class PendingContext {

    /**
     * Contains the value being worked on.
     */
    Object currentValue;
}
