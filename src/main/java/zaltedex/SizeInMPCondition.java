/*
 * Filters images by resolution in megapixels, using one comparison operator and a threshold. It
 * renders these as XML, as a SQL predicate computed from Width and Height, and as a localized
 * sentence. An unrecognized operator yields an empty description.
 */
package zaltedex;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.R;

public class SizeInMPCondition extends ZalteDexCondition {

	public float megapixels = 0;
	// 15 equals, 16 does not equal, 17 less than, 18 less than or equal,
	// 19 greater than, 20 greater than or equal
	public int operator = 0;

	@Override
	public void appendXml(StringBuilder sb) {
		sb.append("<condition type=\"SizeInMP\">");
		sb.append("<operator>" + operator + "</operator>");
		sb.append("<value>");
		sb.append(Float.toString(megapixels));
		sb.append("</value>");
		sb.append("</condition>");
	}

	@Override
	public ZalteDexManager.FieldType getType() {
		return ZalteDexManager.FieldType.SizeInMP;
	}

	@Override
	public ZalteDexCondition copy() {
		SizeInMPCondition c = new SizeInMPCondition();
		c.megapixels = megapixels;
		c.operator = operator;
		return c;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("(");

		// The 1.0 factor makes the division fractional instead of integer, and Round keeps one
		// decimal. For example, 3264x2448 = 7,990,272 pixels becomes 7.990272 and rounds to 8.0,
		// while 4000x3000 gives 12.0. The threshold is inserted through Java's float-to-string
		// conversion.
		if (operator == 15)
			sql.append("Round((Width*Height*1.0)/1000000, 1) = " + megapixels);
		else if (operator == 16)
			sql.append("Round((Width*Height*1.0)/1000000, 1) != " + megapixels);
		else if (operator == 17)
			sql.append("Round((Width*Height*1.0)/1000000, 1) < " + megapixels);
		else if (operator == 18)
			sql.append("Round((Width*Height*1.0)/1000000, 1) <= " + megapixels);
		else if (operator == 19)
			sql.append("Round((Width*Height*1.0)/1000000, 1) > " + megapixels);
		else if (operator == 20)
			sql.append("Round((Width*Height*1.0)/1000000, 1) >= " + megapixels);

		sql.append(")");

		return sql.length() != 0 ? sql.toString() : "";
	}

	@Override
	public String toString() {
		// Each recognized operator returns its localized label followed by the megapixel value as
		// Java prints a float, for example 12.0.
		if (operator == 15) {
			return AppGlobals.getStringById(R.string.zalteDexManager_sizeInMPEquals) + " " + megapixels;
		} else if (operator == 16) {
			return AppGlobals.getStringById(R.string.zalteDexManager_sizeInMPDoesNotEqual) + " " + megapixels;
		} else if (operator == 17) {
			return AppGlobals.getStringById(R.string.zalteDexManager_sizeInMPLessThan) + " " + megapixels;
		} else if (operator == 18) {
			return AppGlobals.getStringById(R.string.zalteDexManager_sizeInMPLessThanOrEqual) + " " + megapixels;
		} else if (operator == 19) {
			return AppGlobals.getStringById(R.string.zalteDexManager_sizeInMPGreaterThan) + " " + megapixels;
		} else if (operator == 20) {
			return AppGlobals.getStringById(R.string.zalteDexManager_sizeInMPGreaterThanOrEqual) + " " + megapixels;
		}

		return "";
	}
}
