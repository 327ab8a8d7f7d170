package ElroTra;

/** The DelegatingListener's listener: the same events as MetadataCallbacks. */
public interface MetadataListener extends MetadataCallbacks {
}
