/*
 * The setters fill in fields that flush reads to write a single entry into an in-memory archive.
 * Until flush, data holds the entry's content; afterwards it holds the whole archive, so a second
 * flush archives that archive again. Progress goes to the callback in percent as the content is
 * written.
 */
package ElroTra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;

// The archive entry behind FileEntryWrapper, on commons-compress. flush() packs the entry (its name
// as translate() gives it, directory or file, permissions, owner, group, data) into an archive of
// its format, FORMAT_TAR (gzipped when the level is above 0) or FORMAT_ZIP (deflated at the level),
// reporting the share of the data written through notifyProgress; the archive becomes its data.
public class FileEntry {
	public static final int FORMAT_TAR = 1;
	public static final int FORMAT_ZIP = 2;
	public boolean initializing;
	private final ProgressCallback events;
	private final Object owner;
	private boolean active, directory;
	private String ownerName = "", name = "", group = "";
	/**
	 * The permissions default to octal 0755; level 0 leaves a tar archive without gzip.
	 */
	private int level, mode = 0755, format = FORMAT_TAR;
	private byte[] data = new byte[0];

	public FileEntry(ProgressCallback events, Object owner) {
		this.events = events;
		this.owner = owner;
	}

	public void setActive(boolean v) { active = v; }
	public void setOwner(String v) { ownerName = v; }
	public void setName(String v) { name = v; }
	public void setGroup(String v) { group = v; }
	public void setDirectory(boolean v) { directory = v; }
	/**
	 * Null data becomes an empty array, so flush never reads null.
	 */
	public void setData(byte[] v) { data = v == null ? new byte[0] : v; }

	public byte[] getData() {
		return data;
	}

	public void setLevel(int v) {
		// Levels from 0 to 9 are the range that gzip and deflate compression accept.
		if (v < 0 || v > 9)
			throw new ParseException(v, "Level must be 0 to 9");
		level = v;
	}

	public void setPermissions(String v) {
		try {
			// Parses the text in base 8: "644" gives 420, and "0755" is accepted too.
			mode = Integer.parseInt(v, 8);
		} catch (NumberFormatException e) {
			throw new ParseException(e, 0, "Permissions must be octal: " + v);
		}
	}

	public void setFormat(int v) {
		if (v != FORMAT_TAR && v != FORMAT_ZIP)
			throw new ParseException(v, "Unknown archive format " + v);
		format = v;
	}

	// The name as the archive keeps it: '/' separators, no drive, root or "./", a directory's with '/' at the end.
	public String translate(String path) {
		// Turns backslashes into "/", then drops a drive letter and any leading "/" or "./":
		// "C:\a\b.txt" gives "a/b.txt".
		String s = path.replace('\\', '/').replaceFirst("^[A-Za-z]:", "").replaceFirst("^(\\.?/)+", "");
		// Any ".." segment is refused, including one in the middle such as a/../b.
		for (String part : s.split("/"))
			if (part.equals(".."))
				throw new ParseException(0, "Entry name leaves the archive: " + path);
		if (s.isEmpty())
			throw new ParseException(0, "Entry has no name");
		// A directory entry gets a trailing "/": "docs" becomes "docs/".
		return directory && !s.endsWith("/") ? s + "/" : s;
	}

	public void flush() {
		String entryName = translate(name);
		byte[] body = directory ? new byte[0] : data;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			OutputStream sink = bytes;
			ArchiveOutputStream<? extends ArchiveEntry> out;
			if (format == FORMAT_ZIP) {
				ZipArchiveOutputStream zip = new ZipArchiveOutputStream(bytes);
				zip.setLevel(level);
				ZipArchiveEntry e = new ZipArchiveEntry(entryName);
				// The file type bits (040000 for a directory, 0100000 for a regular file) are ORed
				// with the permissions: a file with 0755 gets 0100755.
				e.setUnixMode((directory ? 040000 : 0100000) | mode);
				zip.putArchiveEntry(e);
				out = zip;
			} else {
				// Gzip is used only when the level is above 0; the tar stream then writes through
				// the gzip stream into the byte buffer.
				if (level > 0) {
					GzipParameters p = new GzipParameters();
					p.setCompressionLevel(level);
					sink = new GzipCompressorOutputStream(bytes, p);
				}
				TarArchiveOutputStream tar = new TarArchiveOutputStream(sink);
				// POSIX long-name mode lets names longer than the classic tar name field be
				// stored.
				tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
				TarArchiveEntry e = new TarArchiveEntry(entryName);
				e.setMode((directory ? 040000 : 0100000) | mode);
				e.setUserName(ownerName);
				e.setGroupName(group);
				// The tar entry's size must be set before putArchiveEntry, and it must match the
				// bytes written.
				e.setSize(body.length);
				tar.putArchiveEntry(e);
				out = tar;
			}
			// Writes in chunks of 8192 bytes and reports after each one: for 20000 bytes the
			// reports are 40, 81 and 100; the long arithmetic keeps done * 100 from overflowing.
			for (int done = 0; done < body.length;) {
				int n = Math.min(8192, body.length - done);
				out.write(body, done, n);
				done += n;
				events.notifyProgress((int) (done * 100L / body.length));
			}
			// Closing also closes any gzip stream, which writes its trailer before the buffer is
			// read.
			out.closeArchiveEntry();
			out.finish();
			out.close();
		} catch (IOException e) {
			throw new ParseException(e, 0, e.getMessage());
		}
		// An empty body never enters the loop, so 100 is reported here instead.
		if (body.length == 0)
			events.notifyProgress(100);
		data = bytes.toByteArray();
	}
}
