/*
 * Filters images by how many tags they carry, comparing that count with value under one of six
 * comparison codes. toSql counts ImageTag rows per image, unions in the images that have no
 * ImageTag row with a count of 0, and keeps the ids whose count passes the test. The operator and
 * value are stored in XML, copied and shown as a localized label.
 */
package app.zaltedex;

import app.zaltedex.ZalteDexOptions.SmartField;

import com.evsario.photo.AppState;
import com.evsario.photo.R;

public class NumberOfTagsCondition extends SmartCondition {
	public int operator;
	public int value;

	@Override
	public void appendXml(StringBuilder str) {
		str.append("<condition type=\"NumberOfTags\">");
		str.append("<operator>" + operator + "</operator>");
		str.append("<value>");
		str.append(Integer.toString(value));
		str.append("</value>");
		str.append("</condition>");

	}

	@Override
	public SmartField getType() {
		return SmartField.NumberOfTags;
	}

	@Override
	public SmartCondition copy() {
		NumberOfTagsCondition condition = new NumberOfTagsCondition();
		condition.operator = operator;
		condition.value = value;
		return condition;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();

		sql.append("(");

		// Tagged images grouped by tag count, plus untagged images counted as 0
		String s1 = "select ImageID from (select ImageId, count(*) as num from ImageTag group by ImageId having count(*) ";
		String s2 = "";
		// The comparison s2 is repeated after the literal 0, so untagged images are added only
		// when 0 passes it, as with = 0, < 3 or != 2, and never with = 1 or > 0.
		String s3 = " union select _ID, 0 as num from image where _ID not in (select imageId from imagetag) and 0 ";
		String s4 = ")";

		if (operator == 15) { // equals
			s2 = "=" + Integer.toString(value);
			// Example: operator 17 with value 2 keeps images with exactly one tag (having count(*)
			// <2) plus the untagged ones (0 <2).
			sql.append("_ID in (" + s1 + s2 + s3 + s2 + s4 + ")");

		} else if (operator == 16) { // does not equal
			s2 = "!=" + Integer.toString(value);
			sql.append("_ID in (" + s1 + s2 + s3 + s2 + s4 + ")");
			
		} else if (operator == 17) { // less than
			s2 = "<" + Integer.toString(value);
			sql.append("_ID in (" + s1 + s2 + s3 + s2 + s4 + ")");

		} else if (operator == 18) { // less than or equal
			s2 = "<=" + Integer.toString(value);
			sql.append("_ID in (" + s1 + s2 + s3 + s2 + s4 + ")");

		} else if (operator == 19) { // greater than
			s2 = ">" + Integer.toString(value);
			sql.append("_ID in (" + s1 + s2 + s3 + s2 + s4 + ")");

		} else if (operator == 20) { // greater than or equal
			s2 = ">=" + Integer.toString(value);
			sql.append("_ID in (" + s1 + s2 + s3 + s2 + s4 + ")");

		}

		// An unknown operator leaves ().
		sql.append(")");

		String s = "";
		if (sql.length() != 0) {
			s = sql.toString();
		}

		return s;
	}

	@Override
	public String toString() {
		if (operator == 15)
			return AppState.getResourceString(R.string.zalteDexManager_NumberOfTagsEquals) + " " + Integer.toString(value);
		else if (operator == 16)
			return AppState.getResourceString(R.string.zalteDexManager_NumberOfTagsDoesNotEqual) + " " + Integer.toString(value);
		else if (operator == 17)
			return AppState.getResourceString(R.string.zalteDexManager_NumberOfTagsLessThan) + " " + Integer.toString(value);
		else if (operator == 18)
			return AppState.getResourceString(R.string.zalteDexManager_NumberOfTagsLessThanOrEqual) + " " + Integer.toString(value);
		else if (operator == 19)
			return AppState.getResourceString(R.string.zalteDexManager_NumberOfTagsGreaterThan) + " " + Integer.toString(value);
		else if (operator == 20)
			return AppState.getResourceString(R.string.zalteDexManager_NumberOfTagsGreaterThanOrEqual) + " " + Integer.toString(value);

		// Unknown operators return null here, where the other conditions return an empty string.
		return null;
	}
}
