package ElroTra;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is designed to help to deal with JSON path.
 */
public class PathBuilder {

	/**
	 * Contains the StringBuilder within which the path is stored
	 */
	private StringBuilder path = new StringBuilder(1024);

	/**
	 * Contains the MarkerStack which stores the path length before each addition
	 */
	private MarkerStack markers = new MarkerStack();

	/**
	 * Contains the SeparatorRule object which is applied when the path is converted to a string
	 */
	private SeparatorRule separatorRule;

	/**
	 * When set, the first segment is appended without a leading "/"
	 */
	private boolean escaped;

	/**
	 * Indicates whether path element escaping is enabled
	 */
	private boolean escapeEnabled = false;

    /**
     * Create PathBuilder with the given SeparatorRule
     * @param separatorRule The SeparatorRule which is to be set
     */
	public PathBuilder(SeparatorRule separatorRule) {
		this(separatorRule, false);
	}

	/**
	 * Create PathBuilder with the given SeparatorRule and escaped flag
	 *
	 * @param separatorRule The SeparatorRule which is to be set
	 * @param escaped the escaped flag
	 */
	public PathBuilder(SeparatorRule separatorRule, boolean escaped) {
		this.separatorRule = separatorRule;
		this.escaped = escaped;
		this.escapeEnabled = escaped;
	}

	/**
	 * Gets the StringBuilder in which the path is stored
	 *
	 * @return the StringBuilder
	 */
	public StringBuilder getPath() {
		return path;
	}

	/**
	 * Appends the segment to the path. This segment gets preceded by "/" unless it is the first one and the
	 * escaped flag is set
     *
	 * @param segment The segment to append to the path
	 */
	public void appendSegment(String segment) {
		// Every append pushes the previous length, so one rollback undoes exactly one append or
		// mark.
		markers.push(path.length());
		// The leading "/" is left out only for the first segment of an escaped builder. Escaped,
		// "a" then "b" gives "a/b"; otherwise it gives "/a/b".
		if (path.length() > 0 || !escaped) {
			path.append("/");
		}
		// The segment's own '/', '[' and backslash are escaped only when escaping is enabled. For
		// example, "x/y" becomes "x\/y".
		path.append(escape(segment, escapeEnabled));
	}

	/**
	 * Appends an index to the "[" index "]" to the path
	 *
	 * @param index the index
	 */
	public void appendIndex(int index) {
		markers.push(path.length());
		path.append("[").append(index).append("]");
	}

	/**
	 * Appends raw string to the path char buffer
	 *
	 * @param text path char buffer character to append
	 */
	public void appendRaw(String text) {
		markers.push(path.length());
		path.append(text);
	}

    /**
     * Makes a mark for the current buffer length
     */
	public void mark() {
		markers.push(path.length());
	}

    /**
     * Rollback a previously made mark to the last char buffer length
     */
	public void rollback() {
		// Rollback without any mark leaves the path unchanged.
		if (markers.isEmpty()) {
			return;
		}
		path.setLength(markers.pop());
	}

    /**
     * Clear the current char buffer containing the path
     */
	public void clear() {
		markers.clear();
		path.setLength(0);
	}

    /**
     * Return the current char buffer length
     * @return length of the char buffer
     */
	public int length() {
		return path.length();
	}

    /**
     * Return the path formatted by the separator rule
     * @return the formatted path
     */
	@Override
	public String toString() {
        return separatorRule.format(path);
    }

    /**
     * Replace the path char buffer content with the given path
     * @param newPath path to set as the buffer content
     */
	public void setPath(String newPath) {
		// Marks are rebuilt at each unescaped '/'. For "/a/b" the marks are 0 and 2, so one
		// rollback leaves "/a".
		clear();
		path.append(newPath);

		boolean isScapeNextCharacter = false;
	    for (int index = 0; index < newPath.length(); index++) {
	      char c = newPath.charAt(index);

	      if (isScapeNextCharacter) {
	        isScapeNextCharacter = false;
	        continue;
	      }

	      // With escaping on, the character after a backslash is skipped, so "\/" is not treated
	      // as a separator.
	      if (escapeEnabled && c == '\\') {
	        isScapeNextCharacter = true;
	      } else if (c == '/') {
	        markers.push(index);
	      }
	    }
	}

