/*
 * Builds tinted icon drawables once per resource id and tint colour and keeps them in a static
 * map, so later calls get the same instance back for the life of the process.
 */
package com.evsario.photo;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public abstract class DrawableCache {
	private static HashMap cache = new HashMap();

	static public Drawable getDrawable(int id, Context ctx) {
		return loadDrawable(id, ctx, AppState.sessionSettings.objectColor);
	}

	static public Drawable loadDrawable(int id, Context ctx, Integer objectColor) {
		Drawable d;
		// Id 5 with colour null gives the key "5_null", so each colour of one icon is stored as
		// its own entry.
		String key = id + "_" + objectColor;

		if (cache.containsKey(key)) {
			d = (Drawable) cache.get(key);
		} else {
			BitmapDrawable bd = ThumbnailFactory.createTintedIcon(AppState.appContext, id, objectColor);
			d = bd;

			cache.put(key, bd);
		}

		return d;
	}

}
