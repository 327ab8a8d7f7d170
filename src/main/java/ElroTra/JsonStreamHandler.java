/*
 * Turns a stream of JSON tokenizer events into rows of name/value pairs, where each name is the
 * path of keys and "[n]" indexes leading to the value. A stack of StackEntry records follows the
 * nesting; handleToken and handleEnd grow and shrink pathBuilder and record scalar values into
 * pairBuffer. A finished pair set goes as one row either to the RowWriter or to a PairConsumer.
 * With a root path set, only elements of that list produce rows, and pairs found outside it are
 * appended to each element's row. Capture mode serializes a whole subtree into one JSON text
 * value. Errors raised inside callbacks are stored and thrown by checkError on the next characters
 * or reset call. startParsing must be called before any input is fed.
 */
package ElroTra;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class JsonStreamHandler implements JsonInputHandler, JsonEventListener
{
    private final RowWriter writer;
    /**
     * Handed to the tokenizer as its Charset setting in configureParser.
     */
    private final String charset = "utf-8";
    /**
     * Current value path, for example a[0].b, built with the configurable separator; keys and
     * indexes are pushed and popped in strict nesting order.
     */
    private final StringBuilder pathBuilder;
    private final PairBuffer pairBuffer;
    // the item's pairs outside the root path (a child table's parent key), and its element rows
    private final PairBuffer parentPairs = new PairBuffer();
    private final Vector<PairBuffer> elementRows = new Vector<PairBuffer>();
    private final Stack<StackEntry> stack;
    private final StringBuilder valueBuilder;
    /**
     * Index of the current element in the innermost array; it is reset on '[' and restored from
     * the enclosing entry on ']'.
     */
    protected int arrayIndex;
    protected char separator;
    private PairConsumer pairConsumer;
    private PathListener pathListener;
    private JsonTokenizer parser;
    /**
     * A value of 0 or less turns off the element limit in isAtLimit; the default is -1.
     */
    private int arrayLimit;
    private boolean flatten;
    private Exception error;
    private String currentValue;
    private String rootPath;
    private boolean rootSet;
    private boolean inRoot;
    /**
     * When capturing is true, tokens are written as JSON text into valueBuilder until the stack
     * returns to captureDepth.
     */
    private boolean capturing;
    private int captureDepth;
    private String capturePath;
    /**
     * Set by setPathOverride; when true, captures are recorded under pathOverride and flushed as a
     * row as soon as they end.
     */
    private boolean useCurrentPath;
    private String pathOverride;
    /**
     * Maps dotted key paths outside the item stack to names under which their values are stored in
     * resultMap.
     */
    private Hashtable pathMap;
    private Hashtable resultMap;
    /**
     * Dotted path of names seen while the stack is empty; it always uses '.', not the configurable
     * separator.
     */
    private StringBuilder keyPath;
    /**
     * While true, recordPair drops pairs; it is recomputed from isAtLimit each time an element or
     * array ends.
     */
    boolean suppressOutput;
    
    public JsonStreamHandler(final RowWriter writer) throws DataException {
        this.pathBuilder = new StringBuilder();
        this.pairBuffer = new PairBuffer();
        this.stack = new Stack<StackEntry>();
        this.valueBuilder = new StringBuilder();
        this.arrayIndex = 0;
        this.separator = '.';
        this.pairConsumer = null;
        this.pathListener = null;
        this.arrayLimit = -1;
        this.flatten = true;
        this.error = null;
        this.currentValue = null;
        this.rootPath = null;
        this.rootSet = false;
        this.inRoot = false;
        this.capturing = false;
        this.captureDepth = 0;
        this.capturePath = null;
        this.useCurrentPath = false;
        this.pathOverride = null;
        this.pathMap = new Hashtable();
        this.resultMap = new Hashtable();
        this.keyPath = new StringBuilder();
        this.suppressOutput = false;
        this.writer = writer;
    }
    
    public void setPairConsumer(final PairConsumer pairConsumer) {
        this.pairConsumer = pairConsumer;
    }
    
    /**
     * Creates a new tokenizer that reports back to this handler; characters needs it, so this must
     * run first.
     */
    public void startParsing() {
        this.parser = new JsonTokenizer(this);
        this.configureParser();
        this.stack.clear();
    }
    
    public void setSeparator(final char separator) {
        this.separator = separator;
    }
    
    public void setColumnMappings(final Hashtable mappings) {
        this.pairBuffer.setMappings(mappings);
    }
    
    public void setFlatten(final boolean flatten) {
        this.flatten = flatten;
    }
    
    public void setArrayLimit(final int arrayLimit) {
        this.arrayLimit = arrayLimit;
    }
    
    public void setPathMap(final Hashtable pathMap) {
        this.pathMap = pathMap;
    }
    
    public Hashtable getResultMap() {
        return this.resultMap;
    }
    
    public void setPathListener(final PathListener pathListener) {
        this.pathListener = pathListener;
    }
    
    public void setPathOverride(final String pathOverride) {
        this.pathOverride = pathOverride;
        // An empty or null override leaves useCurrentPath unchanged.
        if (!ConfigUtils.isEmpty(pathOverride)) {
            this.useCurrentPath = true;
        }
    }
    
    /**
     * A null root path is ignored, so root mode can only be turned on, never off, through this
     * setter.
     */
    public void setRootPath(final String rootPath) {
        if (rootPath != null) {
            this.rootSet = true;
            this.rootPath = rootPath;
            // A ResultSink writer is given the root path with the separator appended, which is the
            // prefix of names inside the root.
            if (this.writer instanceof ResultSink) {
                ((ResultSink) this.writer).setRootPath(rootPath + this.separator);
            }
        }
    }
    
    public void characters(final char[] chars, final int offset, final int length) throws DataException {
        // An error stored by an earlier callback is thrown before more input is parsed.
        this.checkError();
        try {
            this.parser.input(chars, offset, length);
        }
        catch (Exception ex) {
            this.rethrowParseError(ex);
        }
    }
    
    /**
     * Drops the parse state and then throws any error stored during parsing; close relies on this
     * to report late failures.
     */
    public void reset() throws DataException {
        this.stack.clear();
        this.pairBuffer.clear();
        this.checkError();
    }
    
    private void configureParser() {
        this.parser.setValidate(false);
        this.parser.config("CacheContent=False");
        this.parser.config("TrackNameStackIndexes=True");
        this.parser.config("FireEndElementBeforeStackUpdate=True");
        this.parser.config("Charset=" + this.charset);
        this.parser.config("InputFormat=0");
        // With bracket events turned on, '{', '[', '}' and ']' arrive as names, which
        // Bracket.classify then tells apart.
        this.parser.config("FireEventsOnBrackets=True");
    }
    
    @Override
    public void handleCharacters(final char[] chars, final int offset, final int length) throws Exception {
        this.characters(chars, offset, length);
    }
    
    public void close() throws DataException {
        this.reset();
    }
    
    @Override
    public void onStartName(final String name) {
        // With an empty stack the handler is outside the item list: a name "Items" starts it by
        // pushing a type-7 entry, and all other non-bracket names only extend keyPath.
        if (this.stack.size() == 0) {
            if (name.equals("Items")) {
                this.stack.push(new StackEntry(-1, 7, 0));
            }
            if (!name.equals("{") && !name.equals("[")) {
                this.keyPath.append((this.keyPath.length() == 0) ? "" : ".").append(name);
            }
        }
        else {
            this.handleToken(name);
        }
    }
    
    @Override
    public void onValue(final String text) {
        if (this.error != null) {
            return;
        }
        try {
            // Null JSON values become Java null, strings are decoded, and numbers and other
            // literals are kept as the raw text.
            if (this.parser.getValueType() == JsonTypes.NULL) {
                this.currentValue = null;
            }
            else if (this.parser.getValueType() == JsonTypes.STRING) {
                this.currentValue = ConfigUtils.decode(text, true);
            }
            else {
                this.currentValue = text;
            }
        }
        catch (Exception error) {
            // Stored instead of thrown, because the tokenizer callback cannot throw; checkError
            // reports it later.
            this.error = error;
        }
    }
    
    @Override
    public void onEndName(final String name) {
        if (this.stack.size() > 0) {
            this.handleEnd(name);
        }
        else if (!name.equals("}") && !name.equals("]")) {
            // A matching key path copies the last value seen into resultMap under the mapped name.
            if (this.pathMap.containsKey(this.keyPath.toString())) {
                this.resultMap.put(this.pathMap.get(this.keyPath.toString()), this.currentValue);
            }
            // Removes the name and its dot; for example keyPath "a.b" ending "b" shrinks from
            // length 3 to 1, leaving "a".
            if (this.keyPath.length() == name.length()) {
                this.keyPath.setLength(0);
            }
            else {
                this.keyPath.setLength(this.keyPath.length() - name.length() - 1);
            }
        }
    }
    
    /**
     * Events that play no part in building pairs are ignored.
     */
    @Override
    public void onDocumentStart() {
    }
    
    @Override
    public void onEvent(final int type, final String text) {
    }
    
    @Override
    public void onNumber(final String text) {
    }
    
    @Override
    public void onComment(final String text) {
    }
    
    @Override
    public void onDocumentEnd() {
    }
    
    /**
     * Handles a start token while inside the item stack: an opening brace may begin a capture or
     * enter the root list, an opening bracket starts index counting, and a name pushes either a
     * key entry (under a type-7 or marker-6 entry) or a type-6 entry whose marker is parsed from
     * the token.
     */
    private void handleToken(final String token) {
        final int bracket = Bracket.classify(token);
        final int type = this.stack.peek().getType();
        final int marker = this.stack.peek().getMarker();
        if (bracket == 0) {
            // A capture begins at most once at a time, and in root mode only inside the root list.
            if ((this.useCurrentPath && type == 7 || !this.flatten && marker == 6 && this.stack.get(this.stack.size() - 2).getMarker() != 0) && !this.capturing && (!this.rootSet || this.inRoot)) {
                this.beginCapture();
            }
            if (marker == 0) {
                // Reaching an element whose path equals the root path exactly enters root mode;
                // pairs gathered before it are discarded.
                if (this.rootSet && !this.inRoot && this.pathBuilder.length() == this.rootPath.length() && this.pathBuilder.toString().equals(this.rootPath)) {
                    this.pairBuffer.clear();
                    this.inRoot = true;
                }
                this.pushIndex();
            }
        }
        else if (bracket == 2) {
            this.arrayIndex = 0;
            // An array under an entry with marker 0, 1, 3 or 4 is captured whole when the limit
            // test matches, for example whenever flatten is on and arrayLimit is 0.
            if ((marker == 0 || marker == 1 || marker == 3 || marker == 4) && ((!this.flatten && this.arrayIndex == this.arrayLimit) || (this.flatten && this.arrayLimit == 0)) && !this.capturing && (!this.rootSet || this.inRoot)) {
                this.beginCapture();
            }
        }
        else if (type == 7 || marker == 6) {
            this.stack.push(new StackEntry(-1, 4, 0));
            this.pushKey(ConfigUtils.unquote(token));
        }
        else if (type == 4 || type == 6) {
            // The current arrayIndex is saved in the entry, so that ']' can restore the enclosing
            // array's position.
            this.stack.push(new StackEntry(DynamoTypeParser.parse(token), 6, this.arrayIndex));
        }
        // Tokens for which shouldCapture returns true (key entries, marker-0 tokens parsing to 6,
        // and marker-6 entries directly under a marker-0 entry) are left out of the captured text;
        // all others are appended.
        if (this.capturing && !this.shouldCapture(type, marker, token, bracket)) {
            if (this.valueBuilder.length() > 0) {
                final char last = this.valueBuilder.charAt(this.valueBuilder.length() - 1);
                // A comma is needed after a closed object or array, or between members of a type-6
                // or type-7 entry when the last character is not an opener or a colon.
                if (last == '}' || last == ']' || ((type == 6 || type == 7) && last != '{' && last != '[' && last != ':')) {
                    this.valueBuilder.append(",");
                }
            }
            if (bracket == -1) {
                // A bracket value of -1 means the token is a name, so it is written as a quoted
                // key followed by a colon.
                this.valueBuilder.append("\"").append(token).append("\":");
            }
            else {
                this.valueBuilder.append(token);
            }
        }
    }
    
    /**
     * Handles an end token inside the item stack: closes elements, arrays, capture spans, typed
     * values and keys, popping stack entries and path parts in the reverse order they were pushed.
     */
    private void handleEnd(final String token) {
        final int bracket = Bracket.classify(token);
        final int type = this.stack.peek().getType();
        final int marker = this.stack.peek().getMarker();
        if (bracket == 1) {
            // The end of an element directly in the root list: its index is recorded as an
            // "_index" pair and its pairs are set aside as one element row. For example, with root
            // path "Items" and index 3 the path is "Items[3]", length 5 + 3, and the pair is named
            // "Items._index" with value "3".
            if (marker == 0 && this.rootSet && this.inRoot && this.pathBuilder.length() == this.rootPath.length() + this.indexLength(this.arrayIndex)) {
                this.pushKey("_index");
                this.recordPair(this.pathBuilder.toString(), this.arrayIndex + "");
                this.popKey("_index");
                this.elementRows.add(this.pairBuffer.copy());
                this.pairBuffer.clear();
            }
            if (this.stack.peek().getType() == 7) {
                // Outside root mode and path override mode, the whole item is written as a single
                // row here.
                if (!this.useCurrentPath && !this.rootSet) {
                    this.flushPairs();
                }
                // In root mode, pairs left in the buffer at this point are discarded; only element
                // rows are written.
                this.pairBuffer.clear();
                // the element rows get the item's pairs, wherever they were in it
                for (final PairBuffer row : this.elementRows) {
                    this.pairBuffer.addAll(row);
                    this.pairBuffer.addAll(this.parentPairs);
                    this.flushPairs();
                }
                this.elementRows.clear();
                this.parentPairs.clear();
            }
            // The index is popped before it is advanced, because popIndex works out the length to
            // remove from the current index.
            if (marker == 0) {
                this.popIndex();
                ++this.arrayIndex;
                // a child table's rows, the root list's elements, have no limit
                this.suppressOutput = this.isAtLimit() && !(this.inRoot && this.pathBuilder.length() == this.rootPath.length());
            }
            if (this.capturing && !this.shouldCapture(type, marker, token, bracket)) {
                this.valueBuilder.append(token);
            }
            if ((this.useCurrentPath && type == 7) || marker == 6) {
                // The capture ends when the stack is back at the depth where it began; the
                // collected JSON is recorded as one value under the capture path.
                if (this.captureDepth == this.stack.size()) {
                    this.recordPair(this.capturePath, this.valueBuilder.toString());
                    this.capturing = false;
                    this.valueBuilder.setLength(0);
                    this.captureDepth = 0;
                    this.capturePath = null;
                    if (this.useCurrentPath) {
                        this.flushPairs();
                    }
                }
            }
        }
        else if (bracket == 3) {
            // Closing the root list's own array leaves root mode.
            if (this.rootSet && this.inRoot && this.pathBuilder.toString().startsWith(this.rootPath) && this.pathBuilder.length() == this.rootPath.length()) {
                this.inRoot = false;
            }
            this.arrayIndex = this.stack.peek().getStartIndex();
            // Inside the root list, the limit is not applied while no nested index follows the
            // root path.
            this.suppressOutput = this.isAtLimit() && !(this.inRoot && this.pathBuilder.indexOf("[", this.rootPath.length() + 1) < 0);
            if (this.capturing) {
                if (!this.shouldCapture(type, marker, token, bracket)) {
                    this.valueBuilder.append(token);
                }
                if (this.captureDepth == this.stack.size()) {
                    this.recordPair(this.capturePath, this.valueBuilder.toString());
                    this.capturing = false;
                    this.valueBuilder.setLength(0);
                    this.captureDepth = 0;
                    this.capturePath = null;
                }
            }
            // Only the type-7 entry is popped at its closing bracket; other entries are popped
            // when their name ends.
            if (type == 7) {
                this.stack.pop();
            }
        }
        else if (type == 6) {
            if (marker == 1 || marker == 3 || marker == 4) {
                // For entries with marker 1, 3 or 4, an empty end token closes one element of the
                // value list: it is recorded under its indexed path and the index is advanced,
                // while a non-empty token ends the typed entry itself.
                if (token.equals("")) {
                    this.pushIndex();
                    if (!this.capturing) {
                        this.recordPair(this.pathBuilder.toString(), this.currentValue);
                    }
                    this.popIndex();
                    ++this.arrayIndex;
                    this.suppressOutput = this.isAtLimit();
                    if (this.capturing) {
                        // Every list element after the first is preceded by a comma in the
                        // captured text.
                        if (this.arrayIndex > 1) {
                            this.valueBuilder.append(",");
                        }
                        this.appendValue(marker);
                    }
                }
                else {
                    this.stack.pop();
                }
            }
            else {
                // Entries with marker 0 or 6 hold nested content rather than a scalar, so only
                // other markers record a value.
                if (marker != 0 && marker != 6) {
                    // For marker 9, a value of "true" is stored as null.
                    if (marker == 9 && this.currentValue.equalsIgnoreCase("true")) {
                        this.currentValue = null;
                    }
                    if (!this.capturing) {
                        this.recordPair(this.pathBuilder.toString(), this.currentValue);
                    }
                    if (this.capturing) {
                        this.appendValue(DynamoTypeParser.parse(token));
                    }
                }
                this.stack.pop();
            }
        }
        else if (type == 4) {
            // The token must match the last key pushed, because popKey removes that key's length
            // from the path.
            this.popKey(ConfigUtils.unquote(token));
            this.stack.pop();
        }
    }
    
    /**
     * The current stack size is saved so that the capture ends only when the matching close brings
     * the stack back to it.
     */
    private void beginCapture() {
        this.captureDepth = this.stack.size();
        this.capturing = true;
        if (this.useCurrentPath) {
            this.capturePath = this.pathOverride;
        }
        else {
            this.capturePath = this.pathBuilder.toString();
        }
    }
    
    /**
     * Writes the current value as JSON: null as the literal null, an empty string as "", and any
     * other value encoded, quoted unless the marker is 8 or 3.
     */
    private void appendValue(final int marker) {
        if (this.currentValue == null) {
            this.valueBuilder.append("null");
        }
        else if (this.currentValue.length() == 0) {
            this.valueBuilder.append("\"\"");
        }
        else {
            final boolean quote = marker != 8 && marker != 3;
            this.valueBuilder.append(ConfigUtils.encode(this.currentValue, quote));
        }
    }
    
    public void pushKey(final String key) {
        this.pathBuilder.append((this.pathBuilder.length() == 0) ? key : (this.separator + key));
        if (this.pathListener != null) {
            this.pathListener.keyPushed(key);
        }
    }
    
    public void pushIndex() {
        // Indexes are added to the path only outside root mode or inside the root list, so parent
        // paths in root mode carry no indexes.
        if (!this.rootSet || this.inRoot) {
            this.pathBuilder.append('[').append(this.arrayIndex).append(']');
            if (this.pathListener != null) {
                this.pathListener.indexPushed(this.arrayIndex);
            }
        }
    }
    
    public void popIndex() {
        if (!this.rootSet || this.inRoot) {
            // Removes '[', ']' and the digits of arrayIndex; for example index 12 removes 4
            // characters, so arrayIndex must still hold the pushed value.
            this.pathBuilder.setLength(this.pathBuilder.length() - 2 - ("" + this.arrayIndex).length());
            if (this.pathListener != null) {
                this.pathListener.indexPopped(this.arrayIndex);
            }
        }
    }
    
    public void popKey(final String key) {
        // A path made of the key alone is emptied; otherwise the key and the separator before it
        // are removed.
        if (this.pathBuilder.length() == key.length()) {
            this.pathBuilder.setLength(0);
        }
        else {
            this.pathBuilder.setLength(this.pathBuilder.length() - 1 - key.length());
        }
        if (this.pathListener != null) {
            this.pathListener.keyPopped(key);
        }
    }
    
    /**
     * Records one pair, named by its path with the root list's element index removed. Pairs go to
     * the row buffer outside root mode or inside the root list, to parentPairs in root mode when
     * outside the list, and nowhere while suppressOutput is set. The type stored is the top
     * entry's marker.
     */
    public void recordPair(final String path, final String value) {
        String name = path;
        if (this.inRoot) {
            // strip the "[n]" index that follows the root path
            final int end = path.indexOf(']', this.rootPath.length()) + 1;
            // For example, "Items[3]" becomes "Items" and "Items[3].Name" becomes "Items.Name".
            if (path.length() == end) {
                name = path.substring(0, this.rootPath.length());
            }
            else {
                name = this.rootPath + path.substring(end);
            }
        }
        if ((!this.rootSet || this.inRoot) && !this.suppressOutput) {
            this.pairBuffer.addName(name);
            this.pairBuffer.addValue(value);
            this.pairBuffer.addType(this.stack.peek().getMarker());
            if (this.pathListener != null) {
                this.pathListener.valueFound(name, value, this.stack.peek().getMarker());
            }
        }
        else if (this.rootSet && !this.suppressOutput) {
            this.parentPairs.addName(name);
            this.parentPairs.addValue(value);
            this.parentPairs.addType(this.stack.peek().getMarker());
        }
    }
    
    /**
     * Returns true for tokens that are left out of captured JSON text; see handleToken and
     * handleEnd for its callers.
     */
    private boolean shouldCapture(final int type, final int marker, final String token, final int bracket) {
        return type == 4 || (marker == 0 && DynamoTypeParser.parse(token) == 6) || (marker == 6 && this.stack.get(this.stack.size() - 2).getMarker() == 0);
    }
    
    /**
     * Writes the buffered pairs as one row, through the writer's current row when no consumer is
     * set or to the consumer otherwise. A DataException is stored for checkError, and the buffer
     * is cleared even when writing failed.
     */
    private void flushPairs() {
        try {
            if (this.pairConsumer == null) {
                // The row is cleared first, so columns from the previous row do not carry over.
                this.writer.currentRow().clear(true);
                for (int i = 0; i < this.pairBuffer.getNames().size(); ++i) {
                    this.writer.setValue(this.pairBuffer.getNames().get(i), this.pairBuffer.getValues().get(i));
                }
                this.writer.commitRow();
            }
            else {
                this.pairConsumer.consume(this.pairBuffer);
            }
        }
        catch (DataException error) {
            this.error = error;
        }
        this.pairBuffer.clear();
    }
    
    // length of the "[n]" suffix for the given index
    private int indexLength(final int index) {
        // For example, index 3 gives 3 and index 12 gives 4.
        return (index + "").length() + 2;
    }
    
    private void rethrowParseError(final Exception ex) throws DataException {
        // Tokenizer messages containing "Invalid JSON" become a data-source error saying the
        // response was not JSON; every other exception is wrapped as it is.
        if (ConfigUtils.getMessage(ex).contains("Invalid JSON")) {
            throw ErrorFactory.newException(327685, ErrorSource.DATA_SOURCE, "{0} Expected json, but could not parse the response.", ConfigUtils.getMessage(ex));
        }
        throw DriverExceptions.wrap(ex);
    }
    
    // true once the configured number of array elements has been passed
    private boolean isAtLimit() {
        // For example, with arrayLimit 2 this is true once arrayIndex reaches 2; a limit of 0 or
        // below never matches.
        return this.arrayLimit > 0 && this.arrayIndex > this.arrayLimit - 1;
    }
    
    /**
     * A stored DataException is rethrown as it is, and any other exception is wrapped in a JSON
     * parsing error. The stored error is not cleared, so every later call throws it again.
     */
    public void checkError() throws DataException {
        if (this.error != null) {
            if (this.error instanceof DataException) {
                throw (DataException)this.error;
            }
            throw ErrorFactory.create(this.error, 327685, "JSON parsing error.", new Object[0]);
        }
    }
    
    /**
     * One level of the nesting stack: the type decides how tokens inside it are read, the marker
     * holds the code parsed from a type name, or -1, and startIndex keeps the enclosing array
     * index to restore on ']'.
     */
    final class StackEntry
    {
        private final int marker;
        private final int type;
        private final int startIndex;
        
        public StackEntry(final int marker, final int type, final int startIndex) {
            this.marker = marker;
            this.type = type;
            this.startIndex = startIndex;
        }
        
        public int getMarker() {
            return this.marker;
        }
        
        public int getType() {
            return this.type;
        }
        
        public int getStartIndex() {
            return this.startIndex;
        }
    }
    
    static class Bracket
    {
        /**
         * Maps "{" to 0, "}" to 1, "[" to 2, "]" to 3, and any other token to -1.
         */
        public static int classify(final String token) {
            if (token.equals("{")) {
                return 0;
            }
            if (token.equals("}")) {
                return 1;
            }
            if (token.equals("[")) {
                return 2;
            }
            if (token.equals("]")) {
                return 3;
            }
            return -1;
        }
    }
}
