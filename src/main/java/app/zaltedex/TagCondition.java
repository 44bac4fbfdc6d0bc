/*
 * Defines the smart-album condition that filters images by their tags and turns it into SQL, XML
 * and a display label. The operator field picks the test. Codes 3, 4 and 5 combine one subquery
 * per entry of the tags list, and codes 9 to 14 build a single LIKE subquery from strValue. toSql,
 * appendXml and toString each read the same three public fields on their own. copy duplicates the
 * list, so a copy can be edited without touching the original.
 */
package app.zaltedex;

import com.evsario.photo.AppState;
import com.evsario.photo.HtmlEscaper;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tag rule of a smart album. Operators 3, 4 and 5 test the tags list, and operators 9 to 14 test
 * strValue. The codes match ZalteDexOptions.tagOperators.
 */
public class TagCondition extends SmartCondition {
    /**
     * Kept in insertion order and duplicates are not removed, so each entry, repeated or not,
     * becomes its own clause in toSql and its own tag element in appendXml.
     */
    public ArrayList<String> tags = new ArrayList();
    /**
     * The default 0 matches no branch in toSql or toString, so an unset condition yields "()" from
     * toSql and an empty label.
     */
    public int operator = 0;
    /**
     * Both toSql and toString treat null as empty text.
     */
    public String strValue = null;

    /**
     * Tag names and strValue go through HtmlEscaper, but operator is written as it is. A null
     * strValue is written as the text "null".
     */
    @Override
    public void appendXml(StringBuilder sb) {
        sb.append("<condition type=\"Tag\">");
        sb.append("<operator>" + this.operator + "</operator>");
        sb.append("<value>" + (this.strValue == null ? null : HtmlEscaper.escape(this.strValue)) + "</value>");
        // The tag list is written for every operator, so a string operator still saves whatever
        // tags the list holds.
        sb.append("<tags>");
        Iterator it = this.tags.iterator();
        while (it.hasNext()) {
            sb.append("<tag>" + HtmlEscaper.escape((String) it.next()) + "</tag>");
        }
        sb.append("</tags>");
        sb.append("</condition>");
    }

    @Override
    public ZalteDexOptions.SmartField getType() {
        return ZalteDexOptions.SmartField.Tag;
    }

    @Override
    public SmartCondition copy() {
        // A fresh list is filled, so adding to or removing from the copy's tags leaves the
        // original's list unchanged; the String elements themselves are shared.
        TagCondition newCondition = new TagCondition();
        newCondition.operator = this.operator;
        newCondition.strValue = this.strValue;
        Iterator it = this.tags.iterator();
        while (it.hasNext()) {
            newCondition.tags.add((String) it.next());
        }
        return newCondition;
    }

