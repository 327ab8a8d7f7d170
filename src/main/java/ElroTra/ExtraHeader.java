package ElroTra;

/**
 * The header section of an AMQP message (0x70): durable, priority, ttl,
 * first-acquirer, delivery-count.
 */
class ExtraHeader extends BaseRecord
{
  public ExtraHeader()
  {
    setType(encodeLong(112L));
    setFormatCode(192);
  }
}
