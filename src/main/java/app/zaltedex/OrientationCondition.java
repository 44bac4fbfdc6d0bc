/*
 * Filters still images by shape, landscape (1), portrait (2) or square (3), with any number of
 * shapes chosen at once. toSql always requires IsVideo!=1 and then ors one width/height test per
 * chosen shape; appendXml and copy carry the operator and the list, and getOrientationNames
 * supplies the names for toString.
 */
package app.zaltedex;

import app.zaltedex.ZalteDexOptions.SmartField;

import com.evsario.photo.AppState;
import com.evsario.photo.R;

import java.util.ArrayList;

public class OrientationCondition extends SmartCondition {

	/**
	 * Shape codes in selection order; codes other than 1 to 3 add no SQL test and no name.
	 */
	public ArrayList<Integer> orientations = new ArrayList<Integer>();
	
	// 1: Is
	public int operator = 1;

	@Override
	public void appendXml(StringBuilder str) {
		str.append("<condition type=\"Orientation\">");
		str.append("<operator>" + operator + "</operator>");
		str.append("<orientations>");
		for (int i : orientations) {
			str.append("<orientation>" + i + "</orientation>");
		}
		str.append("</orientations>");

		str.append("</condition>");

	}


	@Override
	public SmartField getType() {
		return SmartField.Orientation;
	}

	
	@Override
	public SmartCondition copy() {
		OrientationCondition condition = new OrientationCondition();
		condition.operator = operator;

		for (int orientation : this.orientations) {
			condition.orientations.add(orientation);
		}

		return condition;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();

		sql.append("((IsVideo!=1) and (");

		if (operator == 1) {
			boolean firstItem = true;
			for (int orientation : orientations) {
				if (firstItem == false) {
					sql.append("or");
				}

				//1:Landscape, 2:Portrait, 3:Square
				if (orientation == 1) {
					// Orientation 1 to 4 compares width and height as stored, and 5 or more
					// compares them swapped, so a 4000x3000 image with Orientation 6 counts as
					// portrait. With Orientation 0 or null neither side holds, so such an image is
					// never landscape or portrait.
					sql.append("((Width>Height and Orientation>=1 and Orientation<=4) or (Width<Height and Orientation>=5))");
				} else if (orientation == 2) {
					sql.append("((Height>Width and Orientation>=1 and Orientation<=4) or (Height<Width and Orientation>=5))");
				} else if (orientation == 3) {
					sql.append("(Height=Width)");
				}

				firstItem = false;
			}
		}
		// An empty selection matches no image.
		if (sql.toString().endsWith("and (")) {
			sql.append("1=0");
		}
		sql.append("))");

		String s = "";
		if (sql.length() != 0) {
			s = sql.toString();
		}

		return s;
	}

	public String getOrientationNames() {
		String result = "";

		boolean firstItem = true;
		for (int orientation : orientations) {
			if (firstItem == false) {
				result = result + ", ";
			}

			if (orientation == 1) {
				result = result + AppState.getResourceString(R.string.zalteDexManager_landscape);
			} else if (orientation == 2) {
				result = result + AppState.getResourceString(R.string.zalteDexManager_portrait);
			} else if (orientation == 3) {
				result = result + AppState.getResourceString(R.string.zalteDexManager_square);
			}

			firstItem = false;
		}

		return result;
	}

	@Override
	public String toString() {
		if (operator == 1)
			return AppState.getResourceString(R.string.zalteDexManager_orientationIs) + " [" + getOrientationNames() + "]";
		
		return "";
	}
}
