/*
 * One row of a photo details panel, chosen by an integer itemId. The id picks a label string
 * resource in getLabel, and in getText it picks which ThumbnailItem or loader fields become the
 * row's text, which stays cached until reset. buildLayout wraps that text into a shadowed
 * StaticLayout at a given width and records its pixel height. DetailsItemList calls it for each
 * visible item and sums the heights. The visible flag is not read in this class; the list saves,
 * restores and checks it.
 */
package com.evsario.photo;

import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.adapters.ThumbnailItem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class DetailsItem
{
	/**
	 * Identifier from 1 to 15 that chooses the label and the content; any other value gets the
	 * unknown label and empty text.
	 */
	public int itemId;
	public boolean visible;
	String cachedText;
	StaticLayout layout;
	/**
	 * Pixel height of the last built layout; 0 when the text was empty.
	 */
	int height = 0;
	/**
	 * When set, buildLayout returns at once; reset clears it.
	 */
	boolean valid = false;

	static StringBuilder sharedBuilder = new StringBuilder();
	/**
	 * Reads AppState.appContext when the class loads, so the context must be set before first use.
	 */
	static java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(AppState.appContext);
	static java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(AppState.appContext);
	DecimalFormat numberFormat;

	public DetailsItem(int itemId, boolean visible)
	{
		this.itemId = itemId;
		this.visible = visible;
	}

	/**
	 * Maps the id to a localized label through AppState; any id outside 1 to 15 gets the generic
	 * unknown label.
	 */
	public String getLabel()
	{
		switch (itemId)
		{
			case 1:
				return AppState.getResourceString(R.string.detailsDescription_dimensions);

			case 15:
				return AppState.getResourceString(R.string.detailsDescription_caption);

			case 7:
				return AppState.getResourceString(R.string.detailsDescription_cameraAndLensInfo);

			case 12:
				return AppState.getResourceString(R.string.detailsDescription_dateDigitized);

			case 14:
				return AppState.getResourceString(R.string.detailsDescription_dateLastModified);

			case 11:
				return AppState.getResourceString(R.string.detailsDescription_dateOriginal);

			case 6:
				return AppState.getResourceString(R.string.detailsDescription_description);

			case 4:
				return AppState.getResourceString(R.string.detailsDescription_filename);

			case 3:
				return AppState.getResourceString(R.string.detailsDescription_fullPath);

			case 13:
				return AppState.getResourceString(R.string.detailsDescription_gps);

			case 8:
				return AppState.getResourceString(R.string.detailsDescription_photoInfo);

			case 9:
				return AppState.getResourceString(R.string.detailsDescription_photoInfo2);

			case 10:
				return AppState.getResourceString(R.string.detailsDescription_photoInfo3);

			case 5:
				return AppState.getResourceString(R.string.detailsDescription_title);

			case 2:
				return AppState.getResourceString(R.string.detailsDescription_tags);

			default:
				return AppState.getResourceString(R.string.detailsDescription_unknown);
		}
	}

	/**
	 * Turns the result of getText into a layout wrapped to width pixels. A TextPaint copy of paint
	 * is made so that the shadow (1dp blur, one pixel right and down, opaque black) does not
	 * change the caller's paint.
	 */
	public void buildLayout(ThumbnailItem thumb, int width, Paint paint)
	{
		if (valid) return;

		TextPaint tp = new TextPaint(paint);
		tp.setShadowLayer(Utils.dpToPx(1), 1, 1, 0xff000000);

		String txt = getText(thumb);

		// Empty text clears the layout and sets height to 0, so the item adds nothing to
		// DetailsItemList.totalHeight.
		if ((txt == null) || txt.equals(""))
		{
			height = 0;
			layout = null;
		}
		else
		{
			// With a null thumb, the previous layout and height are kept as they were.
			if (thumb != null)
			{
				// Uses a line spacing multiplier of 1, no extra spacing and no font padding, so
				// height covers only the wrapped lines.
				layout = new StaticLayout(txt, tp, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
				height = layout.getHeight();
			}
		}
	}

	/**
	 * Creates the formatter once per item, with grouping on and at most two fraction digits, so
	 * 1234.5678 prints as 1,234.57 in an English locale. Setting the fetched symbols back leaves
	 * them unchanged.
	 */
	public void ensureNumberFormat()
	{
		if (numberFormat == null)
		{
			numberFormat = new DecimalFormat();
			numberFormat.setGroupingUsed(true);
			final DecimalFormatSymbols symbols = numberFormat.getDecimalFormatSymbols();
			numberFormat.setDecimalFormatSymbols(symbols);
			numberFormat.setMaximumFractionDigits(2);
		}
	}

	/**
	 * Builds the text only while cachedText is null. After that, even when the result was empty,
	 * the cached value is returned until reset is called.
	 */
	public String getText(ThumbnailItem thumb)
	{
		ensureNumberFormat();

		sharedBuilder.setLength(0);

		if (cachedText == null)
		{
			String people = null;
			switch (itemId)
			{
				default:
					break;
				case 1: // dimensions
					cachedText = Utils.formatDimensions(thumb.lastUpdate, thumb.widthValue, thumb.heightValue, null, null, false);
					break;
				case 3: // full path
					cachedText = thumb.path;
					break;
				case 4: // filename
					cachedText = thumb.mimeName;
					break;
				case 5: // title
					people = null;

					if (thumb.thumbLoader != null)
					{
						try
						{
							// Joins the loader's people with commas, so [a, b] becomes "a, b". If
							// the list changes while being read, an empty string is returned
							// without caching, so the next call tries again.
							for (String s : (ArrayList<String>) thumb.thumbLoader.people)
							{
								people = (people == null ? "" : (people + ", ")) + s;
							}
						} catch (java.util.ConcurrentModificationException e)
						{
							return "";
						}
						cachedText = Utils.appendText(cachedText, people);
					}
					break;
				case 6: // description

					if (thumb.thumbLoader != null)
					{
						String keywords = null;

						// Same comma join as for people, applied to the loader's keywords.
						for (String s : (ArrayList<String>) thumb.thumbLoader.keywords)
						{
							keywords = (keywords == null ? "" : (keywords + ", ")) + s;
						}
						cachedText = Utils.appendText(cachedText, keywords);
					}
					break;
				case 2: // tags
					cachedText = thumb.tagLabel;
					break;
				case 14: // date last modified
					// A dateTaken of 0 counts as absent and leaves the text empty.
					if (thumb.dateTaken != 0) cachedText = Utils.formatDateTime(thumb.dateTaken);

					break;

				case 15: // caption
					cachedText = Utils.appendText(cachedText, thumb.thumbLoader.title);
					break;

				case 11: // date original
					if (thumb.thumbLoader.dateAdded != null) cachedText = Utils.formatDateTime(thumb.thumbLoader.dateAdded.getTime());

					break;

				case 12: // date digitized
					if (thumb.thumbLoader.dateModified != null) cachedText = Utils.formatDateTime(thumb.thumbLoader.dateModified.getTime());

					break;

				case 8: // photo info
					if (thumb.thumbLoader != null)
					{
						cachedText = Utils.formatPhotoInfo(thumb.thumbLoader);
					}
					break;

				case 9: // photo info 2
					if (thumb.thumbLoader != null)
					{
						// Each null field is passed as an empty string before it is appended.
						cachedText = Utils.appendText(cachedText, thumb.thumbLoader.locationName == null ? "" : thumb.thumbLoader.locationName);
						cachedText = Utils.appendText(cachedText, thumb.thumbLoader.cameraMake == null ? "" : thumb.thumbLoader.cameraMake);
						cachedText = Utils.appendText(cachedText, thumb.thumbLoader.iso == null ? "" : thumb.thumbLoader.iso);
						cachedText = Utils.appendText(cachedText, thumb.thumbLoader.flash == null ? "" : thumb.thumbLoader.flash);
						cachedText = Utils.appendText(cachedText, thumb.thumbLoader.lensModel == null ? "" : thumb.thumbLoader.lensModel);
					}
					break;

				case 10: // photo info 3
					if (thumb.thumbLoader != null)
					{
						cachedText = Utils.appendText(cachedText, thumb.thumbLoader.software == null ? "" : thumb.thumbLoader.software);
						cachedText = Utils.appendText(cachedText, thumb.thumbLoader.exposureMode == null ? "" : thumb.thumbLoader.exposureMode);
					}
					break;

				case 7: // camera and lens info
					if (thumb.thumbLoader != null)
					{
						cachedText = Utils.appendText(cachedText, thumb.thumbLoader.cameraMake);
						cachedText = Utils.appendText(cachedText, thumb.thumbLoader.cameraModel);
						cachedText = Utils.appendText(cachedText, thumb.thumbLoader.lensModel);
					}
					break;

				case 13: // gps
					// Both values are required. Without locationName they are shown as formatted
					// coordinates, otherwise raw behind its label.
					if ((thumb.thumbLoader.longitude == null) || (thumb.thumbLoader.latitude == null))
						break;

					if (thumb.thumbLoader.locationName == null)
					{
						cachedText = Utils.formatCoordinate(thumb.thumbLoader.latitude.floatValue(), true) + ", " + Utils.formatCoordinate(thumb.thumbLoader.longitude.floatValue(), false);
					}
					else
					{
						cachedText = thumb.thumbLoader.locationName + ": " + thumb.thumbLoader.latitude + ", " + thumb.thumbLoader.longitude;
					}
					break;
			}

		}

		// Items with no content store an empty string, so later calls skip the switch and callers
		// never receive null.
		if (cachedText == null) cachedText = "";

		return cachedText;
	}

	/**
	 * Forces the next getText and buildLayout to recompute from the current thumbnail; the old
	 * layout and height stay until then.
	 */
	public void reset()
	{
		cachedText = null;

		valid = false;
	}
}
