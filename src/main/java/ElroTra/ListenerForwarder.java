/*
 * Receives progress and file events from its proxy base class and forwards them to the context
 * object, but only when that context is a TransferListener. The lists of warnings, errors and
 * messages are kept for the base class.
 */
package ElroTra;

import java.util.Vector;

/**
 * An event listener that forwards progress and file events to a <b>TransferListener</b> context.
 */
public class ListenerForwarder extends ListenerProxyBase<ListenerEvent,Object,ListenerDelegate>{
	private Vector warnings=new Vector();
	private Vector errors=new Vector();
	private Vector messages=new Vector();
	private TransferListener delegate=null;
	
	/**
	 * Create a new instance of the ListenerForwarder class.
	 */
	public ListenerForwarder(Object context,Object progressListener) {
		super(context,progressListener,0);
		// If the context is any other type, delegate stays null and onProgress and onFileInfo do
		// nothing.
		if(context instanceof TransferListener) {
			delegate=(TransferListener)context;
		}
	}

	@Override
	protected ListenerDelegate createDelegate() {
		return new ListenerDelegate();
	}

	@Override
	protected Vector getWarnings() {
		// Creates the list again if it has been set to null, so callers never receive null.
		if(warnings==null) {
			warnings=new Vector();
		}
		return warnings;
	}

	@Override
	protected Vector getErrors() {
		if(errors==null) {
			errors=new Vector();
		}
		return errors;
	}

	@Override
	protected Vector getMessages() {
		if(messages==null) {
			messages=new Vector();
		}
		return messages;
	}

	@Override
	public void onProgress(int index,int total,boolean[] cancel) {
		// The cancel array is passed straight through, so the listener can set an entry to request
		// cancellation.
		if(delegate!=null)
			delegate.reportProgress(index,total,cancel);
	}

	@Override
	public void onFileInfo(int index, String fileName, String directory, long size, String type, String operation, String externalCloudFileId) {
		if(delegate!=null)
			delegate.reportFile(index, fileName, directory, size, type, operation, externalCloudFileId);
	}
	
}
