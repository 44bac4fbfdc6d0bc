/*
 * Models one full-path filter as an operator code plus a text pattern, and renders it as an XML
 * condition element, as a parenthesized SQL predicate on the FullPath column and as a localized
 * sentence. The operator codes and SQL shapes mirror the file-name condition, with FullPath as the
 * column. copy returns a new condition with the same two fields. toSql reads pattern in every
 * recognized operator branch, so pattern must be set first.
 */
package zaltedex;

import android.text.TextUtils;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.R;

public class FullPathCondition extends ZalteDexCondition {

	public String pattern = null;
	// 9 contains, 10 does not contain, 11 starts with, 12 ends with, 13 does not start with,
	// 14 does not end with, 15 equals, 16 does not equal, 22 contains at least one string
	public int operator = 0;

	@Override
	public void appendXml(StringBuilder sb) {
		sb.append("<condition type=\"FullPath\">");
		sb.append("<operator>" + operator + "</operator>");
		sb.append("<value>");
		// The pattern is XML-escaped, and a null pattern is written as the text "null".
		sb.append(TextUtils.htmlEncode(String.valueOf(pattern)));
		sb.append("</value>");
		sb.append("</condition>");
	}

	@Override
	public ZalteDexManager.FieldType getType() {
		return ZalteDexManager.FieldType.FullPath;
	}

	@Override
	public ZalteDexCondition copy() {
		FullPathCondition c = new FullPathCondition();
		c.pattern = pattern;
		c.operator = operator;
		return c;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("(");

		if (operator == 15) {
			// Doubling single quotes keeps the pattern inside the SQL literal; for example, it's
			// becomes 'it''s'.
			sql.append("FullPath  = '" + pattern.replace("'", "''") + "'");
		} else if (operator == 16) {
			sql.append("not(FullPath  = '" + pattern.replace("'", "''") + "')");
		} else if (operator == 9) {
			// '%' and '_' in the pattern are left unescaped in this and the other like branches,
			// so they act as LIKE wildcards.
			sql.append("FullPath like '%" + pattern.replace("'", "''") + "%'");
		} else if (operator == 22) {
			// anyStringClause receives the raw pattern and the column name; no quote doubling is
			// applied here.
			sql.append(anyStringClause(pattern, "FullPath"));
		} else if (operator == 10) {
			sql.append("not(FullPath like '%" + pattern.replace("'", "''") + "%')");
		} else if (operator == 11) {
			sql.append("FullPath like '" + pattern.replace("'", "''") + "%'");
		} else if (operator == 13) {
			sql.append("not(FullPath like '" + pattern.replace("'", "''") + "%')");
		} else if (operator == 12 || operator == 14) {
			// Only the extension is stripped before the match, so the folders stay in the compared
			// text. For example, /a/b.jpg (length 8) has '.' at position 5, the 4th from the end,
			// and gives /a/b, which matches the pattern b. A path with no dot 4 or 5 characters
			// from the end yields NULL and matches neither 12 nor 14.
			String sql_endswith = "case when substr(FullPath, length(FullPath)-4,1)='.' then substr(FullPath, 1, length(FullPath)-5) "
					+ "when substr(FullPath, length(FullPath)-3,1)='.' then substr(FullPath, 1, length(FullPath)-4) "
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
		// A recognized operator gives its localized label plus the quoted pattern; any other
		// operator gives an empty string.
		if (operator == 9) {
			return AppGlobals.getStringById(R.string.zalteDexManager_fullPathContains) + " '" + pattern + "'";
		} else

		if (operator == 10) {
			return AppGlobals.getStringById(R.string.zalteDexManager_fullPathDoesNotContain) + " '" + pattern + "'";
		} else

		if (operator == 22) {
			return AppGlobals.getStringById(R.string.zalteDexManager_fullPathContainsAtLeastOneString) + " '" + pattern + "'";
		} else

		if (operator == 11) {
			return AppGlobals.getStringById(R.string.zalteDexManager_fullPathStartsWith) + " '" + pattern + "'";
		} else

		if (operator == 12) {
			return AppGlobals.getStringById(R.string.zalteDexManager_fullPathEndsWith) + " '" + pattern + "'";
		} else

		if (operator == 13) {
			return AppGlobals.getStringById(R.string.zalteDexManager_fullPathDoesNotStartWith) + " '" + pattern + "'";
		} else

		if (operator == 14) {
			return AppGlobals.getStringById(R.string.zalteDexManager_fullPathDoesNotEndWith) + " '" + pattern + "'";
		} else

		if (operator == 15) {
			return AppGlobals.getStringById(R.string.zalteDexManager_fullPathEquals) + " '" + pattern + "'";
		} else

		if (operator == 16) {
			return AppGlobals.getStringById(R.string.zalteDexManager_fullPathDoesNotEqual) + " '" + pattern + "'";
		}

		return "";
	}
}
