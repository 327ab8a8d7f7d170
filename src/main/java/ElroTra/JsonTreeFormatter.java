/*
 * Evaluates path expressions against a parsed JSON tree and returns the matched value rendered as
 * JSON text. A path first becomes a JsonPath: "$" paths without "*" are used as they stand, and
 * all others are normalized into "/"-separated segments. formatNode walks those segments, building
 * a "$.a.b" style path, and fans out at each "*" over array elements or object members.
 * formatValue then serializes the node at a concrete path. Both steps move the parser's single
 * current position with setXPath, so child names and types are always read before any recursive
 * call.
 */
package ElroTra;

import java.util.HashMap;
import java.util.Vector;

public class JsonTreeFormatter
{

   //InnerClasses

   public static class JsonPath
   {
      //Constants

      private final static ThreadLocal<HashMap<String,String>> cache = new ThreadLocal<>();

      //Public

      public static JsonPath parse(String path)
      {
         // "$" paths without a wildcard skip normalization. With null segments, segmentCount is 0,
         // so formatNode hands the path straight to formatValue.
         if (!path.contains("*") && path.startsWith("$"))
            return new JsonPath(path, null, -1);

         String localPath;
         // Normalized forms are cached per thread, keyed by the raw path, so a repeated path is
         // normalized once per thread; entries are never removed.
         HashMap<String,String> cachedPaths = cache.get();
         if (cachedPaths == null) {
            cachedPaths = new HashMap<String,String>();
            cache.set(cachedPaths);
            localPath = null;
         }
         else localPath = cachedPaths.get(path);

         if (localPath == null)
         {
            localPath = JsonPath.normalize(path);
            cachedPaths.put(path, localPath);
         }

         String[] segments = ConfigUtils.split(localPath, true, "/");
         // The walk starts from the root "$" at segment 0.
         return new JsonPath("$", segments, 0);
      }

      public static JsonPath child(JsonPath parent, String childKey)
      {
         String path = ConfigUtils.format("{0}.{1}", new String[]{
                 parent.path, childKey});
         // A child adds ".key" to the path and one to the depth, so during a walk the depth equals
         // the index of the next segment still to visit.
         return new JsonPath(path, parent.segments, parent.depth + 1);
      }

      public static JsonPath index(JsonPath parent, int index)
      {
         String path = ConfigUtils.format("{0}[{1}]", new String[]{
                 parent.path,
                 String.valueOf(index)
         });
         // An array element is built the same way, written as "[n]", and also advances the depth
         // by one.
         return new JsonPath(path, parent.segments, parent.depth + 1);
      }

      public String getPath()
      {
         return path;
      }

      public int segmentCount()
      {
         if (segments == null) return 0;
         return segments.length;
      }

      public int getDepth()
      {
         return depth;
      }

      public String getSegment(int index)
      {
         return segments[index];
      }

      //Private

      private final String path;
      private final String[] segments;
      private final int depth;

      private JsonPath(String path, String[] segments, int depth)
      {
         this.path = path;
         this.segments = segments;
         this.depth = depth;
      }

