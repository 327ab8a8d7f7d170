package ElroTra;

import java.util.Vector;

class EntryList {
  public Vector<ContentInfo> entries;

  public EntryList() {
    entries = new Vector<ContentInfo>();
  }

  public void readFrom(JsonInput in) {
    in.beginSequence();
    while (in.hasMore()) {
     ContentInfo tmp = new ContentInfo();
     tmp.readFrom(in);
      entries.add(tmp);
    }
     in.endSequence();
   }

}
