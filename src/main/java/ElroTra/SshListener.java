package ElroTra;

/** The SshSessionWrapper's listener: the same events as SshEventListener. */
public interface SshListener extends SshEventListener {
}
