/*
 * Describes one condition on an image's full path as an operator code and a text value, matched
 * against the FullPath column. appendXml stores both fields, toSql builds a parenthesized WHERE
 * fragment for the chosen operator, toString makes a localized label with the value in quotes, and
 * copy returns a separate instance with the same fields.
 */
package app.zaltedex;

import app.zaltedex.ZalteDexOptions.SmartField;

import com.evsario.photo.AppState;
import com.evsario.photo.R;

import android.text.TextUtils;

public class FullPathCondition extends SmartCondition {
	/**
	 * Path text to match; the SQL branches double its single quotes before embedding it.
	 */
	public String value = null;
	/**
	 * Handled codes are 9 to 16 and 22; others yield () and an empty label.
	 */
	public int operator = 0;

	@Override
	public void appendXml(StringBuilder str) {
		str.append("<condition type=\"FullPath\">");
		str.append("<operator>" + operator + "</operator>");
		str.append("<value>");
		// TextUtils.htmlEncode escapes markup characters, quotes included; a null value is
		// appended as the text null.
		str.append(value == null ? null : TextUtils.htmlEncode(value));
		str.append("</value>");

		str.append("</condition>");

	}

	@Override
	public SmartField getType() {
		return SmartField.FullPath;
	}

	@Override
	public SmartCondition copy() {
		FullPathCondition condition = new FullPathCondition();
		condition.value = value;
		condition.operator = operator;

		return condition;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();

		sql.append("(");
		if (operator == 15) { // equals
			// Equality compares the whole stored path, so the value must be a complete path, not a
			// part of one.
			sql.append("FullPath" + "  = '" + value.replace("'", "''") + "'");

		} else if (operator == 16) { // does not equal
			sql.append("not(FullPath" + "  = '" + value.replace("'", "''") + "')");

		} else if (operator == 9) { // contains
			sql.append("FullPath" + " like '%" + value.replace("'", "''") + "%'");

		} else if (operator == 22) { // contains at least one of the strings
			sql.append(buildLikeClause(value, "FullPath"));

		} else if (operator == 10) { // does not contain
			sql.append("not(FullPath" + " like '%" + value.replace("'", "''") + "%')");

		} else if (operator == 11) { // starts with
			// Example: /sd/DCIM gives FullPath like '/sd/DCIM%', which also matches /sd/DCIM2.
			sql.append("FullPath" + " like '" + value.replace("'", "''") + "%'");

		} else if (operator == 13) { // does not start with
			sql.append("not(FullPath" + " like '" + value.replace("'", "''") + "%')");

		} else if (operator == 12 || operator == 14) { // ends with / does not end with (extension ignored)
			// For /sd/DCIM/a.png (length 14), position 10 is not '.' but position 11 is, so the
			// stem is substr(1, 10) = /sd/DCIM/a and like '%a' matches. Paths without a three- or
			// four-letter extension give NULL and match neither 12 nor 14.
			String innerWhere = "case when substr(FullPath, length(FullPath)-4,1)='.' then substr(FullPath, 1, length(FullPath)-5) when substr(FullPath, length(FullPath)-3,1)='.' then substr(FullPath, 1, length(FullPath)-4) end like '%"
					+ value.replace("'", "''") + "'";

			if (operator == 12)
				sql.append(innerWhere);
			else
				sql.append("not(" + innerWhere + ")");

		}
		sql.append(")");

		String s = "";
		if (sql.length() != 0) {
			s = sql.toString();
		}

		return s;
	}

	@Override
	public String toString() {
		if (operator == 9)
			return AppState.getResourceString(R.string.zalteDexManager_fullPathContains) + " '" + value + "'";
		else if (operator == 10)
			return AppState.getResourceString(R.string.zalteDexManager_fullPathDoesNotContain) + " '" + value + "'";
		else if (operator == 22)
			return AppState.getResourceString(R.string.zalteDexManager_fullPathContainsAtLeastOneString) + " '" + value + "'";
		else if (operator == 11)
			return AppState.getResourceString(R.string.zalteDexManager_fullPathStartsWith) + " '" + value + "'";
		else if (operator == 12)
			return AppState.getResourceString(R.string.zalteDexManager_fullPathEndsWith) + " '" + value + "'";
		else if (operator == 13)
			return AppState.getResourceString(R.string.zalteDexManager_fullPathDoesNotStartWith) + " '" + value + "'";
		else if (operator == 14)
			return AppState.getResourceString(R.string.zalteDexManager_fullPathDoesNotEndWith) + " '" + value + "'";
		else if (operator == 15)
			return AppState.getResourceString(R.string.zalteDexManager_fullPathEquals) + " '" + value + "'";
		else if (operator == 16)
			return AppState.getResourceString(R.string.zalteDexManager_fullPathDoesNotEqual) + " '" + value + "'";
		else
			return "";
	}
}
