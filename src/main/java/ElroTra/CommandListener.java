package ElroTra;

/** The EventForwarder's listener: the same events as CommandEvents. */
public interface CommandListener extends CommandEvents {
}
