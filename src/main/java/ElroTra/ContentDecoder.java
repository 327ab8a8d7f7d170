package ElroTra;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Decodes base64 (encoding 1) or quoted-printable (encoding 2) content.
 * It fires no events: the listener and owner are taken for the component's
 * shape only.
 */
class ContentDecoder {
    private byte[] input = new byte[0];
    private byte[] output = new byte[0];
    private int encoding = 1;

    public ContentDecoder(Object listener, Object owner) {
    }

    public void setInput(byte[] input) {
        this.input = input;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public byte[] getOutput() {
        return output;
    }

    /**
     * Decodes the whole input.
     * @param passes 1: the input is complete
     */
    public void decode(int passes) {
        // Any encoding other than 1 is read as quoted-printable.
        if (encoding == 1) {
            // The MIME decoder skips bytes outside the base64 alphabet, such as line breaks.
            output = Base64.getMimeDecoder().decode(input);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < input.length; i++) {
            // "=3D" writes the byte 0x3D; an '=' before CR or LF, or with fewer than two bytes
            // after it, writes nothing.
            if (input[i] == '=' && i + 2 < input.length && input[i + 1] != '\r' && input[i + 1] != '\n') {
                // A pair that is not hex throws NumberFormatException.
                out.write(Integer.parseInt(new String(input, i + 1, 2, java.nio.charset.StandardCharsets.ISO_8859_1), 16));
                i += 2;
            }
            else if (input[i] == '=') {
                // soft line break
                while (i + 1 < input.length && (input[i + 1] == '\r' || input[i + 1] == '\n')) {
                    i++;
                }
            }
            else {
                out.write(input[i]);
            }
        }
        output = out.toByteArray();
    }
}
