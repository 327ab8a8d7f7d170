package ElroTra;

/**
 * AES-CCM with a 256-bit key. A CBC-MAC over the plaintext gives the tag, and a key stream started
 * from block A0 encrypts both the tag and the data in place.
 */
public class CcmCipher extends CipherBase
{
    public CcmCipher() throws CipherException
    {
        algorithm = "AES";
        keyLength = 256;
        blockSize = 128;
        // 96 bits is a 12-byte nonce; process itself accepts any nonce of 7 to 13 bytes.
        ivLength = 96;
    }

    @Override
    protected void apply(CipherBase.Context ctx, byte[] data, int offset, int dataLength, boolean encrypt)
        throws CipherException
    {
        process(ctx, data, offset, dataLength, encrypt);
    }

    /**
     * Encrypts or decrypts the specified data.
     * @param ctx Specifies the operation and contains the key and nonce to use.
     * @param data The data to encrypt or decrypt.
     * @param offset The offset of the data to encrypt or decrypt.
     * @param dataLength The amount of data to encrypt or decrypt.
     * @param encrypt Specifies whether to encrypt or decrypt.
     */
    static void process(CipherBase.Context ctx, byte[] data, int offset, int dataLength, boolean encrypt)
        throws CipherException
    {
        // validate parameters.
        if (ctx.nonce == null || ctx.nonce.length < 7 || ctx.nonce.length > 13)
        {
            // The nonce leaves 15 - n bytes for the length field q, so 7 to 13 bytes gives q from
            // 8 down to 2.
            throw new CipherException("Invalid nonce.");
        }

        // Encryption writes the tag into this buffer and decryption reads it, so it must be
        // exactly tagLength bytes.
        if (ctx.tag == null || ctx.tag.length != ctx.tagLength)
        {
            throw new CipherException("Invalid parameter: tag.");
        }

        // compute the byte size of 'q' field.
        int qLength = 15-ctx.nonce.length;

        // With q of 4 or more any int length fits. Otherwise the limit is 2^(8q) - 1 bytes: a
        // 13-byte nonce gives q = 2 and at most 65535 bytes.
        if (qLength < 4 && dataLength >= 1 << qLength * 8)
        {
            throw new CipherException("The data is too large.");
        }

        // build the block A0, which is also used for generating the key stream.
        byte[] a0 = new byte[16];

        // The low three bits hold q - 1. The trailing q bytes stay zero, so A0 carries counter
        // value zero.
        a0[0] = (byte)((qLength - 1) & 7); // flags.
        System.arraycopy(ctx.nonce, 0, a0, 1, ctx.nonce.length);

        // set up the key stream cipher.
        AesCipher cipher = new AesCipher();

        cipher.applyKey(ctx.key);
        cipher.setIv(a0);
        cipher.setMode(6);
        cipher.setPadding(1);

        // create the CBC-MAC engine.
        CbcMac cbc = new CbcMac(new AesCipher(), ctx.key);

        cbc.initialize();

        int position = offset;
        // Bits to bytes: 128 / 8 = 16.
        int blocksize = cipher.getBlockSize()/8;

        // encrypt data
        if (encrypt)
        {
            // generate the key stream.
            CipherEngine ctr = cipher.createEncryptor();

            // compute the CBC-MAC over the plaintext.
            byte[] macValue = computeMac(ctx, cbc, data, offset, dataLength);

            // encrypt the CBC-MAC value (i.e. Tag).
            try
            {
                // The tag is encrypted first so it takes the key stream block from A0, and the
                // data then uses the blocks after it. Decryption keeps the same order.
                ctr.transformBlock(macValue, 0, macValue.length, macValue, 0);
            }
            catch (Exception e)
            {
                throw new CipherException(e.toString());
            }

            // save encrypted tag.
            System.arraycopy(macValue, 0, ctx.tag, 0, ctx.tagLength);

            // do the encryption.
            for (; position < offset + dataLength - blocksize; position += blocksize)
            {
                try
                {
                    ctr.transformBlock(data, position, blocksize, data, position);
                }
                catch (Exception e)
                {
                    throw new CipherException(e.toString());
                }
            }

            // The loop stops while more than one block remains, leaving 1 to 16 bytes for the
            // final block. 40 bytes leaves 8 at offset 32, and 32 bytes leaves 16 at offset 16. An
            // empty message leaves nothing and passes an empty final block.
            byte[] input = new byte[0];

            if (offset + dataLength - position > 0)
            {
                // The remaining bytes go into a zero-filled full block; afterwards only that many
                // bytes are copied back.
                input = new byte[blocksize];
                System.arraycopy(data, position, input, 0, offset + dataLength - position);
            }

            // encrypt the last block of plaintext.
            byte[] output = null;

            try
            {
                output = ctr.transformFinalBlock(input, 0, input.length);
            }
            catch (Exception e)
            {
                throw new CipherException(e.toString());
            }

            System.arraycopy(output, 0, data, position, offset + dataLength - position);
        }

        // decrypt Data
        else
        {
            // generate the key stream.
            CipherEngine ctr = cipher.createDecryptor();

            // decrypt the Tag.
            byte[] decryptedBlock = new byte[blocksize];

            try
            {
                // The tag is zero-padded to a full block, and only its first tagLength bytes are
                // compared below.
                System.arraycopy(ctx.tag, 0, decryptedBlock, 0, ctx.tagLength);
                ctr.transformBlock(decryptedBlock, 0, decryptedBlock.length, decryptedBlock, 0);

                // decrypt all blocks except the last one.
                position += ctr.transformBlock(data, offset, dataLength, data, offset);

                // decrypt the last block.
                byte[] lastBlock = new byte[blocksize];

                // The bytes after position are the unprocessed tail. They are decrypted from a
                // zero-filled block, and only that many are copied back.
                System.arraycopy(data, position, lastBlock, 0, offset + dataLength - position);
                System.arraycopy(ctr.transformFinalBlock(lastBlock, 0, lastBlock.length), 0, data, position, offset + dataLength - position);
            }
            catch (Exception e)
            {
                throw new CipherException(e.toString());
            }

            // verify the MAC.
            byte[] macValue = computeMac(ctx, cbc, data, offset, dataLength);

            boolean good = true;

            // Every tag byte is checked before deciding, and macValue must hold at least tagLength
            // bytes.
            for (int ii = 0; ii < ctx.tagLength; ii++)
            {
                if (macValue[ii] != decryptedBlock[ii])
                {
                    good = false;
                }
            }

            if (!good)
            {
                throw new CipherException("Failed to decrypt. Invalid Mac.");
            }
        }
    }

