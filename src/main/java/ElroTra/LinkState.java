package ElroTra;

/**
 * Flow-control state of one link: credit, delivery count, handles and the flags that block
 * sending.
 */
public class LinkState extends EndpointState {

	private long localHandle;
	private long credit;
	private long deliveredCount;
	private long remoteHandle;
	private long remoteLimit;
	private int remoteFlags;
	private int state;
	private int mode;
	private int settleMode;
	private String linkName;
	private long maxSize;
	private String addressTarget;
	private String addressSource;
	private int errorCode;
	private long offset;
	private boolean draining;

	private int status;

	private ProtocolMessage pendingMessage;

	/**
	 * Associated session to afford flow control
	 */
	private MessageSession session;
	/**
	 * Bit 2 (0x4) is set and cleared by updateFlags(2) and updateFlags(3). It also makes the link
	 * unusable, though describeBlock does not report it.
	 */
	private int linkFlags; //bit 0 = no credit left; bit 1 = session window consumed; bit 3 = send in progress
	private int pendingSettle;
	private long bufferSize;
	private long windowSize;

	/**
	 * Creates a link state with default values.
	 */
	public LinkState() {
		reset();
	}

	public long getCredit() {
		return this.credit;
	}

	public long getDeliveredCount() {
		return this.deliveredCount;
	}

	public long getRemoteHandle() {
		return this.remoteHandle;
	}

	public long getRemoteLimit() {
		return this.remoteLimit;
	}

	public int getState() {
		return this.state;
	}

	public int getSettleMode() {
		return this.settleMode;
	}

	public int getMode() {
		return this.mode;
	}

	public String getLinkName() {
		return this.linkName;
	}

	public long getMaxSize() {
		return this.maxSize;
	}

	public String getAddressTarget() {
		return this.addressTarget;
	}