    @Override
    public String toSql() {
        // The fragment tests the image _ID through the ImageTag join table and the Tag table, and
        // is wrapped in outer parentheses so it can be combined with other conditions.
        StringBuilder sb = new StringBuilder();
        // tag list operators with no tags produce no condition
        if (this.tags.size() != 0 || (this.operator != 3 && this.operator != 4 && this.operator != 5)) {
            boolean firstItem;
            sb.append("(");
            String tagName;
            // Operator 3 joins one subquery per tag with "and", so an image must carry every tag;
            // for tags [a, b'c] it gives ((_ID in (...Tag='a')) and (_ID in (...Tag='b''c'))).
            if (this.operator == 3) {
                firstItem = true;
                Iterator it = this.tags.iterator();
                while (it.hasNext()) {
                    // Doubling single quotes keeps a tag such as b'c inside the SQL string literal
                    // as 'b''c'.
                    tagName = ((String) it.next()).replace("'", "''");
                    if (!firstItem) {
                        sb.append(" and ");
                    }
                    sb.append("(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag='" + tagName + "')))");
                    firstItem = false;
                }
            } else if (this.operator == 4) {
                firstItem = true;
                Iterator it = this.tags.iterator();
                while (it.hasNext()) {
                    tagName = ((String) it.next()).replace("'", "''");
                    if (!firstItem) {
                        sb.append(" or ");
                    }
                    sb.append("(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag='" + tagName + "')))");
                    firstItem = false;
                }
            } else if (this.operator == 5) {
                firstItem = true;
                Iterator it = this.tags.iterator();
                while (it.hasNext()) {
                    tagName = ((String) it.next()).replace("'", "''");
                    if (!firstItem) {
                        sb.append(" and ");
                    }
                    sb.append("(_ID not in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag='" + tagName + "')))");
                    firstItem = false;
                }
            } else if (this.operator == 9) {
                // A null strValue becomes "", giving the pattern '%%', which matches any non-null
                // tag, so operator 9 then selects images with any tag and operator 10 images with
                // none. Only single quotes are doubled; the rest of strValue enters the LIKE
                // pattern unchanged.
                tagName = this.strValue == null ? "" : this.strValue.replace("'", "''");
                sb.append("(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '%" + tagName + "%')))");
            } else if (this.operator == 10) {
                tagName = this.strValue == null ? "" : this.strValue.replace("'", "''");
                sb.append("(_ID not in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '%" + tagName + "%')))");
            } else if (this.operator == 11) {
                tagName = this.strValue == null ? "" : this.strValue.replace("'", "''");
                // Operators 11 and 13 use the prefix pattern 'x%', and operators 12 and 14 use the
                // suffix pattern '%x'; 13 and 14 wrap it in "not in". The codes are distinct, so
                // the order of these tests does not change the result.
                sb.append("(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '" + tagName + "%')))");
            } else if (this.operator == 13) {
                tagName = this.strValue == null ? "" : this.strValue.replace("'", "''");
                sb.append("(_ID not in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '" + tagName + "%')))");
            } else if (this.operator == 12) {
                tagName = this.strValue == null ? "" : this.strValue.replace("'", "''");
                sb.append("(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '%" + tagName + "')))");
            } else if (this.operator == 14) {
                tagName = this.strValue == null ? "" : this.strValue.replace("'", "''");
                sb.append("(_ID not in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '%" + tagName + "')))");
            }
            // For an operator code that none of the branches handles, the result is just "()".
            sb.append(")");
            if (sb.length() == 0) {
                return "";
            }
            return sb.toString();
        }
        // Reached only for operators 3, 4 and 5 with an empty tags list.
        return "";
    }

    @Override
    public String toString() {
        // Each label comes from AppState resources; list operators append the tags in square
        // brackets and string operators append strValue in single quotes, with no escaping, unlike
        // appendXml and toSql.
        if (this.operator == 3) {
            return AppState.getResourceString(R.string.zalteDexManager_allTagsIncludedAre) + " [" + Utils.join(this.tags, ", ") + "]";
        } else if (this.operator == 4) {
            return AppState.getResourceString(R.string.zalteDexManager_atLeastOneTagIncludedAre) + " [" + Utils.join(this.tags, ", ") + "]";
        } else if (this.operator == 5) {
            return AppState.getResourceString(R.string.zalteDexManager_tagsExcludedAre) + " [" + Utils.join(this.tags, ", ") + "]";
        } else if (this.operator == 9) {
            return AppState.getResourceString(R.string.zalteDexManager_tagContains) + " '" + (this.strValue == null ? "" : this.strValue) + "'";
        } else if (this.operator == 10) {
            return AppState.getResourceString(R.string.zalteDexManager_tagDoesNotContain) + " '" + (this.strValue == null ? "" : this.strValue) + "'";
        } else if (this.operator == 11) {
            return AppState.getResourceString(R.string.zalteDexManager_tagStartsWith) + " '" + (this.strValue == null ? "" : this.strValue) + "'";
        } else if (this.operator == 13) {
            return AppState.getResourceString(R.string.zalteDexManager_tagDoesNotStartWith) + " '" + (this.strValue == null ? "" : this.strValue) + "'";
        } else if (this.operator == 12) {
            return AppState.getResourceString(R.string.zalteDexManager_tagEndsWith) + " '" + (this.strValue == null ? "" : this.strValue) + "'";
        } else if (this.operator == 14) {
            return AppState.getResourceString(R.string.zalteDexManager_tagDoesNotEndWith) + " '" + (this.strValue == null ? "" : this.strValue) + "'";
        } else {
            return "";
        }
    }
}
