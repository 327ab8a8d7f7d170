package ElroTra;

/**
 * Records one call, its kind and its arguments, for later use.
 */
class PendingState {

    /**
     * Contains the context this state belongs to.
     */
    private PendingContext owner;

    /**
     * Contains the value taken from the owner on creation.
     */
    private Object value;

    /**
     * Contains the kind of the recorded call; 0 while nothing is recorded.
     */
    private int state;

    /**
     * Contains the first string parameter.
     */
    private String first;

    /**
     * Contains the second string parameter.
     */
    private String second;

    /**
     * Contains the third string parameter.
     */
    private String third;

    /**
     * Contains the array of integer offsets.
     */
    private int[] offsets;

    /**
     * Contains the first numeric integer parameter.
     */
    private int start;

    /**
     * Contains the second numeric integer parameter.
     */
    private int end;

    /**
     * Contains the recorded code.
     */
    private int code;

    /**
     * Contains the recorded message.
     */
    private String message;

    /**
     * Creates a new pending state for the given context.
     *
     * @param owner the context for which the state is scoped
     */
    PendingState(PendingContext owner) {
        this.owner = owner;
        // Takes the owner's currentValue once, at construction. Later changes to the owner's field
        // are not seen here.
        this.value = owner.currentValue;
    }

    /**
     * Records three strings and an array of offsets (kind 1).
     *
     * @param first the first string
     * @param second the second string
     * @param third the third string
     * @param offsets the offsets
     */
    void setArrays(String first, String second, String third, int[] offsets) {
        // Kinds are: 1 arrays, 2 range, 3 code, 4 second only, 5 triple. Fields a kind does not
        // set keep values from an earlier recording, so only state tells which fields are current.
        this.state = 1;
        this.first = first;
        this.second = second;
        this.third = third;
        this.offsets = offsets;
    }

    /**
     * Records three strings and a range (kind 2).
     *
     * @param first the first string
     * @param second the second string
     * @param third the third string
     * @param start the start numeric position
     * @param end the ending numeric position
     */
    void setRange(String first, String second, String third, int start, int end) {
        this.state = 2;
        this.first = first;
        this.second = second;
        this.third = third;
        this.start = start;
        this.end = end;
    }

    /**
     * Records a code and a message (kind 3).
     *
     * @param code the code
     * @param message the message
     */
    void setCode(int code, String message) {
        // Kind 3 leaves all string fields and offsets untouched.
        this.state = 3;
        this.code = code;
        this.message = message;
    }

    /**
     * Records the second string only (kind 4).
     *
     * @param second the second string
     */
    void setSecond(String second) {
        // Only second is replaced. first, third and the numeric fields keep their earlier values.
        this.state = 4;
        this.second = second;
    }

    /**
     * Records three strings (kind 5).
     *
     * @param first the first string
     * @param second the second string
     * @param third the third string
     */
    void setTriple(String first, String second, String third) {
        this.state = 5;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Tells whether nothing is recorded.
     *
     * @return true if nothing is recorded, false otherwise
     */
    boolean isIdle() {
        // Nothing here sets state back to 0, so after any recording this stays false.
        return state == 0;
    }
}
