package ElroTra;

/**
 * One frame on the wire is a 4-byte total length, a byte with the header size in 4-byte words, a
 * type byte and a 2-byte stream ID. The extended header, an optional performative and the payload
 * follow.
 */
public class Frame
{
    /**
     * Contains the leading word of the frame, which holds the frame length.
     */
    private int size;

    /**
     * Contains the size of the header in 4-byte words.
     */
    private int headerWords;

    /**
     * Contains the frame type.
     */
    private int frameType = 0;

    /**
     * Contains the id for the stream.
     */
    private int streamId;
    
    /**
     * Contains the extended information for the packet.
     */
    private byte[] extendedHeader;

    /**
     * Contains the performative.
     */
    private Performative performative;

    /**
     * Contains the message payload.
     */
    private byte[] payload;

    /**
     * Contains the message trailer.
     */
    private FrameTrailer trailer;

    /**
     * Contains the message extension.
     */
    private FrameExtension extension;

    /**
     * Contains the attributes associated with the frame.
     */
    private FrameAttributes attributes;
    
    /**
     * Contains the priority associated with the frame.
     */
    private int priority = 0;
    
    /**
     * Initializes a new instance of the <code>Frame</code> class.
     */
    public Frame()
    {
    }

    /**
     * Parses the serialized data.
     * @param data The serialized data.
     */
    public Frame(byte[] data)
    {
        // wrap the data in an input stream.
        BinaryStream istrm = new BinaryStream(data);
        
        // read the leading length word.
        size = istrm.readInt();
        
        // parse frame header.
        headerWords = istrm.readByte() & 0xFF;
        // The masks read the byte and short as unsigned, giving 0..255 and 0..65535.
        frameType   = istrm.readByte() & 0xFF;
        streamId    = istrm.readShort() & 0xFFFF;
        
        // The fixed header takes 2 words (8 bytes), and the whole header must fit in the data. The
        // extended header is the rest: 3 words leave 4 bytes.
        if (headerWords < 2 || headerWords*4 > data.length)
        {
            throw new ParseException(601,
                "Malformed frame; invalid header size.");
        }
        
         // read extended header.
        extendedHeader = istrm.readBytes(headerWords*4 - 8);
        
        // parse performative.
        if (istrm.available() > 0)
        {
            // A performative is decoded only when bytes remain after the header. Whatever it
            // leaves is the payload, possibly empty.
            performative = readPerformative(istrm);
        }
       
        // read the payload.
        payload = istrm.readBytes(istrm.length - istrm.position);
    }
    
    /**
     * Returns the stream ID for the frame.
     * @return The stream ID for the frame.
     */
    public int getStreamId()
    {
        return streamId;
    }

    /**
     * Returns the payload for the frame.
     * @return The payload for the frame.
     */
    public byte[] getPayload()
    {
        return payload;
    }

    /**
     * Returns the performative for the frame.
     * @return The performative for the frame.
     */
    public Performative getPerformative()
    {
        return performative;
    }
    
    /**
     * Returns 0 when the frame has no performative.
     */
    public long getTimestamp()
    {
        if (performative == null)
        {
            return 0;
        } 
        return performative.getTimestamp();
    }
    
    /**
     * Sets the frame type.
     */
    public void setFrameType(int frameType)
    {
        this.frameType = frameType;
    }
    
    /**
     * Sets the performative for the frame.
     */
    public void setPerformative(Performative performative)
    {
        this.performative = performative;
    }
        
    /**
     * Sets the stream ID for the frame.
     */
    public void setStreamId(int streamId)
    {
        this.streamId = streamId;
    }
    