      private static String normalize(String path)
      {
         String rest = path;
         if (rest.startsWith("$")) rest = path.substring(1);
         else if (rest.startsWith("x.")) rest = path.substring(1);
         else if (rest.startsWith("/json")) rest = path.substring(5);

         if (rest.startsWith("/")) rest = rest.substring(1);
         StringBuilder normalized = new StringBuilder();
         normalized.append("/");

         boolean inBracket = false;
         StringBuilder bracket = new StringBuilder();
         char previous = '/';
         //every character, including skipped ones, becomes the previous character
         for (int i = 0; i < rest.length(); previous = rest.charAt(i), i++)
         {
            if (rest.charAt(i) == '.')
            {
               // A dot inside brackets belongs to the key. Outside brackets it starts a new
               // segment, unless a segment was just started.
               if (inBracket)
               {
                  bracket.append(".");
               }
               else if (normalized.charAt(normalized.length() - 1) != '/')
               {
                  normalized.append("/");
               }
               continue;
            }
            if (rest.charAt(i) == '[')
            {
               inBracket = true;
               bracket.setLength(0);
               continue;
            }
            // Quotes inside brackets are dropped but still become previous, which is how a quoted
            // key is recognised at the closing bracket.
            if (inBracket && rest.charAt(i) == '\'')
            {
               continue;
            }
            if (rest.charAt(i) == ']')
            {
               inBracket = false;
               String bracketText = bracket.toString();
               // A quoted key becomes its own segment even if it looks numeric, so "['a.b']" gives
               // "/a.b".
               if (previous == '\'')
               {
                  normalized.append("/").append(bracketText);
               }
               else if (ConfigUtils.isInteger(bracketText)
                       || bracketText.startsWith("last()")
                       || bracketText.startsWith("@"))
               {
                  normalized.append("[").append(bracket).append("]");
               }
               else
               {
                  normalized.append("/").append(bracketText);
               }
               continue;
            }
            if (inBracket)
            {
               bracket.append(rest.charAt(i));
               continue;
            }
            normalized.append(rest.charAt(i));
         }

         String normalizedStr = normalized.toString();
         if (normalizedStr.equals("/"))
         {
            normalized.setLength(0);
            normalized.append("/*");
         }
         return normalized.toString();
      }
   }

   /**
    * Snapshot of one child's name and type code, taken before recursion moves the parser
    * elsewhere.
    */
   public static class NamedType
   {
      //Public

      public NamedType(String name, int type)
      {
         this.name = name;
         this.type = type;
      }

      public String getName()
      {
         return name;
      }

      public int getType()
      {
         return type;
      }

      //Private

      private String name;
      private int type;
   }

   public static JsonTreeFormatter create(String jsonData)
   {
      // The formatter navigates the result by path, so the parser is asked to build the tree.
      JsonTreeParser jsonTree = new JsonTreeParser(null);
      jsonTree.setBuildDom(true);
      jsonTree.config("CacheContent=False");
      jsonTree.config("FireEventsOnBrackets=True");
      jsonTree.config("StringProcessingOptions=1");
      jsonTree.parse(jsonData);
      return new JsonTreeFormatter(jsonTree);
   }

   public static JsonTreeFormatter wrap(JsonTreeParser jsonTree)
   {
      return new JsonTreeFormatter(jsonTree);
   }

   //Private

   private JsonTreeParser jsonTree;

   private JsonTreeFormatter(JsonTreeParser jsonTree)
   {
      this.jsonTree = jsonTree;
   }

   //Public

   public String evaluate(String path)
   {
      JsonPath jsonPath = JsonPath.parse(path);
      return formatNode(jsonTree, jsonPath);
   }

