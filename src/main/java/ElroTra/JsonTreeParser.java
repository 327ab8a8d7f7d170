/*
 * Parses a whole JSON text into a tree of Node objects by recursive descent over the shared text
 * and pos cursor, then lets callers look nodes up by path. parse() must run first: it resets the
 * cursor, reads one value named "json", rejects any trailing non-space text and, only when
 * setBuildDom(true) was called, keeps the tree as root and current. find() walks a path from root
 * one step at a time; hasXPath() only tests the result, while setXPath() moves current so that the
 * getters describe that node. Malformed input and unknown paths are both reported as
 * ParseException code 601.
 */
package ElroTra;

import java.util.Hashtable;
import java.util.Vector;

/**
 * JSON parser in DOM mode: parse() builds the document tree, setXPath() selects an element
 * by a JSONPath-like path ($, .name, ['name'], [index]) and the getters describe it.
 * Element types: 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null.
 */
public class JsonTreeParser
{
   //InnerClasses

   private static class Node
   {
      /**
       * One of the JsonTypes constants: OBJECT, ARRAY, STRING, NUMBER, BOOLEAN or NULL.
       */
      private final int type;
      /**
       * The member key for an object's child, "" for an array element and "json" for the root.
       */
      private final String name;
      /**
       * The text as written for strings, numbers, booleans and null; objects and arrays leave it
       * null.
       */
      private String value;
      private final Vector<Node> children = new Vector<Node>();

      private Node(int type, String name)
      {
         this.type = type;
         this.name = name;
      }
   }

   //Private

   private final Hashtable<String,String> settings = new Hashtable<String,String>();
   /**
    * When false, parse() still checks the syntax but leaves root null, so every path lookup then
    * fails.
    */
   private boolean buildDom;
   private Node root;
   /**
    * The node the getters read; parse() resets it to root and setXPath() moves it.
    */
   private Node current;
   private String text;
   /**
    * Index of the next unread character, shared by every parse helper.
    */
   private int pos;

   //Public

   /**
    * @param listener receives parse events in push mode; none are fired while building the DOM
    */
   public JsonTreeParser(JsonEventListener listener)
   {
   }

   public void setBuildDom(boolean buildDom)
   {
      this.buildDom = buildDom;
   }

   /**
    * Takes one "Name=Value" setting. StringProcessingOptions=1 unescapes string values;
    * otherwise they are kept as written.
    */
   public void config(String setting)
   {
      // The key is trimmed and lower-cased, so "StringProcessingOptions=1" is stored under
      // "stringprocessingoptions", which is what parseValue looks up. A setting with no '=' or
      // starting with '=' is ignored, and a repeated key replaces the earlier value.
      int eq = setting.indexOf('=');
      if (eq > 0)
         settings.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
   }

   public void parse(String json)
   {
      text = json;
      pos = 0;
      Node node = parseValue("json");
      skipSpace();
      // For "{} x" the object ends at index 2, skipSpace stops at 'x' (index 3) and this throws.
      if (pos < text.length())
         throw error("Unexpected character '" + text.charAt(pos) + "'");
      root = buildDom ? node : null;
      current = root;
   }

   public boolean hasXPath(String xpath)
   {
      return find(xpath) != null;
   }

   public void setXPath(String xpath)
   {
      Node node = find(xpath);
      // Unlike hasXPath, a path that does not resolve throws here and leaves current where it was.
      if (node == null)
         throw new ParseException(601, "Invalid XPath: " + xpath);
      current = node;
   }

   public int getElementType()
   {
      return current.type;
   }

   public int getChildCount()
   {
      return current.children.size();
   }

   public String getChildName(int index)
   {
      return current.children.get(index).name;
   }

   public int getChildType(int index)
   {
      return current.children.get(index).type;
   }

   public String getValue()
   {
      return current.value;
   }

   //Private

   private Node find(String xpath)
   {
      // A path must begin with '$', which stands for the root, so "$" alone returns the root
      // itself.
      if (root == null || !xpath.startsWith("$"))
         return null;
      Node node = root;
      int i = 1;
      int len = xpath.length();
      while (i < len && node != null)
      {
         char c = xpath.charAt(i);
         if (c == '.')
         {
            // A dotted name runs up to the next '.' or '['; "$.a[2]" reads "a" and stops at '['.
            // Names that contain those characters need the quoted form.
            int end = i + 1;
            while (end < len && xpath.charAt(end) != '.' && xpath.charAt(end) != '[')
               end++;
            node = child(node, xpath.substring(i + 1, end));
            i = end;
         }
         else if (c == '[' && i + 1 < len && xpath.charAt(i + 1) == '\'')
         {
            // For "$['a.b']" the name is everything up to the closing "']", here "a.b", and i
            // moves past it.
            int end = xpath.indexOf("']", i + 2);
            if (end < 0)
               return null;
            node = child(node, xpath.substring(i + 2, end));
            i = end + 2;
         }
         else if (c == '[')
         {
            int end = xpath.indexOf(']', i);
            // Indexing applies only to arrays and only when ConfigUtils.isInteger accepts the text
            // between the brackets; anything else ends the search with null.
            if (end < 0 || node.type != JsonTypes.ARRAY || !ConfigUtils.isInteger(xpath.substring(i + 1, end)))
               return null;
            int index = Integer.parseInt(xpath.substring(i + 1, end));
            // An out-of-range index sets node to null, which stops the loop and makes find return
            // null.
            node = index >= 0 && index < node.children.size() ? node.children.get(index) : null;
            i = end + 1;
         }
         else return null;
      }
      return node;
   }