    /**
     * Return whether the current path contains an array index or not
     * @return indicator whether the current path contains array index or not
     */
	public boolean hasIndex() {
		boolean isScapeNextCharacter = false;
		for (int index = 0; index < path.length(); index++) {
			char c = path.charAt(index);

			if (isScapeNextCharacter) {
				isScapeNextCharacter = false;
				continue;
			}

			// An escaped "\[" is not counted as an index.
			if (escapeEnabled && c == '\\') {
				isScapeNextCharacter = true;
			} else if (c == '[') {
				return true;
			}
		}
		return false;
	}

    /**
     * Compare if the path content is identical to the path in arguments
     * @param other The path to compare with the existing path content
     * @return whether the path is identical or not
     */
	public boolean equalsPath(String other) {
		return contentEquals(path, other);
	}

	/**
	 * Escape characters that have special meaning in path
	 *
	 * @param path the path to escape
	 * @param escaped specifies whether escaping is enabled
	 * @return the escaped path
	 */
	public static String escape(String path, boolean escaped) {
		return escapeChars(path, null, escaped);
	}

	/**
	 * Escape a specific character and characters that have special meaning in path
	 *
	 * @param path the path to escape
	 * @param c the character to be escaped
     * @param escaped specifies whether escaping is enabled
	 * @return the escaped path
	 */
	public static String escapeChar(String path, char c, boolean escaped) {
		return escapeChars(path, new char[] {c}, escaped);
	}

	/**
	 * Escape specified characters and characters that have special meaning in path
	 *
	 * @param path the path to escape
	 * @param chars the list of characters to be escaped
     * @param escaped specifies whether escaping is enabled
	 * @return the escaped path
	 */
	public static String escapeChars(String path, char[] chars, boolean escaped) {
		if (!escaped) {
			return path;
		}
		// '/', '[' and backslash are always escaped, and chars adds more. The builder is created
		// only at the first match, so input without such characters comes back as the same String.
		char[] special = new char[]{'/', '[', '\\'};
		int n = special.length;
		int m = chars == null ? 0 : chars.length;

		StringBuilder sb = null;
		boolean preprocess = false;
        char c;

		for (int i = 0; i < path.length(); i++) {
			c = path.charAt(i);
            int j = 0;
			while (j < n + m) {
			    char elem;
				if (j < n) {
					elem = special[j];
				} else {
					elem = chars[j - n];
				}
				if (c == elem) {
					if (!preprocess) {
						preprocess = true;
						sb = new StringBuilder();
						sb.append(path.substring(0, i));
					}
					sb.append("\\");
					break;
				}
				j++;
			}
			if (preprocess) {
				sb.append(c);
			}
		}

		if (preprocess) {
			return sb.toString();
		}
		return path;
	}

	/**
	 * Resolve wildcard path to its parent path pattern
	 *
	 * @param fullPathPattern wildcard path
	 * @param escaped specifies whether escaping is enabled
	 * @return parent path pattern
	 */
	public static String parentPattern(String fullPathPattern, boolean escaped) {
		String parentPattern = null;
		if (escaped) {
			int last = -1;
			for (int i = fullPathPattern.length() - 1; i >= 0; i--) {
		        // A '/' preceded by a backslash is not a separator.
		        boolean previousEscaped = i > 0 && fullPathPattern.charAt(i - 1) == '\\';
				if (fullPathPattern.charAt(i) == '/' && !previousEscaped) {
					last = i;
					break;
				}
			}

			// With no separator, the parent is empty and the result is "/" followed by the
			// wildcard.
			if (last == -1) {
				parentPattern = "";
			} else {
				parentPattern = fullPathPattern.substring(0, last);
			}
		} else {
			// When there is no "/", lastIndexOf gives -1, which max turns into 0. For "/a/b",
			// substring(0, 2) gives "/a", and the result is "/a/" followed by the wildcard.
			parentPattern = fullPathPattern.substring(0, Math.max(0, fullPathPattern.lastIndexOf("/")));
		}
		return parentPattern + "/" + PathSymbols.WILDCARD;
	}

