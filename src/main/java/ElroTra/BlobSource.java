package ElroTra;

import java.io.InputStream;

/**
 * Binary content to send: a stream and its size in bytes (-1 if unknown).
 */
class BlobSource {
	private final InputStream content;
	private final long size;

	public BlobSource(InputStream content, long size) {
		this.content = content;
		this.size = size;
	}

	public InputStream getContent() {
		return content;
	}

	public long getSize() {
		return size;
	}
}
