/*
 * Filters images by resolution in megapixels under one of six comparison codes. toSql works out
 * Width*Height / 1000000 rounded to one decimal in SQL and compares it with value; the operator
 * and value are written to XML, copied and shown as a localized label with the value.
 */
package app.zaltedex;

import app.zaltedex.ZalteDexOptions.SmartField;

import com.evsario.photo.AppState;
import com.evsario.photo.R;

public class SizeInMPCondition extends SmartCondition {

	/**
	 * Megapixels, compared with the rounded figure; Float.toString writes it into the SQL and the
	 * XML, e.g. 2.1.
	 */
	public float value = 0.0f;
	public int operator = 0;

	@Override
	public void appendXml(StringBuilder str) {
		str.append("<condition type=\"SizeInMP\">");
		str.append("<operator>" + operator + "</operator>");
		str.append("<value>");
		str.append(Float.toString(value));
		str.append("</value>");
		str.append("</condition>");

	}

	@Override
	public SmartField getType() {
		return SmartField.SizeInMP;
	}

	@Override
	public SmartCondition copy() {
		SizeInMPCondition condition = new SizeInMPCondition();
		condition.value = value;
		condition.operator = operator;
		return condition;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();

		sql.append("(");

		if (operator == 15) { // equals
			// The *1.0 makes integer Width and Height divide to a fraction. Example: 1920x1080 is
			// 2073600 pixels, or 2.0736 MP, rounded to 2.1, so it equals a value of 2.1 but not
			// 2.0.
			sql.append("Round((Width*Height*1.0)/1000000, 1)" + " = " + Float.toString(value));

		} else if (operator == 16) { // does not equal
			sql.append("Round((Width*Height*1.0)/1000000, 1)" + " != " + Float.toString(value));

		} else if (operator == 17) { // less than
			sql.append("Round((Width*Height*1.0)/1000000, 1)" + " < " + Float.toString(value));

		} else if (operator == 18) { // less than or equal
			sql.append("Round((Width*Height*1.0)/1000000, 1)" + " <= " + Float.toString(value));

		} else if (operator == 19) { // greater than
			sql.append("Round((Width*Height*1.0)/1000000, 1)" + " > " + Float.toString(value));

		} else if (operator == 20) { // greater than or equal
			sql.append("Round((Width*Height*1.0)/1000000, 1)" + " >= " + Float.toString(value));

		}

		// An unknown operator leaves ().
		sql.append(")");

		String s = "";
		if (sql.length() != 0) {
			s = sql.toString();
		}

		return s;
	}

	@Override
	public String toString() {
		if (operator == 15)
			return AppState.getResourceString(R.string.zalteDexManager_sizeInMPEquals) + " " + Float.toString(value);
		else if (operator == 16)
			return AppState.getResourceString(R.string.zalteDexManager_sizeInMPDoesNotEqual) + " " + Float.toString(value);
		else if (operator == 17)
			return AppState.getResourceString(R.string.zalteDexManager_sizeInMPLessThan) + " " + Float.toString(value);
		else if (operator == 18)
			return AppState.getResourceString(R.string.zalteDexManager_sizeInMPLessThanOrEqual) + " " + Float.toString(value);
		else if (operator == 19)
			return AppState.getResourceString(R.string.zalteDexManager_sizeInMPGreaterThan) + " " + Float.toString(value);
		else if (operator == 20)
			return AppState.getResourceString(R.string.zalteDexManager_sizeInMPGreaterThanOrEqual) + " " + Float.toString(value);

		// Unknown operators give an empty label.
		return "";
	}
}
