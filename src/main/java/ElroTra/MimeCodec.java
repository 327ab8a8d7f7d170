/*
 * Encodes and decodes text for mail headers and bodies. A primary charset is used to read bytes
 * and a secondary one to write them. encodeWords walks the source, groups characters into runs by
 * charset and hands each run to appendEncodedWords, which writes ASCII as it is and other runs as
 * base64 encoded words. appendEncodedBytes appends every piece and folds lines that grow too long.
 * decodeWords reverses this, then decodes escape-delimited ISO-2022-JP runs, and setMode fills the
 * charset fields from the default locale unless the caller opts out.
 */
package ElroTra;

import java.util.Locale;
import java.util.Vector;

class MimeCodec extends CharsetCodec {
    private static Vector charsetNames = new Vector<>();
    static {
        charsetNames.addElement("");
        charsetNames.addElement("US-ASCII");
    }

    private String primaryCharset;
    private String secondaryCharset;
    /**
     * 0 is the plain mode and 1 the Japanese one; setMode turns any other value into 0.
     */
    private int mode;
    private Vector charsets = new Vector<>();

    public MimeCodec(boolean detectLocale) {
        // Only a Japan or Japanese default locale selects mode 1; with detectLocale false setMode
        // is not called, so mode stays 0 and both charset fields stay null.
        if (detectLocale) {
            Locale locale = Locale.getDefault();
            if (!(locale.equals(Locale.JAPAN) ||
                locale.equals(Locale.JAPANESE))) {
                setMode(0);
            } else {
                setMode(1);
            }
        }
    }

    public MimeCodec() {
        this(true);
    }

    void setMode(int m) {
        mode = (m >= 0 && m < 2) ? m : 0;
        // A fresh list replaces the old one each time, so calling setMode again never piles up
        // entries.
        charsets = new Vector<>();
        switch (mode) {
            case 0:
                primaryCharset = null;
                secondaryCharset = null;
                charsets.addElement("");
                charsets.addElement("US-ASCII");
                break;
            case 1:
                secondaryCharset = "ISO-2022-JP";
                // An empty primary rather than null lets parseCharsetParameter read a charset from
                // a content type in this mode.
                primaryCharset = "";
                charsets.addElement("");
                charsets.addElement("US-ASCII");
                charsets.addElement("ISO-2022-JP");
                break;
        }
    }
    int getMode()         { return mode; }
    /**
     * Re-applying the current mode resets both charsets and the list to that mode's defaults.
     */
    void refreshMode()    { setMode(mode); }

    // Methods for setting and getting charsets
    String getCharset() {
        // Joins the two as primary/secondary when they differ, e.g. UTF-8 and ISO-2022-JP give
        // UTF-8/ISO-2022-JP, an empty primary gives just ISO-2022-JP, and equal values give a
        // single name.
        String charset = primaryCharset == null ? "" : primaryCharset;
        if (secondaryCharset != null &&
            secondaryCharset.length() > 0 &&
            !charset.equals(secondaryCharset)) {
            if (charset.length() > 0) {
                charset += "/";
            }
            charset += secondaryCharset;
        }
        return charset;
    }

    void setCharset(String charset) {
        if (charset == null) {
            charset = "";
        }
        // Reverses getCharset: A/B sets primary A and secondary B, while a name with no slash goes
        // into both fields.
        int ix = charset.indexOf("/");
        primaryCharset = ix == -1 ? charset : charset.substring(0, ix);
        secondaryCharset = ix == -1 ? charset : charset.substring(ix + 1);
    }

    String getPrimaryCharset() {
        return primaryCharset == null ? "" : primaryCharset;
    }

    void setPrimaryCharset(String charset) { primaryCharset = charset; }
    void setSecondaryCharset(String charset) {
        secondaryCharset = charset == null ? "" : charset;
    }
    String getSecondaryCharset() {
        return secondaryCharset == null ? "" : secondaryCharset;
    }

    // Methods for encoding MIME headers and text strings
    private static String charsetForChar(char ch) {
        // non-ASCII characters are encoded as UTF-8
        return (ch & 0xff80) != 0 ? "UTF-8" : ""; 
    }

