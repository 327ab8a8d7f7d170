package ElroTra;

/**
 * The header section of an AMQP message (0x70): durable, priority, ttl,
 * first-acquirer, delivery-count.
 */
class MessageHeader extends BaseRecord
{
  public MessageHeader()
  {
    // 112 is the 0x70 descriptor. 192 is 0xC0, the list8 format code.
    setType(encodeLong(112L));
    setFormatCode(192);
  }
}
