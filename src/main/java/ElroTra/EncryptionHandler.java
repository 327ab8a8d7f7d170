package ElroTra;

/** The events an EncryptionAdapter passes on to its user: the engine's own events. */
public interface EncryptionHandler extends EncryptionEvents {
}
