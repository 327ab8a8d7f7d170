/*
 * Adapter around a ParserEngine: it sets the engine up with fixed defaults, exposes its attributes
 * and level, forwards configuration and input calls, and passes each parse callback on to an
 * optional listener. ParseExceptions from the forwarded calls are rethrown wrapped in
 * RuntimeWrappedException. The engine reports its callbacks to this object, which ignores them
 * when no listener is set.
 */
package ElroTra;

public class ParserFacade implements XmlParserCallback
{
    private ParserEngine engine;
    private XmlParserListener listener;

    public ParserFacade() {
        this(null);
    }
    
    public ParserFacade(final XmlParserListener listener) {
        this(listener, null);
    }
    
    /**
     * The engine's owner defaults to this object when none is given.
     */
    public ParserFacade(final XmlParserListener listener, final Object owner) {
        this.listener = listener;
        try {
            this.engine = new ParserEngine(this, (owner == null) ? this : owner);
            // The configuring flag is set for the duration of the setup calls and cleared
            // afterwards.
            this.engine.configuring = true;
            this.engine.setValidate(false);
            this.engine.setInitialData(new byte[0]);
            this.engine.setInputFormat(0);
            this.engine.setBufferSize(2048);
            this.engine.setCacheContent(false);
            this.engine.setOutputMode(0);
            this.engine.setTrimWhitespace(false);
            this.engine.setStrict(true);
            this.engine.setMaxDepth(0);
            this.engine.setNamespaceAware(false);
            this.engine.setEncodingMode(0);
            this.engine.setVersion(3);
        }
        catch (ParseException ex) {}
        this.engine.configuring = false;
    }
    
    /**
     * The attribute accessors below read the engine's attribute map; each looks the key up and
     * reads one property of the entry found.
     */
    public Object[] getKeys() {
        return this.engine.getAttributes().keySet().toArray();
    }
    
    public boolean hasKey(final String key) {
        return this.engine.getAttributes().containsKey(key);
    }
    
    public int getAttributeInt(final Object key) {
        return this.engine.getAttributes().get(key).getIntValue();
    }
    
    public boolean isAttributeSet(final Object key) {
        return this.engine.getAttributes().get(key).isSet();
    }
    
    public boolean isAttributeFlag(final Object key) {
        return this.engine.getAttributes().get(key).isFlag();
    }
    
    public String getAttributeText(final Object key) {
        return this.engine.getAttributes().get(key).getText();
    }
    
    public int getAttributeCount(final Object key) {
        return this.engine.getAttributes().get(key).getCount();
    }
    
    public int getLevel() {
        return this.engine.getLevel();
    }
    
    public void setTrimWhitespace(final boolean trimWhitespace) {
        try {
            this.engine.setTrimWhitespace(trimWhitespace);
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public void setMaxDepth(final int maxDepth) {
        try {
            this.engine.setMaxDepth(maxDepth);
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public void setNamespaceAware(final boolean namespaceAware) {
        try {
            this.engine.setNamespaceAware(namespaceAware);
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    /**
     * The three strings are passed to the engine's request in the order given, together with the
     * type.
     */
    public void addItem(final int type, final String first, final String second, final String third) {
        try {
            this.engine.addItem(new EngineRequest(type, first, second, third));
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public String lookupValue(final String prefix) {
        try {
            return this.engine.lookupValue(prefix);
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public void writeText(final String text) {
        try {
            this.engine.writeText(text);
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public void endDocument() {
        try {
            this.engine.endDocument();
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public void feedBytes(final String charset, final byte[] bytes, final int offset, final int length) {
        try {
            this.engine.feedBytes(charset, bytes, offset, length);
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public void reset() {
        try {
            this.engine.reset();
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public void finish() {
        try {
            this.engine.finish();
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    /**
     * Each callback below forwards its arguments unchanged and does nothing when no listener was
     * given.
     */
    @Override
    public void onStartElement(final String namespace, final int level, final String name) {
        if (this.listener != null) {
            this.listener.onStartElement(namespace, level, name);
        }
    }
    
    @Override
    public void onBooleanArray(final String name, final int level, final boolean[] flags) {
        if (this.listener != null) {
            this.listener.onBooleanArray(name, level, flags);
        }
    }
    
    @Override
    public void onBinary(final String name, final byte[] data, final boolean last) {
        if (this.listener != null) {
            this.listener.onBinary(name, data, last);
        }
    }
    
    @Override
    public void onEndElement(final String namespace, final int level, final String name) {
        if (this.listener != null) {
            this.listener.onEndElement(namespace, level, name);
        }
    }
    
    @Override
    public void onProcessingInstruction(final String target, final int level, final String data) {
        if (this.listener != null) {
            this.listener.onProcessingInstruction(target, level, data);
        }
    }
    
    @Override
    public void onText(final String text) {
        if (this.listener != null) {
            this.listener.onText(text);
        }
    }
    
    @Override
    public void onBinaryDetail(final String name, final byte[] data, final String publicId, final String systemId, final String subset, final boolean[] flags) {
        if (this.listener != null) {
            this.listener.onBinaryDetail(name, data, publicId, systemId, subset, flags);
        }
    }
    
    @Override
    public void onMultiValue(final String namespace, final String name, final String qname, final int[] kinds, final String[] names, final String[] values, final String[] namespaces) {
        if (this.listener != null) {
            this.listener.onMultiValue(namespace, name, qname, kinds, names, values, namespaces);
        }
    }
    
    @Override
    public void onPair(final String prefix, final String uri) {
        if (this.listener != null) {
            this.listener.onPair(prefix, uri);
        }
    }
}
