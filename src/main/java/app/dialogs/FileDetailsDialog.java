/*
 * Shows a two-tab details dialog for one media file: a basic list of path, size, dates, camera,
 * tags, rating, title, description and GPS, and a second list fed from the metadata's albums.
 * onActivityCreated starts loadDetails, which reads metadata and the database row on a worker
 * thread and then runs showDetails on the UI thread; showDetails sets detailsLoaded and fills both
 * lists. Title and description are edited through InputTextDialog, and onTextEntered writes them
 * to the database, patches the matching rows and sets detailsChanged, which the Close button
 * reports to a DetailsHost activity. When GPS coordinates have no address yet, GpsAddressTask
 * tries once to resolve one and then rebuilds the basic list.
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
import android.graphics.Color;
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

import com.evsario.photo.AppState;
import com.evsario.photo.DetailsPagerAdapter;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.ImageItem;
import com.evsario.photo.MediaMetadata;
import com.evsario.photo.R;
import com.evsario.photo.Utils;
import com.google.android.material.tabs.TabLayout;

import app.adapters.ThumbnailItem;
import app.exceptions.StorageException;
import app.listeners.DetailsHost;
import app.storage.StorageEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileDetailsDialog extends DialogFragment implements InputTextDialog.InputTextListener {
    /**
     * Rows for the second list; showDetails replaces it with photoInfo.albums, and
     * ExifItemsAdapter reads each element as an ImageItem.
     */
    public ArrayList exifItems = new ArrayList();
    /**
     * DetailItem rows, rebuilt on each populateBasicItems call; setTitle2 and setDescription
     * change rows in place, found by kind.
     */
    public ArrayList basicItems = new ArrayList();
    BasicItemsAdapter basicAdapter;
    ExifItemsAdapter exifAdapter;
    String filePath;
    MediaMetadata photoInfo;
    int dataSourceType;
    int mediaId;
    /**
     * exifView and basicView are the views handed to the populate methods, which return early
     * while the view they get is null.
     */
    public View exifView = null;
    public View basicView = null;
    View dialogView;
    /**
     * Set by showDetails once the background load has filled photoInfo; until then both populate
     * methods do nothing.
     */
    boolean detailsLoaded = false;
    /**
     * Becomes true after any title or description edit and is passed to the host when Close is
     * pressed.
     */
    boolean detailsChanged = false;

    public FileDetailsDialog() {
    }

    /**
     * Path, source type and id go into the arguments bundle and are read back in onCreateDialog,
     * so they survive the fragment being recreated.
     */
    public static DialogFragment newInstance(String filePath, int dataSourceType, int mediaId) {
        FileDetailsDialog dialog = new FileDetailsDialog();

        Bundle args = new Bundle();
        args.putString("path", filePath);
        args.putInt("dataSourceType", dataSourceType);
        args.putInt("id", mediaId);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Rebuilds basicItems from photoInfo and puts a new adapter on the list found in the given
     * view; returns early before loading finishes or without a view.
     */
    public void populateBasicItems(View view) {
        if (detailsLoaded == false)
            return;

        if (view == null)
            return;

        // -1 stays when no size can be read and is passed on to formatDimensions as is.
        int w = -1, h = -1;

        int fileType=Utils.getFileType(filePath);

        // videos report their size through the media metadata, images through the bitmap header
        if (fileType==2)
        {
            int[] wh=Utils.getVideoDimensions(filePath);
            if (wh!=null)
            {
                w=wh[0];
                h=wh[1];
            }
        }
        else
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read, so no pixel memory is allocated; BitmapFactory reports -1
            // for width and height when the file can't be decoded.
            options.inJustDecodeBounds = true;
            try
            {
                BitmapFactory.decodeFile(filePath, options);
                w = options.outWidth;
                h = options.outHeight;
            }
            catch (Exception ex)
            {
            }

        }
        String wh;
        wh = Utils.formatDimensions(photoInfo.fileSize, w, h, null, null, true);

        Utils.inspectFile(filePath);

        basicItems.clear();
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_fullPath), filePath));
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_dimensions), wh));
        // The last-modified row reads photoInfo.folderId, which loadDetails fills from the storage
        // entry's last modified time.
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_dateLastModified), Utils.formatDate(photoInfo.folderId)));
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_dateOriginal), photoInfo.dateTaken != null ? Utils.formatDate(photoInfo.dateTaken.getTime()) : ""));
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_dateDigitized), photoInfo.dateModified != null ? Utils.formatDate(photoInfo.dateModified.getTime()) : ""));

        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_cameraMaker), photoInfo.cameraMake));
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_cameraModel), photoInfo.cameraModel));
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_lens), photoInfo.lensModel));
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_tags), Utils.join(photoInfo.tags, ", ")));
        // rotation carries the rating here: showDetails copies it from the database row, and zero
        // or less shows the not-rated text.
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_rating), photoInfo.rotation <= 0 ? AppState.getResourceString(R.string.detailsDialog_notRated) : Integer.toString(photoInfo.rotation)));
        // Editable rows carry kind 1 (title, built from people) and kind 2 (description, built
        // from keywords); the edit button and setTitle2/setDescription find rows by this kind.
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_title), Utils.join(photoInfo.people, ", "), true, 1));
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_description), Utils.join(photoInfo.keywords, ", "), true, 2));
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_caption), photoInfo.title));
        basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_photoInfo), Utils.formatPhotoInfo(photoInfo)));

        // The location row needs both latitude and longitude. A null locationName means no
        // address is known yet, so the raw pair is shown and a lookup is started.
        if (photoInfo.longitude != null && photoInfo.latitude != null) {
            if (photoInfo.locationName == null) {
                basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_gps), photoInfo.latitude + ", " + photoInfo.longitude));
                // resolve the address once in the background; the list is rebuilt afterwards
                if (photoInfo.starred == false) {
                    // The array is passed as the varargs array itself, which lets doInBackground
                    // cast its params back to MediaMetadata[].
                    new GpsAddressTask().execute(new MediaMetadata[]{photoInfo});
                }
            } else {
                // Three lines: the resolved address, the raw decimal pair, then the pair as
                // formatted by formatCoordinate, with true for latitude and false for longitude.
                basicItems.add(new DetailItem(AppState.getResourceString(R.string.detailsDescription_gps), photoInfo.locationName + "\n" +
                        photoInfo.latitude + ", " + photoInfo.longitude + "\n" +
                        Utils.formatCoordinate(photoInfo.latitude.floatValue(), true) + ", " + Utils.formatCoordinate(photoInfo.longitude.floatValue(), false)));
            }
        }

        ListView basicItemsListView = (ListView) view.findViewById(R.id.basicItemsListView);

        // A new adapter on every rebuild; it reads basicItems directly through getCount and
        // getView rather than holding its own items.
        basicAdapter = new BasicItemsAdapter(getActivity());
        basicItemsListView.setAdapter(basicAdapter);
        basicAdapter.notifyDataSetChanged();
    }

    public void populateExifItems(View view) {
        if (detailsLoaded == false)
            return;

        if (view == null)
            return;

        ListView exifItemsListView = (ListView) view.findViewById(R.id.exifItemsListView);

        exifAdapter = new ExifItemsAdapter(getActivity());
        exifItemsListView.setAdapter(exifAdapter);
        exifAdapter.notifyDataSetChanged();
    }

    /**
     * Fills a fresh MediaMetadata off the UI thread. The database row found by mediaId supplies
     * the storage size and last modified time, and showDetails runs on the UI thread only when
     * that row exists and an activity is attached.
     */
    public void loadDetails() {
        photoInfo = new MediaMetadata();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.readMetadata(filePath, photoInfo, filePath, true, dataSourceType, mediaId, null);

                String sql = "select * from Image where _ID=" + mediaId;
                ThumbnailItem ti = AppState.database.getImageByQuery(sql);

                if (ti != null) {
                    StorageEntry se = StorageEntry.create(ti.storageType, ti.path, ti.folderId);
                    if (se != null) {
                        // If the storage read fails, an error toast is posted to the UI thread,
                        // but showDetails below still runs.
                        try {
                            photoInfo.fileSize = se.getLength();
                            photoInfo.folderId = se.getLastModified();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // getActivity is read once into a local, so the null check and the
                            // call use the same reference.
                            final Activity activity = getActivity();
                            if (activity != null)
                                activity.runOnUiThread(() -> {
                                    showErrorToast();
                                });
                        }

                    }

                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> showDetails(ti));

                }
            }
        }).start();
    }

    private void showErrorToast() {
        Toast.makeText(getActivity(), R.string.general_errorUnableToPerformTask, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the UI thread. Tags are reloaded from the database, and the row's cached name and
     * path become the title and description before detailsLoaded is set, so the lists built next
     * show them.
     */
    private void showDetails(ThumbnailItem ti) {
        photoInfo.tags.clear();
        AppState.database.loadTagsForImage(ti.index, photoInfo);
        photoInfo.rotation = (int) ti.lastModified;
        setTitle2(ti.cachedName);
        setDescription(ti.cachedPath);

        // The second list shares the albums list object itself.
        exifItems = photoInfo.albums;

        detailsLoaded = true;
        populateBasicItems(exifView);
        populateExifItems(basicView);
    }

    public void startLoading() {
        loadDetails();
    }

    /**
     * Replaces the keywords with this single description and patches the first kind-2 row, if rows
     * exist yet; the caller refreshes or rebuilds the list afterwards.
     */
    public void setDescription(String description) {
        photoInfo.keywords.clear();
        photoInfo.keywords.add(description);

        for (DetailItem di : (ArrayList<DetailItem>) basicItems) {
            if (di.kind == 2) {
                di.value = description;
                break;
            }
        }
    }

    /**
     * Works like setDescription for the title: people then holds only this text, and the first
     * kind-1 row takes it.
     */
    public void setTitle2(String title) {
        photoInfo.people.clear();
        photoInfo.people.add(title);

        for (DetailItem di : (ArrayList<DetailItem>) basicItems) {
            if (di.kind == 1) {
                di.value = title;
                break;
            }
        }
    }

    /**
     * id is the one given to InputTextDialog: 1 for title, 2 for description. The database is
     * updated even before details finish loading, but the in-memory rows only after.
     */
    @Override
    public void onTextEntered(String text, int id) {
        detailsChanged = true;

        if (id == 1) {
            AppState.database.updateImageTitle(filePath, text);
            if (detailsLoaded && photoInfo != null) {
                setTitle2(text);
            }
        } else if (id == 2) {
            AppState.database.updateImageDescription(filePath, text);
            if (detailsLoaded && photoInfo != null) {
                setDescription(text);
            }
        }

        // When metadata writing is on, the image rows with this full path are reloaded and written
        // back to their files; storage and I/O errors are printed and otherwise ignored.
        if (AppState.writeMetadataToFiles) {
            ArrayList<ThumbnailItem> items = AppState.database.loadImagesFromQuery("select * from Image where FullPath = ?", new String[]{filePath});
            if (items != null) {
                try {
                    AppState.database.writeMetadataFiles(items);
                } catch (StorageException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Redraws the basic rows so the patched title or description value shows.
        basicAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog has read filePath, dataSourceType and mediaId from the
        // arguments, which loadDetails needs.
        startLoading();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // this line will ensure the rotate won't reload the dialog
        setRetainInstance(true);
    }

    /**
     * ListView adapter for the basic details
     */
    public class BasicItemsAdapter extends ArrayAdapter {
        /**
         * Row layouts are inflated through this activity's inflater; the constructor casts the
         * given context to Activity.
         */
        private Activity activity;
        BitmapDrawable editIcon;

        public BasicItemsAdapter(Context context) {
            super(context, R.layout.exif_data_adapter_item);
            activity = (Activity) context;
        }

        /**
         * Created on first use and cached for this adapter; since populateBasicItems makes a new
         * adapter on each rebuild, the tinted icon is created again each time.
         */
        public BitmapDrawable getEditIcon() {
            if (editIcon == null) {
                editIcon = ThumbnailFactory.createTintedIcon(AppState.appContext, R.raw.svg_edit, Color.LTGRAY);
            }
            return editIcon;
        }

        @Override
        public int getCount() {
            return basicItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View rowView;
            // reuse views
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                rowView = inflater.inflate(R.layout.exif_data_adapter_item, null, true);
            } else {
                rowView = convertView;
            }

            final DetailItem item = (DetailItem) basicItems.get(position);
            ImageButton editImageButton = (ImageButton) rowView.findViewById(R.id.editImageButton);
            // Only rows built with editable true show the button; GONE hides it on the other rows
            // without leaving space.
            editImageButton.setVisibility(item.editable == true ? View.VISIBLE : View.GONE);

            editImageButton.setImageDrawable(getEditIcon());

            editImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's kind chooses the dialog texts and is passed on as the id that
                    // onTextEntered switches on; this dialog is set as the target fragment.
                    if (item.kind == 1) {
                        InputTextDialog itd = InputTextDialog.newInstance(item.value, 1, R.string.inputTextDialog_setImageTitleTitle, R.string.inputTextDialog_setImageTitleMessage, true);
                        itd.setTargetFragment(FileDetailsDialog.this, 1);
                        itd.show(getFragmentManager(), "title");
                    } else if (item.kind == 2) {
                        InputTextDialog itd = InputTextDialog.newInstance(item.value, 2, R.string.inputTextDialog_setImageDescriptionTitle, R.string.inputTextDialog_setImageDescriptionMessage, true);
                        itd.setTargetFragment(FileDetailsDialog.this, 1);
                        itd.show(getFragmentManager(), "description");
                    }
                }
            });

            TextView _descriptionTextView = (TextView) rowView.findViewById(R.id.fieldDescriptionTextView);
            _descriptionTextView.setText(item.label);

            TextView _valueTextView = (TextView) rowView.findViewById(R.id.fieldValueTextView);
            _valueTextView.setText(item.value);

            rowView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    // A long press copies the row's value with its label as the clip label and
                    // toasts which field was copied; returning false leaves the event unconsumed.
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(item.label, item.value);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), String.format(AppState.getResourceString(R.string.detailsDescription_dataCopiedToClipboard), item.label), Toast.LENGTH_LONG).show();

                    return false;
                }
            });

            return rowView;
        }

    }

    /**
     * ListView adapter for the EXIF details
     */
    public class ExifItemsAdapter extends ArrayAdapter {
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
            final View rowView;
            // reuse views
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                rowView = inflater.inflate(R.layout.exif_data_adapter_item, null, true);
            } else {
                rowView = convertView;
            }

            // Each element is read as an ImageItem: its path is shown as the label and its name as
            // the value, with the edit button always hidden.
            final ImageItem item = (ImageItem) exifItems.get(position);
            ImageButton editImageButton = (ImageButton) rowView.findViewById(R.id.editImageButton);
            editImageButton.setVisibility(View.GONE);

            TextView _descriptionTextView = (TextView) rowView.findViewById(R.id.fieldDescriptionTextView);
            _descriptionTextView.setText(item.path);

            TextView _valueTextView = (TextView) rowView.findViewById(R.id.fieldValueTextView);
            _valueTextView.setText(item.name);

            rowView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(item.path, item.name);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), String.format(AppState.getResourceString(R.string.detailsDescription_dataCopiedToClipboard), item.path), Toast.LENGTH_LONG).show();

                    return false;
                }
            });

            return rowView;
        }

    }

    /**
     * One labelled row of the basic list; kind 0 marks a plain row, while 1 and 2 mark the
     * editable title and description rows.
     */
    public static class DetailItem {
        public DetailItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public DetailItem(String label, String value, boolean editable, int kind) {
            this.label = label;
            this.value = value;
            this.editable = editable;
            this.kind = kind;
        }

        boolean editable = false;
        int kind = 0;
        String label;
        String value;
    }

    /**
     * Turns latitude and longitude into an address with the platform Geocoder on a background
     * thread, stores it in locationName, then rebuilds the basic list on the UI thread.
     */
    private class GpsAddressTask extends AsyncTask {


        protected Void loadGpsAddress(MediaMetadata... photoInfo2) {
            Thread.currentThread().setName("GetGpsAddressTask");

            MediaMetadata photoInfo2_ = photoInfo2[0];
            // Marked before the lookup, so populateBasicItems never starts a second task for this
            // metadata, even if this one fails.
            photoInfo2_.starred = true;

            if (photoInfo2_.longitude != null && photoInfo2_.latitude != null) {
                // Geocoder needs a context; when the fragment is detached, the lookup is skipped
                // and locationName is left as it was.
                if (getActivity() == null)
                    return null;

                // get address
                Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
                List<Address> addresses;
                String address = null;
                try {
                    // Asks for at most one result.
                    addresses = gcd.getFromLocation(photoInfo2_.latitude, photoInfo2_.longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        address = Utils.formatAddress(addresses);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    // The latitude and/or longitude values are invalid.
                    final Activity activity = getActivity();
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.detailsDialog_errorReadingGPSData, Toast.LENGTH_LONG).show();
                            }
                        });
                }

                // Stays null after an I/O error, an invalid coordinate or an empty result, and
                // populateBasicItems then falls back to showing the raw pair.
                photoInfo2_.locationName = address;
            }

            return null;
        }


        /**
         * Called from onPostExecute on the UI thread; any exception during the rebuild is printed
         * and reported with a toast instead of being thrown.
         */
        protected void showBasicItems(Void result) {
            try {
                populateBasicItems(exifView);
            } catch (Exception e) {
                e.printStackTrace();

                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Internal error (onPostExecute), please contact support!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadGpsAddress((MediaMetadata[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBasicItems((Void) result);
        }
    }

    /**
     * Reads the arguments into fields, builds the dialog with the file name as its title and a
     * Close button, and links the tab layout to a ViewPager whose DetailsPagerAdapter receives
     * this fragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        filePath = getArguments().getString("path");
        dataSourceType = getArguments().getInt("dataSourceType");
        mediaId = getArguments().getInt("id");
        final File file = new File(filePath);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.details_layout, null);
        builder.setView(dialogView)
                .setTitle(file.getName());
        builder.setPositiveButton(R.string.general_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The host gets detailsChanged, which is true only if the title or description was
                // edited.
                if (getActivity() instanceof DetailsHost)
                    ((DetailsHost) getActivity()).onDetailsDialogClosed(detailsChanged);

                dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        // Looks up the platform's dialog title view id by name; getIdentifier returns 0 when no
        // such id exists, hence the check below.
        final int idAlertTitle = getResources().getIdentifier("alertTitle", "id", "android");
        // The title view can only be found once the dialog is shown, so its long-press copy of the
        // file name is attached in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (idAlertTitle > 0) {
                    TextView dialogTitle = (TextView) dialog.findViewById(idAlertTitle);
                    if (dialogTitle != null) {
                        dialogTitle.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("filename", file.getName());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(getActivity(), String.format(AppState.getResourceString(R.string.detailsDescription_dataCopiedToClipboard), file.getName()), Toast.LENGTH_LONG).show();

                                return false;
                            }
                        });
                    }
                }
            }
        });

        TabLayout tabLayout = (TabLayout) dialogView.findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(AppState.getResourceString(R.string.detailsDialog_basic)));
        tabLayout.addTab(tabLayout.newTab().setText(AppState.getResourceString(R.string.detailsDialog_advanced)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager viewPager = (ViewPager) dialogView.findViewById(R.id.pager);
        final DetailsPagerAdapter adapter = new DetailsPagerAdapter(getActivity(), this);
        viewPager.setAdapter(adapter);
        // Swiping a page selects the matching tab, and the tab listener below sets the page, so
        // the two stay in step.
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

    @Override
    public void onDestroyView() {
        // Without this, tearing down the view during a configuration change would dismiss the
        // retained dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

}
