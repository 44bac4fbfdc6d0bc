/*
 * Filters images by how many tags they carry, using one comparison operator and a count. It
 * renders these as XML, as a localized sentence and as a SQL predicate. The predicate selects
 * image ids from a subquery over ImageTag that also accounts for images without any tag rows.
 */
package zaltedex;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.R;

public class NumberOfTagsCondition extends ZalteDexCondition {

	// 15 equals, 16 does not equal, 17 less than, 18 less than or equal,
	// 19 greater than, 20 greater than or equal
	public int operator;
	public int tagCount;

	@Override
	public void appendXml(StringBuilder sb) {
		sb.append("<condition type=\"NumberOfTags\">");
		sb.append("<operator>" + operator + "</operator>");
		sb.append("<value>");
		sb.append(Integer.toString(tagCount));
		sb.append("</value>");
		sb.append("</condition>");
	}

	@Override
	public ZalteDexManager.FieldType getType() {
		return ZalteDexManager.FieldType.NumberOfTags;
	}

	@Override
	public ZalteDexCondition copy() {
		NumberOfTagsCondition c = new NumberOfTagsCondition();
		c.operator = operator;
		c.tagCount = tagCount;
		return c;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("(");

		String sqlQuery = "";

		String n_criteria = "";

		// The criterion is a comparison suffix used twice below; for example, operator 20 with
		// tagCount 2 gives ">=2".
		if (operator == 15)
			n_criteria += "=" + tagCount;
		else if (operator == 16)
			n_criteria += "!=" + tagCount;
		else if (operator == 17)
			n_criteria += "<" + tagCount;
		else if (operator == 18)
			n_criteria += "<=" + tagCount;
		else if (operator == 19)
			n_criteria += ">" + tagCount;
		else if (operator == 20)
			n_criteria += ">=" + tagCount;

		// images without any tag count as having 0 tags
		sqlQuery = "select ImageID from (select ImageId, count(*) as num from ImageTag group by ImageId "
				   + "having count(*) " + n_criteria
				   + " union select _ID, 0 as num from image where _ID not in (select imageId from imagetag) and 0 "
				   + n_criteria + ")";

		// In the union's second half, the literal 0 is tested against the criterion. "0 <3" is
		// true, so untagged images join the result, while "0 >=2" is false and adds none. Tagged
		// images get their count from grouping ImageTag rows by ImageId.
		if (operator == 15)
			sql.append("_ID in (" + sqlQuery + ")");
		else if (operator == 16)
			sql.append("_ID in (" + sqlQuery + ")");
		else if (operator == 17)
			sql.append("_ID in (" + sqlQuery + ")");
		else if (operator == 18)
			sql.append("_ID in (" + sqlQuery + ")");
		else if (operator == 19)
			sql.append("_ID in (" + sqlQuery + ")");
		else if (operator == 20)
			sql.append("_ID in (" + sqlQuery + ")");

		sql.append(")");

		return sql.length() != 0 ? sql.toString() : "";
	}

	@Override
	public String toString() {
		// Unlike the other conditions, an unrecognized operator returns null here rather than an
		// empty string.
		if (operator == 15) {
			return AppGlobals.getStringById(R.string.zalteDexManager_NumberOfTagsEquals) + " " + tagCount;
		} else if (operator == 16) {
			return AppGlobals.getStringById(R.string.zalteDexManager_NumberOfTagsDoesNotEqual) + " " + tagCount;
		} else if (operator == 17) {
			return AppGlobals.getStringById(R.string.zalteDexManager_NumberOfTagsLessThan) + " " + tagCount;
		} else if (operator == 18) {
			return AppGlobals.getStringById(R.string.zalteDexManager_NumberOfTagsLessThanOrEqual) + " " + tagCount;
		} else if (operator == 19) {
			return AppGlobals.getStringById(R.string.zalteDexManager_NumberOfTagsGreaterThan) + " " + tagCount;
		} else if (operator == 20) {
			return AppGlobals.getStringById(R.string.zalteDexManager_NumberOfTagsGreaterThanOrEqual) + " " + tagCount;
		} else {
			return null;
		}
	}
}