    String encodeHeader(String text, int lineLength) throws ProcessingException {
        // With an empty default charset, each non-ASCII run is encoded as UTF-8.
        return encodeWords("", text, lineLength, "");
    }

    String encodeText(String prefix, String text, int lineLength)
        throws ProcessingException {
        // The secondary charset becomes the default, so once a run leaves plain ASCII the
        // following text is encoded in it.
        return encodeWords(prefix, text, lineLength,
            secondaryCharset == null ? "" : secondaryCharset);
    }

    // Appends the bytes to the text. When the line grows past the maximum
    // length, it is folded at the last separator, unless only blanks lie
    // between that separator and a preceding line break. Returns the length
    // of the current line.
    private static int appendEncodedBytes(ByteArrayBuilder text, byte[] bytes,
        int currentLineLength, int maxLineLength) {
        text.append(bytes);
        int newLineLength = currentLineLength + bytes.length;
        if (newLineLength <= maxLineLength) {
            return newLineLength;
        }

        // The fold point is the later of the two separators anywhere in the buffer.
        int foldPoint = Math.max(text.lastIndexOf(SEPARATOR),
            text.lastIndexOf(ALT_SEPARATOR));
        if (foldPoint == -1) {
            return newLineLength; // nowhere to fold
        }
        // Walks back over blanks and tabs before the separator; reaching CR or LF first means the
        // separator only follows a line break, so the line is not folded. The walk stops above
        // index 0.
        for (int ix = foldPoint - 1; ix > 0; ix--) {
            byte b = text.byteAt(ix);
            if (b == 0xa || b == 0xd) {
                return newLineLength; // do not fold the line
            }
            if (b != 0x9 && b != 0x20) {
                break;
            }
        }
        byte[] extra = text.bytesFrom(foldPoint);
        // The tail from the separator is cut off and re-added after a line break, so it starts the
        // new line and its length becomes the returned line length. Example: with a limit of 10, a
        // line of 8 plus 5 bytes gives 13, and if the last separator sits 4 bytes from the end,
        // the new line is 4 long.
        text.truncate(foldPoint).append(LINE_BREAK).append(extra);
        return extra.length;
    }

