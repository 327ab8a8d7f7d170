package ElroTra;

/** The algorithm lists of an SSH session, each comma-separated. */
public interface SshConfig {
	void setCompressionAlgorithms(String algorithms);

	void setCipherAlgorithms(String algorithms);

	void setHostKeyAlgorithms(String algorithms);
}
