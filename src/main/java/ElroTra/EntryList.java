package ElroTra;

import java.util.Vector;

class EntryList {
  public Vector<ContentInfo> entries;

  public EntryList() {
    entries = new Vector<ContentInfo>();
  }

  public void readFrom(JsonInput in) {
    in.beginObject();
    while (in.hasNext()) {
     ContentInfo tmp = new ContentInfo();
     tmp.readFrom(in);
      entries.add(tmp);
    }
     in.endObject();
   }

}
