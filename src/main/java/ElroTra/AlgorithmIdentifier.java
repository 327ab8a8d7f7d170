package ElroTra;

/** 
 An algorithm identifier.
 */
class AlgorithmIdentifier {
	/**
	 * Dotted object identifier string; it selects which typed parameter object decode builds.
	 */
	public String algorithm = "";
	/**
	 * Null means the parameters field is absent; an empty array means an explicit DER NULL. Encode
	 * writes these two cases differently.
	 */
	public byte[] parameters = null;

	/** 
	 A dedicated object for the parameters (optional).
	 */
	public Object parameterObject = null;

	/** 
	 Reads the elements from a DER input.
	 @param input The DER input.
	 */
	public void decode(DerReader input) {
		// 48 is the DER SEQUENCE tag.
		decode(input, 48);
	}

	/** 
	 Reads the elements from a DER input.
	 @param input The DER input.
	 @param expectedTag The expected tag.
	 */
	public void decode(DerReader input, int expectedTag) {
		input.enterTag(expectedTag);
		algorithm = input.readObjectIdentifier();
		if (input.hasMore()) {
			// Tag 5 is DER NULL. It is recorded as an empty array so that encode writes NULL back
			// again.
			if (input.peekTag() == 5) {
				input.skipNull();
				parameters = Defaults.EMPTY_BYTES;
			} else {
				// The raw bytes are kept even when a typed object is also decoded. Other
				// identifiers keep only these bytes.
				parameters = input.readBytes();

				if (algorithm.equals("1.2.840.113549.1.1.10")) {
					PssParameters value = new PssParameters();
					value.decode(new DerReader(parameters));
					parameterObject = value;
				} else if (algorithm.equals("1.2.840.113549.1.5.13")) {
					Pbes2Parameters value = new Pbes2Parameters();
					value.decode(new DerReader(parameters));
					parameterObject = value;
				} else if (algorithm.equals("1.2.840.113549.1.12.1.1") || algorithm.equals("1.2.840.113549.1.12.1.2") || algorithm.equals("1.2.840.113549.1.12.1.3") || algorithm.equals("1.2.840.113549.1.12.1.4") || algorithm.equals("1.2.840.113549.1.12.1.5") || algorithm.equals("1.2.840.113549.1.12.1.6")) {
					Pkcs12PbeParameters value = new Pkcs12PbeParameters();
					value.decode(new DerReader(parameters));
					parameterObject = value;
				} else if (algorithm.equals("1.2.840.10046.2.1")) {
					DhDomainParameters value = new DhDomainParameters();
					value.decode(new DerReader(parameters));
					parameterObject = value;
				}
			}
		} else {
			// Absent parameters stay null so that encode omits the field entirely.
			parameters = null;
		}
		input.exitTag();
	}

	/** 
	 Writes the elements to a DER output.
	 @param output The DER output.
	 */
	public void encode(DerWriter output) {
		encode(output, 48);
	}

	/** 
	 Writes the elements to a DER output.
	 @param output The DER output.
	 @param tag The tag.
	 */
	public void encode(DerWriter output, int tag) {
		output.writeTag(tag);
		output.writeOid(algorithm);
		// Only the PSS, DH and PBES2 objects are re-encoded here. For any other identifier, the
		// stored raw bytes are written unchanged.
		if (parameterObject != null) {
			DerWriter writer = new DerWriter();
			if (algorithm.equals("1.2.840.113549.1.1.10")) {
				if (parameterObject instanceof PssParameters) {
					((PssParameters) parameterObject).encode(writer);
				}
				parameters = writer.toByteArray();
			} else if (algorithm.equals("1.2.840.10046.2.1")) {
				if (parameterObject instanceof DhDomainParameters) {
					((DhDomainParameters) parameterObject).encode(writer);
				}
				parameters = writer.toByteArray();
			} else if (algorithm.equals("1.2.840.113549.1.5.13")) {
				if (parameterObject instanceof Pbes2Parameters) {
					((Pbes2Parameters) parameterObject).encode(writer);
				}
				parameters = writer.toByteArray();
			}
		}
		if (parameters != null) {
			// An empty array round-trips to DER NULL, and a non-empty array is written as raw
			// bytes.
			if (parameters.length == 0) {
				output.writeNull();
			} else {
				output.writeBytes(parameters);
			}
		}
		output.close();
	}

}
