/*
 * Holds a list of folder paths and an operator that either includes or excludes them, and renders
 * the pair as XML, as a SQL predicate on the Folder column and as a localized summary. copy builds
 * a new list, so adding to or removing from the copy's folders leaves the original unchanged.
 * Every folder is compared as literal text, because likeLiteral neutralizes LIKE wildcards before
 * the path enters the query.
 */
package zaltedex;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.HtmlEntities;
import com.evsario.photo.R;

import java.util.ArrayList;

public class FolderCondition extends ZalteDexCondition {

	public ArrayList<String> folders = new ArrayList<String>();
	// 1 = folders included, 2 = folders excluded
	public int operator = 0;

	@Override
	public void appendXml(StringBuilder sb) {
		sb.append("<condition type=\"Folder\">");
		sb.append("<operator>" + operator + "</operator>");
		sb.append("<folders>");
		for (String f : folders) {
			sb.append("<folder>" + HtmlEntities.escape(f) + "</folder>");
		}
		sb.append("</folders>");
		sb.append("</condition>");
	}

	@Override
	public ZalteDexManager.FieldType getType() {
		return ZalteDexManager.FieldType.Folder;
	}

	@Override
	public ZalteDexCondition copy() {
		FolderCondition c = new FolderCondition();
		c.operator = operator;
		for (String f : folders) {
			c.folders.add(f);
		}
		return c;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();

		// An empty list produces no predicate at all rather than empty parentheses.
		if (folders.size() == 0) {
			return "";
		} else {
			sql.append("(");
		}

		if (operator == 1) {
			// Included folders are joined with or, so a row in any of them matches. Excluded
			// folders are joined with and, so a row must lie outside all of them.
			boolean isFirstFolder = true;
			for (String f : folders) {
				if (isFirstFolder == false) {
					sql.append(" or ");
				}
				sql.append("(Folder like '" + likeLiteral(f) + "' escape '\\')");
				isFirstFolder = false;
			}
		} else if (operator == 2) {
			boolean isFirstFolder = true;
			for (String f : folders) {
				if (isFirstFolder == false) {
					sql.append(" and ");
				}
				sql.append("(Folder not like '" + likeLiteral(f) + "' escape '\\')");
				isFirstFolder = false;
			}
		}

		sql.append(")");

		return sql.length() != 0 ? sql.toString() : "";
	}

	// Escapes LIKE wildcards with '\' and doubles quotes for the SQL literal.
	private static String likeLiteral(String f) {
		// The backslash is doubled first, so the escape characters added for '%' and '_' are not
		// doubled afterwards. For example, 100%_a becomes 100\%\_a, which the escape '\' clause
		// reads as the literal text.
		return f.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
	}

	@Override
	public String toString() {
		if (operator == 1) {
			return AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_foldersIncludedAre) + " [" + AppUtils.join(folders, ", ") + "]";
		} else if (operator == 2) {
			return AppGlobals.getStringById(R.string.zalteDexManager_foldersExcludedAre) + " [" + AppUtils.join(folders, ", ") + "]";
		}

		return "";
	}

}
