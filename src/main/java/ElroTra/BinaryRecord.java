/*
 * Holds a string and a byte array for one tagged element; readFrom and writeTo both handle the
 * string first and then the bytes, inside the given tag.
 */
package ElroTra;

class BinaryRecord {
    public String value = "";
    public byte[] data = Defaults.EMPTY_BYTES;

    public BinaryRecord() {
    }

    public void readFrom(DerReader reader, int tag) {
        reader.enterTag(tag);
        value = reader.readString();
        data = reader.readBytes();
        reader.exitTag();
    }

    public void writeTo(DerWriter writer, int tag) {
        writer.writeTag(tag);
        writer.writeString(value);
        writer.writeBytes(data);
        writer.close();
    }

}
