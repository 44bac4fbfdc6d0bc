/*
 * Tag filter condition that turns an operator, plus either a tag list or a text value, into a SQL
 * WHERE fragment, an XML element and a localized description. The three set operators (all of, at
 * least one of, none of) use tags. The six pattern operators use value in a LIKE match on the Tag
 * table. Each SQL clause tests whether an image _ID is in, or not in, the ImageIDs linked through
 * ImageTag to the matching Tag rows. copy builds a new tag list, so adding or removing tags on the
 * copy leaves the original unchanged.
 */
package zaltedex;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.HtmlEntities;
import com.evsario.photo.R;

import java.util.ArrayList;

public class TagCondition extends ZalteDexCondition {
  @Override
  public void appendXml(StringBuilder sb) {
    // A null value is written as the literal text null, because the conditional yields null and
    // string concatenation prints it.
    sb.append("<condition type=\"Tag\">");
    {
      sb.append("<operator>" + operator + "</operator>");
      sb.append("<value>" + (value == null ? null : HtmlEntities.escape(value)) + "</value>");
      sb.append("<tags>");
      for (String s : tags) {
        sb.append("<tag>" + HtmlEntities.escape(s) + "</tag>");
      }
      sb.append("</tags>");
    }
    sb.append("</condition>");
  }

  @Override
  public ZalteDexManager.FieldType getType() {
    return ZalteDexManager.FieldType.Tag;
  }

  /**
   * The codes are not contiguous, and the start and end pairs interleave (11 with 13, 12 with 14).
   * The default operator 0 matches none of them.
   */
  public static final int Operator_AllOf = 3, Operator_AtLeastOneOf = 4, Operator_NoneOf = 5,
                          Operator_Contains = 9, Operator_DoesNotContain = 10, Operator_StartsWith = 11, Operator_DoesNotStartWith = 13,
                          Operator_EndsWith = 12, Operator_DoesNotEndWith = 14;
  public ArrayList<String> tags = new ArrayList<>();
  public int operator = 0;
  public String value = null;

  @Override
  public ZalteDexCondition copy() {
    TagCondition c = new TagCondition();

    c.operator = operator;
    c.value = value;
    for (String s : tags)
      c.tags.add(s);

    return c;
  }

  @Override
  public String toSql() {
    StringBuilder sb = new StringBuilder();

    // A set operator with no tags returns an empty string rather than "()". A pattern operator
    // with a null value still produces a clause with an empty pattern.
    if (tags.size() == 0 && (operator == Operator_AllOf || operator == Operator_AtLeastOneOf || operator == Operator_NoneOf)) {
      return "";
    } else {
      sb.append("(");
      // Clauses are joined with "and" for AllOf and NoneOf and with "or" for AtLeastOneOf.
      if (operator == Operator_AllOf) {
        boolean first = true;
        for (String s : tags) {
          if (!first)
            sb.append(" and ");
          // Single quotes are doubled for the SQL literal, so the tag O'Neil becomes 'O''Neil'.
          sb.append("(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag='" + s.replace("'", "''") + "')))");
          first = false;
        }
      } else if (operator == Operator_AtLeastOneOf) {
        boolean first = true;
        for (String s : tags) {
          if (!first)
            sb.append(" or ");
          sb.append("(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag='" + s.replace("'", "''") + "')))");
          first = false;
        }
      } else if (operator == Operator_NoneOf) {
        boolean first = true;
        for (String s : tags) {
          if (!first)
            sb.append(" and ");
          sb.append(
              "(_ID not in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag='" + s.replace("'", "''") + "')))");
          first = false;
        }
      } else if (operator == Operator_Contains) {
        // The value is wrapped in % on both sides, so sun gives like '%sun%'. StartsWith puts %
        // only after the value and EndsWith only before it.
        sb.append("(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '%"
                  + (value == null ? "" : value.replace("'", "''")) + "%')))");
      } else if (operator == Operator_DoesNotContain) {
        sb.append(
            "(_ID not in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '%" +
            (value == null ? "" : value.replace("'", "''")) + "%')))");
      } else if (operator == Operator_StartsWith) {
        sb.append("(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '" +
                  (value == null ? "" : value.replace("'", "''")) + "%')))");
      } else if (operator == Operator_DoesNotStartWith) {
        sb.append(
            "(_ID not in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '" +
            (value == null ? "" : value.replace("'", "''")) + "%')))");
      } else if (operator == Operator_EndsWith) {
        sb.append("(_ID in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '%" +
                  (value == null ? "" : value.replace("'", "''")) + "')))");
      } else if (operator == Operator_DoesNotEndWith) {
        sb.append(
            "(_ID not in (select ImageID from ImageTag where TagID in (select _ID from Tag where Tag like '%" +
            (value == null ? "" : value.replace("'", "''")) + "')))");
      }
      sb.append(")");

      // An operator outside the nine codes still yields "()", since both parentheses are always
      // appended and the length is never zero here.
      return sb.length() != 0 ? sb.toString() : "";
    }
  }

  @Override
  public String toString() {
    if (operator == Operator_AllOf) {
      return AppGlobals.getStringById(R.string.zalteDexManager_allTagsIncludedAre) + " [" + AppUtils.join(tags, ", ") + "]";
    } else if (operator == Operator_AtLeastOneOf) {
      return AppGlobals.getStringById(R.string.zalteDexManager_atLeastOneTagIncludedAre) + " [" + AppUtils.join(tags, ", ") + "]";
    } else if (operator == Operator_NoneOf) {
      return AppGlobals.getStringById(R.string.zalteDexManager_tagsExcludedAre) + " [" + AppUtils.join(tags, ", ") + "]";
    } else if (operator == Operator_Contains) {
      return AppGlobals.getStringById(R.string.zalteDexManager_tagContains) + " '" + (value == null ? "" : value) + "'";
    } else if (operator == Operator_DoesNotContain) {
      return AppGlobals.getStringById(R.string.zalteDexManager_tagDoesNotContain) + " '" + (value == null ? "" : value) + "'";
    } else if (operator == Operator_StartsWith) {
      return AppGlobals.getStringById(R.string.zalteDexManager_tagStartsWith) + " '" + (value == null ? "" : value) + "'";
    } else if (operator == Operator_DoesNotStartWith) {
      return AppGlobals.getStringById(R.string.zalteDexManager_tagDoesNotStartWith) + " '" + (value == null ? "" : value) + "'";
    } else if (operator == Operator_EndsWith) {
      return AppGlobals.getStringById(R.string.zalteDexManager_tagEndsWith) + " '" + (value == null ? "" : value) + "'";
    } else if (operator == Operator_DoesNotEndWith) {
      return AppGlobals.getStringById(R.string.zalteDexManager_tagDoesNotEndWith) + " '" + (value == null ? "" : value) + "'";
    } else {
      return "";
    }
  }
}