   /**
    * Only objects have named children. The scan returns the first match, so with duplicate keys
    * the earlier member in the document wins.
    */
   private static Node child(Node node, String name)
   {
      if (node.type != JsonTypes.OBJECT)
         return null;
      for (Node n : node.children)
      {
         if (n.name.equals(name))
            return n;
      }
      return null;
   }

   private Node parseValue(String name)
   {
      skipSpace();
      if (pos >= text.length())
         throw error("Unexpected end of input");
      char c = text.charAt(pos);
      Node node;
      if (c == '{')
      {
         node = new Node(JsonTypes.OBJECT, name);
         pos++;
         skipSpace();
         // An empty object "{}" is consumed here, before the loop insists on a quoted name.
         if (peek() == '}')
         {
            pos++;
            return node;
         }
         while (true)
         {
            skipSpace();
            if (peek() != '"')
               throw error("Expected a name");
            // Member names are always unescaped, whereas string values are unescaped only under
            // StringProcessingOptions=1.
            String key = ConfigUtils.decode(parseString(), false);
            skipSpace();
            if (peek() != ':')
               throw error("Expected ':'");
            pos++;
            // The recursive call names the child after its key, which find() later matches.
            node.children.add(parseValue(key));
            skipSpace();
            c = peek();
            // The separator is consumed before it is checked; peek() yields '\0' at the end of
            // input, which falls through to the error.
            pos++;
            if (c == '}')
               return node;
            if (c != ',')
               throw error("Expected ',' or '}'");
         }
      }
      if (c == '[')
      {
         node = new Node(JsonTypes.ARRAY, name);
         pos++;
         skipSpace();
         if (peek() == ']')
         {
            pos++;
            return node;
         }
         while (true)
         {
            // Array elements carry the name "", so they can be reached only by index.
            node.children.add(parseValue(""));
            skipSpace();
            c = peek();
            pos++;
            if (c == ']')
               return node;
            if (c != ',')
               throw error("Expected ',' or ']'");
         }
      }
      if (c == '"')
      {
         node = new Node(JsonTypes.STRING, name);
         node.value = parseString();
         // Without this option the value keeps its escapes as written, for example a\"b.
         if ("1".equals(settings.get("stringprocessingoptions")))
            node.value = ConfigUtils.decode(node.value, false);
         return node;
      }
      int start = pos;
      // Any other token runs until a structural character, a quote or a space, tab, CR or LF; in
      // "12.5e3," it stops at the ','.
      while (pos < text.length() && "{}[],: \t\r\n\"".indexOf(text.charAt(pos)) < 0)
         pos++;
      // The word must be null, true or false, or match the JSON number grammar: "-0.5" and "1e3"
      // pass, while "01" and "1." are rejected.
      String word = text.substring(start, pos);
      if (word.equals("null"))
         node = new Node(JsonTypes.NULL, name);
      else if (word.equals("true") || word.equals("false"))
         node = new Node(JsonTypes.BOOLEAN, name);
      else if (word.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?"))
         node = new Node(JsonTypes.NUMBER, name);
      else
         throw error("Unexpected token '" + word + "'");
      // Booleans and numbers keep their literal text, so a boolean's value is "true" or "false".
      node.value = word;
      return node;
   }

   /**
    * Reads a string token; returns its text as written, without the quotes.
    */
   private String parseString()
   {
      // start points just past the opening quote.
      int start = ++pos;
      while (pos < text.length())
      {
         char c = text.charAt(pos++);
         if (c == '"')
            return text.substring(start, pos - 1);
         // A backslash skips the next character, so an escaped quote does not end the string: the
         // input "a\"b" yields a\"b.
         if (c == '\\')
            pos++;
      }
      throw error("Unterminated string");
   }

   private char peek()
   {
      // The '\0' sentinel lets callers compare characters without first checking for the end of
      // input.
      return pos < text.length() ? text.charAt(pos) : '\0';
   }

   private void skipSpace()
   {
      while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
         pos++;
   }

   private ParseException error(String message)
   {
      // The position reported is pos at the moment of the error.
      return new ParseException(601, "Invalid JSON: " + message + " at position " + pos + ".");
   }
}