    /**
     * Computes the CBC-MAC value for the specified data.
     * @param ctx Specifies the operation and contains the key and adata to use.
     * @param cbc The CBC MAC engine to use.
     * @param data The data to encrypt or decrypt.
     * @param offset The offset of the data to encrypt or decrypt.
     * @param dataLength The amount of data to encrypt or decrypt.
     */
    static byte[] computeMac(CipherBase.Context ctx, CbcMac cbc, byte[] data, int offset, int dataLength)
        throws CipherException
    {
        // B0 holds flags, then the nonce, then the message length in the last q bytes.
        byte[] b0 = new byte[16];

        // set the flags on the first byte of block B0
        final int Adata = 0x40;
        final int M_POS = 3;      // location in block0
        final int M_LEN = 7;      // mask length field
        final int L_POS = 0;      // location in block0
        final int L_LEN = 7;      // mask length field

        // The Adata flag is set only for non-empty associated data; null and empty are treated
        // alike.
        boolean flagsL = ctx.associatedData != null && ctx.associatedData.length > 0;

        if (flagsL)
        {
            b0[L_POS] |= Adata;
        }

        // The tag length is coded as (t - 2) / 2 in bits 3 to 5. 16 bytes gives 7, flags 0x38; 8
        // bytes gives 3, flags 0x18.
        b0[L_POS] |= ((ctx.tagLength-2)/2 & M_LEN) << M_POS;

        // Build B0 block.
        b0[L_POS] |= ((15-ctx.nonce.length-1) & L_LEN);
        System.arraycopy(ctx.nonce, 0, b0, 1, ctx.nonce.length);

        // add message length to the end of B0.
        int dataLengthTemp = dataLength;

        // The length is written big-endian at the end of B0: 300 = 0x012C puts 0x2C in byte 15 and
        // 0x01 in byte 14. A zero length writes nothing, and process has already checked that the
        // length fits in q bytes.
        for (int ii = 1; dataLengthTemp > 0; ii++)
        {
            b0[b0.length-ii] = (byte)(dataLengthTemp & 0x000000FF);
            dataLengthTemp >>>= 8;
        }

        cbc.processBlock(b0, 0, b0.length, null, 0);

        if (flagsL)
        {
            int additionalDataOffset = 0;

            // Lengths below 0xFF00 use two bytes, so 20 gives 00 14. Longer ones are marked by FF
            // FE followed by four bytes.
            if (ctx.associatedData.length < 0xFF00)
            {
                additionalDataOffset = 2;
                cbc.processByte((byte)(ctx.associatedData.length >> 8));
                cbc.processByte((byte)(ctx.associatedData.length));
            }
            else
            {
                additionalDataOffset = 6;
                cbc.processByte((byte)(0xff));
                cbc.processByte((byte)(0xfe));
                cbc.processByte((byte)(ctx.associatedData.length >> 24));
                cbc.processByte((byte)(ctx.associatedData.length >> 16));
                cbc.processByte((byte)(ctx.associatedData.length >> 8));
                cbc.processByte((byte)(ctx.associatedData.length));
            }

            cbc.processBlock(ctx.associatedData, 0, ctx.associatedData.length, null, 0);

            // add padding.
            int padding = (additionalDataOffset + ctx.associatedData.length)%16;

            if (padding != 0)
            {
                for (int ii = padding; ii != 16; ii++)
                {
                    cbc.processByte((byte)0);
                }
            }
        }

        // compute mac.
        cbc.processFinal(data, offset, dataLength);

        // return mac.
        return cbc.getMac();
    }
}
