package ElroTra;

import java.util.Hashtable;

/**
 * Receives the properties read from a property list such as SSOProperties.
 */
public class PropertySink extends Hashtable<String, String> {
}
