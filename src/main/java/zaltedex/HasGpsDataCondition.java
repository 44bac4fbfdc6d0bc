/*
 * Filters on whether an image has location data, and renders the flag as XML, as a SQL predicate
 * and as a localized label.
 */
package zaltedex;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.R;

public class HasGpsDataCondition extends ZalteDexCondition {

	public boolean hasGpsData;

	@Override
	public void appendXml(StringBuilder sb) {
		sb.append("<condition type=\"HasGpsData\">");
		sb.append("<hasGpsData>" + (hasGpsData ? "1" : "0") + "</hasGpsData>");
		sb.append("</condition>");
	}

	@Override
	public ZalteDexManager.FieldType getType() {
		return ZalteDexManager.FieldType.HasGpsData;
	}

	@Override
	public ZalteDexCondition copy() {
		HasGpsDataCondition c = new HasGpsDataCondition();
		c.hasGpsData = hasGpsData;
		return c;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("(");

		// A single non-null coordinate counts as having GPS data. The false branch requires all
		// three to be null, which is the exact complement.
		if (hasGpsData)
			sql.append("longitude is not null or latitude is not null or altitude is not null");
		else
			sql.append("longitude is null and latitude is null and altitude is null");

		sql.append(")");

		return sql.length() != 0 ? sql.toString() : "";
	}

	@Override
	public String toString() {
		return AppGlobals.getStringById(hasGpsData ? R.string.zalteDexManager_hasGpsData : R.string.zalteDexManager_doesNotHaveGpsData);
	}
}
