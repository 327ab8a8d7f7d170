/*
 * Reads a DER sequence holding a string and, if present, a trailing byte string.
 */
package ElroTra;

class PayloadHolder
{
	public String text = "";
	public byte[] data = null;

	public void readFrom(DerReader stream)
	{
		stream.beginSequence();
		text = stream.readString();
		if (stream.hasMore())
		{
			data = stream.readBytes();
		}
		stream.endSequence();
	}
}
