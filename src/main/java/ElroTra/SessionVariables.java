/*
 * Holds a session's variables as a string map. The constructor fills it with default values, and
 * apply can later overwrite them in bulk.
 */
package ElroTra;

import java.util.Hashtable;
import java.util.Map;

// Session and server variables by lower-case name, with the values MySQL clients ask for at connect time.
class SessionVariables extends Hashtable<String, String> {
	/**
	 * Flat name and value pairs: each even slot is a name and the next odd slot is its value, so
	 * the length must stay even.
	 */
	private static final String[] DEFAULTS = {
		"version", "8.0.36-Examplesoft", "version_comment", "Examplesoft JDBC Driver for Amazon DynamoDB remoting daemon",
		"protocol_version", "10", "auto_increment_increment", "1", "autocommit", "1",
		"character_set_client", "utf8mb4", "character_set_connection", "utf8mb4", "character_set_results", "utf8mb4",
		"character_set_server", "utf8mb4", "character_set_database", "utf8mb4", "collation_server", "utf8mb4_general_ci",
		"collation_connection", "utf8mb4_general_ci", "collation_database", "utf8mb4_general_ci", "init_connect", "",
		"interactive_timeout", "28800", "wait_timeout", "28800", "net_write_timeout", "60", "license", "Commercial",
		"lower_case_table_names", "1", "max_allowed_packet", "67108864", "performance_schema", "0", "sql_mode", "",
		"system_time_zone", "UTC", "time_zone", "SYSTEM", "transaction_isolation", "READ-COMMITTED",
		"tx_isolation", "READ-COMMITTED", "transaction_read_only", "0", "tx_read_only", "0", "sql_auto_is_null", "0",
		"sql_select_limit", "18446744073709551615", "default_storage_engine", "DynamoDB"
	};

	SessionVariables() {
		// Steps two at a time; a table of odd length would throw ArrayIndexOutOfBoundsException on
		// its last name.
		for (int i = 0; i < DEFAULTS.length; i += 2)
			put(DEFAULTS[i], DEFAULTS[i + 1]);
	}

	public void apply(Map<String, String> settings) {
		// A setting wins over the default of the same name; as in any Hashtable, a null name or
		// value throws NullPointerException.
		putAll(settings);
	}
}
