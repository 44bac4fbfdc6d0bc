/*
 * Lists four app entries, built once in the constructor, in a RecyclerView. Each row shows a
 * title, a description and an icon, and its open button sends the user to that app's store page.
 * openAppPage first tries the market scheme, which the store app handles, and falls back to the
 * https store page when no activity accepts it. OtherAppInfo holds the data for one row.
 */
package app.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

import java.util.ArrayList;

import app.viewholders.OtherAppViewHolder;

public class OtherAppsAdapter extends RecyclerView.Adapter {
    /**
     * Filled only by initItems; the order of the add calls is the display order.
     */
    ArrayList<OtherAppInfo> items = new ArrayList<>();
    Context context;

    public OtherAppsAdapter(Context context) {
        this.context = context;
        initItems();
    }

    /**
     * Each entry pairs display text and a drawable resource with the package name that openAppPage
     * puts into the store link.
     */
    private void initItems() {
        // F-Stop
        OtherAppInfo info = new OtherAppInfo("F-Stop image gallery",
                "Our premium image gallery app. " +
                        "Probably the most feature rich image gallery and organizing app on the Play Store. " +
                        "It has features like tagging, rating, albums, smart albums, " +
                        "favorites. bookmarks, it can show your images on map, and many many more. " +
                        "Give it a try.",
                R.drawable.fstop,
                "com.evsario.photo");
        items.add(info);

        // Gallery Elite
        info = new OtherAppInfo("Gallery Elite",
                "Based on new architecture, this is gallery for local files, packed with customizations like " +
                        "customizable toolbars. It is suitable for one handed operation. " +
                        "Most likely it will soon be second most feature rich Gallery app on Android (after F-Stop).",
                R.drawable.gallery_elite,
                "com.jag.gallery.elite.pro");
        items.add(info);

        // EZ Gallery
        info = new OtherAppInfo("EZ Gallery",
                "Beautiful simple gallery. " +
                        "Uses new bottom navigation for simple one handed usage." +
                        " If you are not satisfied with your default gallery, try this one. " +
                        "Please don't expect advanced features like cloud connectivity, as this is EZ = easy = simple Gallery, meant to replace your stock gallery.",
                R.drawable.ezgallery,
                "com.jag.essentialgallery");
        items.add(info);

        // photo resize
        info = new OtherAppInfo("Photo resize",
                "This is our app for simple batch image resizing. " +
                        "Select images (or use sharing from other apps) you want to resize, " +
                        "set how you want to resize them and let the app do it's magic. " +
                        "At the end you can easily share images. Easy to use, but still powerful enough.",
                R.drawable.photoresizer,
                "com.jag.photo.resize");
        items.add(info);
    }

    /**
     * startActivity throws ActivityNotFoundException when nothing handles the market link, and
     * that triggers the web fallback. If the web link has no handler either, that second exception
     * is not caught here and reaches the click listener.
     */
    private void openAppPage(OtherAppInfo info, View v) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + info.packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + info.packageName)));
        }
    }

    public void bindViewHolder(OtherAppViewHolder holder, int position) {
        // The entry is found by getAdapterPosition rather than by the position argument, and the
        // click lambda keeps the entry found here.
        int selectedItem = holder.getAdapterPosition();
        OtherAppInfo info = items.get(selectedItem);

        holder.titleView.setText(info.title);
        holder.descriptionView.setText(info.description);
        holder.iconView.setImageResource(info.iconRes);
        holder.openButton.setOnClickListener(v -> {
            openAppPage(info, v);
        });
    }

    @Override
    public OtherAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.other_apps_adapter_item, parent, false);
        OtherAppViewHolder holder = new OtherAppViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds one row's data: iconRes is a drawable resource id and packageName is the id used in
     * both store links.
     */
    static class OtherAppInfo {
        String title;
        String description;
        int iconRes;
        String packageName;

        public OtherAppInfo(String title, String description, int iconRes, String packageName) {
            this.title = title;
            this.description = description;
            this.iconRes = iconRes;
            this.packageName = packageName;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((OtherAppViewHolder)holder,position);
    }
}
