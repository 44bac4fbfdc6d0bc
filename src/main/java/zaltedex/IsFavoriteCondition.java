/*
 * Filters on the favorite flag, and renders it as XML, as a SQL predicate and as a localized
 * label.
 */
package zaltedex;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.R;

public class IsFavoriteCondition extends ZalteDexCondition {

	public boolean isFavorite;

	@Override
	public void appendXml(StringBuilder sb) {
		sb.append("<condition type=\"IsFavorite\">");
		sb.append("<isFavorite>" + (isFavorite ? "1" : "0") + "</isFavorite>");
		sb.append("</condition>");
	}

	@Override
	public ZalteDexManager.FieldType getType() {
		return ZalteDexManager.FieldType.IsFavorite;
	}

	@Override
	public ZalteDexCondition copy() {
		IsFavoriteCondition c = new IsFavoriteCondition();
		c.isFavorite = isFavorite;
		return c;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("(");

		// The null test is needed because isFavorite!=1 is NULL, not true, for rows where the
		// column is NULL, and without it those rows would be excluded from "not favorite".
		if (isFavorite)
			sql.append("isFavorite=1");
		else
			sql.append("isFavorite!=1 or isFavorite is null");

		sql.append(")");

		return sql.length() != 0 ? sql.toString() : "";
	}

	@Override
	public String toString() {
		return AppGlobals.getStringById(isFavorite ? R.string.zalteDexManager_isFavorite : R.string.zalteDexManager_isNotFavorite);
	}
}