    /**
     * Sets the payload for the frame.
     */
    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }
    
    /**
     * Sets the extension for the frame.
     */
    public void setExtension(FrameExtension extension)
    {
        this.extension = extension;
    }
    
    /**
     * Sets the trailer for the frame.
     */
    public void setTrailer(FrameTrailer trailer)
    {
        this.trailer = trailer;
    }    

    /**
     * Sets the attributes associated with the frame.
     */
    public void setAttributes(FrameAttributes attributes)
    {
        this.attributes = attributes;
    }
        
    /**
     * Returns the priority associated with the frame.
     */
    public int getPriority()
    {
        return this.priority;
    }

    /**
     * Sets the priority associated with the frame.
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }
        
    /**
     * Converts the frame to a byte array.
     */
    public byte[] serialize()
    {
        // The length word is written as 0 and overwritten at the end with the total length,
        // including its own 4 bytes.
        BinaryStream ostrm = new BinaryStream();
        
        // reserve the length field.
        ostrm.writeInt(0);
         
        // create the header.
        headerWords = (8 + (extendedHeader == null?0:extendedHeader.length))/4;

        // The word count must fit the one-byte header field: at most 255 words, which is 1012
        // bytes of extended header.
        if (headerWords > 0xFF)
        {
            throw new ParseException(601,
                "Malformed frame; extended header is to large.");
        }
        
        ostrm.writeByte(headerWords);
        ostrm.writeByte(frameType);
        // Only the low 16 bits of the stream ID are written.
        ostrm.writeShort(streamId & 0xFFFF);
        
        // append extended header.
        if (extendedHeader != null) ostrm.writeBytes(extendedHeader);
        
        // append performative.
        if (performative != null) ostrm.writeBytes(performative.toBytes());

        // write body.
        if (payload != null) ostrm.writeBytes(payload);
     
        // update length.
        ostrm.writeIntAt(0, ostrm.length);
        
        return ostrm.toByteArray();
    }

    /**
     * Parses a frame from a byte array
     * @param data The buffer to parse
     * @return The parsed frame if enough bytes for a complete frame.
     */
    public static Frame parse(ByteQueue data)
    {
        // Fewer than 8 bytes is not yet a complete header, so the queue is left untouched and null
        // means wait for more.
        if (data.size() < 8)
        {
            return null;
        }
        
        int frameLength = ByteUtils.toInt(data.peek(0, 4), 0, 4);
        
        // A length under 8 cannot hold the fixed header, so this is an error rather than a wait.
        if (frameLength < 8)
        {
            throw new ParseException(601,
                "Malformed frame; invalid frame length.");
        }
                
        // The frame is still incomplete; its bytes stay queued.
        if (data.size() < frameLength)
        {
            return null;
        }
        
        Frame frame = new Frame(data.peek(0, frameLength));
        
        // Bytes are removed only after the frame has parsed, so a parse failure leaves them in the
        // queue.
        data.remove(0, frameLength);

        return frame;
    }
    
    /**
     * Parses the performative from the specified decoder.
     * @param istrm The decoder to use.
     * @return The performative.
     */
    private Performative readPerformative(BinaryStream istrm)
    {
        Performative decoded = new Performative();
       
        decoded.decode(istrm);
        
        // Known descriptor codes become a specific subclass filled by copyFrom. Any other code
        // returns the generic object as decoded.
        long descriptorCode = decoded.getType().longValue();
        
        Performative returnValue = decoded;
        
        if (descriptorCode == 16)
        {
            returnValue = new OpenPerformative();
        }
        else if (descriptorCode == 19)
        {
            returnValue = new FlowPerformative();
        }
        else if (descriptorCode == 18)
        {
            returnValue = new AttachPerformative();
        }
        else if (descriptorCode == 17)
        {
            returnValue = new BeginPerformative();
        }
        else if (descriptorCode == 20)
        {
            returnValue = new TransferPerformative();
        }
        else if (descriptorCode == 21)
        {
            returnValue = new DispositionPerformative();
        }
        else if (descriptorCode == 22)
        {
            returnValue = new DetachPerformative();
        }
        else if (descriptorCode == 23)
        {
            returnValue = new EndPerformative();
        }
        else if (descriptorCode == 24)
        {
            returnValue = new ClosePerformative();
        }
        else if (descriptorCode == 64)
        {
            returnValue = new SaslMechanisms();
        }
        else if (descriptorCode == 65)
        {
            returnValue = new SaslInit();
        }
        else if (descriptorCode == 68)
        {
            returnValue = new SaslOutcome();
        }
        else
        {
            return decoded;
        }
                
        returnValue.copyFrom(decoded);
        
        return returnValue;
    }
}
