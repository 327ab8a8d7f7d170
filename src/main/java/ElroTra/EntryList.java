package ElroTra;

import java.util.Vector;

class EntryList {
  public Vector<ContentInfo> entries;

  public EntryList() {
    entries = new Vector<ContentInfo>();
  }

  public void readFrom(DerReader in) {
    in.beginSequence();
    while (in.hasMore()) {
     ContentInfo tmp = new ContentInfo();
     tmp.readFrom(in);
      entries.add(tmp);
    }
     in.endSequence();
   }

}
