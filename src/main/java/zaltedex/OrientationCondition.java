/*
 * Filters images by shape using a list of orientation codes. It renders the list as XML, as a SQL
 * predicate over Width, Height and the EXIF Orientation column, and as a localized list of names.
 * Only operator 1 produces matching clauses or a description.
 */
package zaltedex;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.R;

import java.util.ArrayList;

public class OrientationCondition extends ZalteDexCondition {

	// 1 = landscape, 2 = portrait, 3 = square
	public ArrayList<Integer> orientations;
	public int operator;

	/**
	 * The default operator 1 is the only value that toSql and toString act on.
	 */
	public OrientationCondition() {
		orientations = new ArrayList<Integer>();
		operator = 1;
	}

	@Override
	public void appendXml(StringBuilder sb) {
		sb.append("<condition type=\"Orientation\">");
		sb.append("<operator>" + operator + "</operator>");
		sb.append("<orientations>");
		for (int orientation : orientations) {
			sb.append("<orientation>" + orientation + "</orientation>");
		}
		sb.append("</orientations>");
		sb.append("</condition>");
	}

	@Override
	public ZalteDexManager.FieldType getType() {
		return ZalteDexManager.FieldType.Orientation;
	}

	@Override
	public ZalteDexCondition copy() {
		OrientationCondition c = new OrientationCondition();
		c.operator = operator;
		for (int o : orientations) {
			c.orientations.add(o);
		}
		return c;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();
		// The outer IsVideo!=1 test keeps videos out of every orientation match.
		sql.append("((IsVideo!=1) and (");

		boolean isFirstOrientation = true;

		// An empty list, or an operator other than 1, matches no image.
		if (operator == 1) {
			for (int orientation : orientations) {
				if (isFirstOrientation == false) {
					// No spaces are needed around "or" because each appended piece is wrapped in
					// parentheses.
					sql.append("or");
				}
				// EXIF orientation 5 and above means the image is rotated by 90 degrees
				if (orientation == 1) {
					// For example, a 4000x3000 image with Orientation 6 has Width>Height but is
					// rotated, so it counts as portrait, not landscape. A row whose Orientation is
					// 0 or NULL satisfies neither half and matches neither landscape nor portrait.
					sql.append("((Width>Height and Orientation>=1 and Orientation<=4) or (Width<Height and Orientation>=5))");
				} else if (orientation == 2) {
					sql.append("((Height>Width and Orientation>=1 and Orientation<=4) or (Height<Width and Orientation>=5))");
				} else if (orientation == 3) {
					// Square is decided by the stored dimensions alone, since rotation does not
					// change equal sides.
					sql.append("(Height=Width)");

				}
				isFirstOrientation = false;
			}
		}
		// When nothing was appended, "1=0" keeps the SQL valid and makes it match no row.
		if (isFirstOrientation) {
			sql.append("1=0");
		}

		sql.append("))");
		return sql.length() != 0 ? sql.toString() : "";
	}

	/**
	 * Joins localized names with ", ". A code other than 1 to 3 adds no name but still adds a
	 * separator before later entries.
	 */
	public String orientationNames() {
		String result = "";
		boolean isFirstOrientation = true;
		for (int orientation : orientations) {
			if (isFirstOrientation == false)
				result += ", ";
			if (orientation == 1)
				result += AppGlobals.getStringById(R.string.zalteDexManager_landscape);
			else if (orientation == 2)
				result += AppGlobals.getStringById(R.string.zalteDexManager_portrait);
			else if (orientation == 3)
				result += AppGlobals.getStringById(R.string.zalteDexManager_square);
			isFirstOrientation = false;
		}
		return result;
	}

	@Override
	public String toString() {
		if (operator == 1) {
			return AppGlobals.getStringById(R.string.zalteDexManager_orientationIs) + " [" + orientationNames() + "]";
		}

		return "";
	}
}
