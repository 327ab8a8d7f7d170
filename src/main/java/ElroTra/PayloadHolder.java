package ElroTra;

class PayloadHolder
{
	public String text = "";
	public byte[] data = null;

	public void readFrom(JsonInput stream)
	{
		stream.beginObject();
		text = stream.readString();
		if (stream.hasMore())
		{
			data = stream.readBytes();
		}
		stream.endObject();
	}
}
