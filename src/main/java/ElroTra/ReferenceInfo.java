package ElroTra;

/**
 * A foreign key reference. DynamoDB tables have none.
 */
public class ReferenceInfo {
}
