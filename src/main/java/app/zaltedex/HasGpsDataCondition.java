/*
 * Filters images on location data, keeping the flag in XML as 1 or 0 and labelling it with one of
 * two localized strings.
 */
package app.zaltedex;

import app.zaltedex.ZalteDexOptions.SmartField;

import com.evsario.photo.AppState;
import com.evsario.photo.R;

public class HasGpsDataCondition extends SmartCondition {
	/**
	 * The default false selects images without any coordinates.
	 */
	public boolean hasGpsData;

	@Override
	public void appendXml(StringBuilder str) {
		str.append("<condition type=\"HasGpsData\">");
		str.append("<hasGpsData>" + (hasGpsData ? "1" : "0") + "</hasGpsData>");
		str.append("</condition>");
	}

	@Override
	public SmartField getType() {
		return SmartField.HasGpsData;
	}

	@Override
	public SmartCondition copy() {
		HasGpsDataCondition condition = new HasGpsDataCondition();
		condition.hasGpsData = hasGpsData;
		return condition;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();

		sql.append("(");
		if (hasGpsData) {
			// True needs at least one of the three coordinates; false needs all three to be null.
			// The two clauses are exact opposites, so every row meets one of them.
			sql.append("longitude is not null or latitude is not null or altitude is not null");
		} else {
			sql.append("longitude is null and latitude is null and altitude is null");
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
		return AppState.getResourceString(hasGpsData ? R.string.zalteDexManager_hasGpsData : R.string.zalteDexManager_doesNotHaveGpsData);
	}
}
