package ElroTra;

import java.util.Hashtable;

/**
 * One set of AWS credentials: "AccessKey", "SecretKey", "SecurityToken"
 * and the "Region" they are used in.
 */
public class Credentials extends Hashtable<String, String> {
}
