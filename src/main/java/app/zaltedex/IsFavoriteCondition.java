/*
 * Filters images on the isFavorite column, storing the flag in XML as 1 or 0 and labelling it with
 * one of two localized strings.
 */
package app.zaltedex;

import app.zaltedex.ZalteDexOptions.SmartField;

import com.evsario.photo.AppState;
import com.evsario.photo.R;

public class IsFavoriteCondition extends SmartCondition {
	public boolean isFavorite;

	@Override
	public void appendXml(StringBuilder str) {
		str.append("<condition type=\"IsFavorite\">");
		str.append("<isFavorite>" + (isFavorite ? "1" : "0") + "</isFavorite>");
		str.append("</condition>");
	}

	@Override
	public SmartField getType() {
		return SmartField.IsFavorite;
	}

	@Override
	public SmartCondition copy() {
		IsFavoriteCondition condition = new IsFavoriteCondition();
		condition.isFavorite = isFavorite;
		return condition;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();

		sql.append("(");
		if (isFavorite) {
			sql.append("isFavorite=1");
		} else {
			// The null test is needed because isFavorite!=1 is null, not true, when the column is
			// empty; with it, the two branches together cover every row.
			sql.append("isFavorite!=1 or isFavorite is null");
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
		return  AppState.getResourceString(isFavorite ? R.string.zalteDexManager_isFavorite : R.string.zalteDexManager_isNotFavorite);
	}
}
