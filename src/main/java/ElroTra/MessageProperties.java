package ElroTra;

/**
 * The properties section of an AMQP message (0x73): message-id, user-id, to,
 * subject, reply-to, correlation-id, content-type, content-encoding, ...
 * The code is the content type, the text the content encoding.
 */
class MessageProperties extends BaseRecord
{
  public MessageProperties()
  {
    setType(encodeLong(115L));
    setFormatCode(192);
  }

  public String getCode()
  {
    return decodeString(getField(6), "");
  }

  public String getText()
  {
    return decodeString(getField(7), "");
  }

  /**
   * @return the subject, while the session is open
   */
  public String getDetail(boolean sessionOpen)
  {
    return sessionOpen ? decodeText(getField(3), "") : "";
  }

  public void setCode(String code)
  {
    setField(encodeString(code), 6);
  }

  public void setText(String text)
  {
    setField(encodeString(text), 7);
  }
}
