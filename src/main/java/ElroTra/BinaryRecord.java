package ElroTra;

class BinaryRecord {
    public String value = "";
    public byte[] data = Defaults.EMPTY_BYTES;

    public BinaryRecord() {
        return;
    }

    public void readFrom(DerReader reader, int offset) {
        reader.enterTag(offset);
        value = reader.readString();
        data = reader.readBytes();
        reader.exitTag();
        return;
    }

    public void writeTo(DerWriter writer, int offset) {
        writer.writeTag(offset);
        writer.writeString(value);
        writer.writeBytes(data);
        writer.close();
        return;
    }

}
