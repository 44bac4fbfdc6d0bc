/*
 * Shows every metadata tag of an image file as a two-column list in a dialog. loadExifData reads
 * the file with the metadata-extractor reader and flattens each directory's tags into name and
 * description pairs held in items. It then attaches a fresh ExifAdapter to the dialog's list view,
 * and that adapter reads items directly instead of its own ArrayAdapter storage. onCreate must
 * have run before loadExifData is given a file, since the list view is found in the inflated
 * layout. The owner activity must also be set, because the adapter casts it to Activity.
 */
package com.evsario.photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ExifDialog extends Dialog {
  static public class ExifItem {
    String name, description;
  }

  /**
   * Stays null until loadExifData has run with a non-null path; a null path only refreshes the
   * adapter if it already exists.
   */
  ExifAdapter adapter;
  private ArrayList<ExifItem> items = new ArrayList<>();

  public ExifDialog(Context context) {
    super(context);
  }

  public void loadExifData(String file1) {
    Metadata metadata;

    // Cleared first so each call shows only the tags of the new file, or nothing.
    items.clear();

    if (file1 == null) {
      if (adapter != null)
        adapter.notifyDataSetChanged();
      return;
    }

    File file = new File(file1);

    // If reading fails, the exception is printed and the list stays empty, but a new adapter is
    // still attached below.
    try {
      metadata = ImageMetadataReader.readMetadata(file);

      XmpDirectory xmpDirectory = metadata.getFirstDirectoryOfType(XmpDirectory.class);

      Iterator<Directory> it = metadata.getDirectories().iterator();
      Directory dir;
      while (it.hasNext()) {
        dir = it.next();

        Tag tag;
        Iterator<Tag> it2 = dir.getTags().iterator();
        while (it2.hasNext()) {
          tag = it2.next();
          ExifItem item = new ExifItem();
          // A tag whose name or description throws is skipped on its own, so the rest of the
          // directory still shows.
          try {
            item.name = tag.getTagName();
            item.description = tag.getDescription();
            items.add(item);
          } catch (Exception e) {
          }
        }
      }
    } catch (ImageProcessingException ex) {
      ex.printStackTrace();
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    ListView listView = (ListView) findViewById(R.id.exifItemsListView);
    adapter = new ExifAdapter(getOwnerActivity());
    listView.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.exif_data_dialog_layout);

    Button closeButton = (Button) findViewById(R.id.closeButton);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    setTitle(R.string.exifDataDialog_title);
  }

  public class ExifAdapter extends ArrayAdapter<ExifItem> {
    private Activity activity;

    public ExifAdapter(Context context) {
      super(context, R.layout.exif_data_adapter_item);
      activity = (Activity) context;
    }

    /**
     * Counts the dialog's items rather than the adapter's own storage, which nothing here fills.
     */
    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      if (v == null) {
        LayoutInflater infalInflater = activity.getLayoutInflater();
        v = infalInflater.inflate(R.layout.exif_data_adapter_item, null, true);
      }

      ExifItem item = items.get(position);

      TextView fieldValue = (TextView) v.findViewById(R.id.fieldDescriptionTextView);
      fieldValue.setText(item.name);
      fieldValue = (TextView) v.findViewById(R.id.fieldValueTextView);
      fieldValue.setText(item.description);

      return v;
    }
  }
}
