/*
 * Holds a saved search filter (a name, tag and extension lists, a favorite state and six rating
 * flags) and converts it to and from a small XML string. toXml writes one element per field,
 * joining lists with ";" and ratings as six comma-separated 0 or 1 digits. fromXml reads that
 * layout back and overwrites only the fields whose element is present with text. reset returns the
 * fields to empty values.
 */
package app.data;

import com.evsario.photo.Utils;
import com.evsario.photo.view.FavoriteFilterView.FilterState;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SearchFilter
{
	public String filterName;
	public ArrayList tags = new ArrayList();
	public ArrayList extensions = new ArrayList();
	public FilterState favorite = FilterState.NOT_INITIALIZED;
	/**
	 * Indices 0 to 5, one flag per rating value.
	 */
	public boolean[] ratings = new boolean[6];

	/**
	 * Example: with flags 0 and 5 set, the result is "1,0,0,0,0,1".
	 */
	public String ratingsToString()
	{
		String res = "";
		for (int i = 0; i <= 5; i++)
		{
			if (i != 0)
			{
				res += ",";
			}
			res += ratings[i] ? "1" : "0";
		}

		return res;
	}

	public String toXml()
	{
		String xml = "<filter>";
		// escapeXml returns null for a null name, and string concatenation then writes the text
		// "null".
		xml += "<name>" + escapeXml(filterName) + "</name>";
		xml += "<tags>" + escapeXml(Utils.joinList(tags, ";")) + "</tags>";
		xml += "<extensions>" + escapeXml(Utils.joinList(extensions, ";")) + "</extensions>";
		xml += "<ratings>" + ratingsToString() + "</ratings>";
		xml += "<favorite>" + FilterState.toCode(favorite) + "</favorite>";
		xml += "</filter>";

		return xml;
	}

	private static String escapeXml(String s)
	{
		if (s == null)
			return null;
		// "&" is replaced first so the "&" of the entities added next is not escaped again; "a<b"
		// becomes "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public boolean hasExtensions()
	{
		return extensions.size() > 0;
	}

	public boolean hasTags()
	{
		return tags.size() > 0;
	}

	public void fromXml(String xml)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document dom;
		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xml));
			dom = db.parse(is);

			Element docElement = dom.getDocumentElement();
			Node node;

			node = Utils.getChildNode(docElement, "name");
			// An element with empty text has no first child, so its field keeps its previous
			// value.
			if (node != null && node.getFirstChild() != null)
				filterName = node.getFirstChild().getNodeValue();

			node = Utils.getChildNode(docElement, "tags");
			if (node != null && node.getFirstChild() != null)
			{
				// "a;b" gives the list [a, b].
				String[] parts = node.getFirstChild().getNodeValue().split(";");
				tags.clear();
				tags.addAll(Arrays.asList(parts));
			}

			node = Utils.getChildNode(docElement, "extensions");
			if (node != null && node.getFirstChild() != null)
			{
				String[] parts = node.getFirstChild().getNodeValue().split(";");
				extensions.clear();
				extensions.addAll(Arrays.asList(parts));
			}

			node = Utils.getChildNode(docElement, "favorite");
			if (node != null && node.getFirstChild() != null)
			{
				try
				{
					// A value that does not parse as an integer keeps the previous favorite state.
					favorite = FilterState.fromCode(Integer.parseInt(node.getFirstChild().getNodeValue()));
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			node = Utils.getChildNode(docElement, "ratings");
			if (node != null && node.getFirstChild() != null)
			{
				String[] parts = node.getFirstChild().getNodeValue().split(",");
				// Ratings are applied only when exactly six parts are present, and any part other
				// than "0" counts as set.
				if (parts.length == 6)
				{
					for (int i = 0; i <= 5; i++)
					{
						ratings[i] = !parts[i].equals("0");
					}
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
	}

	public void reset()
	{
		// The name becomes an empty string, unlike its initial null.
		filterName = "";
		tags.clear();
		extensions.clear();
		favorite = FilterState.NOT_INITIALIZED;
		ratings = new boolean[6];
	}

}
