package ElroTra;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.Deflater;

// The windowed compressor behind TransformAdapter, on java.util.zip's raw deflate. transform() holds
// text back until threshold bytes or limit calls are pending, then deflates them as one block and
// returns it in base64 ("" while holding); flush() deflates whatever is pending. Each block is
// deflated with a preset dictionary: the last window bytes of what came before it, the data (from
// offset on) and the text already deflated; a window of 0 uses none. toBytes() gives all blocks so far.
public class TransformEngine {
	public boolean configuring;
	private final TransformHandler events;
	private final Object owner;
	private boolean enabled;
	private int window, threshold, offset, limit;
	private byte[] data = new byte[0];
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final ByteArrayOutputStream history = new ByteArrayOutputStream();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int calls;

	public TransformEngine(TransformHandler events, Object owner) {
		this.events = events;
		this.owner = owner;
	}

	public void setEnabled(boolean v) { enabled = v; }
	public void setWindow(int v) {
		if (v < 0 || v > 32768)
			throw new ParseException(v, "Window must be 0 to 32768 bytes");
		window = v;
	}
	public void setThreshold(int v) { threshold = v; }
	public void setOffset(int v) { offset = v; }
	public void setLimit(int v) { limit = v; }
	public void setData(byte[] v) { data = v; }

	public byte[] toBytes() {
		return out.toByteArray();
	}

	public String transform(String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		pending.write(b, 0, b.length);
		calls++;
		return pending.size() >= threshold || limit > 0 && calls >= limit ? Base64.getEncoder().encodeToString(deflate()) : "";
	}

	public void flush() {
		if (pending.size() > 0)
			deflate();
	}

	private byte[] deflate() {
		byte[] input = pending.toByteArray();
		pending.reset();
		calls = 0;
		if (history.size() == 0 && offset < data.length)
			history.write(data, offset, data.length - offset);
		byte[] seen = history.toByteArray();
		Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		if (window > 0 && seen.length > 0)
			d.setDictionary(Arrays.copyOfRange(seen, Math.max(0, seen.length - window), seen.length));
		d.setInput(input);
		d.finish();
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished())
			block.write(buf, 0, d.deflate(buf));
		d.end();
		history.write(input, 0, input.length);
		byte[] result = block.toByteArray();
		out.write(result, 0, result.length);
		return result;
	}
}
