/*
 * Chooses the layout by code: 2 gives the two-column layout, 3 or 4 the grid list, and anything
 * else the default grid.
 */
package com.evsario.photo;

abstract class ListLayoutFactory
{
	static LayoutBase create(ListOfImagesList host, int layout)
	{
		switch (layout)
		{
			case 2:
				return new TwoColumnLayout(host);
			case 3:
			case 4:
				return new GridListLayout(host);
		}
		return new GridLayoutStrategy(host);
	}
}