   private static String formatNode(JsonTreeParser jsonTree, JsonPath jsonPath)
   {
      // Paths with no segments go straight to formatValue.
      if (jsonPath.segmentCount() > 0)
      {
         String seg;
         //each step descends into the segment just visited
         for (int i = jsonPath.getDepth(); i < jsonPath.segmentCount();
              jsonPath = JsonPath.child(jsonPath, seg), i++) {
            seg = jsonPath.getSegment(i);

            if (seg.equals("*")) {
               // At a wildcard the parser is moved to the path built so far, to learn how many
               // children it has and whether it is an array or an object.
               jsonTree.setXPath(jsonPath.getPath());
               int count = jsonTree.getChildCount();
               int type = jsonTree.getElementType();
               if (type == JsonTypes.ARRAY) {
                  //array
                  StringBuilder arr = new StringBuilder();
                  // Each element is walked from the segment after "*", since index adds one to the
                  // depth. Results are joined by commas without enclosing brackets, with missing
                  // ones as "null". For segments a, *, b over {"a":[{"b":1},{"b":2}]} this gives
                  // "1,2".
                  for (int j = 0; j < count; j++) {
                     String value = formatNode(jsonTree,
                             JsonPath.index(jsonPath, j));
                     if (value == null) value = "null";
                     if (arr.length() > 0) {
                        arr.append(",").append(value);
                     } else {
                        arr.append(value);
                     }
                  }
                  return arr.toString();
               } else if (type == JsonTypes.OBJECT) {
                  //object
                  Vector<String> keys = new Vector<String>();
                  // Names are read into a list first because each recursive call moves the parser
                  // to another node.
                  for (int j = 0; j < count; j++) {
                     keys.add(jsonTree.getChildName(j));
                  }
                  StringBuilder obj = new StringBuilder();
                  for (String key : keys) {
                     String value = formatNode(jsonTree,
                             JsonPath.child(jsonPath, key));
                     if (value == null) value = "null";
                     if (obj.length() > 0) {
                        obj.append(",").append(value);
                     } else {
                        obj.append(value);
                     }
                  }
                  return obj.toString();
               } else {
                  // A wildcard over anything other than an array or object matches nothing.
                  return null;
               }
            }
         }
      }
      // Reached when no wildcard remains, so the path built from all segments is rendered whole.
      return formatValue(jsonTree, jsonPath.getPath());
   }

   private static String formatValue(JsonTreeParser jsonTree, String jsonPath)
   {
      // An absent path gives null.
      if (!jsonTree.hasXPath(jsonPath)) return null;
      jsonTree.setXPath(jsonPath);
      int type = jsonTree.getElementType();

      switch (type) {
         case JsonTypes.OBJECT: //object
            // Names and types are captured before the loop, since the recursive calls move the
            // parser.
            NamedType[] items = new NamedType[jsonTree.getChildCount()];
            int c = jsonTree.getChildCount();
            for (int i = 0; i < c; i++)
               items[i] = new NamedType(jsonTree.getChildName(i), jsonTree.getChildType(i));

            StringBuilder obj = new StringBuilder();
            obj.append("{");
            for (int i = 0, len = items.length; i < len; i++) {
               if (i > 0) obj.append(",");
               NamedType item = items[i];
               // Members of null type are written as null without a lookup. String values come
               // back escaped but unquoted, so the quotes are added here.
               String itemPath = jsonPath + "['" + item.getName() + "']";
               String itemKey = ConfigUtils.escapeJson(item.getName(), true);
               String itemVal = item.getType() == JsonTypes.NULL ? "null" :
                       formatValue(jsonTree, itemPath);
               obj.append("\"").append(itemKey).append("\"").append(":");
               if (item.getType() == JsonTypes.STRING)
                  obj.append("\"").append(itemVal).append("\"");
               else
                  obj.append(itemVal);
            }
            obj.append("}");
            return obj.toString();

         case JsonTypes.ARRAY: //array
            StringBuilder arr = new StringBuilder();
            arr.append("[");
            int[] types = new int[jsonTree.getChildCount()];
            for (int j = 0; j < types.length; j++) types[j] = jsonTree.getChildType(j);
            for (int j = 0, len = jsonTree.getChildCount(); j < len; j++) {
               if (j > 0) arr.append(",");
               // Missing elements become null, and string elements get their quotes here. For
               // {"a":[1,"x",null]}, "$.a" renders as [1,"x",null].
               String value = formatValue(jsonTree, jsonPath + "[" + j + "]");
               if (value == null) value = "null";
               else if (types[j] == JsonTypes.STRING) value = "\"" + value + "\"";
               arr.append(value);
            }
            arr.append("]");
            return arr.toString();

         case JsonTypes.STRING: //string
            // Strings are returned escaped but unquoted; the enclosing object or array adds the
            // quotes.
            return ConfigUtils.escapeJson(jsonTree.getValue(), true);

         case JsonTypes.NULL: //null
            return null;

         default:
            // Other scalar types are returned as the parser's raw text.
            return jsonTree.getValue();
      }
   }
}
