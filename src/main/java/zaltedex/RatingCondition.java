/*
 * Filters by a set of rating values. It renders the set as XML, as an OR of equality tests on
 * Rating, and as text in three display forms: a sentence, one value per line, and a bracketed
 * label list. copy builds a new list, so the copy's ratings can change without affecting the
 * original.
 */
package zaltedex;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.R;

import java.util.ArrayList;

public class RatingCondition extends ZalteDexCondition {

	public ArrayList<Integer> ratings = new ArrayList<Integer>();

	@Override
	public void appendXml(StringBuilder sb) {
		sb.append("<condition type=\"Rating\">");
		sb.append("<ratings>");
		for (int r : ratings) {
			sb.append("<rating>" + Integer.toString(r) + "</rating>");
		}
		sb.append("</ratings>");
		sb.append("</condition>");
	}

	@Override
	public ZalteDexManager.FieldType getType() {
		return ZalteDexManager.FieldType.Rating;
	}

	@Override
	public ZalteDexCondition copy() {
		RatingCondition c = new RatingCondition();
		for (int r : ratings) {
			c.ratings.add(r);
		}
		return c;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();

		// An empty list produces no predicate rather than empty parentheses.
		if (ratings.size() == 0) {
			return "";
		} else {
			sql.append("(");
		}

		boolean isFirstRating = true;

		for (int r : ratings) {
			if (isFirstRating == false) {
				sql.append(" or ");
			}
			sql.append("(Rating=" + Integer.toString(r) + ")");
			isFirstRating = false;
		}

		sql.append(")");

		return sql.length() != 0 ? sql.toString() : "";
	}

	/**
	 * Uses a different string resource from toString and plain numbers without brackets; for
	 * example, [1, 4] gives the label followed by "1, 4". An empty list gives an empty string.
	 */
	public String describeRatings() {

		String ratingsStr = "";

		if (ratings.size() == 0)
			return "";

		ratingsStr = AppGlobals.getStringById(R.string.editZalteDexCriteriaLayout_includedRatingsAre) + " ";

		boolean isFirstRating = true;
		for (int r : ratings) {
			if (isFirstRating == true)
				isFirstRating = false;
			else
				ratingsStr += ", ";
			ratingsStr += r;
		}

		return ratingsStr;
	}

	/**
	 * Places one rating per line with no trailing newline; for example, [2, 5] gives "2\n5".
	 */
	public String ratingsAsLines() {
		String ratingsStr = "";
		String newLine = "\n";

		boolean isFirstRating = true;
		for (int r : ratings) {
			if (isFirstRating == true)
				isFirstRating = false;
			else
				ratingsStr += newLine;
			ratingsStr += r;
		}

		return ratingsStr;
	}

	@Override
	public String toString() {
		// Each rating is shown through AppUtils.ratingLabel. An empty list still returns the label
		// followed by " []".
		String s = "";
		s += AppGlobals.getStringById(R.string.zalteDexManager_ratingsIncludedAre) + " [";
		boolean isFirstRating = true;
		for (int rating : ratings) {
			if (isFirstRating == true)
				isFirstRating = false;
			else
				s += ", ";

			s += AppUtils.ratingLabel(rating);
		}
		s += "]";

		return s;
	}

}
