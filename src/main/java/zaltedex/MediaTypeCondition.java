/*
 * Filters by media kind, and renders the code as XML, as a SQL predicate on isVideo and as a
 * localized sentence.
 */
package zaltedex;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.R;

public class MediaTypeCondition extends ZalteDexCondition {
	// 1 = image, 2 = video
	public int mediaType = 1;

	@Override
	public void appendXml(StringBuilder sb) {
		sb.append("<condition type=\"MediaType\">");
		sb.append("<mediaType>" + mediaType + "</mediaType>");
		sb.append("</condition>");
	}

	@Override
	public ZalteDexManager.FieldType getType() {
		return ZalteDexManager.FieldType.MediaType;
	}

	@Override
	public ZalteDexCondition copy() {
		MediaTypeCondition c = new MediaTypeCondition();
		c.mediaType = mediaType;
		return c;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("(");

		// isVideo!=1 is NULL for rows whose isVideo is NULL, so such rows are not selected as
		// images.
		if (mediaType == 1) {
			sql.append("isVideo!=1");
		} else if (mediaType == 2) {
			sql.append("isVideo=1");
		}

		sql.append(")");

		return sql.length() != 0 ? sql.toString() : "";
	}

	@Override
	public String toString() {
		// Any mediaType other than 1 is labeled as video here.
		return AppGlobals.getStringById(R.string.zalteDexManager_mediaTypeIs) + " "
			   + AppGlobals.getStringById(mediaType == 1 ? R.string.zalteDexManager_image : R.string.zalteDexManager_video);
	}
}
