/*
 * Holds a smart album's list of conditions, reads them from XML, writes them back, and turns them
 * into an SQL select over images. fromXml parses the document and finds the first conditions
 * element. It hands each child, according to its type attribute, to an add method, which appends a
 * new condition object to conditions and then fills in its fields from child elements. buildXml
 * writes the same list back out, each condition appending its own markup. buildQuery joins each
 * condition's SQL with " and " after the app's filter clauses, and uses a parent album's query as
 * the source when the album has one. The conditions list is shared by all three paths and is not
 * cleared here, so reading XML into an instance that already has conditions adds to them.
 */
package zaltedex;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;

import app.database.PhotoDatabase.AlbumInfo;
import app.zaltedex.DateCondition;
import app.zaltedex.DateModifiedCondition;
import app.zaltedex.DatePhotoTakenCondition;
import app.zaltedex.ExtensionTypeCondition;
import app.zaltedex.FileNameCondition;
import app.zaltedex.FolderCondition;
import app.zaltedex.FullPathCondition;
import app.zaltedex.HasGpsDataCondition;
import app.zaltedex.IsFavoriteCondition;
import app.zaltedex.MediaTypeCondition;
import app.zaltedex.NumberOfTagsCondition;
import app.zaltedex.OrientationCondition;
import app.zaltedex.RatingCondition;
import app.zaltedex.SizeInMPCondition;
import app.zaltedex.SmartCondition;
import app.zaltedex.TagCondition;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZalteDex {
    public int matchType;
    public String name;
    public int id;
    /**
     * Raw list whose elements buildWhereClause and buildXml cast to SmartCondition. The add
     * methods append in document order, and that order is kept when conditions are rendered to SQL
     * and to XML.
     */
    public ArrayList conditions = new ArrayList();

    /**
     * Leaves matchType and id at 0 and name null until the fields are set directly.
     */
    public ZalteDex() {
    }

    public ZalteDex(int matchType) {
        this.matchType = matchType;
    }

    public ZalteDex(int id, String name, int matchType) {
        this.name = name;
        this.id = id;
        this.matchType = matchType;
    }

    /**
     * A parse failure leaves conditions holding whatever was appended before the error. Parser and
     * IO exceptions are printed and swallowed, but a NumberFormatException from malformed number
     * text inside a condition is not caught here and reaches the caller.
     */
    public void fromXml(String xml) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Reject DOCTYPE declarations so that no external entities are resolved.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Reached when the parser does not recognise the feature. Entity references are then
            // left unexpanded instead.
            factory.setExpandEntityReferences(false);
        }
        try {
            Element documentElement = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            // getElementsByTagName searches all descendants, so a conditions element nested
            // anywhere under the root is found. Only the first match in document order is read.
            NodeList conditionNodes = documentElement.getElementsByTagName("conditions");
            if (conditionNodes != null && conditionNodes.getLength() != 0) {
                // The cast holds because getElementsByTagName returns only elements.
                Element conditionsElement = (Element) conditionNodes.item(0);
                if (conditionsElement != null) {
                    NodeList childNodes = conditionsElement.getChildNodes();
                    if (childNodes != null && childNodes.getLength() != 0) {
                        // Each direct child of conditions is treated as one condition element.
                        for (int i = 0; i < childNodes.getLength(); i++) {
                            Element element = (Element) childNodes.item(i);
                            if (element != null) {
                                // A child with no type attribute, or with a name not listed below,
                                // matches no branch and is skipped without error.
                                String attribute = element.getAttribute("type");
                                if (attribute.equals("Folder")) {
                                    addFolderCondition(element);
                                } else if (attribute.equals("Rating")) {
                                    addRatingCondition(element);
                                } else if (attribute.equals("Tag")) {
                                    addTagCondition(element);
                                } else if (attribute.equals("DatePhotoTaken")) {
                                    // Both date types share one reader. The flag selects the
                                    // DatePhotoTaken or the DateModified subclass.
                                    addDateCondition(element, false);
                                } else if (attribute.equals("DateModified")) {
                                    addDateCondition(element, true);
                                } else if (attribute.equals("Orientation")) {
                                    addOrientationCondition(element);
                                } else if (attribute.equals("MediaType")) {
                                    addMediaTypeCondition(element);
                                } else if (attribute.equals("ExtensionType")) {
                                    addExtensionTypeCondition(element);
                                } else if (attribute.equals("FileName")) {
                                    addFileNameCondition(element);
                                } else if (attribute.equals("FullPath")) {
                                    addFullPathCondition(element);
                                } else if (attribute.equals("SizeInMP")) {
                                    addSizeInMpCondition(element);
                                } else if (attribute.equals("NumberOfTags")) {
                                    addNumberOfTagsCondition(element);
                                } else if (attribute.equals("IsFavorite")) {
                                    addIsFavoriteCondition(element);
                                } else if (attribute.equals("HasGpsData")) {
                                    addHasGpsDataCondition(element);
                                }
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e2) {
            e2.printStackTrace();
        } catch (IOException e22) {
            e22.printStackTrace();
        }
    }

    /**
     * The condition is added before any field is read, so an element without an operator still
     * yields a condition with default values. In that case the method returns before dateOn,
     * dateBefore, dateAfter and the in-the-last fields are examined.
     */
    public void addDateCondition(Element element, boolean dateModified) {
        DateCondition dateCondition;
        if (dateModified) {
            dateCondition = new DateModifiedCondition();
        } else {
            dateCondition = new DatePhotoTakenCondition();
        }
        this.conditions.add(dateCondition);
        Node findChildNode = AppUtils.findChildNode(element, "operator");
        if (findChildNode != null) {
            // ZalteDexManager offers 6, 7, 8 and 21 as date operator codes.
            dateCondition.operator = Integer.parseInt(findChildNode.getFirstChild().getNodeValue());
            findChildNode = AppUtils.findChildNode(element, "dateOn");
            if (findChildNode == null) {
                dateCondition.dateOn = null;
            } else {
                // Dates are stored as milliseconds since the epoch; for example 86400000 becomes a
                // Date one day after the epoch. A missing element sets the field to null rather
                // than keeping an earlier value.
                dateCondition.dateOn = new Date(Long.parseLong(findChildNode.getFirstChild().getNodeValue()));
            }
        } else {
            return;
        }
        Node findChildNode2 = AppUtils.findChildNode(element, "dateBefore");
        if (findChildNode2 == null) {
            dateCondition.dateBefore = null;
        } else {
            dateCondition.dateBefore = new Date(Long.parseLong(findChildNode2.getFirstChild().getNodeValue()));
        }
        findChildNode2 = AppUtils.findChildNode(element, "dateAfter");
        if (findChildNode2 == null) {
            dateCondition.dateAfter = null;
        } else {
            dateCondition.dateAfter = new Date(Long.parseLong(findChildNode2.getFirstChild().getNodeValue()));
        }
        // Unlike the three dates, these two fields keep their existing values when the element is
        // absent. ZalteDexManager lists 0, 1 and 2 as time unit values.
        findChildNode2 = AppUtils.findChildNode(element, "inTheLastType");
        if (findChildNode2 != null) {
            dateCondition.inTheLastType = Integer.parseInt(findChildNode2.getFirstChild().getNodeValue());
        }
        findChildNode2 = AppUtils.findChildNode(element, "inTheLastValue");
        if (findChildNode2 != null) {
            dateCondition.inTheLastValue = Integer.parseInt(findChildNode2.getFirstChild().getNodeValue());
        }
    }

    /**
     * The operator code is stored in the condition's mode field, not in a field named operator.
     */
    public void addExtensionTypeCondition(Element element) {
        ExtensionTypeCondition extensionCriteria = new ExtensionTypeCondition();
        this.conditions.add(extensionCriteria);
        Node findChildNode = AppUtils.findChildNode(element, "operator");
        if (findChildNode == null) {
            return;
        }
        extensionCriteria.mode = Integer.parseInt(findChildNode.getFirstChild().getNodeValue());
        findChildNode = AppUtils.findChildNode(element, "extensions");
        if (findChildNode == null) {
            return;
        }
        NodeList childNodes = findChildNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            findChildNode = (Element) childNodes.item(i);
            // Empty extension elements are skipped. Each non-empty one holds an integer code that
            // is mapped through ExtensionTypeCondition.findByCode.
            if (findChildNode.getFirstChild() != null) {
                extensionCriteria.extensions.add(ExtensionTypeCondition.findByCode(Integer.parseInt(findChildNode.getFirstChild().getNodeValue())));
            }
        }
    }

    public void addFileNameCondition(Element element) {
        FileNameCondition fileNameCondition = new FileNameCondition();
        this.conditions.add(fileNameCondition);
        Node findChildNode = AppUtils.findChildNode(element, "operator");
        if (findChildNode == null) {
            return;
        }
        fileNameCondition.operator = Integer.parseInt(findChildNode.getFirstChild().getNodeValue());
        Node findChildNode2 = AppUtils.findChildNode(element, "value");
        if (findChildNode2 != null) {
            // A value element that is present but empty gives an empty string. An absent value
            // element leaves the field as it was.
            fileNameCondition.value = "";
            if (findChildNode2.getFirstChild() != null) {
                fileNameCondition.value = findChildNode2.getFirstChild().getNodeValue();
            }
        }
    }

    public void addFolderCondition(Element element) {
        FolderCondition folderCondition = new FolderCondition();
        this.conditions.add(folderCondition);
        Node findChildNode = AppUtils.findChildNode(element, "operator");
        if (findChildNode == null) {
            return;
        }
        folderCondition.operator = Integer.parseInt(findChildNode.getFirstChild().getNodeValue());
        findChildNode = AppUtils.findChildNode(element, "folders");
        if (findChildNode == null) {
            return;
        }
        // Folder entries are kept as raw strings in document order, and empty elements add
        // nothing.
        NodeList childNodes = findChildNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            findChildNode = (Element) childNodes.item(i);
            if (findChildNode.getFirstChild() != null) {
                String nodeValue = findChildNode.getFirstChild().getNodeValue();
                folderCondition.folders.add(nodeValue);
            }
        }
    }

    public void addFullPathCondition(Element element) {
        FullPathCondition fullPathCondition = new FullPathCondition();
        this.conditions.add(fullPathCondition);
        Node findChildNode = AppUtils.findChildNode(element, "operator");
        if (findChildNode == null) {
            return;
        }
        fullPathCondition.operator = Integer.parseInt(findChildNode.getFirstChild().getNodeValue());
        Node findChildNode2 = AppUtils.findChildNode(element, "value");
        // Same rule as for the file name: an empty element yields an empty string, and an absent
        // one leaves value unchanged.
        if (findChildNode2 != null) {
            fullPathCondition.value = "";
            if (findChildNode2.getFirstChild() != null) {
                fullPathCondition.value = findChildNode2.getFirstChild().getNodeValue();
            }
        }
    }

    public void addHasGpsDataCondition(Element element) {
        HasGpsDataCondition hasGpsDataCondition = new HasGpsDataCondition();
        this.conditions.add(hasGpsDataCondition);
        Node findChildNode = AppUtils.findChildNode(element, "hasGpsData");
        if (findChildNode == null) {
            return;
        }
        // Only the integer 1 means true. Any other number gives false, and text that is not a
        // number throws NumberFormatException.
        hasGpsDataCondition.hasGpsData = Integer.parseInt(findChildNode.getFirstChild().getNodeValue()) == 1;
    }

    public void addIsFavoriteCondition(Element element) {
        IsFavoriteCondition isFavoriteCondition = new IsFavoriteCondition();
        this.conditions.add(isFavoriteCondition);
        Node findChildNode = AppUtils.findChildNode(element, "isFavorite");
        if (findChildNode == null) {
            return;
        }
        // Same 1-means-true rule as the GPS flag.
        isFavoriteCondition.isFavorite = Integer.parseInt(findChildNode.getFirstChild().getNodeValue()) == 1;
    }

    public void addMediaTypeCondition(Element element) {
        MediaTypeCondition mediaTypeCondition = new MediaTypeCondition();
        this.conditions.add(mediaTypeCondition);
        Node findChildNode = AppUtils.findChildNode(element, "mediaType");
        if (findChildNode == null) {
            return;
        }
        // Stored as the raw integer code, with no range check.
        mediaTypeCondition.mediaType = Integer.parseInt(findChildNode.getFirstChild().getNodeValue());
    }

    public void addNumberOfTagsCondition(Element element) {
        NumberOfTagsCondition numberOfTagsCondition = new NumberOfTagsCondition();
        this.conditions.add(numberOfTagsCondition);
        Node findChildNode = AppUtils.findChildNode(element, "operator");
        if (findChildNode == null) {
            return;
        }
        numberOfTagsCondition.operator = Integer.parseInt(findChildNode.getFirstChild().getNodeValue());
        Node findChildNode2 = AppUtils.findChildNode(element, "value");
        if (findChildNode2 == null) {
            return;
        }
        // The integer the operator compares against. ZalteDexManager offers codes 15 to 20 as
        // integer operators.
        numberOfTagsCondition.value = Integer.parseInt(findChildNode2.getFirstChild().getNodeValue());
    }

    public void addOrientationCondition(Element element) {
        OrientationCondition orientationCondition = new OrientationCondition();
        this.conditions.add(orientationCondition);
        Node findChildNode = AppUtils.findChildNode(element, "operator");
        if (findChildNode == null) {
            return;
        }
        orientationCondition.operator = Integer.parseInt(findChildNode.getFirstChild().getNodeValue());
        findChildNode = AppUtils.findChildNode(element, "orientations");
        if (findChildNode == null) {
            return;
        }
        NodeList childNodes = findChildNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            findChildNode = (Element) childNodes.item(i);
            if (findChildNode.getFirstChild() != null) {
                // Each non-empty child adds one integer code, in document order.
                orientationCondition.orientations.add(Integer.parseInt(findChildNode.getFirstChild().getNodeValue()));
            }
        }
    }

    public void addRatingCondition(Element element) {
        RatingCondition ratingCondition = new RatingCondition();
        this.conditions.add(ratingCondition);
        // This reader has no operator: the condition is just the list of ratings, each child's
        // text parsed as an integer in document order.
        Node findChildNode = AppUtils.findChildNode(element, "ratings");
        if (findChildNode == null) {
            return;
        }
        NodeList childNodes = findChildNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            ratingCondition.ratings.add(Integer.parseInt(((Element) childNodes.item(i)).getFirstChild().getNodeValue()));
        }
    }

    public void addSizeInMpCondition(Element element) {
        SizeInMPCondition sizeInMPCondition = new SizeInMPCondition();
        this.conditions.add(sizeInMPCondition);
        Node findChildNode = AppUtils.findChildNode(element, "operator");
        if (findChildNode == null) {
            return;
        }
        sizeInMPCondition.operator = Integer.parseInt(findChildNode.getFirstChild().getNodeValue());
        Node findChildNode2 = AppUtils.findChildNode(element, "value");
        if (findChildNode2 == null) {
            return;
        }
        // Parsed as a float, so fractional values such as 2.5 are kept.
        sizeInMPCondition.value = Float.parseFloat(findChildNode2.getFirstChild().getNodeValue());
    }

    /**
     * Looks the album up in the shared database. An unknown id falls back to the plain string
     * Image instead of a select statement.
     */
    public String buildQueryById(int albumId, String columns) {
        AlbumInfo albumInfo = AppGlobals.database.getAlbum(albumId);
        if (albumInfo == null) {
            return "Image";
        }
        return buildQuery(albumInfo, columns);
    }

    /**
     * columns is the column list. It is used for the outer select; any parent album's query selects
     * all columns. The condition text is prefixed with " and " so it can follow the filter clause.
     */
    public String buildQuery(AlbumInfo albumInfo, String columns) {
        String buildWhereClause = buildWhereClause();
        // When no condition contributes SQL, the prefix is not added, so the query does not end in
        // a dangling and.
        if (buildWhereClause.length() != 0) {
            buildWhereClause = " and " + buildWhereClause;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select ");
        stringBuilder.append(columns);
        stringBuilder.append(" from (");
        stringBuilder.append(buildSourceQuery(albumInfo, "*"));
        stringBuilder.append(") as Image where ");
        stringBuilder.append(AppUtils.buildFilterClause(false));
        stringBuilder.append(com.evsario.photo.Utils.imageFilterClause(""));
        stringBuilder.append(buildWhereClause);
        return stringBuilder.toString();
    }

    public String buildSourceQuery(AlbumInfo albumInfo, String columns) {
        // Only an album with a positive parentId and a non-zero filterFlag reads from its parent.
        // Otherwise the source is the plain string Image.
        if (albumInfo.parentId <= 0 || albumInfo.filterFlag == 0) {
            return "Image";
        }
        // The parent is fetched again from the database and builds its own query with the given
        // columns, which buildQuery passes as *.
        return AppGlobals.database.getAlbum(albumInfo.parentId).buildQuery(columns);
    }

    /**
     * Conditions whose toSql gives null or an empty string are skipped. first only flips after a
     * condition contributes, so no leading or doubled and appears. For example, results A, empty,
     * B give "A and B", and an empty list gives an empty string.
     */
    public String buildWhereClause() {
        boolean first = true;
        String clause = "";
        Iterator it = this.conditions.iterator();
        while (it.hasNext()) {
            String sql = ((SmartCondition) it.next()).toSql();
            if (!(sql == null || sql.equals(""))) {
                if (!first) {
                    clause = clause + " and ";
                }
                clause = clause + sql;
                first = false;
            }
        }
        return clause;
    }

    public void addTagCondition(Element element) {
        TagCondition tagCondition = new TagCondition();
        this.conditions.add(tagCondition);
        Node findChildNode = AppUtils.findChildNode(element, "operator");
        if (findChildNode == null) {
            return;
        }
        tagCondition.operator = Integer.parseInt(findChildNode.getFirstChild().getNodeValue());
        Node valueNode = AppUtils.findChildNode(element, "value");
        if (valueNode != null && valueNode.getFirstChild() != null) {
            tagCondition.strValue = valueNode.getFirstChild().getNodeValue();
        }
        findChildNode = AppUtils.findChildNode(element, "tags");
        if (findChildNode == null) {
            return;
        }
        NodeList childNodes = findChildNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node tagNode = (Element) childNodes.item(i);
            if (tagNode.getFirstChild() != null) {
                String nodeValue = tagNode.getFirstChild().getNodeValue();
                tagCondition.tags.add(nodeValue);
            }
        }
    }

    public String toXml() {
        // Produces the full document, including the XML declaration.
        return buildXml(true);
    }

    /**
     * Passing false omits the XML declaration so the result can be embedded in another document.
     * fromXml looks for the zalteDex and conditions elements, so renaming either breaks reading
     * saved albums.
     */
    public String buildXml(boolean withDeclaration) {
        StringBuilder stringBuilder = new StringBuilder();
        if (withDeclaration) {
            stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }
        stringBuilder.append("<zalteDex>");
        stringBuilder.append("<conditions>");
        Iterator it = this.conditions.iterator();
        // Each condition appends its own markup between the wrapper tags, in list order. Reading
        // the result back depends on that markup carrying the type attribute and child elements
        // that fromXml's add methods look for.
        while (it.hasNext()) {
            ((SmartCondition) it.next()).appendXml(stringBuilder);
        }
        stringBuilder.append("</conditions>");
        stringBuilder.append("</zalteDex>");
        return stringBuilder.toString();
    }
}
