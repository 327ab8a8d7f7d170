/*
 * Holds one message as optional sections (header, delivery and message annotations, properties,
 * application properties, body, footer) together with reply, record and status fields. Sections
 * are filled either through setters or by parseFields, which decodes the concatenated bytes of the
 * added records and assigns each field by its descriptor. For output, getEncodedBytes encodes the
 * present sections in a fixed order once and caches the result, and readEncoded hands that cache
 * out in chunks, advancing encodedOffset. Only reset and copyFrom clear the cache, so edits made
 * after the first encoding do not change the bytes until one of them runs.
 */
package ElroTra;

import java.util.Vector;

public class ProtocolMessage
extends MessageBase
{
  private String label;
  /**
   * Encoded message, built on first access
   */
  private byte[] encodedBytes = null;
  /**
   * Read position into encodedBytes; it only grows through readEncoded and goes back to zero in
   * reset and copyFrom.
   */
  private int encodedOffset = 0;

  private MessageSession session = null;
  private ReplyHeader replyHeader = null;
  private ReplyBody replyBody = null;
  private int status = 0;
  /**
   * Raw records whose bytes parseFields joins and decodes; copyFrom gives each message its own
   * Vector, but the records inside it are shared.
   */
  private Vector records = new Vector();

  private MessageHeader header = null;
  private BaseRecord deliveryAnnotations = null;
  private BaseRecord messageAnnotations = null;

  private MessageProperties properties = null;
  private ApplicationProperties applicationProperties = null;
  private BaseRecord body = null;
  private BaseRecord footer = null;


  private boolean finished = false;
  private long sequence = 0l;
  /**
   * Range 0 to 20, where 20 marks a body whose descriptor is 117 (see mapValueType);
   * buildEncodedBytes keeps content type and encoding only for that value.
   */
  private int valueType = 0;
  private boolean readable = true;
  private int extraFlags = 0;
  /**
   * 0 allows edits, while 1 and 2 make checkEditable reject them; setDirection does not check the
   * value.
   */
  private int direction = 0;

   public String getContentEncoding()
   {
     // A message with no properties section reports empty strings rather than null.
     return properties == null ? "" : properties.getContentEncoding();
   }

   public String getContentType()
   {
     return properties == null ? "" : properties.getContentType();
   }

   public String getSubject()
   {
     // The subject lookup is given whether the session is open, which isSessionOpen treats as true
     // when no session is attached.
     return properties == null ? "" : properties.getSubject(this.isSessionOpen());
   }

   public boolean isReadable()
   {
     return this.readable;
   }
   
   public void setContentEncoding(String contentEncoding)
   {
	   this.checkEditable();
	   
	   // The properties section is created on first edit, so setting the encoding alone is enough
	   // to make buildEncodedBytes emit a properties section.
	   if(this.properties==null)
	   {
		   this.properties = new MessageProperties();
	   }
	   
	   this.properties.setContentEncoding(contentEncoding);
   }

   public void setReadable(boolean readable)
   {
     this.readable = readable;
   }

   public void setDirection(int direction)
   {
     this.direction = direction;
   }

   public int getValueType()
   {
     return this.valueType;
   }

   public void setValueType(int valueType)
   {
     // Values outside 0..20 raise ParseException 202 and leave the current value unchanged.
     if(valueType >= 0 && valueType <= 20)
       this.valueType = valueType;
     else
       throw new ParseException(
         202,
         "Invalid value type.");
   }

   public ProtocolMessage()
   {
     this.reset();
   }

   /**
    * Get reply message header
    * @return
    */
   public ReplyHeader getReplyHeader()
   {
     return this.replyHeader;
   }
   /**
    * Get reply message body
    * @return
    */
   public ReplyBody getReplyBody()
   {
     return this.replyBody;
   }
   /**
    * @param session the session to set
    */
   public void setSession(MessageSession session)
   {
       this.session = session;
   }
   /**
    * @param replyHeader the replyHeader to set
    */
   public void setReplyHeader(ReplyHeader replyHeader)
   {
     this.replyHeader = replyHeader;
   }
   /**
    * @param replyBody the replyBody to set
    */
   public void setReplyBody(ReplyBody replyBody)
   {
     this.replyBody = replyBody;
   }

  /**
   * @param status the status to set
   */
  public void setStatus(int status)
  {
    this.status = status;
  }
  /**
   * @param index
   * @return
   */
  public MessageRecord getRecord(int index)
  {
    return (MessageRecord)this.records.get(index);
  }
  /**
   * @param record
   */
  public void addRecord(MessageRecord record)
  {
    this.records.add(record);
  }

  public int getRecordCount()
  {
    return this.records.size();
  }
  /**
   * @param finished the finished to set
   */
  public void setFinished(boolean finished)
  {
    this.finished = finished;
  }
  /**
   * @return the finished
   */
  public boolean isFinished()
  {
    return finished;
  }
  /**
   * @return the sequence
   */
  public long getSequence()
  {
    return sequence;
  }
  /**
   * @param sequence the sequence to set
   */
  public void setSequence(long sequence)
  {
    this.sequence = sequence;
  }
  /**
   * Check session
   * @return
   */
 public boolean isSessionOpen()
 {
   // A message with no session counts as open.
   return session == null ? true : session.isOpen();
 }

  /**
   * Copy
   * @param other
   */
  public void copyFrom(ProtocolMessage other)
  {
    // Sections are cleared first so that a section missing in other ends up null here too, instead
    // of keeping this message's old value.
    this.label = other.label;
    this.header = null;
    this.properties = null;
    this.applicationProperties = null;
    this.body = null;
    // Dropping the cache forces the next getEncodedBytes to encode the copied sections rather than
    // return stale bytes.
    this.encodedBytes = null;
    this.encodedOffset = 0;
    if(other.header!=null)
    {
      this.header = new MessageHeader();
      this.header.copyFrom(other.header);
    }
    if(other.properties!=null)
    {
      this.properties = new MessageProperties();
      this.properties.copyFrom(other.properties);
    }
    if(other.applicationProperties!=null)
    {
      this.applicationProperties = new ApplicationProperties();
      this.applicationProperties.copyFrom(other.applicationProperties);
    }
    if(other.body!=null)
    {
      this.body = other.body.copy();
    }
    this.deliveryAnnotations = other.deliveryAnnotations == null ? null : other.deliveryAnnotations.copy();
    this.messageAnnotations = other.messageAnnotations == null ? null : other.messageAnnotations.copy();
    this.footer = other.footer == null ? null : other.footer.copy();
    this.readable = other.readable;
    // Session and reply objects are shared by reference, whereas the sections above are copied;
    // direction is not copied and keeps this message's value.
    this.session = other.session;
    this.replyHeader = other.replyHeader;
    this.replyBody = other.replyBody;
    this.status = other.status;
    this.records = new Vector(other.records);

    this.finished = other.finished;
    this.sequence = other.sequence;
    this.valueType = other.valueType;
    this.readable = other.readable;
  }

  public void reset()
  {
    this.header = null;
    this.deliveryAnnotations = null;
    this.messageAnnotations = null;

    this.properties = null;
    this.applicationProperties = null;
    this.body = null;
    this.footer = null;
    this.label = "";
    this.encodedBytes = null;
    this.encodedOffset = 0;

    this.replyHeader = null;
    this.replyBody = null;
    this.status = 0;
    // Reset yields a new empty Vector rather than clearing the old one, so a copy that still holds
    // the old Vector keeps its records.
    this.records = new Vector();

    this.finished = false;
    this.sequence = 0;
    this.valueType = 0;
    this.readable = true;
    this.direction = 0;
    this.session = null;
  }

  private byte[] buildEncodedBytes()
  {
    PacketBuffer buffer = new PacketBuffer();

    if(this.header!=null)
    {
      buffer.append(this.header.encode());
    }
    if(this.deliveryAnnotations!=null)
    {
      buffer.append(this.deliveryAnnotations.encode());
    }
    if(this.messageAnnotations!=null)
    {
      buffer.append(this.messageAnnotations.encode());
    }
    if(this.properties!=null)
    {
      // Encoding mutates the stored properties: unless the value type is 20, content type and
      // encoding are set to null and stay null after this call.
      if(this.valueType != 20)
      {
        this.properties.setContentType(null);
        this.properties.setContentEncoding(null);
      }
      buffer.append(this.properties.encode());
    }
    if(this.applicationProperties!=null)
    {
      buffer.append(this.applicationProperties.encode());
    }
    if(this.body!=null)
    {
      buffer.append(this.body.encode());
    }
    if(this.footer!=null)
    {
      buffer.append(this.footer.encode());
    }

    return buffer.toByteArray();
  }

  /**
   * @return the read offset
   */
  public int getOffset()
  {
    return this.encodedOffset;
  }
  /**
   * @return the encodedBytes
   */
  public byte[] getEncodedBytes()
  {
    // Built lazily and cached; later section changes are not picked up until reset or copyFrom
    // clears the cache.
    if(this.encodedBytes == null)
    {
      this.encodedBytes = this.buildEncodedBytes();
    }

    return this.encodedBytes;
  }
  public long getEncodedLength()
  {
    return this.getEncodedBytes().length;
  }
  public long getRemainingLength()
  {
    return this.getEncodedLength() - this.encodedOffset;
  }

  /**
   * Copies at most length bytes into the start of buffer and advances the offset. With 10 bytes
   * left and length 4 it returns 4, then 4, then 2, and -1 once nothing remains.
   */
  public int readEncoded(byte[] buffer, int length)
  {
    if(this.getRemainingLength() <= 0)
      return -1;

    // getRemainingLength has already called getEncodedBytes, so encodedBytes is built before the
    // arraycopy below reads it.
    int len = (int) (this.getRemainingLength() > length ? length : this.getRemainingLength());

    System.arraycopy(this.encodedBytes, this.encodedOffset, buffer, 0, len);
    this.encodedOffset += len;

    return len;
  }

  public void parseFields()
  {
    PacketBuffer buffer = new PacketBuffer();

    // Records are joined in their stored order, so a field split across records decodes as one
    // field.
    for(int i = 0; i < this.getRecordCount(); i++)
    {
      MessageRecord rec = this.getRecord(i);
      buffer.append(rec.getBytes());
    }

    buffer.rewind();

    while(buffer.remaining() > 0)
    {
      BaseRecord field = new BaseRecord();
      field.decode(buffer);

      // The descriptor number picks the section; a later field with the same descriptor replaces
      // the earlier one.
      long type = field.getDescriptor().getInt64();

      if(type == 112L)
      {
        this.header = new MessageHeader();
        this.header.load(field);
      }
      else if(type == 113L)
      {
        this.deliveryAnnotations = field;
      }
      else if(type == 114L)
      {
        this.messageAnnotations = field;
      }
      else if(type == 115L)
      {
        this.properties = new MessageProperties();
        this.properties.load(field);
      }
      else if(type == 116L)
      {
        this.applicationProperties = new ApplicationProperties();
        this.applicationProperties.load(field);
      }
      else if(type == 119L ||
              type == 117L ||
              type == 118L)
      {
        this.body = field;
        this.valueType = this.mapValueType(field);
      }
      else if(type == 120L)
      {
        this.footer = field;
      }
      else
      {
        // Any other descriptor stops parsing with ParseException 601, leaving the sections decoded
        // so far in place.
        throw new ParseException(
          601,
          "Malformed data.");
      }
    }
  }

  public String[] getMetadataStrings()
  {
    if(this.applicationProperties==null)
      return new String[0];
    // Entries alternate name and value, so the result holds names at even indexes and their values
    // at the following odd indexes.
    String[] strings = new String[this.applicationProperties.size()];

    // Entries are name/value pairs
    for(int i = 0; i < this.applicationProperties.size(); i += 2)
    {
      strings[i] = this.applicationProperties.get(i).getString();
      BaseRecord data = this.applicationProperties.get(i+1);
      if(data.isNull())
      {
        strings[i+1] = "(null)";
      }
      else if(data.isBoolean())
      {
        strings[i+1] = ""+data.getBoolean();
      }
      else if(data.isInt8())
      {
        strings[i+1] = ""+data.getInt8();
      }
      else if(data.isInt16())
      {
        strings[i+1] = ""+data.getInt16();
      }
      else if(data.isInt32())
      {
        strings[i+1] = ""+data.getInt32();
      }
      else if(data.isInt64())
      {
        strings[i+1] = ""+data.getInt64();
      }
      else if(data.isFloat())
      {
        strings[i+1] = ""+data.getFloat();
      }
      else if(data.isDouble())
      {
        strings[i+1] = ""+data.getDouble();
      }
      else if(data.isDecimal())
      {
        strings[i+1] = ""+data.getDecimal();
      }
      else if(data.isDateTime())
      {
        strings[i+1] = ""+ data.getDateTime();
      }
      else if(data.isGuid())
      {
        strings[i+1] = ""+ data.getGuid();
      }
      else
      {
        // Values of types not tested above are read as strings; if that fails, the error message
        // is stored in place of the value.
        try
        {
          strings[i+1] = this.applicationProperties.get(i+1).getString();
        }
        catch(ParseException dbe)
        {
          strings[i+1] = dbe.getMessage();
        }
      }
    }

    return strings;
  }

  private void checkEditable()
  {
    // Both directions block edits, with a message that says which one.
    if(this.direction == 1)
    {
      throw new ParseException(
        605,
        "Outgoing messages cannot be edited.");
    }
    else if(this.direction == 2)
    {
      throw new ParseException(
        605,
        "Incoming messages cannot be edited.");
    }
  }

  private int mapValueType(BaseRecord field)
  {
    // A body with descriptor 117 maps to 20 whatever its type code; for other bodies the switch
    // maps the type code, and any code not listed gives 19.
    if(field.getDescriptor().getInt64() == 117L)
      return 20;

    int type = field.getTypeCode();
    switch(type)
    {
      case 64:
        return 0;
      case 65:
      case 66:
      case 86:
        return 1;
      case 67:
      case 82:
      case 112:
        return 4;
      case 68:
      case 83:
      case 128:
        return 5;
      case 80:
        return 2;
      case 81:
        return 6;
      case 84:
      case 113:
        return 8;
      case 85:
      case 129:
        return 9;
      case 96:
        return 3;
      case 97:
        return 7;
      case 114:
        return 10;
      case 115:
        return 13;
      case 116:
      case 132:
      case 148:
        return 12;
      case 130:
        return 11;
      case 131:
        return 14;
      case 152:
        return 15;
      case 160:
      case 176:
        return 16;
      case 161:
      case 177:
        return 17;
      case 163:
      case 179:
        return 18;
      default:
        return 19;
    }
  }
}
