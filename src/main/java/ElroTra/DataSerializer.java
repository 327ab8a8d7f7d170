package ElroTra;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes a document tree as XML text in the given encoding; the settings are
 * the serializer's output properties (indent, omit-xml-declaration, ...).
 */
final class DataSerializer {
	public static byte[] serialize(Properties config, Node node, String encoding) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperties(config);
			t.setOutputProperty(OutputKeys.ENCODING, encoding);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(node), new StreamResult(out));
			return out.toByteArray();
		} catch (TransformerException ex) {
			throw new RuntimeWrappedException(ex);
		}
	}
}
