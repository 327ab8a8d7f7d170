/*
 * Converts text by running it through a TextEngine that is set up once in the constructor with
 * wrapping off, block mode, empty data and no prefix or suffix; processing errors surface as
 * RuntimeWrappedException.
 */
package ElroTra;

public class TextConverter implements TextProcessor {
	private TextEngine engine = null;

	private ConversionSettings settings = null;

	public TextConverter() { this(null); }

	public TextConverter(ConversionSettings settings) {
		this(settings, null);
	}

	public TextConverter(ConversionSettings settings, Object host) {
		this.settings = settings;
		try {
			// The host defaults to this converter when none is given.
			engine = new TextEngine(this, host == null ? this : host);
			engine.configuring = true;
			engine.setWrapping(false);
			engine.setData(new byte[0]);
			engine.setMode(TextEngine.MODE_BLOCKS);
			engine.setPrefix("");
			engine.setSuffix("");
		}
		catch (ProcessingException ex) { }
		// The configuring flag is raised only while the settings above are applied.
		engine.configuring = false;
	}
	
	public String convert(String htmlText) {
		try {
			return engine.process(htmlText);
		}
		catch (ProcessingException ex) { throw new RuntimeWrappedException(ex); }
	}
}