	/**
	 * Returns whether a path pattern specifies a wildcard path or not
	 *
	 * @param path the path
	 * @param escaped specifies whether escaping is enabled
	 * @return whether the path pattern specifies a wildcard path or not
	 */
	public static boolean isWildcardPath(String path, boolean escaped) {
		if (!escaped) {
			return path.endsWith("/" + PathSymbols.WILDCARD);
		}

		// Checked first because this two-character path has no third-last character.
		if (path.equals("/" + PathSymbols.WILDCARD)) {
			return true;
		}

		int len = path.length();
		if (len < 3) {
			return false;
		}

		// The last character must be the wildcard's first character, after a '/' that is not
		// preceded by a backslash.
		return path.charAt(len - 3) != '\\'
				&& path.charAt(len - 2) == '/'
				&& path.charAt(len - 1) == PathSymbols.WILDCARD.charAt(0);
	}

	/**
	 * Returns whether two paths are equal or not
	 *
	 * @param parentPath parent path
	 * @param childPath child path
	 * @return whether two paths are equal or not
	 */
	public static boolean samePath(String parentPath, String childPath) {
		// Exact, case-sensitive comparison, done from the end of the strings.
		if (parentPath.length() != childPath.length()) {
			return false;
		}

		// check if all characters in child path are same as in parent path
		for (int i = parentPath.length() - 1; i >= 0; --i) {
			if (parentPath.charAt(i) != childPath.charAt(i)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns whether the list of paths contains a path
	 *
	 * @param paths the list of paths
     * @param path the path
	 * @return whether the list of paths contains a path
	 */
	public static boolean containsPath(ArrayList<String> paths, String path) {
		// A null list contains nothing.
		if (paths == null) {
			return false;
		}

		Iterator<String> iterator = paths.iterator();
		while (iterator.hasNext()) {
			String p = iterator.next();
			if (PathBuilder.samePath(p, path)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns whether a StringBuilder content is equal to the specified path
	 *
	 * @param sb the StringBuilder to be compared
	 * @param path the path
	 * @return whether a StringBuilder content is equal to the specified path
	 */
	public static boolean contentEquals(StringBuilder sb, String path) {
		if (sb.length() != path.length()) {
			return false;
		}
		for (int i = sb.length() - 1; i >= 0; i--) {
			if (sb.charAt(i) != path.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether two paths are on same depth or not
	 *
	 * @param path1 the first path to be compared
	 * @param path2 the second path to be compared
     * @param escaped specifies whether escaping is enabled
	 * @return whether two paths are on same depth or not
	 */
	public static boolean sameDepth(String path1, String path2, boolean escaped) {
	  // Both counts start at -1, so they count unescaped '/' minus one. Only equality is used, so
	  // the offset cancels out.
	  int l1 = -1;
	  int l2 = -1;

	  boolean isScapeNextCharacter = false;
	  for (int index = 0; index < path1.length(); index++) {
	    char c = path1.charAt(index);

	    if (isScapeNextCharacter) {
	      isScapeNextCharacter = false;
	      continue;
	    }

	    if (escaped && c == '\\') {
	      isScapeNextCharacter = true;
	    } else if (c == '/') {
	      ++l1;
	    }
	  }

	  isScapeNextCharacter = false;
	  for (int index = 0; index < path2.length(); index++) {
	    char c = path2.charAt(index);

	    if (isScapeNextCharacter) {
	      isScapeNextCharacter = false;
	      continue;
	    }

	    if (escaped && c == '\\') {
	      isScapeNextCharacter = true;
	    } else if (c == '/') {
	      ++l2;
	    }
	  }

	  return l1 == l2;
	}
}
