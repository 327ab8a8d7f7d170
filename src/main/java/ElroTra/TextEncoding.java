package ElroTra;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class TextEncoding {
	public static final Charset DEFAULT = StandardCharsets.UTF_8;

	// The Java charset of a MySQL character set number (latin1 8, binary 63, ascii 11; utf8 otherwise).
	static Charset forId(int id) {
		if (id == 8 || id == 5 || id == 31 || id == 47 || id == 48 || id == 49)
			return StandardCharsets.ISO_8859_1;
		if (id == 11 || id == 65)
			return StandardCharsets.US_ASCII;
		return DEFAULT;
	}
}
