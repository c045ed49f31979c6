package app.grades;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads and writes the marks document. It is kept as XML text under "DATA" in the default
 * preferences; "<new>" stands for data that was never written.
 */
public abstract class XmlStore
{
	private static final String EMPTY_DATA = "<data/>";

	/**
	 * Returns fresh data while nothing was written yet, and null when the stored data is unreadable.
	 */
	public static Document load(Context context)
	{
		String data = PreferenceManager.getDefaultSharedPreferences(context).getString("DATA", "<new>");
		return parse(data.equals("<new>") ? EMPTY_DATA : data);
	}

	public static void save(Context context, Document document)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DATA", toXmlString(document)).apply();
	}

	/**
	 * Shows the parser's message and returns null when the text is not well-formed XML.
	 */
	public static Document parse(Context context, String xml)
	{
		try
		{
			return read(xml);
		}
		catch (Exception e)
		{
			Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			return null;
		}
	}

	public static Document parse(String xml)
	{
		try
		{
			return read(xml);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static Document read(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static String serialize(Context context, Document document) throws Exception
	{
		return write(document);
	}

	/**
	 * Returns null when the element cannot be written.
	 */
	public static String serialize(Element element)
	{
		try
		{
			return write(element);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String toXmlString(Document document)
	{
		return serialize(document.getDocumentElement());
	}

	private static String write(Node node) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Returns the element the XPath expression selects, or null.
	 */
	public static Element findByXPath(Document document, String xpath)
	{
		try
		{
			Object node = XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
			return node instanceof Element ? (Element) node : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Keeps the last four automatic backups in the "backup" preferences, BACKUP_1 the newest.
	 */
	public static void backup(Context context, Document document)
	{
		SharedPreferences backups = context.getSharedPreferences("backup", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = backups.edit();

		for (int i = 4; i > 1; i--)
			editor.putString("BACKUP_" + i, backups.getString("BACKUP_" + (i - 1), ""));

		editor.putString("BACKUP_1", toXmlString(document)).apply();
	}

	public static boolean isXmlFile(Context context, Uri uri)
	{
		try (InputStream inputStream = context.getContentResolver().openInputStream(uri))
		{
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
