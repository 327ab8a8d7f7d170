package ElroTra;

/**
 * A connection callback that wraps the ConnectionEngine implementation
 * and forwards its events to a listener.
 */
public class ConnectionListenerAdapter implements ConnectionCallback {
	private ConnectionEngine		connection	= null;

	private ConnectionListener	listener	= null;

	/**
	 * Create a new API instance.
	 */
	public ConnectionListenerAdapter () {
		this( null );
	}

	/**
	 * Create a new API instance.
	 * 
	 * @param listener
	 *            listener instance that receives the reported events
	 */
	public ConnectionListenerAdapter (ConnectionListener listener) {
		this( listener, null );
	}

	/**
	 * Create a new API instance.
	 * 
	 * @param listener
	 *            listener instance that receives the reported events
	 * @param controller
	 *            controlling instance
	 */
	public ConnectionListenerAdapter (ConnectionListener listener, Object controller) {
		this.listener = listener;
		try {
			// When no controller is given, this adapter serves as both the callback and the
			// controller.
			connection = new ConnectionEngine( this, controller==null?this:controller );
			//Mark the engine as being configured while the defaults are applied
			connection.configuring = true;
			connection.setVerbose( false );
			connection.setLogFile( "" );
			connection.setUser( "" );
			connection.setSecure( false );
			connection.setKeepAlive( true );
			connection.setHost( "" );
			connection.setPassword( "" );
			connection.setDirectory( "" );
			connection.setPort( 0 );
			// Defaults: keep-alive on, 3 retries, timeout 60, port 0, security off, and empty
			// host, user, password, directory and options.
			connection.setRetries( 3 );
			connection.setTimeout( 60 );
			connection.setOptions( "" );
		} catch ( ParseException e ) {
			//Configuration errors are ignored
		}
		// This is outside the try, so the flag is cleared even when a setter threw ParseException.
		connection.configuring = false;
	}

	public void sendCommand (String command) {
		try {
			connection.submit( new EngineRequest( command ) );
			return;
		} catch ( ParseException e ) {
			// ParseException from the engine is rethrown unchecked, wrapped in
			// RuntimeWrappedException. The same pattern is used in the other engine calls below.
			throw new RuntimeWrappedException( e );
		}
	}

	public void sendCommandWithArgs (int type, String local, String remote, String auth) {
		try {
			connection.submit( new EngineRequest( type, local, remote, auth ) );
			return;
		} catch ( ParseException e ) {
			throw new RuntimeWrappedException( e );
		}
	}

	public String getValue (String key) {
		try {
			return connection.getValue( key );
		} catch ( ParseException e ) {
			throw new RuntimeWrappedException( e );
		}
	}

	@Override
	public void onStatus (String command, int status, String message) {
		// With no listener, this event and all the others below are dropped silently.
		if ( listener != null ) listener.statusChanged( command, status, message );
	}

	@Override
	public void onTransfer (String path, String type, boolean write, long size, String mode) {
		if ( listener != null ) listener.transferReported( path, type, write, size, mode );
	}

	@Override
	public void onSession (int sessionId) {
		if ( listener != null ) listener.sessionReported( sessionId );
	}

	@Override
	public void onMessage (int code, String message) {
		if ( listener != null ) listener.messageReported( code, message );
	}

	@Override
	public void onError (int code, String message) {
		if ( listener != null ) listener.errorReported( code, message );
	}

	@Override
	public void onData (byte[] data, String remotePath, String localPath, String direction, boolean[] cancel) {
		if ( listener != null ) listener.dataReceived( data, remotePath, localPath, direction, cancel );
	}

	@Override
	public void onText (String message) {
		if ( listener != null ) listener.textReceived( message );
	}

	@Override
	public void onClient (int clientId) {
		if ( listener != null ) listener.clientReported( clientId );
	}

	@Override
	public void onBlock (int state, long sequence, int id, byte[] value) {
		if ( listener != null ) listener.blockReceived( state, sequence, id, value );
	}
}
