/*
 * A saved search filter with a name, tag and extension lists, six rating flags and a favourite
 * state, which round-trips through a small XML string. toXml builds the string by concatenation,
 * with escaping. fromXml parses it with the DOM parser and overwrites only the fields whose
 * elements are present and non-empty. reset returns every field to its initial value.
 */
package app.image;

import com.evsario.photo.AppUtils;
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

public class SavedFilter {
    public String name;
    public ArrayList tags = new ArrayList<>();
    public ArrayList extensions = new ArrayList<>();

    public FilterState favorite;
    /**
     * One flag per rating position, at indices 0 to 5.
     */
    public boolean[] ratings = new boolean[6];


    public SavedFilter() {
        favorite = FilterState.NOT_INITIALIZED;
    }


    /**
     * Writes the six flags as comma-separated 0 or 1; with only ratings[0] and ratings[5] set the
     * result is "1,0,0,0,0,1".
     */
    public String ratingsToString() {
        String ret = "";

        for (int i = 0; i <= 5; i++) {
            if (i != 0)
                ret += ",";

            if (ratings[i])
                ret += "1";
            else
                ret += "0";
        }

        return ret;
    }


    public String toXml() {
        String filterXml = "";

        filterXml = "<filter>";
        // A null name is escaped to null and concatenated as the text "null".
        filterXml += "<name>" + escapeXml(name) + "</name>";

        filterXml += "<tags>";
        // Lists are joined with ';', so a tag or extension that contains ';' reads back as two
        // entries.
        filterXml += escapeXml(AppUtils.join(tags, ";"));
        filterXml += "</tags>";

        filterXml += "<extensions>";
        filterXml += escapeXml(AppUtils.join(extensions, ";"));
        filterXml += "</extensions>";

        filterXml += "<ratings>";
        filterXml += ratingsToString();
        filterXml += "</ratings>";

        filterXml += "<favorite>";
        filterXml += FilterState.toCode(favorite);
        filterXml += "</favorite>";

        filterXml += "</filter>";

        return filterXml;
    }

    public boolean hasExtensions() {
        if (extensions.size() > 0)
            return true;
        else
            return false;
    }

    public boolean hasTags() {
        if (tags.size() > 0)
            return true;
        else
            return false;
    }


    public void fromXml(String xml) {
        try {
            DocumentBuilder db;

            Node tmp;
            String s;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            db = dbf.newDocumentBuilder();

            InputSource is = new InputSource(new StringReader(xml));
            Document doc = db.parse(is);

            Element e = doc.getDocumentElement();

            // Get name
            tmp = AppUtils.getChildNode(e, "name");
            // A missing element, or one with no text child, leaves the field as it was; only the
            // first child node's value is read.
            if (tmp != null && tmp.getFirstChild() != null)
                name = tmp.getFirstChild().getNodeValue();

            // Get tags
            tmp = AppUtils.getChildNode(e, "tags");
            if (tmp != null && tmp.getFirstChild() != null) {
                s = tmp.getFirstChild().getNodeValue();
                // String.split drops trailing empty parts, but keeps an empty part in the middle,
                // as in "a;;b".
                String[] tgs = s.split(";");

                tags.clear();
                tags.addAll(Arrays.asList(tgs));
            }

            // Get extensions
            tmp = AppUtils.getChildNode(e, "extensions");
            if (tmp != null && tmp.getFirstChild() != null) {
                s = tmp.getFirstChild().getNodeValue();
                String[] exts = s.split(";");

                extensions.clear();
                extensions.addAll(Arrays.asList(exts));
            }

            // Get favorite
            tmp = AppUtils.getChildNode(e, "favorite");
            if (tmp != null && tmp.getFirstChild() != null) {
                try {
                    // A non-numeric code is logged and the previous favourite state is kept.
                    favorite = FilterState.fromCode(Integer.parseInt(tmp.getFirstChild().getNodeValue()));
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Get ratings
            tmp = AppUtils.getChildNode(e, "ratings");
            if (tmp == null || tmp.getFirstChild() == null)
                return;

            s = tmp.getFirstChild().getNodeValue();
            String[] ratingsStrings = s.split(",");
            // Applied only when there are exactly six parts; any part other than "0" counts as
            // set.
            if (ratingsStrings.length == 6) {
                for (int i = 0; i <= 5; i++)
                    ratings[i] = !ratingsStrings[i].equals("0");
            }

        } catch (ParserConfigurationException e) {
            // A parse failure is logged and leaves the object unchanged, because parsing happens
            // before any field is read.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }


    private static String escapeXml(String s) {
        if (s == null)
            return null;
        // '&' is replaced first, so the ampersands added for '<' and '>' are not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }


    public void reset() {
        name = "";
        tags.clear();
        extensions.clear();
        favorite = FilterState.NOT_INITIALIZED;
        // A fresh array, with all six flags false.
        ratings = new boolean[6];
    }
}