    /**
     * Writes one run of the source after the text already built. ASCII runs are appended lexeme by
     * lexeme, so folding can happen at each blank. Other runs are split into chunks, each base64
     * encoded and wrapped as an encoded word of the run's charset. priorCharset is the charset of
     * the run written before this one, and any failure while encoding a chunk surfaces as a
     * ProcessingException naming the charset.
     */
    private static void
        appendEncodedWords(ByteArrayBuilder text,
        String source,
        String sourceCharset,
        String priorCharset,
        int lineLength) throws ProcessingException {
        // The +2 steps past the last line break; with no break, lastIndexOf gives -1 and width 1,
        // which is reset to 0, so len is the current line's length.
        int width = text.lastIndexOf(LINE_BREAK) + 2;
        if (width == 1) {
            width = 0; // for the first line
        }

        int len = text.length() - width;
        if (sourceCharset.equals("") ||
            sourceCharset.equals("US-ASCII")) {
            StringBuffer lexeme = new StringBuffer();
            for (int ix = 0; ix < source.length(); ix++) {
                char ch = source.charAt(ix);
                if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
                    len = appendEncodedBytes(text, rawBytes(lexeme.toString()),
                         len, lineLength);
                    // The blank starts the next lexeme, so each appended piece begins with its
                    // separator and can be folded there.
                    lexeme = new StringBuffer(ch + "");
                }
                else {
                    lexeme.append(ch);
                }
            }
            appendEncodedBytes(text, rawBytes(lexeme.toString()), len, lineLength);
        }
        else {
            ByteArrayBuilder construct = new ByteArrayBuilder();
            int startIx = 0;
            // After plain text, a leading blank or tab is written raw outside the encoded word;
            // after another encoded run, the chunk instead starts with SEPARATOR.
            if (priorCharset.equals("")) {
                char ch = source.charAt(startIx);
                if (ch == ' ' || ch == '\t') {
                    startIx++;
                    len = appendEncodedBytes(text, new byte[] { (byte) ch },
                         len, lineLength);
                }
            }
            else {
                construct.reset(SEPARATOR);
            }

            byte[] wordStart = rawBytes("=?" + sourceCharset + "?B?");
            byte[] wordEnd = rawBytes("?=");

            // Room for payload on a line after 4 bytes and the word's wrapper. Example: lineLength
            // 76 and charset UTF-8 give a 10-byte start and a 2-byte end, so (76 - 4 - 12) * 3 / 4
            // = 45.
            int blockSize = (lineLength - 4 - (wordStart.length + wordEnd.length))
                * 3 / 4;

            while (startIx < source.length()) {
                try {
                    // Room left on the current line; below 16, the measure is retaken from the
                    // last separator, since the chunk may be folded there.
                    int charsRemaining = blockSize - len;
                    if (charsRemaining < 16) {
                        int foldIx = Math.max(text.lastIndexOf(SEPARATOR),
                            text.lastIndexOf(ALT_SEPARATOR));
                        charsRemaining = blockSize - (text.length() - foldIx);
                    }
                    if (charsRemaining < 16) {
                        // still too little room: use a whole block
                        charsRemaining = blockSize - 1;
                    }

                    // Example: with 45 bytes of room, 45 * 3 / 4 = 33 and 33 / 2 = 16 characters;
                    // when more text follows, 2 are held back, giving 14, and one more if the last
                    // is a high surrogate.
                    int endIx = startIx + (charsRemaining * 3/ 4) / 2;
                    if (endIx > source.length()) {
                        endIx = source.length();
                    }
                    else {
                        endIx -= 2;
                        if (Character.isHighSurrogate(source.charAt(endIx - 1))) {
                            endIx--; // keep a surrogate pair in one word
                        }
                    }
                    byte[] encoded = encodeBase64(
                        encode(source.substring(startIx, endIx), sourceCharset),
                        false);
                    construct.appendRange(wordStart, 0, wordStart.length);
                    construct.appendRange(encoded, 0, encoded.length);
                    construct.appendRange(wordEnd, 0, wordEnd.length);
                    // Every word but the last is followed by a line break, so a long run comes out
                    // as one encoded word per line.
                    if (endIx < source.length()) {
                        construct.appendRange(LINE_BREAK, 0, LINE_BREAK.length);
                    }

                    // blockSize, not lineLength, is the folding limit here, and the returned
                    // length feeds the room check of the next chunk.
                    len = appendEncodedBytes(text, construct.toByteArray(),
                        len, blockSize);
                    startIx = endIx;
                    construct.reset(SEPARATOR);
                }
                catch (Exception ex) {
                    throw new ProcessingException("Cannot encode in " + sourceCharset, ex);
                }
            }
        }
    }


    // Splits the source into runs by charset and appends each run encoded.
    public static String encodeWords(String prefix, String source,
        int lineLength, String defaultCharset) throws ProcessingException {
        // State for the walk: word is the current word with its leading blank, and embeddedText
        // holds the words of the current run not yet written. lastCharset is the charset of the
        // current word, priorCharset that of the current run, and precedingCharset that of the run
        // before it.
        ByteArrayBuilder text = new ByteArrayBuilder();

        text.appendText(prefix);

        String embeddedText = "";
        String word = "";
        String lastCharset = "";
        String priorCharset = "";
        String precedingCharset = "";
        for (int ix = 0; ix < source.length(); ix++) {
            char ch = source.charAt(ix);
            if (ch == '\r' || ch == '\n') {
                // Line breaks in the source are treated as blanks, so they become word boundaries.
                ch = ' ';
            }
            if (ch == ' ' || ch == '\t') {
                embeddedText += word;
                word = ch + "";
                lastCharset = "";
            }
            else if (ch == '"') {
                // An unescaped quote writes out the pending run, then the quote itself as plain
                // text, and resets all charsets, so the text on each side of it is grouped
                // separately; a quote after a backslash stays in the word.
                if (!word.endsWith("\\")) {
                    String lexeme = embeddedText + word;
                    if (lexeme.length() > 0) {
                        appendEncodedWords(text, lexeme,
                            priorCharset, precedingCharset, lineLength);
                    }
                    embeddedText = "";
                    appendEncodedWords(text, "\"", "", priorCharset,
                        lineLength);
                    precedingCharset = "";
                    priorCharset = "";
                    lastCharset = "";
                    word = "";
                }
                else {
                    word += ch;
                }
            }
            else {
                // Characters with any bit above 0x7F set map to UTF-8, and all others to the empty
                // plain charset.
                String charset = charsetForChar(ch);
                if (!charset.equals(lastCharset))  {
                    if (charset.equals(priorCharset)) {
                        lastCharset = charset;
                    }
                    else if (!priorCharset.equals(defaultCharset) &&
                        defaultCharset.length() > 0) {
                        // With a default charset, the first change away from the run's charset
                        // writes out what came before and switches the run to the default, which
                        // then holds until a quote resets it.
                        if (embeddedText.length() > 0) {
                            appendEncodedWords(text, embeddedText,
                                priorCharset, precedingCharset, lineLength);
                        }
                        embeddedText = "";
                        precedingCharset = priorCharset;
                        priorCharset = lastCharset = defaultCharset;
                    }
                    else if (!charset.equals("") &&
                    defaultCharset.length() == 0) {
                        // With no default, a non-ASCII character starts a new run in its own
                        // charset, and an ASCII character after it stays in that run. Example: for
                        // "ab cdé", reaching é writes "ab" as plain text, and " cdé" ends as a
                        // UTF-8 run whose blank is written raw before the encoded word.
                        if (embeddedText.length() > 0) {
                            appendEncodedWords(text, embeddedText,
                                priorCharset, precedingCharset, lineLength);
                        }
                        embeddedText = "";
                        precedingCharset = priorCharset;
                        priorCharset = lastCharset = charset;
                    }
                }
                // The current word joins the new run, since only embeddedText was written out.
                word += ch;
            }
        }
        // Writes whatever remains, including the last word, in the current run's charset.
        appendEncodedWords(text, embeddedText + word,
            priorCharset, precedingCharset, lineLength);
        return rawString(text.toByteArray());
    }

    String decodeHeader(String header) {
        return decodeWords(header);
    }

    public static String decodeWords(String text) {
        String result = "";
        int index = 0;
        // One decoder is reused for every encoded word.
        ContentDecoder decoder = new ContentDecoder(null, new Object());

        while (true) {
            int start = text.indexOf("=?", index);
            if (start == -1) {
                break;
            }
            // A start marker with no later ?= ends the scan, and the rest is copied as it is.
            start += 2;
            if (text.indexOf("?=", start) == -1) {
                break;
            }
            // At index 0 the text before the first word is kept even when blank; after that, a
            // blank gap between words is dropped so adjacent words join. Example: "x =?a?B?p?=
            // =?a?B?q?= y" keeps "x ", drops the blank between the words and keeps " y".
            String before = text.substring(index, start - 2);
            // blanks between two encoded words are dropped
            result += index > 0 && before.trim().length() == 0 ? "" : before;

            int keyIx = text.indexOf("?", start);
            if (keyIx == -1) {
                break;
            }
            String charset = text.substring(start, keyIx);
            keyIx++;

            int dataIx = text.indexOf("?", keyIx);
            if (dataIx == -1) {
                // A word with no third ? or no closing ?= is left undecoded: index goes back to
                // its =? so the tail is copied as it is after the loop.
                index = start - 2;
                break;
            }
            String encodingKey = text.substring(keyIx, dataIx);
            dataIx++;
            index = text.indexOf("?=", dataIx);
            if (index == -1) {
                index = start - 2;
                break;
            }
            String encodedText = text.substring(dataIx, index);
            try {
                // The key b (in either case) selects 1, base64; any other key is taken as 2, where
                // underscores stand for spaces.
                int encoding = encodingKey.equalsIgnoreCase("b") ? 1 : 2;
                if (encoding == 2) {
                    encodedText = encodedText.replace('_', ' ');
                }
                decoder.setInput(rawBytes(encodedText));
                decoder.setEncoding(encoding);
                decoder.decode(1);
                result += decode(decoder.getOutput(), charset);
            }
            catch (Exception ex) {
                // A word that fails to decode is copied together with its markers.
                result += text.substring(start - 2, index + 2); // kept as it is
            }
            // continue after "?="
            index += 2;
        }
        result += text.substring(index);

        String decoded = "";
        index = 0;
        while (true) {
            // Each run opened by one of the two escape sequences is decoded as ISO-2022-JP up to
            // and including its closing escape.
            int start = result.indexOf("\u001b$@", index);
            if (start == -1) {
                start = result.indexOf("\u001b$B", index);
            }
            if (start == -1) {
                break;
            }
            decoded += result.substring(index, start);
            index = result.indexOf("\u001b(B", start);
            if (index == -1) {
                index = result.indexOf("\u001b(J", start);
            }
            // without a closing escape the run goes to the end
            index = index == -1 ? result.length() : index + 3;
            try {
                String escaped = result.substring(start, index);
                decoded += decode(rawBytes(escaped), "ISO-2022-JP");
            }
            catch (Exception ex) {
            }
        }
        // Copies the text after the last run; index equals the length when a run reached the end.
        if (index >= 0 && index < result.length()) {
            decoded += result.substring(index);
        }

        // Leading and trailing blanks are trimmed from the whole result.
        return decoded.trim();
    }

    String decodeBytes(byte[] bytes, int offset, int end) throws ProcessingException {
        // A non-empty primary charset decodes the range; null or empty falls back to the default
        // decoding.
        return primaryCharset != null && primaryCharset.length() > 0 ?
            decodeRange(bytes, offset, end, primaryCharset) :
            decodeRangeDefault(bytes, offset, end);
    }

    String toText(byte[] bytes) throws ProcessingException {
        return primaryCharset != null && primaryCharset.length() > 0 ?
            decode(bytes, primaryCharset) :
            decodeDefault(bytes);
    }

    // Methods for converting between bytes and text
    byte[] toBytes(String text) throws ProcessingException {
        // Writing uses the secondary charset, or the default encoding when it is null or empty.
        return secondaryCharset != null && secondaryCharset.length() > 0 ?
            encode(text, secondaryCharset) :
            encodeDefault(text);
    }

    // Reads the charset parameter of a content type into the primary charset.
    void parseCharsetParameter(String contentType) {
        // Does nothing while the primary charset is null, as in mode 0 or with locale detection
        // off.
        if (primaryCharset == null) {
            return;
        }
        // Example: text/plain; charset="UTF-8"; format=flowed yields UTF-8. The value runs from
        // the = to the next ; or the end, is trimmed, and loses one leading and one trailing
        // quote.
        int ix = contentType.toLowerCase().indexOf("charset");
        if (ix == -1) {
            return;
        }
        ix = contentType.indexOf("=", ix);
        if (ix == -1) {
            return;
        }
        ix++;
        int end = contentType.indexOf(";", ix);
        primaryCharset = end == -1 ? contentType.substring(ix) :
            contentType.substring(ix, end);
        primaryCharset = primaryCharset.trim();
        if (primaryCharset.startsWith("\"") ||
            primaryCharset.startsWith("'")) {
            primaryCharset = primaryCharset.substring(1);
        }
        if (primaryCharset.endsWith("\"") ||
            primaryCharset.endsWith("'")) {
            primaryCharset = primaryCharset.substring(0,
                primaryCharset.length() - 1);
        }
    }
    
    // Doubles every "." that begins a line.
    static ByteArrayBuilder stuffDots(ByteArrayBuilder text) {
        int offset = 0;
        byte[] linePrefix = rawBytes(".");
        byte[] addPrefix = rawBytes("\n.");
        ByteArrayBuilder folding = new ByteArrayBuilder();
        // A dot at the very start has no newline before it, so it is handled before the loop.
        if (text.indexOf(linePrefix) == 0) {
            folding.append(linePrefix).append(linePrefix);
            offset = 1;
        }
        int index;
        while ((index = text.indexOfFrom(addPrefix, offset)) >= 0) {
            // Each newline followed by a dot is copied with an extra dot, so a, newline, .b
            // becomes a, newline, ..b; the search resumes after it.
            folding.append(text.slice(offset, index)).append(addPrefix).append(linePrefix);
            offset = index + 2;
        }
        return folding.append(text.slice(offset, text.length()));
    }
}
