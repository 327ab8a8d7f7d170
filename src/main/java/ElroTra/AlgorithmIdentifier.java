package ElroTra;

class AlgorithmIdentifier {
	public String algorithm = "";
	public byte[] parameterBytes = null;
	public EncapsulatedContent parameters = null;

	public void readFrom(DerReader in) {
		in.beginSequence();

		algorithm = in.readObjectIdentifier();

		if (in.hasMore()) {
			in.enterTag(160);

			if (algorithm.equals("1.2.840.113549.1.9.16.1.4")) {
				in.enterTag(4);

				in.mark();
				parameters = new EncapsulatedContent();
				parameters.readFrom(in);
				parameterBytes = in.getMarkedBytes();

				in.exitTag();
			} else
				parameterBytes = in.readRemaining();

			in.exitTag();
		}

		in.endSequence();
	}
}
