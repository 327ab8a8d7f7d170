/*
 * Runs one client connection of a packet-based SQL protocol. initialize must come first, since it
 * sets the config and negotiates the flags the packet reader uses; sendHandshake then creates the
 * authenticator and sends the greeting. receiveData splits incoming bytes into packets and passes
 * each to dispatchQuery. That method routes to handleAuth until the authenticator reports
 * Authenticated, and afterwards decodes the payload as query text for the subclass's executeQuery.
 * Session state and the status tracker only exist after authentication succeeds. Connection ids
 * come from a counter shared by all instances and guarded by a static lock.
 */
package ElroTra;

import java.nio.charset.Charset;

abstract class SessionHandler implements ProtocolHandler {
    protected EventLogger logger;
    private ConnectionServer server;
    protected ServerConfig config;
    abstract protected CommandResult executeQuery(QueryText query);
    protected SessionState sessionState;
    /**
     * Taken from nextId in the constructor and sent in the handshake.
     */
    private int connectionId;
    protected SessionStatus statusTracker;
    protected final ServerInfo serverInfo;
    protected final Responder responder;
    /**
     * Set in initialize; the first auth packet is parsed with it and the packet reader is given
     * it.
     */
    private long protocolFlags;
    protected final String clientKey;
    private Authenticator authenticator;
    private final PacketReader packetReader;
    private static Object lock;
    private static int idCounter;
    
    public SessionHandler(ConnectionServer server, String clientKey, EventLogger logger) {
        super();
        this.server = server;
        this.logger = logger;
        this.connectionId = nextId();
        this.clientKey = clientKey;
        this.serverInfo = new ConnectionServerInfo(this.clientKey, this.server);
        this.packetReader = new PacketReader(this.serverInfo);
        this.responder = new ConnectionResponder(this.clientKey, this.server, this.serverInfo);
    }
    
    protected CommandResult handleAuth(final Packet packet, final boolean[] done) {
        byte[] response = new byte[0];
        // Answers the step the authenticator is waiting for; in any other state the response stays
        // empty.
        if (this.authenticator.getState() == AuthState.SentScramble) {
            response = this.authenticator.processScramble(packet.payload, this.config.negotiator, this.serverInfo);
        }
        else if (this.authenticator.getState() == AuthState.AuthSwitch) {
            response = this.authenticator.processAuthSwitch(packet.payload);
        }
        // Until authentication completes, the response packet is returned so the exchange can
        // continue.
        if (this.authenticator.getState() != AuthState.Authenticated) {
            return new PacketResult(response, this.responder);
        }
        // From here on the user is authenticated. Session variables come from the catalog user and
        // are overlaid with the client's settings.
        this.sessionState = new SessionState();
        final UserAccount account = this.config.catalog.findUser(this.authenticator.getUserName());
        this.sessionState.variables = account.getVariables();
        this.sessionState.variables.apply(this.server.getClientSettings(this.clientKey));
        // Without an external validator, the tracker gets no backend and the session is registered
        // directly.
        if (this.config.authValidator == null) {
            (this.statusTracker = new SessionStatusTracker(this.sessionState, this.config, this.clientKey, this.server, this.responder, null)).initializeServerVars(this.config.catalog);
            if (this.authenticator.getDatabase() != null) {
                if (!this.statusTracker.hasDatabase(this.authenticator.getDatabase())) {
                    final String message = ConfigUtils.format("Unknown database '{0}'.", new Object[]{this.authenticator.getDatabase()});
                    this.logger.log(0, this.clientKey, message);
                    // An unknown database ends with an error result, and the session is not
                    // registered.
                    return new ErrorResult(this.statusTracker, new SqlError(1049, "42000", message));
                }
                this.sessionState.database = this.config.catalog.getDatabase(this.authenticator.getDatabase());
            }
            this.server.registerSession(this.clientKey, this.statusTracker);
            return new PacketResult(response, this.responder);
        }
        // With a validator, the credentials must pass it. A failure sends an error packet with the
        // next sequence number and sets done, so receiveData stops reading packets.
        try {
            this.config.authValidator.authenticate(this.clientKey, account.getCredentials(), this.authenticator.getAuthResponse());
        }
        catch (Exception ex) {
            final SqlError error = SqlError.AUTH_FAILED.withMessage(ConfigUtils.getMessage(ex));
            this.logger.log(0, this.clientKey, error.getMessage());
            final byte[] errorPacket = PacketBuilder.errorPacket(Packet.nextSequence(packet.sequence), error, TextEncoding.DEFAULT);
            done[0] = true;
            return new PacketResult(errorPacket, this.responder);
        }
        // Same database check and registration as above, but the tracker is given the server
        // backend.
        this.statusTracker = new SessionStatusTracker(this.sessionState, this.config, this.clientKey, this.server, this.responder, this.server.getBackend());
        this.statusTracker.initializeServerVars(this.config.catalog);
        if (this.authenticator.getDatabase() != null) {
            if (!this.statusTracker.hasDatabase(this.authenticator.getDatabase())) {
                final String message = ConfigUtils.format("Unknown database '{0}'.", new Object[]{this.authenticator.getDatabase()});
                this.logger.log(0, this.clientKey, message);
                return new ErrorResult(this.statusTracker, new SqlError(1049, "42000", message));
            }
            this.sessionState.database = this.config.catalog.getDatabase(this.authenticator.getDatabase());
        }
        this.server.registerSession(this.clientKey, this.statusTracker);
        return new PacketResult(response, this.responder);
    }
    
