/*
 * Shows a fixed list of four apps, each with a title, description and icon, and opens the app's
 * store listing when a row is tapped. loadApps fills the list once, from the constructor.
 * onBindViewHolder passes each row to bindAppHolder, which fills the views and wires the tap to
 * openStoreLink with that row's package name.
 */
package app.gallery;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsario.photo.R;

import app.viewholder.MainLayoutItemHolder;

import java.util.ArrayList;

public class OtherAppsAdapter extends RecyclerView.Adapter
{
  Context context;
  ArrayList apps = new ArrayList();
  /**
   * One row's data: the text, a drawable resource id for the icon, and the package name used to
   * build the store link.
   */
  static class AppInfo
  {
    String title, description, packageName;
    int iconRes;

    public AppInfo(String title, String description, int iconRes, String packageName)
    {
      this.title = title;
      this.description = description;
      this.iconRes = iconRes;
      this.packageName = packageName;
    }
  }

  public OtherAppsAdapter(Context conn)
  {
    // Kept for the adapter's whole life, because it is used to start the store intents.
    context = conn;

    loadApps();
  }

  private void openStoreLink(AppInfo app, View v)
  {
    try
    {
      // Tries the market: scheme first, for an app that handles such links. When no activity
      // accepts it, the same package page is opened through the store's web address instead.
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packageName)));
    }
    catch (ActivityNotFoundException anfe)
    {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.packageName)));
    }
  }

  public void bindAppHolder(MainLayoutItemHolder holder, int position)
  {
    // Reads the index from the holder; the click lambda captures the AppInfo bound here.
    int pos = holder.getAdapterPosition();

    AppInfo app = (AppInfo)apps.get(pos);

    holder.titleView.setText(app.title);
    holder.descriptionView.setText(app.description);
    holder.imageView.setImageResource(app.iconRes);
    holder.mainLayout.setOnClickListener(v -> openStoreLink(app, v));
  }

  @Override
  public MainLayoutItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.other_apps_adapter_item, parent, false);
    return new MainLayoutItemHolder(view);
  }

  @Override
  public int getItemCount()
  {
    return apps.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    bindAppHolder((MainLayoutItemHolder)holder, position);
  }

  private void loadApps()
  {
    // Entries are shown in the order they are added; the last argument is the package name that
    // openStoreLink puts into the link.
    apps.add(new AppInfo("F-Stop image gallery",
            "Our premium image gallery app. Probably the most feature rich image gallery and organizing app on the Play Store. It has features like " +
                    "tagging, rating, albums, smart albums, favorites. bookmarks, it can show your images on map, and many many more. Give it a try.", R.drawable.fstop, "com.evsario.photo"));
    apps.add(new AppInfo("Gallery Elite",
            "Based on new architecture, this is gallery for local files, packed with customizations like customizable toolbars. It is suitable for one " +
                    "handed operation. Most likely it will soon be second most feature rich Gallery app on Android (after F-Stop).", R.drawable.gallery_elite,
            "com.jag.gallery.elite.pro"));
    apps.add(new AppInfo("EZ Gallery",
            "Beautiful simple gallery. Uses new bottom navigation for simple one handed usage. If you are not satisfied with your default gallery, try " +
                    "this one. Please don't expect advanced features like cloud connectivity, as this is EZ = easy = simple Gallery, meant to replace your stock gallery.",
            R.drawable.ezgallery, "com.jag.essentialgallery"));
    apps.add(new AppInfo("Photo resize",
            "This is our app for simple batch image resizing. Select images (or use sharing from other apps) you want to resize, set how you want to resize " +
                    "them and let the app do it's magic. At the end you can easily share images. Easy to use, but still powerful enough.", R.drawable.photoresizer, "com.jag.photo.resize"));
  }
}
