package ElroTra;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// The delimited-record reader behind ReaderAdapter. parse() splits each record ended by the
// terminator (none set: a line break, with or without "\r") into values at the delimiter (none set:
// ","). A value opened by the prefix and closed by the suffix (none set: the prefix) may hold
// delimiters and terminators, and a doubled suffix inside it stands for one. Each value goes to
// onValue with its record's line, each record's end to onPosition. The text after the last
// terminator is an unfinished record: it is returned for the next call.
public class ReaderParser {
	public boolean configuring;
	private final ReaderListener events;
	private final Object owner;
	private boolean tracing;
	private String prefix = "", suffix = "", delimiter = "", terminator = "";
	private int line;

	public ReaderParser(ReaderListener events, Object owner) {
		this.events = events;
		this.owner = owner;
	}

	public void setTracing(boolean v) { tracing = v; }
	public void setPrefix(String v) { prefix = v; }
	public void setSuffix(String v) { suffix = v; }
	public void setDelimiter(String v) { delimiter = v; }
	public void setTerminator(String v) { terminator = v; }

	public String parse(String input) {
		String delim = delimiter.length() > 0 ? delimiter : ",";
		String close = suffix.length() > 0 ? suffix : prefix;
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		int start = 0;
		boolean quoted = false;
		for (int i = 0; i < input.length();) {
			if (quoted) {
				if (input.startsWith(close, i)) {
					i += close.length();
					if (input.startsWith(close, i)) {
						value.append(close);
						i += close.length();
					} else
						quoted = false;
				} else
					value.append(input.charAt(i++));
			} else if (prefix.length() > 0 && value.length() == 0 && input.startsWith(prefix, i)) {
				quoted = true;
				i += prefix.length();
			} else if (input.startsWith(delim, i)) {
				values.add(value.toString());
				value.setLength(0);
				i += delim.length();
			} else {
				int end = terminator.length() > 0 ? (input.startsWith(terminator, i) ? terminator.length() : 0)
						: input.startsWith("\r\n", i) ? 2 : input.charAt(i) == '\n' ? 1 : 0;
				if (end == 0) {
					value.append(input.charAt(i++));
					continue;
				}
				values.add(value.toString());
				value.setLength(0);
				i += end;
				start = i;
				line++;
				for (String v : values)
					events.onValue(line, v, v.getBytes(StandardCharsets.UTF_8));
				events.onPosition(line);
				values.clear();
			}
		}
		return input.substring(start);
	}
}
