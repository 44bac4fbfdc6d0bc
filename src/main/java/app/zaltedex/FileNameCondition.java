/*
 * Describes one smart condition on an image's file name as an operator code and a text value. The
 * two fields feed three outputs: appendXml writes them as a condition element, toSql turns them
 * into a parenthesized WHERE fragment on the ImageName column, and toString builds a localized
 * label from resource strings. copy returns a separate instance holding the same operator and
 * value.
 */
package app.zaltedex;

import app.zaltedex.ZalteDexOptions.SmartField;

import com.evsario.photo.AppState;
import com.evsario.photo.R;

public class FileNameCondition extends SmartCondition {
	/**
	 * Text matched against the file name; the SQL branches double its single quotes, so O'Neil is
	 * written as 'O''Neil'.
	 */
	public String value = null;
	/**
	 * Codes 9 to 16 and 22 are handled; any other code yields () from toSql and an empty label
	 * from toString.
	 */
	public int operator = 0;

	@Override
	public void appendXml(StringBuilder str) {
		str.append("<condition type=\"FileName\">");
		str.append("<operator>" + operator + "</operator>");
		str.append("<value>");
		// A null value makes escapeXml return null, which StringBuilder appends as the text null.
		str.append(escapeXml(value));
		str.append("</value>");

		str.append("</condition>");

	}

	/**
	 * The ampersand is replaced first, so the & inside the &lt; and &gt; it then adds is not
	 * escaped again.
	 */
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public SmartField getType() {
		return SmartField.FileName;
	}

	@Override
	public SmartCondition copy() {
		FileNameCondition condition = new FileNameCondition();
		condition.value = value;
		condition.operator = operator;

		return condition;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();

		sql.append("(");
		if (operator == 15) { // equals
			sql.append("ImageName" + "  = '" + value.replace("'", "''") + "'");

		} else if (operator == 16) { // does not equal
			sql.append("not(ImageName" + "  = '" + value.replace("'", "''") + "')");

		} else if (operator == 9) { // contains
			// Only quotes are doubled, so a % or _ typed in value still acts as a LIKE wildcard
			// inside the pattern.
			sql.append("ImageName" + " like '%" + value.replace("'", "''") + "%'");

		} else if (operator == 22) { // contains at least one of the strings
			sql.append(buildLikeClause(value, "ImageName"));

		} else if (operator == 10) { // does not contain
			sql.append("not(ImageName" + " like '%" + value.replace("'", "''") + "%')");

		} else if (operator == 11) { // starts with
			sql.append("ImageName" + " like '" + value.replace("'", "''") + "%'");

		} else if (operator == 13) { // does not start with
			sql.append("not(ImageName" + " like '" + value.replace("'", "''") + "%')");

		} else if (operator == 12 || operator == 14) { // ends with / does not end with (extension ignored)
			// Strips a three- or four-letter extension before matching the end. For photo.jpg
			// (length 9), position 5 is not '.' but position 6 is, so the stem is substr(1, 5) =
			// photo and like '%to' matches. A name with no such extension gives NULL, so it
			// matches neither code 12 nor code 14.
			String innerWhere = "case when substr(imagename, length(imagename)-4,1)='.' then substr(imagename, 1, length(imagename)-5) when substr(imagename, length(imagename)-3,1)='.' then substr(imagename, 1, length(imagename)-4) end like '%"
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
			return AppState.getResourceString(R.string.zalteDexManager_filenameContains) + " '" + value + "'";
		else if (operator == 10)
			return AppState.getResourceString(R.string.zalteDexManager_filenameDoesNotContain) + " '" + value + "'";
		else if (operator == 22)
			return AppState.getResourceString(R.string.zalteDexManager_fileNameContainsAtLeastOneString) + " '" + value + "'";
		else if (operator == 11)
			return AppState.getResourceString(R.string.zalteDexManager_filenameStartsWith) + " '" + value + "'";
		else if (operator == 12)
			return AppState.getResourceString(R.string.zalteDexManager_filenameEndsWith) + " '" + value + "'";
		else if (operator == 13)
			return AppState.getResourceString(R.string.zalteDexManager_filenameDoesNotStartWith) + " '" + value + "'";
		else if (operator == 14)
			return AppState.getResourceString(R.string.zalteDexManager_filenameDoesNotEndWith) + " '" + value + "'";
		else if (operator == 15)
			return AppState.getResourceString(R.string.zalteDexManager_filenameEquals) + " '" + value + "'";
		else if (operator == 16)
			return AppState.getResourceString(R.string.zalteDexManager_filenameDoesNotEqual) + " '" + value + "'";
		else
			return "";
	}
}
