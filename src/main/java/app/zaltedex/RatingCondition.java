/*
 * Filters images whose Rating column equals any of the chosen values. The list is stored as rating
 * elements in XML and copied into a fresh list. It is shown three ways: toString with localized
 * rating names, getRatingsText as a prefixed comma list and getRatingsLines as one number per
 * line.
 */
package app.zaltedex;

import app.zaltedex.ZalteDexOptions.SmartField;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import java.util.ArrayList;

public class RatingCondition extends SmartCondition {
	public ArrayList<Integer> ratings = new ArrayList<Integer>();

	@Override
	public void appendXml(StringBuilder str) {
		str.append("<condition type=\"Rating\">");
		str.append("<ratings>");
		for (int i : ratings) {
			str.append("<rating>" + Integer.toString(i) + "</rating>");
		}
		str.append("</ratings>");
		str.append("</condition>");

	}

	@Override
	public SmartField getType() {
		return SmartField.Rating;
	}

	@Override
	public SmartCondition copy() {
		RatingCondition condition = new RatingCondition();
		for (int rating : this.ratings) {
			condition.ratings.add(rating);
		}

		return condition;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();
		// No ratings returns an empty string instead of ().
		if (ratings.size() == 0)
			return "";
		sql.append("(");

		boolean firstItem = true;
		for (int rating : ratings) {
			if (!firstItem)
				sql.append(" or ");

			// Example: ratings [3, 5] give ((Rating=3) or (Rating=5)).
			sql.append("(Rating" + "=" + Integer.toString(rating) + ")");

			firstItem = false;
		}

		sql.append(")");

		String s = "";
		if (sql.length() != 0) {
			s = sql.toString();
		}

		return s;
	}

	public String getRatingsText() {
		String ret = "";
		if (ratings.size() == 0)
			return "";

		ret = AppState.getResourceString(R.string.editZalteDexCriteriaLayout_includedRatingsAre) + " ";
		// Here firstItem turns true after the first rating, so a comma goes before every rating
		// but the first.
		boolean firstItem = false;
		for (int rating : ratings) {
			if (firstItem)
				ret += ", ";

			firstItem = true;
			ret += rating;
		}

		return ret;
	}

	public String getRatingsLines() {
		String ret = "";

		boolean firstItem = false;
		for (int rating : ratings) {
			if (firstItem)
				ret += "\n";

			firstItem = true;
			ret += rating;
		}

		return ret;
	}

	@Override
	public String toString() {
		// With no ratings the label is still built and ends in [].
		String ret = AppState.getResourceString(R.string.zalteDexManager_ratingsIncludedAre) + " [";
		boolean firstItem = false;
		for (int rating : ratings) {
			if (firstItem)
				ret += ", ";

			firstItem = true;
			ret += Utils.getRatingText(rating);
		}
		ret += "]";

		return ret;
	}
}
