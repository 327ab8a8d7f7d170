/*
 * Reads one named DER element inside the expected tag: an object identifier as the name, then the
 * next value.
 */
package ElroTra;

class TaggedField {
	public String name = "";
	public byte[] value = Defaults.EMPTY_BYTES;

	public void readFrom(DerReader in, int expectedTag) {
		in.enterTag(expectedTag); // assume correct Tag

		name = in.readObjectIdentifier();
		value = in.readValue();

		in.exitTag();
	}
}
