package ElroTra;

/**
 Options handed to an ExtraCodec; no caller sets any yet.
 */
class CodecSettings {
}
