package ElroTra;

class BinaryRecord {
    public String value = "";
    public byte[] data = ByteUtil.EMPTY;

    public BinaryRecord() {
        return;
    }

    public void readFrom(JsonInput reader, int offset) {
        reader.enter(offset);
        value = reader.readString();
        data = reader.readBytes();
        reader.exit();
        return;
    }

    public void writeTo(JsonOutput writer, int offset) {
        writer.enter(offset);
        writer.writeString(value);
        writer.writeBytes(data);
        writer.exit();
        return;
    }

}
