/*
 * Holds the ordered DetailsItem list for the details panel. layoutItems builds layouts for the
 * visible items once and sums their heights into totalHeight. invalidateLayout resets every item
 * so that the next call lays them out again.
 */
package com.evsario.photo;

import android.graphics.Paint;

import app.adapters.ThumbnailItem;

import java.util.ArrayList;

public class DetailsItemList
{
	public ArrayList items = null;
	int shadowColor = 0x33000000;
	boolean laidOut = false;
	int totalHeight = 0;

	/**
	 * Linear search; returns the first match, or null if none matches.
	 */
	public DetailsItem findById(int id)
	{
		for (DetailsItem detailsItem : (ArrayList<DetailsItem>) items)
		{
			if (detailsItem.itemId == id)
				return detailsItem;
		}

		return null;
	}

	public void layoutItems(int width, Paint paint, ThumbnailItem thumb)
	{
		if (width < 0) return;
		// Nothing is laid out or flagged before the loader exists, so a later call tries again.
		if (thumb.thumbLoader == null) return;
		if (laidOut) return;

		totalHeight = 0;

		for (DetailsItem detailsItem : (ArrayList<DetailsItem>) items)
		{
			if (!detailsItem.visible) continue;

			detailsItem.buildLayout(thumb, width, paint);

			totalHeight += detailsItem.height;
		}

		laidOut = true;
	}

	public void invalidateLayout()
	{
		for (DetailsItem detailsItem : (ArrayList<DetailsItem>) items)
		{
			detailsItem.reset();
		}

		laidOut = false;
	}
}
