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
    
    public ParserFacade(final XmlParserListener listener, final Object o) {
        this.engine = null;
        this.listener = null;
        this.listener = listener;
        try {
            this.engine = new ParserEngine(this, (o == null) ? this : o);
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
    
    public Object[] getKeys() {
        return this.engine.getAttributes().keySet().toArray();
    }
    
    public boolean hasKey(final String key) {
        return this.engine.getAttributes().containsKey(key);
    }
    
    public int getAttributeInt(final Object key) {
        return ((AttributeEntry)this.engine.getAttributes().get(key)).getIntValue();
    }
    
    public boolean isAttributeSet(final Object key) {
        return ((AttributeEntry)this.engine.getAttributes().get(key)).isSet();
    }
    
    public boolean isAttributeFlag(final Object key) {
        return ((AttributeEntry)this.engine.getAttributes().get(key)).isFlag();
    }
    
    public String getAttributeText(final Object key) {
        return ((AttributeEntry)this.engine.getAttributes().get(key)).getText();
    }
    
    public int getAttributeCount(final Object key) {
        return ((AttributeEntry)this.engine.getAttributes().get(key)).getCount();
    }
    
    public int getLevel() {
        return this.engine.getLevel();
    }
    
    public void setTrimWhitespace(final boolean b) {
        try {
            this.engine.setTrimWhitespace(b);
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public void setMaxDepth(final int n) {
        try {
            this.engine.setMaxDepth(n);
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public void setNamespaceAware(final boolean b) {
        try {
            this.engine.setNamespaceAware(b);
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public void addItem(final int n, final String s, final String s2, final String s3) {
        try {
            this.engine.addItem(new EngineRequest(n, s, s2, s3));
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public String lookupValue(final String s) {
        try {
            return this.engine.lookupValue(s);
        }
        catch (ParseException cause) {
            throw new RuntimeWrappedException(cause);
        }
    }
    
    public void writeText(final String s) {
        try {
            this.engine.writeText(s);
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
    
    public void feedBytes(final String s, final byte[] array, final int n, final int n2) {
        try {
            this.engine.feedBytes(s, array, n, n2);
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
    
    @Override
    public void onString(final String s, final int n, final String s2) {
        if (this.listener != null) {
            this.listener.onString(s, n, s2);
        }
    }
    
    @Override
    public void onBooleanArray(final String s, final int n, final boolean[] array) {
        if (this.listener != null) {
            this.listener.onBooleanArray(s, n, array);
        }
    }
    
    @Override
    public void onBinary(final String s, final byte[] array, final boolean b) {
        if (this.listener != null) {
            this.listener.onBinary(s, array, b);
        }
    }
    
    @Override
    public void onNamedString(final String s, final int n, final String s2) {
        if (this.listener != null) {
            this.listener.onNamedString(s, n, s2);
        }
    }
    
    @Override
    public void onOtherString(final String s, final int n, final String s2) {
        if (this.listener != null) {
            this.listener.onOtherString(s, n, s2);
        }
    }
    
    @Override
    public void onText(final String s) {
        if (this.listener != null) {
            this.listener.onText(s);
        }
    }
    
    @Override
    public void onBinaryDetail(final String s, final byte[] array, final String s2, final String s3, final String s4, final boolean[] array2) {
        if (this.listener != null) {
            this.listener.onBinaryDetail(s, array, s2, s3, s4, array2);
        }
    }
    
    @Override
    public void onMultiValue(final String s, final String s2, final String s3, final int[] array, final String[] array2, final String[] array3, final String[] array4) {
        if (this.listener != null) {
            this.listener.onMultiValue(s, s2, s3, array, array2, array3, array4);
        }
    }
    
    @Override
    public void onPair(final String s, final String s2) {
        if (this.listener != null) {
            this.listener.onPair(s, s2);
        }
    }
}
