/*
 * Filters images by the Folder column against a list of folder paths: operator 1 keeps rows
 * matching any entry, operator 2 keeps rows matching none. appendXml writes the operator and each
 * HTML-escaped folder, copy fills a new list so edits to one instance's list leave the other's
 * alone, and toString joins the folders into a localized label.
 */
package app.zaltedex;

import app.zaltedex.ZalteDexOptions.SmartField;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import java.util.ArrayList;

public class FolderCondition extends SmartCondition {
	public ArrayList<String> folders = new ArrayList<String>();
	public int operator = 0;

	@Override
	public void appendXml(StringBuilder str) {
		str.append("<condition type=\"Folder\">");
		str.append("<operator>" + operator + "</operator>");
		str.append("<folders>");
		for (String folder : folders) {
			str.append("<folder>" + com.evsario.photo.HtmlEscaper.escape(folder) + "</folder>");
		}
		str.append("</folders>");
		str.append("</condition>");
	}

	@Override
	public SmartField getType() {
		return SmartField.Folder;
	}

	@Override
	public SmartCondition copy() {
		FolderCondition condition = new FolderCondition();
		condition.operator = operator;
		for (String folder : this.folders) {
			condition.folders.add(folder);
		}

		return condition;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();
		// An empty list returns an empty string, not ().
		if (folders.size() == 0)
			return "";
		sql.append("(");

		// Include matches any one folder (or). Exclude must match none (and). No % is added, so
		// each entry is used as the whole LIKE pattern, with its wildcards escaped and its quotes
		// doubled.
		if (operator == 1) { // included
			boolean firstItem = true;
			for (String folder : folders) {
				if (!firstItem)
					sql.append(" or ");
				// Example: /sd/My_Pics becomes (Folder like '/sd/My\_Pics' escape '\'), which
				// matches that path only and not /sd/MyXPics.
				sql.append("(Folder" + " like '" + likeLiteral(folder) + "' escape '\\')");

				firstItem = false;
			}
		} else if (operator == 2) { // excluded
			boolean firstItem = true;
			for (String folder : folders) {
				if (!firstItem)
					sql.append(" and ");
				sql.append("(Folder" + " not like '" + likeLiteral(folder) + "' escape '\\')");

				firstItem = false;
			}
		}

		sql.append(")");

		String s = "";
		if (sql.length() != 0) {
			s = sql.toString();
		}

		return s;
	}

	// Escapes LIKE wildcards with '\' and doubles quotes for the SQL literal.
	private static String likeLiteral(String folder) {
		// Backslashes are doubled first, so the ones added before % and _ stay single.
		return folder.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
	}

	@Override
	public String toString() {
		// Other operator codes give an empty label; for them toSql gives () when the list is not
		// empty.
		if (operator == 1)
			return AppState.appContext.getResources().getString(R.string.zalteDexManager_foldersIncludedAre) + " [" + Utils.join(folders, ", ") + "]";
		else if (operator == 2)
			return AppState.getResourceString(R.string.zalteDexManager_foldersExcludedAre) + " [" + Utils.join(folders, ", ") + "]";
		else
			return "";
	}
}
