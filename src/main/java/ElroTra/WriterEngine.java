package ElroTra;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import java.io.IOException;
import java.io.StringWriter;

// The JSON reformatter behind WriterAdapter, on jackson-core. transform() writes the text again: on
// one line, or with each member on its own line indented by indent blanks; compact also drops the
// members whose value is null. Not strict, it reads comments, single quotes, unquoted names and
// trailing commas; strict, it refuses repeated names. Each object or array goes to onElementStart
// and onElementEnd (its JSON pointer, its depth, "object" or "array"), each boolean to onBoolean and
// each other value to onElementValue; a fault is a ParseException that names its line and column.
public class WriterEngine {
	public boolean configuring;
	private final WriterCallbacks events;
	private final Object owner;
	private boolean enabled, strict, compact;
	private int mode, indent;

	public WriterEngine(WriterCallbacks events, Object owner) {
		this.events = events;
		this.owner = owner;
	}

	public void setEnabled(boolean v) { enabled = v; }
	public void setMode(int v) { mode = v; }
	public void setStrict(boolean v) { strict = v; }
	public void setCompact(boolean v) { compact = v; }
	public void setIndent(int v) {
		if (v < 0)
			throw new ParseException(v, "Indent must not be negative");
		indent = v;
	}

	public String transform(String text) {
		JsonFactory f = JsonFactory.builder()
				.configure(JsonReadFeature.ALLOW_JAVA_COMMENTS, !strict)
				.configure(JsonReadFeature.ALLOW_SINGLE_QUOTES, !strict)
				.configure(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, !strict)
				.configure(JsonReadFeature.ALLOW_TRAILING_COMMA, !strict).build();
		StringWriter out = new StringWriter();
		try (JsonParser p = f.createParser(text); JsonGenerator g = f.createGenerator(out)) {
			if (strict)
				p.enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
			if (indent > 0) {
				DefaultIndenter in = new DefaultIndenter(" ".repeat(indent), "\n");
				g.setPrettyPrinter(new DefaultPrettyPrinter().withObjectIndenter(in).withArrayIndenter(in));
			}
			int depth = 0;
			for (JsonToken t = p.nextToken(); t != null; t = p.nextToken()) {
				if (t == JsonToken.FIELD_NAME) {
					String name = p.currentName();
					t = p.nextToken();
					if (compact && t == JsonToken.VALUE_NULL)
						continue;
					g.writeFieldName(name);
				}
				String path = (t.isStructStart() ? p.getParsingContext().getParent() : p.getParsingContext()).pathAsPointer().toString();
				if (t.isStructStart())
					events.onElementStart(path, depth++, t == JsonToken.START_OBJECT ? "object" : "array");
				else if (t.isStructEnd())
					events.onElementEnd(p.getParsingContext().pathAsPointer().toString(), --depth,
							t == JsonToken.END_OBJECT ? "object" : "array");
				else if (t.isBoolean())
					events.onBoolean(path, t == JsonToken.VALUE_TRUE);
				else
					events.onElementValue(path, depth, p.getText());
				g.copyCurrentEvent(p);
			}
		} catch (JsonProcessingException e) {
			throw new ParseException(e, e.getLocation() == null ? 0 : e.getLocation().getLineNr(), e.getMessage());
		} catch (IOException e) {
			throw new ParseException(e, 0, e.getMessage());
		}
		return out.toString();
	}
}