	public String getAddressSource() {
		return this.addressSource;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public long getOffset() {
		return this.offset;
	}

	public boolean isDraining() {
		return this.draining;
	}

	/**
	 * Returns whether this link can be used for a subsequent
	 * message transfer at the moment.
	 *
	 * @return True, if all internal flags are 0.
	 */
	public boolean isUsable() {
		return this.linkFlags == 0x00000000;
	}

	public long getBufferSize() {
		return this.bufferSize;
	}

	public long getWindowSize() {
		return this.windowSize;
	}

	public int getStatus() {
		return this.status;
	}

	public ProtocolMessage getPendingMessage() {
		return this.pendingMessage;
	}

	/**
	 * Associated session to afford flow control
	 */
	public MessageSession getSession() {
		return this.session;
	}

	public int getPendingSettle() {
		return this.pendingSettle;
	}

	public void setLocalHandle(final long handle) {
		this.localHandle = handle;
	}

	public void setCredit(final long credit) {
		this.credit = credit;
	}

	public void setDeliveredCount(final long deliveredCount) {
		this.deliveredCount = deliveredCount;
	}

	public void setRemoteHandle(final long remoteHandle) {
		this.remoteHandle = remoteHandle;
	}

	public void setRemoteLimit(final long remoteLimit) {
		this.remoteLimit = remoteLimit;
	}

	public void setRemoteFlags(final int flags) {
		this.remoteFlags = flags;
	}

	public void setState(final int state) {
		this.state = state;
	}

	public void setSettleMode(final int settleMode) {
		this.settleMode = settleMode;
	}

	public void setMode(final int mode) {
		this.mode = mode;
	}

	public void setLinkName(final String linkName) {
		this.linkName = linkName;
	}

	public void setMaxSize(final long maxSize) {
		this.maxSize = maxSize;
	}

	public void setAddressTarget(final String addressTarget) {
		this.addressTarget = addressTarget;
	}

	public void setAddressSource(final String addressSource) {
		this.addressSource = addressSource;
	}

	public void setErrorCode(final int errorCode) {
		this.errorCode = errorCode;
	}

	public void setDraining(final boolean draining) {
		this.draining = draining;
	}

	public void setWindowSize(final long windowSize) {
		this.windowSize = windowSize;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public void setPendingMessage(final ProtocolMessage pendingMessage) {
		this.pendingMessage = pendingMessage;
	}

	public void setSession(final MessageSession session) {
		this.session = session;
	}

	public void setPendingSettle(final int pendingSettle) {
		this.pendingSettle = pendingSettle;
	}

	/**
	 * Returns whether there is a message being sent on this link at the moment.
	 *
	 * @return True, if there is a blocking message being sent at the moment. False, otherwise.
	 */
	public boolean hasSendInProgress() {
		return (this.linkFlags & 0x00000008) == 0x00000008;
	}

	/**
	 * Counts one delivery, uses up one credit and rechecks the credit flag.
	 */
	public void recordDelivery() {
		// Credit is not checked before decrementing and can go negative. The credit flag treats
		// anything at or below zero as exhausted.
		++this.deliveredCount;
		--this.credit;
		this.updateFlags(0);
	}

	/**
	 * Counts one delivery and uses up one credit without touching the flags.
	 */
	public void countDelivery() {
		// Leaves the credit flag stale until updateFlags(0) is called.
		++this.deliveredCount;
		--this.credit;
	}

	/**
	 * Updates the flow control flags of the current link.
	 *
	 * @param ctxFlag	0 or 1 to recheck the credit or the session window,
	 *					2 to 5 to set or clear the progress flags
	 * @return			True, if the link is usable now but not before
	 *					False, otherwise.
	 */
	public boolean updateFlags(final int ctxFlag) {
		// In state 1 no flag changes and the result is always false.
		if (this.state == 1) {
			return false;
		}

		// Returns true only on a blocked-to-usable transition. With credit 0 and bit 0 set,
		// raising the credit to 5 and calling updateFlags(0) returns true if no other bit is set.
		final boolean wasUsable = this.isUsable();
		if (ctxFlag == 0) {
			if (this.credit <= 0) {
				this.linkFlags |= 0x00000001;
			} else {
				// Each mask clears exactly one bit: 0xFFFFFFFE bit 0, 0xFFFFFFFD bit 1, 0xFFFFFFFB
				// bit 2, 0xFFFFFFF7 bit 3.
				this.linkFlags &= 0xFFFFFFFE;
			}
		} else if (ctxFlag == 1) {
			// Requires a session; without one this throws NullPointerException. Values outside 0
			// to 5 change nothing and return false.
			if (this.session.getRemainingWindow() <= 0) {
				this.linkFlags |= 0x00000002;
			} else {
				this.linkFlags &= 0xFFFFFFFD;
			}
		} else if (ctxFlag == 2) {
			this.linkFlags |= 0x00000004;
		} else if (ctxFlag == 3) {
			this.linkFlags &= 0xFFFFFFFB;
		} else if (ctxFlag == 4) {
			this.linkFlags |= 0x00000008;
		} else if (ctxFlag == 5) {
			this.linkFlags &= 0xFFFFFFF7;
		}
		return this.isUsable() && !wasUsable;
	}

	/**
	 * This method copies the state of another link object into this one.
	 *
	 * @param linkObject The link state to be copied
	 */
	public void copyFrom(final LinkState linkObject) {
		// Shallow copy: session and pendingMessage are shared with the source object.
		this.localHandle = linkObject.localHandle;
		this.credit = linkObject.credit;
		this.deliveredCount = linkObject.deliveredCount;
		this.remoteHandle = linkObject.remoteHandle;
		this.remoteLimit = linkObject.remoteLimit;
		this.remoteFlags = linkObject.remoteFlags;
		this.state = linkObject.state;
		this.mode = linkObject.mode;
		this.settleMode = linkObject.settleMode;
		this.linkName = linkObject.linkName;
		this.maxSize = linkObject.maxSize;
		this.addressTarget = linkObject.addressTarget;
		this.addressSource = linkObject.addressSource;
		this.errorCode = linkObject.errorCode;
		this.offset = linkObject.offset;
		this.draining = linkObject.draining;
		this.bufferSize = linkObject.bufferSize;
		this.windowSize = linkObject.windowSize;
		this.status = linkObject.status;
		this.session = linkObject.session;
		this.pendingMessage = linkObject.pendingMessage;
		this.linkFlags = linkObject.linkFlags;
		this.pendingSettle = linkObject.pendingSettle;
	}

	/**
	 * This method resets the current link object.
	 */
	public void reset() {
		// After reset no flag is set, so the link is usable, with 1024 credit. Handles, the limit,
		// remote flags and the error code start at -1, and maxSize 1073741824 is 2^30.
		this.localHandle = -1;
		this.credit = 1024L;
		this.deliveredCount = 0;
		this.remoteHandle = -1;
		this.remoteLimit = -1;
		this.remoteFlags = -1;
		this.state = 0;
		this.mode = 0;
		this.settleMode = 2;
		this.linkName = "";
		this.maxSize = 1073741824L;
		this.addressTarget = "";
		this.addressSource = "";
		this.errorCode = -1;
		this.offset = 0;
		this.draining = false;
		this.session = null;
		this.pendingMessage = null;
		this.linkFlags = 0;
		this.pendingSettle = 0;
		this.bufferSize = 1024L;
		this.windowSize = 256L;
		this.status = 0;
	}

	/**
	 * This method is used to describe the reason for the operation blocking.
	 *
	 * @return The flag states which have been compiled to a descriptive error message.
	 */
	public String describeBlock() {
		String readable = "Operation would block.";
		// Reasons are appended in a fixed order: session window, then credit, then send in
		// progress. When bit 1 is set the session must be non-null, or this throws.
		if ((this.linkFlags & 0x00000002) == 0x00000002) {
			readable += " The outgoing window for session '" + this.session.getName() + "' has been consumed.";
		}
		if ((this.linkFlags & 0x00000001) == 0x00000001) {
			readable += " All credit for link '" + this.linkName + "' has been consumed.";
		}
		if ((this.linkFlags & 0x00000008) == 0x00000008) {
			readable += " A message is already being sent (or has not yet been settled) on link '" + this.linkName + "'.";
		}
		return readable;
	}
}
