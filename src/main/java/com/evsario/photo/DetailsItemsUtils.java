/*
 * Creates the default details list and converts item order and visibility to and from JSON. Both
 * conversion methods are static and synchronized, so they share one class lock.
 */
package com.evsario.photo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DetailsItemsUtils
{
	static public DetailsItemList createDefault()
	{
		DetailsItemList itemList = new DetailsItemList();
		itemList.items = defaultItems();
		return itemList;
	}

	/**
	 * Fifteen items, ids 1 to 15 once each, in the order toJson would write them. Only full path,
	 * dimensions, tags and title start visible.
	 */
	static public ArrayList defaultItems()
	{
		ArrayList defaultArray = new ArrayList();
		defaultArray.add(new DetailsItem(3, true));   // full path
		defaultArray.add(new DetailsItem(4, false));  // filename
		defaultArray.add(new DetailsItem(1, true));   // dimensions
		defaultArray.add(new DetailsItem(14, false)); // date last modified
		defaultArray.add(new DetailsItem(11, false)); // date original
		defaultArray.add(new DetailsItem(12, false)); // date digitized
		defaultArray.add(new DetailsItem(8, false));  // photo info
		defaultArray.add(new DetailsItem(9, false));  // photo info 2
		defaultArray.add(new DetailsItem(10, false)); // photo info 3
		defaultArray.add(new DetailsItem(7, false));  // camera and lens info
		defaultArray.add(new DetailsItem(2, true));   // tags
		defaultArray.add(new DetailsItem(5, true));   // title
		defaultArray.add(new DetailsItem(6, false));  // description
		defaultArray.add(new DetailsItem(15, false)); // caption
		defaultArray.add(new DetailsItem(13, false)); // gps

		return defaultArray;
	}

	/**
	 * Writes {"version":1,"items":[{"id":3,"visible":true},...]} in list order; returns null if a
	 * JSONException occurs.
	 */
	static public synchronized String toJson(DetailsItemList list)
	{
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("version", 1);

			JSONArray jsonArray = new JSONArray();
			for (Object obj : list.items)
			{
				DetailsItem item = (DetailsItem) obj;
				JSONObject jsonItem = new JSONObject();
				jsonItem.put("id", item.itemId);
				jsonItem.put("visible", item.visible);

				jsonArray.put(jsonItem);
			}

			jsonObj.put("items", jsonArray);

			return jsonObj.toString();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reorders list.items to follow the JSON and applies each stored visibility. Ids not in the
	 * list, and repeats of an id already moved, are ignored. Items the JSON never names keep their
	 * previous order and visibility at the end.
	 */
	static public synchronized void fromJson(String str, DetailsItemList list)
	{
		try
		{
			ArrayList<DetailsItem> newList = new ArrayList<DetailsItem>();

			JSONObject jsonObj = new JSONObject(str);
			int version = jsonObj.getInt("version");

			ArrayList items = new ArrayList();

			JSONArray jsonArray = jsonObj.getJSONArray("items");
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonObj2 = jsonArray.getJSONObject(i);
				int id = jsonObj2.getInt("id");
				boolean visible = jsonObj2.getBoolean("visible");

				DetailsItem item = list.findById(id);
				if (item != null)
				{
					newList.add(item);
					item.visible = visible;

					// Removing the item makes later duplicates miss and leaves only the unnamed
					// items for the tail. For example, stored [13 false, 3 true] applied to the
					// defaults gives 13, 3, then 4, 1, 14 and so on.
					list.items.remove(item);
				}
			}

			for (Object obj : list.items)
			{
				newList.add((DetailsItem) obj);
			}

			list.items = newList;
		} catch (JSONException e)
		{
			// Any parse error replaces the whole list with defaults, discarding the order and
			// visibility it had before.
			list.items = defaultItems();
			e.printStackTrace();
		}

	}
}
