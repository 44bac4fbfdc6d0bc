/*
 * Shows an image's metadata as a list of name and value rows in a dialog with a close button.
 * onCreate sets the layout and wires the button. loadExif then reads every metadata directory of
 * the file into the shared items list and attaches a new ExifAdapter, whose row count and row
 * contents come straight from that list. The adapter casts the dialog's owner activity to get a
 * layout inflater, so an owner activity must be set before rows are drawn.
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

public class ExifDataDialog extends Dialog {
    public ExifDataDialog(Context context) {
        super(context);
    }

    /**
     * One displayed row, holding the tag's name and its readable description.
     */
    public static class ExifEntry {
        String name;
        String value;
    }

    /**
     * Filled by loadExif and read by the adapter on every getCount and getView.
     */
    private ArrayList<ExifEntry> items = new ArrayList<ExifEntry>();

    /**
     * Call this only after onCreate has set the content view, otherwise findViewById below finds
     * no list. Old entries are always cleared; a null path refreshes any attached adapter and returns.
     */
    public void loadExif(String imagePath) {
        items.clear();

        if (imagePath == null) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        File file = new File(imagePath);
        ;
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(file);
            XmpDirectory xmpDirectory = metadata.getFirstDirectoryOfType(XmpDirectory.class);

            for (Directory directory : metadata.getDirectories()) {
                for (Tag tag : directory.getTags()) {
                    ExifEntry exifEntry = new ExifEntry();
                    // A tag that throws while being read is dropped on its own, so the other tags
                    // still show.
                    try {
                        exifEntry.name = tag.getTagName();
                        exifEntry.value = tag.getDescription();
                        items.add(exifEntry);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (ImageProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ListView lv = (ListView) findViewById(R.id.exifItemsListView);

        // The new adapter carries no data of its own, so the rows always reflect items.
        lv.setAdapter(adapter = new ExifAdapter(getOwnerActivity()));

        adapter.notifyDataSetChanged();
    }

    ExifAdapter adapter;

    public class ExifAdapter extends ArrayAdapter {
        private Activity activity;

        public ExifAdapter(Context context) {
            super(context, R.layout.exif_data_adapter_item);
            activity = (Activity) context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list view supplies one and inflates the item layout
            // only otherwise.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = activity.getLayoutInflater();
                v = vi.inflate(R.layout.exif_data_adapter_item, null, true);
            }

            ExifEntry entry = items.get(position);

            TextView tv = (TextView) v.findViewById(R.id.fieldDescriptionTextView);
            tv.setText(entry.name);

            tv = (TextView) v.findViewById(R.id.fieldValueTextView);
            tv.setText(entry.value);

            return v;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set here, because loadExif looks up the list view inside this layout.
        this.setContentView(R.layout.exif_data_dialog_layout);

        Button button = (Button) this.findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExifDataDialog.this.dismiss();
            }
        });

        this.setTitle(R.string.exifDataDialog_title);
    }
}
