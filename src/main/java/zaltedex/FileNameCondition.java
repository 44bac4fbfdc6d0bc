/*
 * Models one file-name filter as an operator code plus a text pattern, and renders it three ways:
 * as an XML condition element, as a parenthesized SQL predicate on the ImageName column, and as a
 * localized sentence for display. copy returns a new condition that carries the same operator and
 * pattern. toSql reads pattern in every recognized operator branch, so pattern must be set before
 * it is called.
 */
package zaltedex;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.R;

public class FileNameCondition extends ZalteDexCondition {

	public String pattern = null;
	// 9 contains, 10 does not contain, 11 starts with, 12 ends with, 13 does not start with,
	// 14 does not end with, 15 equals, 16 does not equal, 22 contains at least one string
	public int operator = 0;

	@Override
	public void appendXml(StringBuilder sb) {
		// The pattern is appended with '&', '<' and '>' written as XML entities. A null pattern is
		// written as the text "null".
		sb.append("<condition type=\"FileName\">");
		sb.append("<operator>" + operator + "</operator>");
		sb.append("<value>");
		// '&' is replaced first so that the '&' inside the entities added later for '<' and '>' is
		// not escaped a second time.
		sb.append(String.valueOf(pattern).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		sb.append("</value>");
		sb.append("</condition>");
	}

	@Override
	public ZalteDexManager.FieldType getType() {
		return ZalteDexManager.FieldType.FileName;
	}

	@Override
	public ZalteDexCondition copy() {
		FileNameCondition c = new FileNameCondition();
		c.pattern = pattern;
		c.operator = operator;
		return c;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("(");

		if (operator == 15) {
			// Single quotes are doubled so the pattern stays inside the SQL string literal; for
			// example, O'Brien becomes 'O''Brien'.
			sql.append("ImageName  = '" + pattern.replace("'", "''") + "'");
		} else if (operator == 16) {
			sql.append("not(ImageName  = '" + pattern.replace("'", "''") + "')");
		} else if (operator == 9) {
			// Only quotes are doubled here and in the other like branches, so '%' and '_' in the
			// pattern keep their LIKE wildcard meaning.
			sql.append("ImageName like '%" + pattern.replace("'", "''") + "%'");
		} else if (operator == 22) {
			// The raw pattern and the column name are handed to anyStringClause, without the quote
			// doubling done in the other branches.
			sql.append(anyStringClause(pattern, "ImageName"));
		} else if (operator == 10) {
			sql.append("not(ImageName like '%" + pattern.replace("'", "''") + "%')");
		} else if (operator == 11) {
			sql.append("ImageName like '" + pattern.replace("'", "''") + "%'");
		} else if (operator == 13) {
			sql.append("not(ImageName like '" + pattern.replace("'", "''") + "%')");
		} else if (operator == 12 || operator == 14) {
			// The name is matched without its extension. If the 5th character from the end is '.',
			// the last 5 are dropped; otherwise, if the 4th from the end is '.', the last 4 are
			// dropped. For example, IMG_01.jpeg (length 11) has '.' at position 7 and gives
			// IMG_01, and a.jpg gives a. A name with no dot at either position makes the case
			// NULL, so the row matches neither 12 nor 14.
			String sql_endswith = "case when substr(imagename, length(imagename)-4,1)='.' then substr(imagename, 1, length(imagename)-5) "
					+ "when substr(imagename, length(imagename)-3,1)='.' then substr(imagename, 1, length(imagename)-4) "
					+ "end like '%" + pattern.replace("'", "''") + "'";
			if (operator == 12) {
				sql.append(sql_endswith);
			} else {
				sql.append("not(" + sql_endswith + ")");
			}
		}

		sql.append(")");

		return sql.length() != 0 ? sql.toString() : "";
	}

	@Override
	public String toString() {

		// Each recognized operator returns its localized label followed by the pattern in single
		// quotes; any other operator returns an empty string.
		if (operator == 9) {
			return AppGlobals.getStringById(R.string.zalteDexManager_filenameContains) + " '" + pattern + "'";
		} else

		if (operator == 10) {
			return AppGlobals.getStringById(R.string.zalteDexManager_filenameDoesNotContain) + " '" + pattern + "'";
		} else

		if (operator == 22) {
			return AppGlobals.getStringById(R.string.zalteDexManager_fileNameContainsAtLeastOneString) + " '" + pattern + "'";
		} else

		if (operator == 11) {
			return AppGlobals.getStringById(R.string.zalteDexManager_filenameStartsWith) + " '" + pattern + "'";
		} else

		if (operator == 12) {
			return AppGlobals.getStringById(R.string.zalteDexManager_filenameEndsWith) + " '" + pattern + "'";
		} else

		if (operator == 13) {
			return AppGlobals.getStringById(R.string.zalteDexManager_filenameDoesNotStartWith) + " '" + pattern + "'";
		} else

		if (operator == 14) {
			return AppGlobals.getStringById(R.string.zalteDexManager_filenameDoesNotEndWith) + " '" + pattern + "'";
		} else

		if (operator == 15) {
			return AppGlobals.getStringById(R.string.zalteDexManager_filenameEquals) + " '" + pattern + "'";
		} else

		if (operator == 16) {
			return AppGlobals.getStringById(R.string.zalteDexManager_filenameDoesNotEqual) + " '" + pattern + "'";
		}

		return "";
	}
}
