/*
 * Wraps a FileEntry behind unchecked setters, translate and flush, and passes the entry's progress
 * notifications on to an optional ProgressHandler. The constructor applies the entry's defaults,
 * including TAR format and not-a-directory, with the initializing flag raised, and drops any
 * ParseException from that setup. Later calls rethrow ParseException wrapped in
 * RuntimeWrappedException.
 */
package ElroTra;

public class FileEntryWrapper implements ProgressCallback {
	private FileEntry entry = null;
	private ProgressHandler listener = null;

	public FileEntryWrapper() {
		this(null);
	}

	public FileEntryWrapper(ProgressHandler listener) {
		this(listener, null);
	}

	public FileEntryWrapper(ProgressHandler listener, Object owner) {
		this.listener = listener;

		try {
			// Without an explicit owner, the wrapper itself is given to the entry as owner.
			entry = new FileEntry(this, owner == null ? this : owner);
			entry.initializing = true;
			entry.setActive(false);
			entry.setOwner(
					"");
			entry.setName(
					"");
			entry.setGroup("");
			entry.setLevel(0);
			entry.setPermissions("0755");
			entry.setDirectory(false);
			entry.setFormat(FileEntry.FORMAT_TAR);
		} catch (ParseException e) {
			// we won't throw
		}
		entry.initializing = false;
	}

	public void setData(byte[] data) {
		try {
			// The caller's array is cloned before it is stored, so later changes by the caller do
			// not reach the entry; null is passed on as null.
			entry.setData(data != null ? data.clone() : null);
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public byte[] getData() {
		return entry.getData();
	}

	public void setName(String v) {
		try {
			entry.setName(v);
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public void setLevel(int v) {
		try {
			entry.setLevel(v);
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public void setDirectory(boolean v) {
		try {
			entry.setDirectory(v);
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public String translate(String path) {
		try {
			return entry.translate(path);
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public void flush() {
		try {
			entry.flush();
		} catch (ParseException e) {
			throw new RuntimeWrappedException(e);
		}
	}

	@Override
	public void notifyProgress(int percent) {
		// The percentage is forwarded unchanged, and the notification is dropped when no listener
		// was given.
		if (listener != null)
			listener.onProgress(percent);
	}
}
