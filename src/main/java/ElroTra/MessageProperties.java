package ElroTra;

/**
 * The properties section of an AMQP message (0x73): message-id, user-id, to,
 * subject, reply-to, correlation-id, content-type, content-encoding, ...
 */
class MessageProperties extends BaseRecord
{
  public MessageProperties()
  {
    setType(encodeLong(115L));
    setFormatCode(192);
  }

  public String getContentType()
  {
    // Field indexes follow the properties list order: subject 3, content-type 6, content-encoding
    // 7.
    return decodeString(getField(6), "");
  }

  public String getContentEncoding()
  {
    return decodeString(getField(7), "");
  }

  /**
   * @return the subject, while the session is open
   */
  public String getSubject(boolean sessionOpen)
  {
    // While the session is closed this gives "", without reading the field.
    return sessionOpen ? decodeText(getField(3), "") : "";
  }

  public void setContentType(String contentType)
  {
    setField(encodeString(contentType), 6);
  }

  public void setContentEncoding(String contentEncoding)
  {
    setField(encodeString(contentEncoding), 7);
  }
}
