/*
 * Filters images by kind through the isVideo column, keeping the code in XML and showing it as a
 * localized label.
 */
package app.zaltedex;

import app.zaltedex.ZalteDexOptions.SmartField;

import com.evsario.photo.AppState;
import com.evsario.photo.R;

public class MediaTypeCondition extends SmartCondition {
	// 1: Images, 2: Video
	public int mediaType = 1;

	@Override
	public void appendXml(StringBuilder str) {
		str.append("<condition type=\"MediaType\">");
		str.append("<mediaType>" + mediaType + "</mediaType>");
		str.append("</condition>");
	}

	@Override
	public SmartField getType() {
		return SmartField.MediaType;
	}
	
	@Override
	public SmartCondition copy() {
		MediaTypeCondition condition = new MediaTypeCondition();
		condition.mediaType = mediaType;
		return condition;
	}

	@Override
	public String toSql() {
		StringBuilder sql = new StringBuilder();

		sql.append("(");
		// isVideo!=1 drops rows whose isVideo is null, since that comparison yields null. A code
		// other than 1 or 2 gives ().
		if (mediaType == 1)
			sql.append("isVideo!=1");
		else if (mediaType == 2)
			sql.append("isVideo=1");
		sql.append(")");

		String s = "";
		if (sql.length() != 0) {
			s = sql.toString();
		}

		return s;
	}

	@Override
	public String toString() {
		// Every code except 1 is labelled as video.
		return AppState.getResourceString(R.string.zalteDexManager_mediaTypeIs) + " "
				+ AppState.getResourceString(mediaType == 1 ? R.string.zalteDexManager_image : R.string.zalteDexManager_video);
	}
}
