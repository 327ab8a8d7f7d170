package ElroTra;

/**
 Options handed to an ExtraCodec; it defines none.
 */
class CodecSettings {
}
