/*
 * Shows a dialog listing a folder's full path and the number of images in it. onCreateDialog reads
 * the path from the arguments, titles the dialog with the last path segment, attaches a
 * DetailsAdapter and then calls loadDetails. The adapter reads the shared details list by
 * position, so rows show whatever loadDetails has placed there.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evsario.photo.AppState;
import com.evsario.photo.R;

import java.io.File;
import java.util.ArrayList;

public class FolderDetailsDialog extends DialogFragment
{
	/**
	 * Shared by the dialog and its inner adapter; refilled by loadDetails.
	 */
	ArrayList<DetailItem> details = new ArrayList<>();

	String folderPath;
	View dialogView;

	/**
	 * Creates the dialog for the folder at the given path.
	 */
	public static FolderDetailsDialog newInstance(String path)
	{
		FolderDetailsDialog f = new FolderDetailsDialog();

		Bundle args = new Bundle();
		args.putString("path", path);
		f.setArguments(args);

		return f;
	}

	/**
	 * Non-static so getCount and getView can read the outer details list instead of the
	 * ArrayAdapter's own storage.
	 */
	public class DetailsAdapter extends ArrayAdapter
	{
		private Activity activity;

		public DetailsAdapter(Context context)
		{
			super(context, R.layout.exif_data_adapter_item);

			// The context must be an Activity, since rows are inflated with its layout inflater.
			activity = (Activity) context;
		}

		@Override
		public int getCount()
		{
			return details.size();
		}

		@Override
		public View getView(final int position, View rowView, ViewGroup parent)
		{
			if (rowView == null)
			{
				rowView = activity.getLayoutInflater().inflate(R.layout.exif_data_adapter_item, null, true);
			}

			DetailItem mi = details.get(position);

			ImageButton editImageButton = rowView.findViewById(R.id.editImageButton);
			// The shared row layout has an edit button; folder details are read-only, so it is
			// hidden on every row.
			editImageButton.setVisibility(View.GONE);

			TextView fieldDescriptionTextView = (TextView) rowView.findViewById(R.id.fieldDescriptionTextView);
			fieldDescriptionTextView.setText(mi.description);

			TextView fieldValueTextView = (TextView) rowView.findViewById(R.id.fieldValueTextView);
			fieldValueTextView.setText(mi.value);

			return rowView;
		}

	}

	public void loadDetails()
	{
		// Clearing before adding makes repeated calls replace the two rows instead of appending
		// more.
		int numberOfImages = AppState.storageHelper.countImagesInFolder(folderPath);

		details.clear();
		details.add(new DetailItem(AppState.getResourceString(R.string.folderDetails_fullPath), folderPath));
		details.add(new DetailItem(AppState.getResourceString(R.string.folderDetails_numberOfImages), Integer.toString(numberOfImages)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// retain this fragment
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		folderPath = getArguments().getString("path");

		// Used only for its name: for a path such as /storage/DCIM/Camera, the title becomes
		// Camera.
		File f = new File(folderPath);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		dialogView = getActivity().getLayoutInflater().inflate(R.layout.folder_details_layout, null);
		builder.setView(dialogView).setTitle(f.getName());

		ListView listView = (ListView) dialogView.findViewById(R.id.listView);
		listView.setAdapter(new DetailsAdapter(getActivity()));

		builder.setPositiveButton(R.string.general_close, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dismiss();
			}
		});

		// Runs after the adapter is set, which works because the adapter reads details lazily.
		loadDetails();

		return builder.create();
	}

	@Override
	public void onDestroyView()
	{
		if (getDialog() != null && getRetainInstance())
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	public static class DetailItem
	{
		String description;
		String value;

		public DetailItem(String description, String value)
		{
			this.description = description;
			this.value = value;
		}
	}
}