    private CommandResult dispatchQuery(final Packet packet, final boolean[] done) {
        if (this.authenticator.getState() != AuthState.Authenticated) {
            return this.handleAuth(packet, done);
        }
        // Before authentication the tracker is null, so the default encoding is used.
        Charset charset;
        if (this.statusTracker != null) {
            charset = this.statusTracker.getCharset();
        }
        else {
            charset = TextEncoding.DEFAULT;
        }
        QueryText query = null;
        try {
            query = QueryText.decode(packet.payload, charset);
        }
        catch (QueryDecodeException ex) {
            this.logger.log(0, this.clientKey, ConfigUtils.format("The query failed: '{0}'.", new Object[]{ConfigUtils.getMessage(ex)}));
            return new PacketResult(PacketBuilder.errorPacket(Packet.nextSequence(packet.sequence), SqlError.GENERAL.withMessage(ConfigUtils.format("The query failed: '{0}'.", new Object[]{ConfigUtils.getMessage(ex)})), charset), this.responder);
        }
        return this.executeQuery(query);
    }
    
    private static int nextId() {
        synchronized (SessionHandler.lock) {
            // Wraps at 16777215. A counter of 5 yields 6, while a counter at 16777215 resets to 0
            // and yields 1, so ids stay within 1 to 16777215.
            if (SessionHandler.idCounter >= 16777215) {
                SessionHandler.idCounter = 0;
            }
            return ++SessionHandler.idCounter;
        }
    }
    
    public void initialize(final ServerConfig config) {
        this.config = config;
        (this.config.negotiator = new CapabilityNegotiator(new NoOpCallback())).configure(this.config.capabilityOptions);
        // The negotiated flags go to the packet reader so it parses later packets with them.
        this.protocolFlags = this.config.negotiator.negotiate(CapabilityNegotiator.SERVER_FLAGS, PacketBuilder.DEFAULT_FLAGS);
        this.packetReader.setFlags(this.protocolFlags);
    }
    
    static {
        SessionHandler.lock = new Object();
        SessionHandler.idCounter = 0;
    }
    
    @Override
    public void sendHandshake() {
        // Only the first call creates the authenticator and sends a handshake; later calls do
        // nothing.
        if (this.authenticator != null) {
            return;
        }
        this.authenticator = new Authenticator(this.clientKey, this.config, this.server);
        this.authenticator.setAuthOptions(this.server.getAuthOptions());
        this.authenticator.setLogger(this.logger);
        try {
            final byte[] handshake = this.authenticator.buildHandshake(0, this.connectionId, false, this.config.handshakeOptions);
            this.server.send(this.clientKey, handshake, 0, handshake.length);
        }
        catch (Exception ex) {
            // Handshake failures are only logged; the authenticator stays in place.
            this.logger.log(0, this.clientKey, ConfigUtils.getMessage(ex));
        }
    }
    
