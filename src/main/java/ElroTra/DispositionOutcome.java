/*
 * Builds and reads a described list record for a delivery outcome. setState picks which of four
 * outcomes encode writes; states 1 and 3 also fill list items from the error or modification
 * fields. The getters work the other way: they take the state from the record's descriptor code
 * and read those items back. The detail setters only work after setInHandler(true), and reset
 * clears both the fields and that flag.
 */
package ElroTra;

class DispositionOutcome extends BaseRecord {
  private int state = 0;
  private String errorCondition = "";
  private String errorDescription = "";
  private boolean deliveryFailed = false;
  private boolean undeliverableHere = false;
  private String messageAnnotations = "";
  private boolean inHandler = false;

  public int getStateCode() {
    // Reverses the codes that encode writes: 36 to 39 give states 0 to 3, 35 gives 4, and any
    // other descriptor gives -1, so every getter below returns its empty default.
    switch ((int) getDescriptorCode()) {
      case 36: return 0;
      case 37: return 1;
      case 38: return 2;
      case 39: return 3;
      case 35: return 4;
    }
    return -1;
  }

  @Override
  public byte[] encode() {
    // States 0 and 2 set only a descriptor and format code 69 with no items, while 1 and 3 use
    // format code 192 and fill items by position.
    switch (state) {
      case 0:
        setDescriptor(createULong(36L));
        setFormatCode(69);
        break;
      case 1:
        setDescriptor(createULong(37L));
        setFormatCode(192);
        setItem(new ErrorRecord(errorCondition, errorDescription), 0);
        break;
      case 2:
        setDescriptor(createULong(38L));
        setFormatCode(69);
        break;
      case 3:
        setDescriptor(createULong(39L));
        setFormatCode(192);
        setItem(createBoolean(deliveryFailed), 0);
        setItem(createBoolean(undeliverableHere), 1);
        // Annotations are optional. A non-empty string must parse as valid JSON, or encoding stops
        // with ParseException 202 before super.encode runs.
        if (!ConfigUtils.isEmpty(messageAnnotations)) {
          BaseRecord annotations = new BaseRecord();
          annotations.parseJson(messageAnnotations);
          if (annotations.isValid()) {
            setItem(annotations, 2);
          } else {
            throw new ParseException(202, "Invalid JSON supplied for modified message annotations.");
          }
        }
        break;
      // Any other state leaves the descriptor and items as they were before the base encoding.
      default:
        break;
    }
    return super.encode();
  }

  @Override
  public void reset() {
    super.reset();

    // Reset the values for future use.
    errorCondition = "";
    errorDescription = "";
    deliveryFailed = false;
    undeliverableHere = false;
    messageAnnotations = "";
    // The state returns to 0 and inHandler to false, so a reused instance rejects the detail
    // setters until setInHandler(true) is called again.
    state = 0;
    inHandler = false;
  }

  public void setErrorCondition(String condition) {
    requireInHandler("RejectErrorCondition");
    errorCondition = condition;
  }

  public void setErrorDescription(String description) {
    requireInHandler("RejectErrorDescription");
    errorDescription = description;
  }

  public void setDeliveryFailed(boolean fail) {
    requireInHandler("ModifiedDeliveryFailed");
    deliveryFailed = fail;
  }

  public void setUndeliverableHere(boolean undelivered) {
    requireInHandler("ModifiedUndeliverableHere");
    undeliverableHere = undelivered;
  }

  public void setMessageAnnotations(String annotations) {
    requireInHandler("ModifiedMessageAnnotations");
    messageAnnotations = annotations;
  }

  /**
   * Not guarded by requireInHandler, unlike the detail setters.
   */
  public void setState(int state) {
    this.state = state;
  }

  public String getErrorCondition() {
    if (getStateCode() != 1) {
      return "";
    }
    ErrorRecord error = ErrorRecord.fromRecord(getItem(0));
    if (error == null) {
      return "";
    }
    return error.getCondition();
  }

  public String getErrorDescription() {
    if (getStateCode() != 1) {
      return "";
    }
    ErrorRecord error = ErrorRecord.fromRecord(getItem(0));
    if (error == null) {
      return "";
    }
    return error.getDescription();
  }

  public boolean isDeliveryFailed() {
    if (getStateCode() == 3) {
      // Reads item 0 as the delivery-failed flag and item 1 as the undeliverable-here flag, the
      // positions encode uses for state 3.
      return getItem(0).getBoolean();
    } else {
      return false;
    }
  }

  public boolean isUndeliverableHere() {
    if (getStateCode() == 3) {
      return getItem(1).getBoolean();
    } else {
      return false;
    }
  }

  public String getMessageAnnotations(boolean includeTypes) {
    if (getStateCode() == 3) {
      return getItem(2).toJson(includeTypes);
    } else {
      return "";
    }
  }

  public void setInHandler(boolean val) {
    this.inHandler = val;
  }

  private void requireInHandler(String setterName) {
    if (!inHandler) {
      // The message names the rejected setter, for example RejectErrorCondition, and the error
      // code is always 606.
      throw new ParseException(606, setterName + " cannot be set outside of the MessageIn event handler.");
    }
  }
}
