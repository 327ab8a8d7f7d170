package ElroTra;

import java.util.Vector;

/**
 * A ConnectionListener that turns a file transfer's events into progress and file
 * events: each block into onProgress(blocks so far, bytes so far, cancel), each file
 * listed or moved into onFileInfo(index, name, directory, size, "file" or "directory",
 * "put", "get" or "list", null). Replies of 400 and up are kept as warnings, errors as
 * errors, other replies and texts as messages.
 */
public abstract class ListenerProxyBase<E, C, D> implements ConnectionListener {
	protected C context;
	protected Object progressListener;
	protected int level;
	protected D target;
	private int blocks;
	private long bytes;
	private int files;

	/**
	 * createDelegate runs inside this constructor, before subclass field initializers, so an
	 * override must not read its own fields.
	 */
	protected ListenerProxyBase(C context, Object progressListener, int level) {
		this.context = context;
		this.progressListener = progressListener;
		this.level = level;
		this.target = createDelegate();
	}

	protected abstract D createDelegate();

	protected abstract Vector getWarnings();

	protected abstract Vector getErrors();

	protected abstract Vector getMessages();

	public abstract void onProgress(int index, int total, boolean[] cancel);

	public abstract void onFileInfo(int index, String fileName, String directory, long size, String type, String operation, String externalCloudFileId);

	/**
	 * Replies of 400 and up go to warnings. infoMsg is not kept.
	 */
	public void statusChanged(String infoMsg, int status, String message) {
		(status >= 400 ? getWarnings() : getMessages()).add(message);
	}

	/**
	 * The name is the text after the last '/', or the whole path when there is none. For binary
	 * mode, "/a/b.txt" gives name "b.txt" and directory "/a/". Other modes report the mode as the
	 * directory and "list" as the operation.
	 */
	public void transferReported(String path, String type, boolean write, long size, String mode) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String directory = mode.equals("binary") ? path.substring(0, path.length() - name.length()) : mode;
		onFileInfo(files++, name, directory, size, type, mode.equals("binary") ? (write ? "put" : "get") : "list", null);
		// The block and byte counts restart for each file. The file index keeps counting from 0.
		blocks = 0;
		bytes = 0;
	}

	public void dataReceived(byte[] message, String value2, String value3, String value4, boolean[] cancel) {
		// Bytes accumulate since the last transfer report. Blocks are numbered from 1.
		bytes += message.length;
		onProgress(++blocks, (int) bytes, cancel);
	}

	public void errorReported(int code, String message) {
		getErrors().add(message);
	}

	public void messageReported(int code, String message) {
		getMessages().add(message);
	}

	public void textReceived(String message) {
		getMessages().add(message);
	}

	public void sessionReported(int sessionId) {
	}

	public void clientReported(int clientId) {
	}

	public void blockReceived(int state, long sequence, int id, byte[] value) {
	}
}