    @Override
    public void receiveData(final byte[] data, int offset, int length) {
        int consumed = 0;
        // While the client's answer to the scramble is awaited, a first packet of length 36 or 8
        // is taken as the auth packet and handled at once. consumed and length move past it, so
        // any bytes after it go through the normal path.
        if (this.authenticator.getState() == AuthState.SentScramble) {
            try {
                Packet firstPacket = null;
                if (data.length >= 36 || data.length >= 8) {
                    firstPacket = Packet.parse(data, this.protocolFlags);
                }
                if (firstPacket != null && (firstPacket.length == 36 || firstPacket.length == 8)) {
                    this.packetReader.append(data, 0, firstPacket.length);
                    length -= firstPacket.length;
                    consumed += firstPacket.length;
                    final Packet authPacket = this.packetReader.nextPacket();
                    this.server.recordReceived(this.clientKey, authPacket.payload, 0, authPacket.payload.length);
                    this.handleAuth(authPacket, new boolean[] { false }).execute();
                }
            }
            catch (Exception ex) {
                final String message = ConfigUtils.getMessage(ex);
                this.logger.log(0, this.clientKey, ConfigUtils.getMessage(ex));
                // Any failure in that step sends a general error packet and drops the rest of the
                // data.
                new PacketResult(PacketBuilder.errorPacket(Packet.nextSequence((byte)1), SqlError.GENERAL.withMessage(message), TextEncoding.DEFAULT), this.responder).execute();
                return;
            }
        }
        // Nothing followed the auth packet.
        if (length == 0) {
            return;
        }
        try {
            this.packetReader.append(data, consumed, length);
        }
        catch (RuntimeWrappedException ex) {
            if (this.server.usesTls(this.clientKey)) {
                this.server.flush(this.clientKey);
            }
            return;
        }
        catch (Exception ex) {
            this.logger.log(0, this.clientKey, ConfigUtils.getMessage(ex));
            if (this.server.usesTls(this.clientKey)) {
                this.server.flush(this.clientKey);
            }
            return;
        }
        boolean[] done;
        // Reads complete packets until the reader has none left or a packet sets done.
        do {
            Packet packet = null;
            try {
                packet = this.packetReader.nextPacket();
            }
            catch (Exception ex) {
                this.logger.log(0, this.clientKey, ConfigUtils.getMessage(ex));
                if (this.server.usesTls(this.clientKey)) {
                    this.server.flush(this.clientKey);
                }
                return;
            }
            if (null == packet) {
                return;
            }
            this.server.recordReceived(this.clientKey, packet.payload, 0, packet.payload.length);
            done = new boolean[] { false };
            final long currentTimeMillis = System.currentTimeMillis();
            CommandResult result = null;
            // The tracker is marked Busy for the command. The finally block marks it Idle with a
            // fresh last-used time, even when the command throws.
            if (this.statusTracker != null) {
                this.statusTracker.setActivity(SessionActivity.Busy);
            }
            try {
                result = this.dispatchQuery(packet, done);
                result.execute();
            }
            catch (RuntimeException ex) {
                new PacketResult(PacketBuilder.errorPacket(Packet.nextSequence(packet.sequence), SqlError.GENERAL.withMessage(ConfigUtils.getMessage(ex)), TextEncoding.DEFAULT), this.responder).execute();
                done[0] = true;
                this.logger.log(0, this.clientKey, ConfigUtils.getMessage(ex));
            }
            finally {
                if (this.statusTracker != null) {
                    this.statusTracker.setLastUsed(System.currentTimeMillis());
                    this.statusTracker.setActivity(SessionActivity.Idle);
                }
            }
            final long elapsed = System.currentTimeMillis() - currentTimeMillis;
            // Success is logged only for commands that did not end the loop and that report a
            // result count of zero or more.
            if (result != null && result.getResultCount() >= 0L && !done[0]) {
                this.logger.log(2, this.clientKey, ConfigUtils.format("The {0} was successful: {1} results ({2} ms).", "operation", result.getResultCount(), elapsed));
            }
        } while (!done[0]);
        // Buffered TLS output is flushed once the loop ends through done.
        if (this.server.usesTls(this.clientKey)) {
            this.server.flush(this.clientKey);
        }
    }
    
    /**
     * Notice callback for the capability negotiator created in initialize; every notice is
     * ignored.
     */
    public class NoOpCallback implements NoticeListener {
        protected NoOpCallback() {
            super();
        }

        @Override
        public void onNotice(String name, String value) {}
        
    }
}
