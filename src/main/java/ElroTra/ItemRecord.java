package ElroTra;

import java.util.Hashtable;

class ItemRecord extends BaseRecord
{
   //Constructors

   public ItemRecord()
   {
      setType(encodeLong(29L));
      setFormatCode(192);
   }

   public ItemRecord(String name, String description)
   {
      setType(encodeLong(29L));
      setFormatCode(192);
      setName(name);
      setDescription(description);
   }

   //Properties

   public String getName()
   {
      return decodeString(getField(0), null);
   }

   public String getDescription()
   {
      return decodeText(getField(1), "");
   }

   public Hashtable getOptions()
   {
      return decodeTable(getField(2));
   }

   //Flags

   public boolean isEnabled()
   {
      return hasFlag(1);
   }

   public boolean isActive()
   {
      return hasFlag(2);
   }

   //Set routines

   public void setName(String newVal)
   {
      setField(encodeString(newVal), 0);
   }

   public void setDescription(String newVal)
   {
      setField(encodeText(newVal), 1);
   }

   //Reading

   public static ItemRecord fromRecord(BaseRecord rec)
   {
      if (rec == null || rec.isEmpty())
         return null;
      ItemRecord item = new ItemRecord();
      item.copyFrom(rec);
      return item;
   }
}
