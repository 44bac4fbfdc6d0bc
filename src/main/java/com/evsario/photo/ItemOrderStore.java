/*
 * Keeps the display order and label visibility of a fixed set of overlays, and saves and restores
 * them as JSON. toJson writes a version number and an items array of id/visible pairs. applyJson
 * reorders the given InfoOverlay's existing Overlay objects to match such a string and falls back
 * to defaultItems on any JSON error. Both methods lock the class, so a save and a restore cannot
 * overlap.
 */
package com.evsario.photo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemOrderStore {
    public static InfoOverlay newDefaultItemList() {
        InfoOverlay l = new InfoOverlay();
        l.overlays = defaultItems();
        return l;
    }

    /**
     * Builds new Overlay objects on each call, one for every kind from 1 to 15 in the default
     * order; four of them (3, 1, 2 and 5) start with their labels shown.
     */
    public static ArrayList defaultItems() {
        ArrayList<Overlay> l = new ArrayList<>();
        l.add(new Overlay(3, true));
        l.add(new Overlay(4, false));
        l.add(new Overlay(1, true));
        l.add(new Overlay(14, false));
        l.add(new Overlay(11, false));
        l.add(new Overlay(12, false));
        l.add(new Overlay(8, false));
        l.add(new Overlay(9, false));
        l.add(new Overlay(10, false));
        l.add(new Overlay(7, false));
        l.add(new Overlay(2, true));
        l.add(new Overlay(5, true));
        l.add(new Overlay(6, false));
        l.add(new Overlay(15, false));
        l.add(new Overlay(13, false));
        return l;
    }

    /**
     * Returns null if the JSON library throws, so callers must handle a missing result.
     */
    public synchronized static String toJson(InfoOverlay l) {
        try {
            JSONObject json = new JSONObject();
            json.put("version", 1);
            JSONArray overlaysJson = new JSONArray();
            for (Overlay o : l.overlays) {
                JSONObject oo = new JSONObject();
                oo.put("id", o.kind);
                oo.put("visible", o.showLabel);
                overlaysJson.put(oo);
            }
            json.put("items", overlaysJson);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized static void applyJson(String str, InfoOverlay l) {
        try {
            ArrayList<Overlay> newl = new ArrayList<>();
            // A malformed string, or a missing version, items, id or visible key, throws
            // JSONException and ends in the catch.
            JSONObject json = new JSONObject(str);
            int version = json.getInt("version");
            ArrayList<Overlay> knownOverlays = new ArrayList<>();
            JSONArray arr = json.getJSONArray("items");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject oo = arr.getJSONObject(i);
                int id = oo.getInt("id");
                boolean visible = oo.getBoolean("visible");
                // Stored ids with no matching overlay are dropped. Each match is removed from the
                // old list, so the loop below appends only overlays the string did not mention.
                Overlay o = l.findOverlayById(id);
                if (o!=null) {
                    newl.add(o);
                    o.showLabel = visible;
                    l.overlays.remove(o);
                }
            }

            // items not mentioned in the stored order keep their relative order at the end
            for (Overlay o : l.overlays)
                newl.add(o);
            l.overlays = newl;

        } catch (JSONException e) {
            // Some overlays may already have been moved out of l.overlays when the error hits, so
            // the whole list is replaced rather than patched.
            l.overlays = defaultItems();
            e.printStackTrace();
        }
    }
}
