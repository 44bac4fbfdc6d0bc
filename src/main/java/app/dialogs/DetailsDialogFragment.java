/*
 * Shows a dialog with two tabs of details for one media file: basic rows (path, size and
 * dimensions, dates, camera, tags, rating, title, description, GPS) and a list of EXIF entries.
 * onActivityCreated triggers loadInfo, which fills a fresh AdditionalInfo on a background thread
 * from the file, the Image table row for mediaId and a FileSource. It then hands off to the UI
 * thread to set infoLoaded and build both lists. Both populate methods do nothing until infoLoaded
 * is true and a non-null page view is passed, so they are public and can be called again once
 * pages exist. Title and description rows open a TextInputDialog whose result comes back through
 * onTextEntered, which saves to the database, updates the row and sets infoChanged; the Close
 * button reports that flag to a DetailsHost activity.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.gallery.PhotoItem;

import com.evsario.photo.AdditionalInfo;
import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;
import com.evsario.photo.DetailsPagerAdapter;
import com.evsario.photo.ExifEntry;
import com.evsario.photo.IconDrawables;
import com.evsario.photo.R;
import com.google.android.material.tabs.TabLayout;

import app.storage2.FileSource;
import app.ui.widget.ResourceMessageException;
import app.listeners.DetailsHost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DetailsDialogFragment extends DialogFragment implements TextInputDialog.TextInputListener {
    /**
     * Replaced by photoInfo.exifItems once loading finishes; ExifItemsAdapter reads this field
     * directly rather than the ArrayAdapter's own list, so reassigning it is enough before the
     * adapter is recreated.
     */
    public ArrayList<ExifEntry> exifItems = new ArrayList<>();
    /**
     * Rebuilt from scratch by each populateBasicItems call; BasicItemsAdapter reads it directly,
     * and setTitle2/setDescription edit its rows in place.
     */
    public ArrayList<DetailItem> basicItems = new ArrayList<>();

    View dialogView;

    String path;

    AdditionalInfo photoInfo;

    ExifItemsAdapter exifAdapter;

    BasicItemsAdapter basicAdapter;

    /**
     * Set on the UI thread only after the background load has filled photoInfo; both populate
     * methods return early while it is false.
     */
    boolean infoLoaded = false;
    /**
     * Set by every text entry, even an unchanged one, and passed to the host when Close is
     * pressed.
     */
    boolean infoChanged = false;

    /**
     * Root views of the two pager pages; while either is null, its populate method returns without
     * doing anything.
     */
    public View basicItemsView = null;
    public View exifItemsView = null;

    int dataSourceType;
    int mediaId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // By this point the platform DialogFragment has already called onCreateDialog, so path,
        // dataSourceType and mediaId are set before loading starts. Because the instance is
        // retained, this runs again after a configuration change and replaces photoInfo with a
        // fresh load.
        restartLoading();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, including its loaded lists and infoChanged, across configuration
        // changes; onDestroyView pairs with this.
        setRetainInstance(true);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keys must match those written by newInstance.
        path = getArguments().getString("path");
        dataSourceType = getArguments().getInt("dataSourceType");
        mediaId = getArguments().getInt("id");

        final File file = new File(path);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.details_layout, null);

        builder.setView(dialogView)
                .setTitle(file.getName());

        // The host learns whether anything was edited only if the activity implements DetailsHost;
        // otherwise the dialog just closes.
        builder.setPositiveButton(R.string.general_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (getActivity() instanceof DetailsHost)
                    ((DetailsHost) getActivity()).onDetailsDialogClosed(infoChanged);

                dismiss();
            }
        });
        final AlertDialog dialog = builder.create();

        {
            // Looks up the platform's internal title view id at runtime; if it is not found (0),
            // the title simply gets no long-press copy.
            final int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
            // The title view only exists once the dialog is shown, so the listener is attached in
            // onShow rather than here.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {
                    if (alertTitleId > 0) {
                        TextView dialogTitle = (TextView) dialog.findViewById(alertTitleId);
                        if (dialogTitle != null) {
                            dialogTitle.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("filename", file.getName());
                                    clipboard.setPrimaryClip(clip);

                                    Toast.makeText(getActivity(), String.format(AppGlobals.getStringById(R.string.detailsDescription_dataCopiedToClipboard), file.getName()), Toast.LENGTH_LONG).show();

                                    // Returning false leaves the long click unconsumed, so other
                                    // long-click handling still runs after the copy.
                                    return false;
                                }
                            });
                        }
                    }
                }
            });
        }

        TabLayout tabLayout = dialogView.findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(AppGlobals.getStringById(R.string.detailsDialog_basic)));
        tabLayout.addTab(tabLayout.newTab().setText(AppGlobals.getStringById(R.string.detailsDialog_advanced)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = dialogView.findViewById(R.id.pager);
        // The pager adapter receives this fragment as well as the activity.
        final DetailsPagerAdapter adapter = new DetailsPagerAdapter(getActivity(), this);
        viewPager.setAdapter(adapter);
        // Together with the tab listener below, this keeps the tabs and pager in step in both
        // directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return dialog;
    }


    /**
     * Replaces all titles with the single new value and updates the first row of kind 1 in place.
     * It does not notify the adapter, so callers refresh the list; photoInfo must be non-null.
     */
    public void setTitle2(String title) {
        photoInfo.titles.clear();
        photoInfo.titles.add(title);

        for (DetailItem detailItem : basicItems) {
            if (detailItem.kind == 1) {
                detailItem.value = title;
                break;
            }
        }

    }

    /**
     * Same pattern as setTitle2, for the row of kind 2 and photoInfo.descriptions.
     */
    public void setDescription(String description) {
        photoInfo.descriptions.clear();
        photoInfo.descriptions.add(description);

        for (DetailItem detailItem : basicItems) {
            if (detailItem.kind == 2) {
                detailItem.value = description;
                break;
            }
        }
    }

    /**
     * Runs the reverse-geocoding lookup off the UI thread, then rebuilds the basic rows on the UI
     * thread so the address appears.
     */
    private class GpsAddressTask extends AsyncTask<AdditionalInfo, String, Void> {
        protected Void doInBackground(AdditionalInfo... params) {
            resolveGpsAddress(params);
            return null;
        }

        protected void onPostExecute(Void result) {
            onGpsResult(result);
        }
    }


    /**
     * The result is always null; the point is to rebuild the rows now that photoInfo.gpsAddress
     * may be set. Any failure is logged and shown as a toast only while attached.
     */
    void onGpsResult(Void result) {
        try {
            populateBasicItems(basicItemsView);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (getActivity() != null)
            Toast.makeText(getActivity(), "Internal error (onPostExecute), please contact support!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the lookup as requested before trying, so populateBasicItems will not start another
     * task even when this one fails. It asks the Geocoder for at most one address; on an
     * IOException or no result, gpsAddress stays null and the row keeps showing only the
     * coordinates.
     */
    protected Void resolveGpsAddress(AdditionalInfo... params) {
        Thread.currentThread().setName("GetGpsAddressTask");
        AdditionalInfo photoInfo = params[0];
        photoInfo.gpsAddressRequested = true;
        if (photoInfo.longitude != null && photoInfo.latitude != null) {
            if (getActivity() == null) {
                return null;
            }
            Geocoder gc = new Geocoder(getActivity(), Locale.getDefault());
            String s = null;
            List<Address> addressList;
            try {
                addressList = gc.getFromLocation(photoInfo.latitude.floatValue(), photoInfo.longitude.floatValue(), 1);
                if (addressList != null && addressList.size() > 0) {
                    s = AppUtils.getAddressLine(addressList);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                final Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(activity, R.string.detailsDialog_errorReadingGPSData, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
            }
            // Null when no address was found, which populateBasicItems treats as "show raw
            // coordinates"; with gpsAddressRequested already true, it is not retried.
            photoInfo.gpsAddress = s;
        }
        return null;
    }

    /**
     * Rebuilds the basic rows from photoInfo in a fixed order and attaches a new adapter to the
     * page's list. It needs infoLoaded and a non-null view, and may start a one-off geocoding
     * task.
     */
    public void populateBasicItems(View v) {
        if (!infoLoaded)
            return;

        if (v == null)
            return;

        int mediaWidth = -1;
        int mediaHeight = -1;

        int pathType = AppUtils.getPathType(path);

        // For path type 2, dimensions come from AppUtils; otherwise BitmapFactory decodes only the
        // header (inJustDecodeBounds), so no pixels are allocated. BitmapFactory reports -1 for
        // width and height when it cannot decode the file, the same as the defaults above.
        if (pathType == 2) {
            int[] dims = AppUtils.getImageDimensions(path);
            if (dims != null) {
                mediaWidth = dims[0];
                mediaHeight = dims[1];
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeFile(path, options);
                mediaWidth = options.outWidth;
                mediaHeight = options.outHeight;
            } catch (Exception ex) {
            }

        }

        final String fileSizeStr = AppUtils.formatDimensions(photoInfo.fileSize, mediaWidth, mediaHeight, null, null, true);

        AppUtils.clearPathCache(path);

        // Clearing first means repeated calls (initial load, then after geocoding) never duplicate
        // rows.
        basicItems.clear();

        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_fullPath), path));
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_dimensions), fileSizeStr));
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_dateLastModified), AppUtils.formatDate(photoInfo.lastModified)));
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_dateOriginal), photoInfo.dateOriginal != null ? AppUtils.formatDate(photoInfo.dateOriginal.getTime()) : ""));
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_dateDigitized), photoInfo.dateDigitized != null ? AppUtils.formatDate(photoInfo.dateDigitized.getTime()) : ""));
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_cameraMaker), photoInfo.cameraMaker));
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_cameraModel), photoInfo.cameraModel));
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_lens), photoInfo.lens));
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_tags), AppUtils.joinStrings(photoInfo.tags, ", ")));
        // A rating of 0 or below shows the "not rated" text; for example 0 shows that text, while
        // 4 shows "4".
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_rating), photoInfo.rating <= 0 ? AppGlobals.getStringById(R.string.detailsDialog_notRated) : Integer.toString(photoInfo.rating)));
        // Only the title (kind 1) and description (kind 2) rows are editable; setTitle2 and
        // setDescription find them by these kinds.
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_title), AppUtils.joinStrings(photoInfo.titles, ", "), true, 1));
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_description), AppUtils.joinStrings(photoInfo.descriptions, ", "), true, 2));
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_caption), photoInfo.caption));
        basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_photoInfo), AppUtils.buildPhotoInfo(photoInfo)));
        // A GPS row appears only when both coordinates are present. Without an address, it shows
        // "latitude, longitude" and starts the lookup once; with an address, it shows the address,
        // the raw pair and the formatted pair on three lines.
        if ((photoInfo.longitude != null) && (photoInfo.latitude != null)) {
            if (photoInfo.gpsAddress == null) {
                basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_gps), photoInfo.latitude + ", " + photoInfo.longitude));
                if (!photoInfo.gpsAddressRequested)
                    new GpsAddressTask().execute(photoInfo);
            } else {
                basicItems.add(new DetailItem(AppGlobals.getStringById(R.string.detailsDescription_gps), photoInfo.gpsAddress + "\n" + photoInfo.latitude + ", " + photoInfo.longitude + "\n" +
                        AppUtils.formatCoordinate(photoInfo.latitude.floatValue(), true) + ", " + AppUtils.formatCoordinate(photoInfo.longitude.floatValue(), false)));
            }
        }

        // A new adapter is made each time; it holds no data of its own and reads basicItems.
        ListView listView = v.findViewById(R.id.basicItemsListView);
        basicAdapter = new BasicItemsAdapter(getActivity());
        listView.setAdapter(basicAdapter);
        basicAdapter.notifyDataSetChanged();
    }

    public void restartLoading() {
        loadInfo();
    }

    /**
     * Each call starts from a new AdditionalInfo, so any earlier geocoded address or edits held
     * only in memory are dropped. If no Image row matches mediaId, nothing is posted to the UI
     * thread and infoLoaded stays false, leaving both tabs empty.
     */
    public void loadInfo() {
        photoInfo = new AdditionalInfo();

        new Thread(new Runnable() {
            @Override
            public void run() {
                AppUtils.fillAdditionalInfo(path, photoInfo, path, true, dataSourceType, mediaId, null);

                final PhotoItem pi = AppGlobals.databaseHelper.queryPhotoItem("select * from Image where _ID=" + mediaId);
                if (pi != null)
                {
                    final FileSource fs = FileSource.create(pi.type, pi.path, pi.albumIndex);
                    if (fs != null) {
                        try {
                            // Size and modification time from the FileSource overwrite whatever
                            // fillAdditionalInfo set. If reading them fails, an error toast is
                            // shown, but the loaded info is still displayed below.
                            photoInfo.fileSize = fs.getLength();
                            photoInfo.lastModified = fs.getLastModified();
                        } catch (Exception e) {
                            e.printStackTrace();
                            final Activity activity = getActivity();
                            if (activity != null)
                                activity.runOnUiThread(() -> showLoadError());
                        }
                    }

                    // Set up the UI on the UI thread, only while still attached to an activity
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showLoadedInfo(pi));
                    }
                }
            }

            private void showLoadError() {
                Toast.makeText(getActivity(), R.string.general_errorUnableToPerformTask, Toast.LENGTH_LONG).show();
            }

            // Runs on the UI thread because it touches views and the lists the adapters read.
            private void showLoadedInfo(PhotoItem pi) {
                // Clear the tags before they are loaded from the DB again
                photoInfo.tags.clear();
                // Clearing first keeps tags from being doubled when fillAdditionalInfo has already
                // filled some.
                AppGlobals.databaseHelper.loadTagsForImage(pi.index, photoInfo);

                // Rating, title and description are taken from the row's durationMs, thumbnailPath
                // and cachedPath fields.
                photoInfo.rating = (int) pi.durationMs;

                setTitle2(pi.thumbnailPath);
                setDescription(pi.cachedPath);

                exifItems = photoInfo.exifItems;

                // Must be set before the two populate calls, which return early while it is false.
                infoLoaded = true;
                populateBasicItems(basicItemsView);
                populateExifItems(exifItemsView);
            }
        }).start();
    }

    /**
     * Attaches a new EXIF adapter to the page's list once infoLoaded is true and the view is
     * non-null; the adapter reads exifItems directly.
     */
    public void populateExifItems(View v) {
        if (!infoLoaded)
            return;

        if (v == null)
            return;

        ListView listView = v.findViewById(R.id.exifItemsListView);
        exifAdapter = new ExifItemsAdapter(getActivity());
        listView.setAdapter(exifAdapter);
        exifAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, the dialog being torn down in a configuration change would
        // otherwise send its dismiss message and dismiss the fragment; clearing the message
        // prevents that.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onTextEntered(String text, int requestCode) {
        infoChanged = true;

        if (requestCode == 1) {
            AppGlobals.databaseHelper.updateImageTitle(path, text);
            if (infoLoaded && photoInfo != null) {
                setTitle2(text);
            }
        }
        if (requestCode == 2) {
            AppGlobals.databaseHelper.updateImageDescription(path, text);
            if (infoLoaded && photoInfo != null) {
                setDescription(text);
            }
        }

        // When metadata files are enabled, every Image row with this path is looked up and
        // rewritten; write errors are only logged.
        if (AppGlobals.saveMetadataToFile) {
            ArrayList<PhotoItem> pis = AppGlobals.databaseHelper.queryPhotoItems("select * from Image where FullPath = ?", new String[]{path});
            if (pis != null) {
                try {
                    AppGlobals.databaseHelper.writeMetadataFiles(pis);
                } catch (ResourceMessageException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Redraws the rows that setTitle2 or setDescription changed in place.
        basicAdapter.notifyDataSetChanged();
    }

    /**
     * Arguments are stored in the Bundle, so onCreateDialog can read them again after the fragment
     * is recreated.
     */
    public static DialogFragment newInstance(String path, int dataSourceType, int mediaId) {
        DetailsDialogFragment frag = new DetailsDialogFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putInt("dataSourceType", dataSourceType);
        args.putInt("id", mediaId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * One label/value row of the basic tab. editable shows the edit button, and kind (1 title, 2
     * description) picks which input dialog opens and which setter updates it.
     */
    public static class DetailItem {
        String description;
        String value;
        boolean editable = false;
        // 1 = title, 2 = description
        int kind = 0;

        public DetailItem(String description, String value) {
            this.description = description;
            this.value = value;
        }

        public DetailItem(String description, String value, boolean editable, int kind) {
            this.description = description;
            this.value = value;
            this.editable = editable;
            this.kind = kind;
        }
    }

    /**
     * Displays exifItems as name/value rows with the edit button hidden; a long press copies the
     * value to the clipboard under the entry's name.
     */
    public class ExifItemsAdapter extends ArrayAdapter<ExifEntry> {
        private Activity activity;

        public ExifItemsAdapter(Context context) {
            super(context, R.layout.exif_data_adapter_item);
            activity = (Activity) context;
        }

        @Override
        public int getCount() {
            return exifItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; only a missing one is inflated.
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.exif_data_adapter_item, null, true);
            }

            final ExifEntry o = exifItems.get(position);
            ImageButton editImageButton = convertView.findViewById(R.id.editImageButton);
            editImageButton.setVisibility(View.GONE);

            TextView fieldDescriptionTextView = convertView.findViewById(R.id.fieldDescriptionTextView);
            fieldDescriptionTextView.setText(o.name);
            TextView fieldValueTextView = convertView.findViewById(R.id.fieldValueTextView);
            fieldValueTextView.setText(o.path);

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(o.name, o.path);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getActivity(), String.format(AppGlobals.getStringById(R.string.detailsDescription_dataCopiedToClipboard), o.name), Toast.LENGTH_LONG).show();
                    return false;
                }
            });

            return convertView;
        }
    }

    /**
     * Displays basicItems. Rows with editable set show an edit button that opens a TextInputDialog
     * targeting this fragment, and a long press copies the value labelled by its description.
     */
    public class BasicItemsAdapter extends ArrayAdapter<DetailItem> {
        private Activity activity;

        public BasicItemsAdapter(Context context) {
            super(context, R.layout.exif_data_adapter_item);
            activity = (Activity) context;
        }

        /**
         * Loaded lazily once per adapter; since populateBasicItems creates a new adapter each
         * time, it is loaded again after each rebuild.
         */
        BitmapDrawable editIcon;

        public BitmapDrawable getEditIcon() {
            if (editIcon == null) {
                editIcon = IconDrawables.loadTintedIconDrawable(AppGlobals.appContext, R.raw.svg_edit, (int)0xffcccccc);
            }
            return editIcon;
        }

        @Override
        public int getCount() {
            return basicItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.exif_data_adapter_item, null, true);
            }

            final DetailItem item = basicItems.get(position);
            ImageButton editImageButton = convertView.findViewById(R.id.editImageButton);
            // Visibility is set on every bind because a recycled view may come from an editable
            // row.
            editImageButton.setVisibility(!item.editable ? View.GONE : View.VISIBLE);

            editImageButton.setImageDrawable(getEditIcon());
            editImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.kind == 1) {// title
                        // Prefilled with the current value; targeting this fragment routes the
                        // entered text to onTextEntered.
                        TextInputDialog dialog = TextInputDialog.newInstance(item.value, 1, R.string.inputTextDialog_setImageTitleTitle, R.string.inputTextDialog_setImageTitleMessage, true);
                        dialog.setTargetFragment(DetailsDialogFragment.this, 1);
                        dialog.show(getFragmentManager(), "title");
                    } else if (item.kind == 2) { // description
                        TextInputDialog dialog = TextInputDialog.newInstance(item.value, 2, R.string.inputTextDialog_setImageDescriptionTitle, R.string.inputTextDialog_setImageDescriptionMessage, true);
                        dialog.setTargetFragment(DetailsDialogFragment.this, 1);
                        dialog.show(getFragmentManager(), "description");
                    }
                }
            });

            TextView fieldDescriptionTextView = convertView.findViewById(R.id.fieldDescriptionTextView);
            fieldDescriptionTextView.setText(item.description);
            TextView fieldValueTextView = convertView.findViewById(R.id.fieldValueTextView);
            fieldValueTextView.setText(item.value);

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(item.description, item.value);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getActivity(), String.format(AppGlobals.getStringById(R.string.detailsDescription_dataCopiedToClipboard), item.description), Toast.LENGTH_LONG).show();
                    return false;
                }
            });

            return convertView;
        }
    }
}
